/*
 * Wraps a native encoder loaded from the ztcodec2 library when the class initializes:
 * createEncoder returns a handle that encode and destroyEncoder take.
 */
package com.cyvomex.ztcodec;

public class ZtCodec2 {
    static {
        System.loadLibrary("ztcodec2");
    }

    /**
     * 创建编码器。
     * @return 编码器句柄.
     */
    public native long createEncoder();

    /**
     * 进行编码。
     * @return 编码结果。
     */
    public native int encode(long encoder, short[] in_data, int in_data_size, byte[] out_opus);

    /**
     * 释放编码器。
     */
    public native void destroyEncoder(long encoder);
}

/*
 * Static JNI bindings for native frame encoding and decoding. The class initializer loads the
 * icocodec library, so the first method call fails with UnsatisfiedLinkError if that library
 * cannot be found.
 */
package com.iflytek.xiri.tool;

import android.util.Log;

public class ICOCodec {
	public final static int ICO_ENCODER = 1;
	public final static int ICO_DECODER = 2;
	
	static {
		Log.d("ICOCodec", "loadLibrary icocodec");
		System.loadLibrary("icocodec");
	}

	public static native void initCodec(int codecMode);
	
	public static native void reset(int codecMode);
	
	public static native boolean encode(byte[] in, byte[] out);

	public static native boolean decode(byte[] in, byte[] out);
	
	public static native int getEncodeFrameSize();
	
	public static native int getDecodeFrameSize();
}

/*
 * Offers the same static native encode and decode methods as ICOCodec, but its initializer loads
 * the icoencodec library and logs under the ICOCodec tag. If icoencodec is missing, the first
 * method call fails with UnsatisfiedLinkError.
 */
package com.iflytek.xiri.tool;

import android.util.Log;

public class ICOenCodec {
	public final static int ICO_ENCODER = 1;
	public final static int ICO_DECODER = 2;
	
	static {
		Log.d("ICOCodec", "loadLibrary icoencodec");
		System.loadLibrary("icoencodec");
	}

	public static native void initCodec(int codecMode);
	
	public static native void reset(int codecMode);
	
	public static native boolean encode(byte[] in, byte[] out);

	public static native boolean decode(byte[] in, byte[] out);
	
	public static native int getEncodeFrameSize();
	
	public static native int getDecodeFrameSize();
}

/*
 * Native entry points of the iir10 library: initialise, write audio, fetch the result JSON,
 * uninitialise.
 */
package iflytek.voice.iir;

public  class IIRapi {
    static native int init(String createResPath,String resName);

    static native int writeAudio(byte[] buff, int offset, int length, int flag);

    static native String getResult();

    static native int unInit();
}

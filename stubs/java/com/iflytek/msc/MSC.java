package com.iflytek.msc;

/**
 * Stand-in for the iFlytek speech SDK's native loader (see com.iflytek.cloud.SpeechRecognizer):
 * the stand-in SDK runs in process, so there is no native library to load.
 */
public class MSC {
    public static boolean loadLibrary(String name) {
        return true;
    }
}

package com.iflytek.cloud;

/** Stand-in for the iFlytek speech SDK (see SpeechRecognizer): an error with its code. */
public class SpeechError extends Exception {
    private final int code;

    public SpeechError(int code) {
        super("error " + code);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }

    @Override
    public String toString() {
        return "SpeechError " + code;
    }
}

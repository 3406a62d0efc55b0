package com.iflytek.cloud;

/** Stand-in for the iFlytek speech SDK (see SpeechRecognizer): one result, iat JSON text. */
public class RecognizerResult {
    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}

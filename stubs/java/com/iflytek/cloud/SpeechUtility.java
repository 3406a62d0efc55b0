package com.iflytek.cloud;

import android.content.Context;

/** Stand-in for the iFlytek speech SDK (see SpeechRecognizer): the SDK's app-wide setup. */
public class SpeechUtility {
    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility(params);
        }
        return utility;
    }
}

package com.iflytek.cloud;

/** Stand-in for the iFlytek speech SDK (see SpeechRecognizer): its global settings. */
public class Setting {
    private static String logPath;

    public static void setLogPath(String path) {
        logPath = path;
    }
}

package com.iflytek.voice;

import android.content.Context;

/** Stand-in for the iFlytek speech SDK's voice module (see com.iflytek.cloud.SpeechRecognizer). */
public class VoiceJar {
    private static VoiceJar voiceJar;
    private final Context context;

    private VoiceJar(Context context) {
        this.context = context;
    }

    public static synchronized VoiceJar getVoiceJar(Context context) {
        if (voiceJar == null) {
            voiceJar = new VoiceJar(context);
        }
        return voiceJar;
    }
}

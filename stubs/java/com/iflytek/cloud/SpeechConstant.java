package com.iflytek.cloud;

/** Stand-in for the iFlytek speech SDK (see SpeechSynthesizer): parameter names and values. */
public class SpeechConstant {
    public static final String PARAMS = "params";
    public static final String ENGINE_TYPE = "engine_type";
    public static final String TYPE_CLOUD = "cloud";
    public static final String AUDIO_FOCUS = "request_audio_focus";
    public static final String VOICE_NAME = "voice_name";
    public static final String SPEED = "speed";
    public static final String PITCH = "pitch";
    public static final String VOLUME = "volume";
    public static final String STREAM_TYPE = "stream_type";
    public static final String TEXT_ENCODING = "text_encoding";
}

package com.iflytek.cloud;

/** Stand-in for the iFlytek speech SDK (see SpeechRecognizer): the error codes it reports. */
public class ErrorCode {
    public static final int SUCCESS = 0;
    /** No speech came before the front end point. */
    public static final int MSP_ERROR_NO_DATA = 10118;
    /** The microphone could not record. */
    public static final int ERROR_AUDIO_RECORD = 20006;
    /** writeAudio outside a session that takes written audio. */
    public static final int ERROR_ENGINE_CALL_FAIL = 21003;
}

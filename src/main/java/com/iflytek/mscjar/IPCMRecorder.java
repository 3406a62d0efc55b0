package com.iflytek.mscjar;

/**
 * A PCM recorder that hands its audio to a listener: 16 kHz 16-bit mono, as MSCJar.writeAudio
 * takes it.
 */
public interface IPCMRecorder {

    /** Receives the recorded audio on the thread that built the recorder. */
    interface IRecordListener {
        /** A buffer of recorded audio; volume is -1 where the recorder does not measure it. */
        void onRecordData(byte[] data, int length, int volume);

        /** The recording ended and all its audio was handed on. */
        void onDataEnd();

        /** The recorder could not record. */
        void onError(String message);
    }

    /**
     * Audio reaches the listener through onRecordData until onDataEnd or onError.
     */
    void start(IRecordListener listener);

    void start(IRecordListener listener, boolean isDebug);

    /** Ends the recording once the audio captured so far is read; true when the stop is under way. */
    Boolean preparestop();

    void stop();

    void release();
}

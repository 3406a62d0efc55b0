/*
 * Forwards each recording and playback error event from the audio device module to two replaceable
 * listeners, one for the record side and one for the track side. One instance implements both
 * callback interfaces, so it can be registered once while the real handlers are set, swapped or
 * cleared later through the two setters. Each method checks its listener for null and silently
 * drops the event when none is set.
 */
package org.dalsano.webrtc.sdk.audio;

import org.dalsano.webrtc.audio.JavaAudioDeviceModule.AudioRecordErrorCallback;
import org.dalsano.webrtc.audio.JavaAudioDeviceModule.AudioRecordStartErrorCode;
import org.dalsano.webrtc.audio.JavaAudioDeviceModule.AudioTrackErrorCallback;
import org.dalsano.webrtc.audio.JavaAudioDeviceModule.AudioTrackStartErrorCode;

public class AudioErrorProxies implements AudioRecordErrorCallback, AudioTrackErrorCallback {
    /**
     * Receives the three record-side events; it stays null until setRecordErrorCallback is called,
     * and passing null again detaches the listener.
     */
    private AudioRecordErrorCallback recordErrorCallback = null;
    /**
     * Receives the four track-side events, including onWebRtcAudioTrackRun; it stays null until
     * setTrackErrorCallback is called.
     */
    private AudioTrackErrorCallback trackErrorCallback = null;

    public void setRecordErrorCallback(AudioRecordErrorCallback callback) {
        this.recordErrorCallback = callback;
    }

    public void setTrackErrorCallback(AudioTrackErrorCallback callback) {
        this.trackErrorCallback = callback;
    }

    @Override
    public void onWebRtcAudioRecordInitError(String errorMessage) {
        if (recordErrorCallback != null)
            recordErrorCallback.onWebRtcAudioRecordInitError(errorMessage);
    }

    @Override
    public void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode audioRecordStartErrorCode, String errorMessage) {
        if (recordErrorCallback != null)
            recordErrorCallback.onWebRtcAudioRecordStartError(audioRecordStartErrorCode, errorMessage);
    }

    @Override
    public void onWebRtcAudioRecordError(String errorMessage) {
        if (recordErrorCallback != null)
            recordErrorCallback.onWebRtcAudioRecordError(errorMessage);
    }

    @Override
    public void onWebRtcAudioTrackInitError(String errorMessage) {
        if (trackErrorCallback != null)
            trackErrorCallback.onWebRtcAudioTrackInitError(errorMessage);
    }

    @Override
    public void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode audioTrackStartErrorCode, String errorMessage) {
        if (trackErrorCallback != null)
            trackErrorCallback.onWebRtcAudioTrackStartError(audioTrackStartErrorCode, errorMessage);
    }

    @Override
    public void onWebRtcAudioTrackError(String errorMessage) {
        if (trackErrorCallback != null)
            trackErrorCallback.onWebRtcAudioTrackError(errorMessage);
    }

    /**
     * This is not an error report, but it is forwarded through the same track listener, so it is
     * also dropped when no track listener is set.
     */
    @Override
    public void onWebRtcAudioTrackRun() {
        if (trackErrorCallback != null)
            trackErrorCallback.onWebRtcAudioTrackRun();
    }
}

/*
 * Base observer for the video-track, audio-track and stream-info interfaces with empty bodies, so
 * a subclass overrides only what it needs. DefaultVloudStreamObserver extends it and forwards each
 * callback to a delegate of this type.
 */
package org.dalsano.webrtc.sdk;

import org.dalsano.webrtc.sdk.bean.VloudStatsReport;

public class VloudStreamObserver implements VloudStreamImp.StreamVideoTrackObserver, VloudStreamImp.StreamAudioTrackObserver, VloudStreamImp.StreamInfoObserver {
    @Override
    public void onVideoTrackAdded(VloudStream stream) {

    }

    @Override
    public void onVideoTrackRemoved(VloudStream trackStream) {

    }

    @Override
    public void onAudioTrackAdded(VloudStream stream) {

    }

    @Override
    public void onAudioTrackRemoved(VloudStream trackStream) {

    }

    @Override
    public void onStreamAVStateChange(VloudStream stream, boolean hasAudio, boolean hasVideo) {

    }

    /**
     * Receives a StreamState, which differs from the ConnectionState passed to
     * onStreamConnectionChange.
     */
    @Override
    public void onStreamStateChange(VloudStream stream, VloudStreamImp.StreamState streamState) {

    }

    @Override
    public void onStreamConnectionChange(VloudStream stream, VloudStreamImp.ConnectionState connectionState) {

    }

    @Override
    public void onStreamReport(VloudStream stream, VloudStatsReport report) {

    }
}

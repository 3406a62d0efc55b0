package org.dalsano.webrtc;

/** Stand-in for WebRTC's video capturer (see org.dalsano.webrtc.sdk.VloudServer). */
public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    /**
     * Unlike WebRTC's stopCapture, which declares InterruptedException, this one throws no checked
     * exception.
     */
    void stopCapture();
}

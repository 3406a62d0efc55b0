package org.dalsano.webrtc;

/** Stand-in for WebRTC's camera capturer (see Camera1Enumerator). */
public interface CameraVideoCapturer extends VideoCapturer {

    /** Events of the camera; the stand-in reports none. */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        /** isFrontCamera tells which camera is on now. */
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}

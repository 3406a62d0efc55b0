package org.dalsano.webrtc;

/** Stand-in for WebRTC's camera enumerator (see Camera1Enumerator). */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}

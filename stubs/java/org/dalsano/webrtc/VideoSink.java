package org.dalsano.webrtc;

/** Stand-in for WebRTC's video sink (see org.dalsano.webrtc.sdk.VloudServer): where a stream's video goes. */
public interface VideoSink {
}

/*
 * Declares one hook that maps an incoming video frame to an output frame.
 */
package org.dalsano.webrtc.sdk.video;

import org.dalsano.webrtc.VideoFrame;

public interface VloudVideoProcessor {
    VideoFrame ProcessorVideoFrame(final VideoFrame videoFrame);
}

/*
 * Holds only these two types; WebRTC's RendererCommon also has layout helpers such as
 * VideoLayoutMeasure.
 */
package org.dalsano.webrtc;

/** Stand-in for WebRTC's renderer types (see org.dalsano.webrtc.sdk.VloudViewRenderer). */
public class RendererCommon {

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}

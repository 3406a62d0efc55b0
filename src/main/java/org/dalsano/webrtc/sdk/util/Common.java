/*
 * String constants: names ending in "/" for building WebRTC field-trial strings, the "Enabled/"
 * and "Disabled/" values appended after a name, and a version string.
 */
package org.dalsano.webrtc.sdk.util;

public class Common {
    public final static String VLOUD_DEGRADATION_PREFERENCE = "Vloud-DegradationPreference/";

    public final static String WEBRTC_VIDEO_SPS_PPS_IDR_IS_H264_KEY_FRAME = "WebRTC-SpsPpsIdrIsH264Keyframe/";

    public final static String WEBRTC_VIDEO_MTK_SUPPORTED = "WebRTC-MediaTekH264/";


    public final static String WEBRTC_FIELD_TRIAL_ENABLE = "Enabled/";
    public final static String WEBRTC_FIELD_TRIAL_DISABLE = "Disabled/";

    public final static String VERSION_NUMBER = "1.0.0";
}

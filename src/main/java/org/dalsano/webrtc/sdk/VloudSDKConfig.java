/*
 * Holds process-wide SDK settings in static fields. Setters store logging, hardware-video and
 * degradation choices that initLog and getFieldTrials read later, so the setters must run first to
 * take effect. It also owns one shared LocalAudioDataPipe, created when the class loads. No member
 * synchronizes, so nothing here orders concurrent calls.
 */
package org.dalsano.webrtc.sdk;

import java.util.LinkedList;
import java.util.List;

import org.dalsano.webrtc.CallSessionFileRotatingLogSink;
import org.dalsano.webrtc.Logging;
import org.dalsano.webrtc.sdk.audio.LocalAudioDataPipe;
import org.dalsano.webrtc.sdk.util.Common;

class VloudSDKConfig {

    private static boolean mVideoHwAcceleration = true;
    /**
     * Grows by one entry per setVideoAdapter call and is never cleared, so repeated calls append
     * duplicates.
     */
    private static List<String> fieldTrialList = new LinkedList<>();

    private static Logging.Severity level = Logging.Severity.LS_ERROR;
    private static String storagePath = null;
    private static int storageMaxSize = 0;
    private static Logging.Severity storageLevel = Logging.Severity.LS_ERROR;
    private static CallSessionFileRotatingLogSink mCallSessionFileRotatingLogSink = null;

    private static final LocalAudioDataPipe pipe = new LocalAudioDataPipe();

    static void setLoggingLevel(Logging.Severity severity) {
        level = severity;
    }

    static void setLoggingStoragePath(String path, int maxFileSize, Logging.Severity severity) {
        storagePath = path;
        storageMaxSize = maxFileSize;
        storageLevel = severity;
    }

    static void setVideoHwAcceleration(boolean enable) {
        mVideoHwAcceleration = enable;
    }

    static boolean getVideoHwAcceleration() {
        return mVideoHwAcceleration;
    }

    static void setVideoAdapter(VloudClient.VideoLowQualityType type) {
        // Example: a constant named X yields the prefix followed by "X/", and the slash separates
        // it from the next trial.
        fieldTrialList.add(Common.VLOUD_DEGRADATION_PREFERENCE + type.name() + "/");
    }

    static String getFieldTrials(){
        StringBuilder builder = new StringBuilder();
        // Two fixed trials, each followed by the enable value, come before any degradation
        // entries.
        builder.append(Common.WEBRTC_VIDEO_MTK_SUPPORTED);
        builder.append(Common.WEBRTC_FIELD_TRIAL_ENABLE);
        builder.append(Common.WEBRTC_VIDEO_SPS_PPS_IDR_IS_H264_KEY_FRAME);
        builder.append(Common.WEBRTC_FIELD_TRIAL_ENABLE);
        for(String ft : fieldTrialList){
            builder.append(ft);
        }
        return builder.toString();
    }

    static void initLog() {
        Logging.enableLogToDebugOutput(level);
        // Debug output is enabled on every call. The rotating file sink is made only after
        // setLoggingStoragePath has supplied a non-null path.
        if (storagePath != null) {
            // A sink from an earlier initLog is disposed first.
            unInitLog();
            mCallSessionFileRotatingLogSink = new CallSessionFileRotatingLogSink(
                    storagePath, storageMaxSize, storageLevel);
        }
    }

    static void unInitLog() {
        if (mCallSessionFileRotatingLogSink != null) {
            mCallSessionFileRotatingLogSink.dispose();
            mCallSessionFileRotatingLogSink = null;
        }
    }

    static LocalAudioDataPipe getPipe(){
        return pipe;
    }
}

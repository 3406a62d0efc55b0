package org.dalsano.webrtc;

import android.util.Log;

/**
 * Stand-in for WebRTC's logging (see org.dalsano.webrtc.sdk.VloudServer): lines at or above the
 * level given to enableLogToDebugOutput go to android.util.Log, and to the file of an open
 * CallSessionFileRotatingLogSink at or above its level.
 */
public class Logging {

    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Severity debugOutput = Severity.LS_NONE;
    static volatile CallSessionFileRotatingLogSink sink;

    public static void enableLogToDebugOutput(Severity severity) {
        debugOutput = severity;
    }

    public static void d(String tag, String message) {
        log(Severity.LS_INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(Severity.LS_WARNING, tag, message);
    }

    private static void log(Severity severity, String tag, String message) {
        if (severity.compareTo(debugOutput) >= 0) {
            Log.println(severity == Severity.LS_WARNING ? Log.WARN : Log.DEBUG, tag, message);
        }
        CallSessionFileRotatingLogSink file = sink;
        if (file != null) {
            file.write(severity, tag + ": " + message);
        }
    }
}

package org.dalsano.webrtc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for WebRTC's call log file (see org.dalsano.webrtc.sdk.VloudServer): Logging's lines at
 * or above its level go to DIR/webrtc_log_0, which starts anew when it passes maxFileSize.
 */
public class CallSessionFileRotatingLogSink {
    private final File file;
    private final int maxFileSize;
    private final Logging.Severity severity;

    public CallSessionFileRotatingLogSink(String dirPath, int maxFileSize, Logging.Severity severity) {
        new File(dirPath).mkdirs();
        this.file = new File(dirPath, "webrtc_log_0");
        this.maxFileSize = maxFileSize;
        this.severity = severity;
        Logging.sink = this;
    }

    synchronized void write(Logging.Severity level, String line) {
        if (level.compareTo(severity) < 0) {
            return;
        }
        try (FileWriter out = new FileWriter(file, file.length() < maxFileSize)) {
            out.write(line + "\n");
        } catch (IOException e) {
            // a log that can't be written is dropped
        }
    }

    public void dispose() {
        if (Logging.sink == this) {
            Logging.sink = null;
        }
    }
}

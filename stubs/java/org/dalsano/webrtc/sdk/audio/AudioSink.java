package org.dalsano.webrtc.sdk.audio;

import java.nio.ByteBuffer;

/** Stand-in for the Vloud SDK's audio sink (see org.dalsano.webrtc.sdk.VloudServer): where recorded audio goes. */
public interface AudioSink {
    void onData(ByteBuffer data, int bitsPerSample, int sampleRate, int channels, int audioFormat);
}

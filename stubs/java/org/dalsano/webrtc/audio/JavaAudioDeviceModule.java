/*
 * WebRTC's class also builds the audio device module, and takes this callback through its
 * builder's setSamplesReadyCallback.
 */
package org.dalsano.webrtc.audio;

/**
 * Stand-in for WebRTC's JavaAudioDeviceModule (see org.dalsano.webrtc.sdk.VloudServer): only its
 * recorded-samples callback, which LocalAudioDataPipe implements.
 */
public class JavaAudioDeviceModule {

    /** A batch of recorded samples. */
    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }
}

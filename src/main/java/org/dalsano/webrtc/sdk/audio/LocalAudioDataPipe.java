/*
 * Fans recorded audio samples out to a list of sinks on one private background thread. Adding,
 * removing and delivering are all posted to that thread's handler. The unsynchronized LinkedList
 * is therefore only touched on that thread, and sink changes take effect in the order they were
 * posted relative to sample deliveries.
 */
package org.dalsano.webrtc.sdk.audio;

import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import org.dalsano.webrtc.audio.JavaAudioDeviceModule;

public class LocalAudioDataPipe implements JavaAudioDeviceModule.SamplesReadyCallback {
    private final Handler handler;
    private final LinkedList<AudioSink> sinks;

    public LocalAudioDataPipe() {
        final HandlerThread handlerThread = new HandlerThread("LocalAudioDataPipe");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        sinks = new LinkedList<AudioSink>();
    }

    public void addSink(final AudioSink sink) {
        handler.post(() -> sinks.add(sink));
    }

    public void removeSink(final AudioSink sink) {
        handler.post(() -> sinks.remove(sink));
    }

    @Override
    public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
        // Skips the copy when no sink is registered. Otherwise one freshly allocated direct
        // buffer, sized to the sample byte array, is built per callback and shared by every sink.
        handler.post(() -> {
            if (sinks.size() == 0)
                return;
            final ByteBuffer buffer = ByteBuffer.allocateDirect(audioSamples.getData().length);
            buffer.put(audioSamples.getData());
            for (AudioSink sink : sinks)
                sink.onData(buffer, 16, audioSamples.getSampleRate(), audioSamples.getChannelCount(), audioSamples.getAudioFormat());
        });
    }
}

package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the iFlytek speech SDK's synthesiser and its cloud service, in process. The speech
 * of a text is 16 kHz 16-bit mono PCM computed from it: 150 ms a character, a tone whose pitch
 * comes from the character's code point, with a short pause between characters. startSpeaking
 * plays it through AudioTrack at real-time pace (pause, resume and stop act on that playback;
 * a stop mid-speech is event 21002); synthesizeToUri writes it to the file. Both end with
 * onCompleted. Callbacks come on the main thread.
 */
public class SpeechSynthesizer {

    /** The event a stop mid-speech reports. */
    public static final int EVENT_TTS_CANCEL = 21002;
    private static final int CHAR_SAMPLES = 16000 * 150 / 1000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private Playback playback;

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            synthesizer.main.post(() -> listener.onInit(ErrorCode.SUCCESS));
        }
        return synthesizer;
    }

    public synchronized boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            parameters.clear();
        } else if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    /** The PCM of a text. */
    static byte[] pcm(String text) {
        byte[] pcm = new byte[text.length() * CHAR_SAMPLES * 2];
        for (int c = 0; c < text.length(); c++) {
            double hz = 150 + (text.charAt(c) % 32) * 10;
            for (int i = 0; i < CHAR_SAMPLES * 4 / 5; i++) {
                short sample = (short) (6000 * Math.sin(2 * Math.PI * hz * i / 16000));
                int at = (c * CHAR_SAMPLES + i) * 2;
                pcm[at] = (byte) sample;
                pcm[at + 1] = (byte) (sample >> 8);
            }
        }
        return pcm;
    }

    public synchronized int startSpeaking(String text, SynthesizerListener listener) {
        stopSpeaking();
        playback = new Playback(pcm(text), listener);
        playback.start();
        return ErrorCode.SUCCESS;
    }

    public int synthesizeToUri(String text, String uri, final SynthesizerListener listener) {
        byte[] pcm = pcm(text);
        SpeechError error = null;
        try (FileOutputStream out = new FileOutputStream(uri)) {
            out.write(pcm);
        } catch (IOException e) {
            error = new SpeechError(ErrorCode.ERROR_ENGINE_CALL_FAIL);
        }
        final SpeechError outcome = error;
        main.post(() -> {
            listener.onBufferProgress(100, 0, text.length(), null);
            listener.onCompleted(outcome);
        });
        return ErrorCode.SUCCESS;
    }

    public synchronized boolean isSpeaking() {
        return playback != null && playback.isAlive();
    }

    public synchronized void pauseSpeaking() {
        if (playback != null) {
            playback.setPaused(true);
        }
    }

    public synchronized void resumeSpeaking() {
        if (playback != null) {
            playback.setPaused(false);
        }
    }

    public synchronized void stopSpeaking() {
        if (playback != null) {
            playback.stopNow();
            playback = null;
        }
    }

    public boolean destroy() {
        stopSpeaking();
        return true;
    }

    /** Plays one text's PCM, 20 ms at a time. */
    private class Playback extends Thread {
        private final byte[] pcm;
        private final SynthesizerListener listener;
        private boolean paused;
        private boolean stopped;

        Playback(byte[] pcm, SynthesizerListener listener) {
            super("synthesizer-playback");
            this.pcm = pcm;
            this.listener = listener;
        }

        synchronized void setPaused(boolean pause) {
            if (paused != pause && !stopped) {
                paused = pause;
                main.post(pause ? listener::onSpeakPaused : listener::onSpeakResumed);
                notifyAll();
            }
        }

        synchronized void stopNow() {
            if (!stopped && isAlive()) {
                stopped = true;
                main.post(() -> listener.onEvent(EVENT_TTS_CANCEL, 0, 0, null));
                notifyAll();
            }
        }

        @Override
        public void run() {
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, 6400, AudioTrack.MODE_STREAM);
            track.play();
            main.post(listener::onSpeakBegin);
            for (int at = 0; at < pcm.length; at += 640) {
                synchronized (this) {
                    while (paused && !stopped) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            stopped = true;
                        }
                    }
                    if (stopped) {
                        break;
                    }
                }
                track.write(pcm, at, Math.min(640, pcm.length - at));
                final int percent = (at + 640) * 100 / pcm.length;
                main.post(() -> listener.onSpeakProgress(Math.min(100, percent), 0, 0));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            track.stop();
            track.release();
            synchronized (this) {
                if (!stopped) {
                    main.post(() -> listener.onCompleted(null));
                }
            }
        }
    }
}

package com.norlaren.hispeech.speech;

import com.iflytek.xiri.tool.CodecsTest;
import com.zalmevik.property.host.CordovaHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test speech: tones as voiced stretches, and a listener that records what it hears. */
public class Speech {

    /** 200 ms of silence, then for each pitch 400 ms of voice and 300 ms of silence. */
    public static byte[] say(double... hz) {
        // In bytes: 6400 of silence (200 ms), 12800 of tone (400 ms) and 9600 of silence (300 ms)
        // per pitch. For example, say(300, 500) is 6400 + 2 × 22400 = 51200 bytes, 1.6 s.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[6400], 0, 6400);
        for (double pitch : hz) {
            // The last argument counts samples, not bytes: 6400 samples give 12800 bytes.
            byte[] voice = CodecsTest.tone(pitch, 8000, 6400);
            out.write(voice, 0, voice.length);
            out.write(new byte[9600], 0, 9600);
        }
        return out.toByteArray();
    }

    /**
     * Forgets the process-wide singletons of the speech stack, so that a test starts as a fresh
     * process would (their threads stay behind, idle).
     */
    public static void freshProcess() throws ReflectiveOperationException {
        // Each entry is a class name and one of its static fields. A renamed class or field makes
        // the reflection below throw.
        String[][] singletons = {
            {"com.iflytek.mscjar.MSCJar", "mMscJar"},
            {"iflytek.voice.iir.IIRManager", "instance"},
            {"com.norlaren.hispeech.speech.IFlyTekClient", "instance"},
            {"com.norlaren.hispeech.speech.PcmRecorder", "instance"},
        };
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs main-looper work until the condition holds or the time is up. */
    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            CordovaHost.idle();
            // Checked after idle, so callbacks posted to the main looper have already run.
            if (condition.getAsBoolean()) {
                return true;
            }
            CordovaHost.sleep(10);
        }
        // One last run and check after the deadline, so a condition met during the final sleep
        // still counts.
        CordovaHost.idle();
        return condition.getAsBoolean();
    }

    /** Records a SpeechRecognizer listener's callbacks. */
    public static class Heard implements SpeechRecognizer.RecognizerListener {
        public final List<Integer> statuses = new ArrayList<>();
        public final List<Integer> volumes = new ArrayList<>();
        public final List<String> results = new ArrayList<>();
        public final List<Integer> types = new ArrayList<>();
        public final List<Integer> errors = new ArrayList<>();

        /**
         * Callbacks may come on other threads, hence the synchronized methods.
         */
        @Override
        public synchronized void onStatus(int state) {
            statuses.add(state);
        }

        @Override
        public synchronized void onVolume(int volume, byte[] data) {
            volumes.add(volume);
        }

        @Override
        public synchronized void onResult(String result, int type) {
            results.add(result);
            types.add(type);
        }

        @Override
        public synchronized void onError(int code) {
            errors.add(code);
        }

        /**
         * Ends on the first result or error. Statuses and volumes do not count.
         */
        public boolean ended() {
            return !results.isEmpty() || !errors.isEmpty();
        }
    }
}

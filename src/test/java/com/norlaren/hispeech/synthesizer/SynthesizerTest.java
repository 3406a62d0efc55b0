/*
 * Drives the Synthesizer singleton with short texts and records its callbacks in order through
 * Spoken. The tests check a plain begin-to-end run, pause, resume and stop, and a recordable run
 * that writes one new .pcm file into external storage. Speech.await polls the events while running
 * main-looper work, and unInit after each test makes the next getInstance build a new synthesizer.
 */
package com.norlaren.hispeech.synthesizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.norlaren.hispeech.speech.Speech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SynthesizerTest {

    /**
     * JUnit makes a new test object for each test, so getInstance is asked afresh after the
     * previous test's unInit.
     */
    private final Synthesizer synthesizer = Synthesizer.getInstance(RuntimeEnvironment.getApplication());

    /** Records a Synthesizer listener's callbacks. */
    static class Spoken implements Synthesizer.SynthesizerListener {
        final List<String> events = new ArrayList<>();

        @Override
        public synchronized void onSpeakBegin() {
            events.add("begin");
        }

        @Override
        public synchronized void onSpeakEnd() {
            events.add("end");
        }

        @Override
        public synchronized void onError(String errMsg) {
            // Error messages land in the same list, so the equality checks also catch an
            // unexpected error.
            events.add(errMsg);
        }
    }

    @After
    public void release() {
        // Releases the singleton; the recordable test has already called unInit, so it runs twice
        // there.
        synthesizer.unInit();
    }

    @Test
    public void speaksATextFromBeginToEnd() {
        Spoken spoken = new Spoken();
        synthesizer.startSpeaking("你好", spoken);
        assertTrue(Speech.await(() -> spoken.events.contains("end"), 10000));
        assertEquals(Arrays.asList("begin", "end"), spoken.events);
    }

    @Test
    public void pausesResumesAndStops() {
        Spoken spoken = new Spoken();
        synthesizer.startSpeaking("你好", spoken);
        assertTrue(Speech.await(() -> spoken.events.contains("begin"), 10000));
        synthesizer.pauseSpeaking();
        // While paused, no end may come within 600 ms.
        assertFalse(Speech.await(() -> spoken.events.contains("end"), 600));
        synthesizer.resumeSpeaking();
        assertTrue(Speech.await(() -> spoken.events.contains("end"), 10000));

        Spoken stopped = new Spoken();
        // A longer text, so the stop lands while speech is still going, and stop must still report
        // end.
        synthesizer.startSpeaking("很长的一段话要说很久", stopped);
        assertTrue(Speech.await(() -> stopped.events.contains("begin"), 10000));
        synthesizer.stopSpeaking();
        assertTrue(Speech.await(() -> stopped.events.contains("end"), 10000));
        assertEquals(Arrays.asList("begin", "end"), stopped.events);
    }

    @Test
    public void recordableWritesThePcmFileIntoExternalStorage() {
        File dir = Environment.getExternalStorageDirectory();
        // File.list returns null when the directory does not exist; the names are kept so that
        // only the new file is counted below.
        List<String> before = Arrays.asList(dir.list() == null ? new String[0] : dir.list());
        Spoken spoken = new Spoken();
        synthesizer.setRecordable(true);
        synthesizer.startSpeaking("你好", spoken);
        assertTrue(Speech.await(() -> spoken.events.contains("end"), 10000));
        // In recordable mode only "end" is reported, with no "begin".
        assertEquals(Arrays.asList("end"), spoken.events);
        File[] pcm = dir.listFiles((d, name) -> name.endsWith(".pcm") && !before.contains(name));
        assertEquals(1, pcm.length);
        // The file must hold exactly 2 * 2 * 2400 = 9600 bytes.
        assertEquals(2 * 2 * 2400, pcm[0].length());

        synthesizer.unInit();
        // After unInit, getInstance must build a new synthesizer.
        assertNotSame(synthesizer, Synthesizer.getInstance(RuntimeEnvironment.getApplication()));
    }
}

/*
 * Tests MSCJar's recognizer directly, without Cordova. Each test writes audio from Speech.say in
 * chunks between startListening and stopListening, then waits on Results until a final result
 * comes. The tests cover partial results growing into the final one, gender and age on the final
 * result with IIR, cancel, and saving the audio for both ICO and PCM input. Before each test,
 * Speech.freshProcess resets the process and a new recognizer is created.
 */
package com.iflytek.mscjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.SpeechError;
import com.iflytek.xiri.tool.ICOCodec;
import com.norlaren.hispeech.speech.Speech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MSCJarTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MSCJar msc;

    /** Records MSCJar's results as "text|last|gender|age", and its other callbacks. */
    static class Results implements MSCJar.MSCListener {
        final List<String> results = new ArrayList<>();
        final List<String> events = new ArrayList<>();

        @Override
        public synchronized void onBeginOfSpeech() {
            events.add("begin");
        }

        @Override
        public synchronized void onEndOfSpeech() {
            events.add("end");
        }

        @Override
        public synchronized void onError(SpeechError error) {
            events.add("error " + error.getErrorCode());
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }

        @Override
        public synchronized void onResult(String text, boolean isLast, int gender, int age) {
            // gender and age are stored as given; the expectations below show -1 for both when IIR
            // is off.
            results.add(text + "|" + isLast + "|" + gender + "|" + age);
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        /**
         * This is the wait condition for Speech.await: it is true once any result carries isLast
         * true.
         */
        synchronized boolean last() {
            return results.stream().anyMatch(r -> r.contains("|true|"));
        }
    }

    @Before
    public void freshProcess() throws Exception {
        Speech.freshProcess();
        msc = MSCJar.getMSCJar(context);
        msc.createRecognizer(context, null);
        Speech.await(() -> false, 300); // IIR's audio thread makes its handler when it runs
    }

    /**
     * Splits the audio into chunks of at most 1000 bytes, the last one shorter; 2500 bytes go in
     * as 1000, 1000 and 500.
     */
    private void write(byte[] audio) {
        for (int i = 0; i < audio.length; i += 1000) {
            byte[] chunk = Arrays.copyOfRange(audio, i, Math.min(audio.length, i + 1000));
            msc.writeAudio(chunk, 0, chunk.length);
        }
    }

    /**
     * Takes 640 PCM bytes at a time, which is 320 16-bit samples or 20 ms at 16 kHz, and encodes
     * each into a 40-byte frame. A trailing part shorter than 640 bytes is dropped, so 1300 bytes
     * give 2 frames, 80 bytes.
     */
    private static byte[] ico(byte[] pcm) {
        ByteArrayOutputStream coded = new ByteArrayOutputStream();
        ICOCodec.initCodec(ICOCodec.ICO_ENCODER);
        for (int i = 0; i + 640 <= pcm.length; i += 640) {
            byte[] frame = new byte[40];
            ICOCodec.encode(Arrays.copyOfRange(pcm, i, i + 640), frame);
            coded.write(frame, 0, 40);
        }
        return coded.toByteArray();
    }

    @Test
    public void writtenSpeechGivesItsTextAsItGrows() {
        Results heard = new Results();
        msc.startListening(heard, false);
        write(Speech.say(300, 500));
        msc.stopListening();
        assertTrue(Speech.await(heard::last, 10000));
        // Each partial result repeats the whole text so far, and the final result repeats the last
        // text with isLast set.
        assertEquals(Arrays.asList("三|false|-1|-1", "三五|false|-1|-1", "三五|true|-1|-1"), heard.results);
        assertEquals(Arrays.asList("begin", "end"), heard.events);
    }

    @Test
    public void withIirTheFinalResultWaitsForGenderAndAge() {
        Results heard = new Results();
        msc.startListening(heard, true);
        write(Speech.say(110, 110));
        msc.stopListening();
        assertTrue(Speech.await(heard::last, 10000));
        String last = heard.results.get(heard.results.size() - 1);
        // With IIR, the final result must carry gender 0 and an age other than -1.
        assertTrue(last, last.startsWith("一一|true|0|"));
        assertTrue(last, !last.endsWith("|-1"));

        // The same MSCJar serves a second session right after the first.
        Results high = new Results();
        msc.startListening(high, true);
        write(Speech.say(250));
        msc.stopListening();
        assertTrue(Speech.await(high::last, 10000));
        // Expects one character of text, gender 1 and a single-digit age.
        assertTrue(high.results.toString(), high.results.get(high.results.size() - 1).matches(".\\|true\\|1\\|\\d"));
    }

    @Test
    public void cancelDropsLaterCallbacks() {
        Results heard = new Results();
        msc.startListening(heard, false);
        write(Speech.say(300));
        // cancel comes before stopListening, and after that no result may arrive within the half
        // second waited.
        msc.cancel();
        msc.stopListening();
        Speech.await(() -> false, 500);
        assertEquals(new ArrayList<String>(), heard.results);
    }

    @Test
    public void icoAudioIsRecognisedAndSavedDecoded() throws Exception {
        File dir = new File(context.getFilesDir(), "pcm");
        dir.mkdirs();
        msc.setAudioFormat(MSCJar.AUDIO_FORMAT_ICO);
        msc.setParameter("params", "subject=iat,sch=0");
        msc.setSavePCMData(true, dir.getPath());
        Results heard = new Results();
        msc.startListening(heard, false);
        byte[] coded = ico(Speech.say(400));
        write(coded);
        msc.stopListening();
        assertTrue(Speech.await(heard::last, 10000));
        assertTrue(heard.results.toString(), heard.results.contains("四|true|-1|-1"));
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        // The saved file holds decoded PCM, 640 bytes for each 40-byte coded frame: 800 coded
        // bytes are 20 frames, so 12800 bytes.
        assertEquals(coded.length / 40 * 640, saved[0].length());
    }

    @Test
    public void pcmAudioIsSavedAsItIs() throws Exception {
        File dir = new File(context.getFilesDir(), "raw");
        dir.mkdirs();
        msc.setAudioFormat(MSCJar.AUDIO_FORMAT_PCM);
        msc.setSavePCMData(true, dir.getPath());
        Results heard = new Results();
        msc.startListening(heard, false);
        byte[] pcm = Speech.say(300);
        write(pcm);
        msc.stopListening();
        // With PCM input the saved file must equal the written bytes exactly. listFiles()[0]
        // relies on this directory holding only the one file.
        assertArrayEquals(pcm, Files.readAllBytes(dir.listFiles()[0].toPath()));
    }
}

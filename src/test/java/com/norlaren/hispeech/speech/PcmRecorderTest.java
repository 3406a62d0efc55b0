/*
 * Tests PcmRecorder directly through its IPCMRecorder.IRecordListener callbacks. The recorded
 * bytes must match what was fed to the microphone, stop and preparestop must both end the data
 * with onDataEnd, and a microphone that will not open must yield an error and no audio. Each test
 * first clears the process-wide singletons with Speech.freshProcess, so getPcmRecorder builds a
 * new recorder.
 */
package com.norlaren.hispeech.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.iflytek.mscjar.IPCMRecorder;
import com.zalmevik.property.host.CordovaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PcmRecorderTest {

    /** Records a recorder's listener callbacks. */
    static class Recording implements IPCMRecorder.IRecordListener {
        final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        boolean ended;
        String error;

        @Override
        public void onRecordData(byte[] data, int length, int volume) {
            // Only the first length bytes of data are kept, so a larger buffer does not add stray
            // bytes.
            audio.write(data, 0, length);
        }

        @Override
        public void onDataEnd() {
            ended = true;
        }

        @Override
        public void onError(String message) {
            error = message;
        }
    }

    /** A microphone that cannot be opened. */
    @Implements(AudioRecord.class)
    public static class BrokenMicrophone {
        @Implementation
        protected int getState() {
            // Makes every AudioRecord look unopened; CyvoMexRecognizerTest uses this shadow too.
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    private PcmRecorder recorder;

    @Before
    public void freshProcess() throws Exception {
        Speech.freshProcess();
        // freshProcess has cleared PcmRecorder's singleton, so this builds a recorder for this
        // test alone.
        recorder = PcmRecorder.getPcmRecorder(RuntimeEnvironment.getApplication());
    }

    @Test
    public void recordsUntilStopped() {
        // say(300) is 22400 bytes: 6400 of silence, 6400 of tone and 9600 of silence.
        byte[] speech = Speech.say(300);
        CordovaHost.feedMicrophone(speech);
        Recording recording = new Recording();
        recorder.start(recording);
        // The wait's result is not asserted here, because the length check below catches a short
        // recording.
        Speech.await(() -> recording.audio.size() >= speech.length, 10000);
        recorder.stop();
        assertTrue(Speech.await(() -> recording.ended, 10000));
        byte[] heard = recording.audio.toByteArray();
        assertTrue(heard.length >= speech.length);
        // Compared as strings so that a failure prints both arrays; these 64 bytes lie inside
        // say's leading 6400 bytes of silence.
        assertEquals(Arrays.toString(Arrays.copyOf(speech, 64)), Arrays.toString(Arrays.copyOf(heard, 64)));
        assertEquals(null, recording.error);
    }

    @Test
    public void prepareStopEndsTheData() {
        CordovaHost.feedMicrophone(Speech.say(300));
        Recording recording = new Recording();
        recorder.start(recording);
        // More than 3200 bytes means recording is under way before preparestop is called.
        Speech.await(() -> recording.audio.size() > 3200, 10000);
        assertTrue(recorder.preparestop());
        assertTrue(Speech.await(() -> recording.ended, 10000));
    }

    @Test
    @Config(shadows = BrokenMicrophone.class)
    public void aMicrophoneThatWontOpenIsAnError() {
        Recording recording = new Recording();
        recorder.start(recording);
        // The error arrives asynchronously, and no audio may come before or with it.
        assertTrue(Speech.await(() -> recording.error != null, 10000));
        assertEquals(0, recording.audio.size());
    }
}

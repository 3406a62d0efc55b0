/*
 * Runs SpeechRecognizer set to ENGINE_HISENSE with Opus at 16 kHz against a local SpeechServer,
 * reached by pointing the JVM's HTTP proxy settings at its port. Audio enters through
 * CordovaHost.feedMicrophone or a replaced ShadowAudioRecord source. Speech.Heard collects
 * statuses, volumes, results and errors while Speech.await runs main-looper work. Several tests
 * read private state by reflection, namely ZtRecorder's static busy flag and the recognizer's
 * recorder and encoder handle, to check that sessions ending by stop, failure, timeout or unInit
 * give the recorder back.
 */
package com.norlaren.hispeech.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.iflytek.xiri.tool.CodecsTest;
import com.zalmevik.property.host.CordovaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import stubs.SpeechServer;

/** Engine 4: ZtRecorder records, CyvoMexRecognizer encodes and posts to the ZT speech server. */
@RunWith(RobolectricTestRunner.class)
public class CyvoMexRecognizerTest {

    /**
     * This is the local HTTP server that answers recognition posts, and its requests count is
     * checked after a session.
     */
    private SpeechServer server;
    private SpeechRecognizer recognizer;
    /**
     * There is one listener per test, and tests that start a second session make their own Heard.
     */
    private final Speech.Heard heard = new Speech.Heard();

    @Before
    public void start() throws Exception {
        server = new SpeechServer(0);
        // Routes the JDK's HTTP connections through the local server whatever host the recognizer
        // names; stop clears both properties so later test classes are not affected.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Each test starts with an empty microphone feed, and tests that need voice feed their own
        // or replace the ShadowAudioRecord source.
        CordovaHost.feedMicrophone(new byte[0]);
    }

    @After
    public void stop() {
        // This is null when a test has already released the recognizer itself, as
        // unInitReleasesTheRecorderAndTheEncoder does.
        if (recognizer != null) {
            recognizer.unInit(true);
        }
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private SpeechRecognizer engine4() {
        SpeechConfig config = new SpeechConfig();
        config.setEngineType(SpeechConfig.ENGINE_HISENSE);
        config.setCodec(SpeechConfig.CODEC_OPUS);
        config.setSampleRate(SpeechConfig.SAMPLE_RATE_16K);
        recognizer = SpeechRecognizer.getInstance(RuntimeEnvironment.getApplication());
        recognizer.setConfig(config);
        return recognizer;
    }

    /**
     * Pass null as owner for a static field, as recorderFree does for ZtRecorder's busy flag.
     */
    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void speechIsPostedAndTheServersTextComesWhenStopped() {
        // say(300, 500) is 200 ms of silence, then two 400 ms tones each followed by 300 ms of
        // silence, 1600 ms in all.
        CordovaHost.feedMicrophone(Speech.say(300, 500));
        engine4().startRecognize(heard);
        // A condition that never holds makes await just run main-looper work for the whole 1800
        // ms, past the end of the fed audio.
        Speech.await(() -> false, 1800);
        recognizer.stopRecognize();
        // The text comes only after stopRecognize, and ended turns true on the first result or
        // error.
        assertTrue(Speech.await(heard::ended, 10000));
        assertEquals(Collections.singletonList("四四"), heard.results);
        assertEquals(Collections.singletonList(0), heard.types);
        assertEquals(Arrays.asList(SpeechRecognizer.STATE_BEGIN, SpeechRecognizer.STATE_END), heard.statuses);
        assertEquals(10, (int) Collections.max(heard.volumes));
        // More than one request means the audio went out in several posts rather than one.
        assertTrue(server.requests > 1);
    }

    @Test
    public void cancelGivesNoResult() {
        CordovaHost.feedMicrophone(Speech.say(300));
        engine4().startRecognize(heard);
        Speech.await(() -> false, 800);
        recognizer.cancelRecognize();
        // false means neither a result nor an error arrived within 1.5 s of the cancel.
        assertFalse(Speech.await(heard::ended, 1500));
    }

    @Test
    public void aServerDownIsANetworkError() {
        // Stopping before the start leaves nothing listening on the proxy port, which must surface
        // as ERROR_NETWORK.
        server.stop();
        engine4().startRecognize(heard);
        assertTrue(Speech.await(heard::ended, 10000));
        assertEquals(SpeechRecognizer.ERROR_NETWORK, (int) heard.errors.get(0));
    }

    @Test
    public void aBusyRecorderIsNoData() {
        engine4().startRecognize(heard);
        // The second start comes while the first session holds the recorder, and the shared
        // listener must then hold exactly one error, ERROR_NODATA.
        recognizer.startRecognize(heard);
        assertTrue(Speech.await(heard::ended, 10000));
        assertEquals(Collections.singletonList(SpeechRecognizer.ERROR_NODATA), heard.errors);
    }

    /** Whether the recorder is free for a new start within 10 s. */
    private static boolean recorderFree() {
        // The lambda cannot throw a checked exception, so a reflection failure becomes an
        // AssertionError that fails the test.
        return Speech.await(() -> {
            try {
                return !(boolean) field(null, ZtRecorder.class, "busy");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }, 10000);
    }

    @Test
    public void aStartWhileBusyLeavesTheRunningSessionToStop() {
        engine4().startRecognize(heard);
        assertTrue(Speech.await(() -> heard.statuses.contains(SpeechRecognizer.STATE_BEGIN), 10000));
        // The stopped session still holds the recorder when the next start comes, so that start
        // gets ERROR_NODATA before it returns; the recorder must still be freed within 10 s.
        recognizer.stopRecognize();
        Speech.Heard again = new Speech.Heard();
        recognizer.startRecognize(again);
        assertEquals(Collections.singletonList(SpeechRecognizer.ERROR_NODATA), again.errors);
        assertTrue(recorderFree());
    }

    @Test
    @Config(shadows = PcmRecorderTest.BrokenMicrophone.class)
    public void aMicrophoneThatWontOpenLeavesTheRecorderFree() {
        // BrokenMicrophone reports STATE_UNINITIALIZED, so opening the microphone fails, and the
        // busy flag must still clear.
        engine4().startRecognize(heard);
        assertTrue(recorderFree());
    }

    @Test
    public void aMicrophoneReadErrorEndsTheRecording() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every read fails with ERROR_DEAD_OBJECT, and the recording must end and release
                // the recorder.
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        engine4().startRecognize(heard);
        assertTrue(recorderFree());
    }

    @Test
    public void recordingStopsByItselfAfter15Seconds() {
        // a microphone that gives voice at once, not in real time
        byte[] voice = CodecsTest.tone(300, 8000, 16000);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Copies at most the tone's length; when size is larger, the rest of data keeps
                // what it held, yet the full size is reported as read.
                System.arraycopy(voice, 0, data, offset, Math.min(size, voice.length));
                return size;
            }
        });
        engine4().startRecognize(heard);
        // Reads return at once, so these 2000 ms of wall time deliver far more audio than real
        // time would.
        Speech.await(() -> false, 2000);
        recognizer.stopRecognize();
        assertTrue(Speech.await(heard::ended, 10000));
        assertEquals(Collections.singletonList("十"), heard.results);
        // the recorder was released: a new start is not refused as busy
        Speech.Heard again = new Speech.Heard();
        // engine4 is called again only to reset the config on the same shared recognizer.
        engine4().startRecognize(again);
        Speech.await(() -> false, 300);
        // No error within 300 ms means the second start was accepted.
        assertTrue(again.errors.isEmpty());
    }

    @Test
    public void unInitReleasesTheRecorderAndTheEncoder() throws Exception {
        engine4().startRecognize(heard);
        assertTrue(heard.errors.toString(), Speech.await(() -> heard.statuses.contains(SpeechRecognizer.STATE_BEGIN), 10000));
        // These are captured before unInit so the checks below can compare against them.
        Object recorder = field(recognizer, SpeechRecognizer.class, "ztRecorder");
        Object cyvoMex = field(recognizer, SpeechRecognizer.class, "cyvoMexRecognizer");
        recognizer.unInit(true);
        assertTrue(Speech.await(() -> {
            try {
                // unInit must zero the encoder handle, and it is polled in case this happens on
                // another thread.
                return (long) field(cyvoMex, CyvoMexRecognizer.class, "encoderHandle") == 0L;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }, 10000));
        // A different ZtRecorder instance after unInit shows that the old one was dropped.
        assertNotSame(recorder, ZtRecorder.getInstance());
        // The recognizer is already released, so @After must not call unInit again.
        recognizer = null;
    }
}

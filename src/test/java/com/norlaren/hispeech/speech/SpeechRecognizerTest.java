/*
 * Exercises the shared SpeechRecognizer across ENGINE_IFLYTEK, ENGINE_IFLYTEK_VP and ENGINE_MIX.
 * It covers recognition of fed microphone speech, ending by stop or cancel, audio supplied through
 * writeAudio, silence, and the mapping of engine error codes, which is driven by invoking the
 * private listener's onError through reflection. configured builds a fresh SpeechConfig and stores
 * the recognizer so @After can release it with unInit. The last test checks which SpeechConfig
 * values are refused with IllegalArgumentException.
 */
package com.norlaren.hispeech.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.iflytek.cloud.SpeechError;
import com.zalmevik.property.host.CordovaHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SpeechRecognizer recognizer;

    /**
     * setVadBos always gets 2000. Tests passing 500 or 300 as vadEos wait for the end without
     * calling stopRecognize, while the 5000 test ends listening by hand.
     */
    private SpeechRecognizer configured(int engine, int vadEos) {
        SpeechConfig config = new SpeechConfig();
        config.setSampleRate(SpeechConfig.SAMPLE_RATE_16K);
        config.setEngineType(engine);
        config.setVadBos(2000);
        config.setVadEos(vadEos);
        recognizer = SpeechRecognizer.getInstance(context);
        recognizer.setConfig(config);
        return recognizer;
    }

    @Before
    public void quiet() {
        // Each test begins with no microphone audio, and silenceIsNoData relies on this.
        CordovaHost.feedMicrophone(new byte[0]);
    }

    @After
    public void release() {
        if (recognizer != null) {
            // writeAudioIsRecognisedWithoutTheMicrophone swaps in a new instance, so the one
            // released here is the latest.
            recognizer.unInit(true);
        }
    }

    @Test
    public void speechAtTheMicrophoneIsRecognised() {
        CordovaHost.feedMicrophone(Speech.say(300, 500));
        Speech.Heard heard = new Speech.Heard();
        // There is no stopRecognize here, so the recognizer must end the session itself after the
        // speech.
        configured(SpeechConfig.ENGINE_IFLYTEK, 500).startRecognize(heard);
        assertTrue(Speech.await(heard::ended, 10000));
        assertEquals(heard.errors.toString(), Arrays.asList(SpeechRecognizer.STATE_BEGIN, SpeechRecognizer.STATE_END), heard.statuses);
        assertEquals(Collections.singletonList("三五"), heard.results);
        assertEquals(Collections.singletonList(1), heard.types);
        // Volumes run from 0 in the silence to 10 in the tones.
        assertTrue(Collections.max(heard.volumes) == 10);
        assertTrue(Collections.min(heard.volumes) == 0);
    }

    @Test
    public void engine3HearsTheMicrophoneThroughMSCJar() throws Exception {
        // Clears the process-wide singletons so MSCJar, IIRManager, IFlyTekClient and PcmRecorder
        // start over for ENGINE_IFLYTEK_VP.
        Speech.freshProcess();
        CordovaHost.feedMicrophone(Speech.say(300, 600));
        Speech.Heard heard = new Speech.Heard();
        configured(SpeechConfig.ENGINE_IFLYTEK_VP, 300);
        Speech.await(() -> false, 200); // PcmRecorder's thread makes its handler when it runs
        recognizer.startRecognize(heard);
        assertTrue(Speech.await(heard::ended, 10000));
        assertEquals(Collections.singletonList("三六"), heard.results);
        assertEquals(Arrays.asList(SpeechRecognizer.STATE_BEGIN, SpeechRecognizer.STATE_END), heard.statuses);
        // Called after the result so the session is closed before @After runs.
        recognizer.stopRecognize();
    }

    @Test
    public void stopRecognizeEndsListeningAndTheResultComes() {
        CordovaHost.feedMicrophone(Speech.say(700));
        Speech.Heard heard = new Speech.Heard();
        // say(700) is 900 ms long, and with vadEos 5000 the test itself ends listening 600 ms
        // after STATE_BEGIN.
        configured(SpeechConfig.ENGINE_MIX, 5000).startRecognize(heard);
        assertTrue(Speech.await(() -> heard.statuses.contains(SpeechRecognizer.STATE_BEGIN), 10000));
        Speech.await(() -> false, 600);
        recognizer.stopRecognize();
        assertTrue(Speech.await(heard::ended, 10000));
        assertEquals(Collections.singletonList("七"), heard.results);
    }

    @Test
    public void cancelRecognizeGivesNoResult() {
        CordovaHost.feedMicrophone(Speech.say(300));
        Speech.Heard heard = new Speech.Heard();
        configured(SpeechConfig.ENGINE_IFLYTEK, 300).startRecognize(heard);
        assertTrue(Speech.await(() -> heard.statuses.contains(SpeechRecognizer.STATE_BEGIN), 10000));
        // The cancel comes only once listening has begun.
        recognizer.cancelRecognize();
        assertFalse(Speech.await(heard::ended, 1500));
    }

    @Test
    public void writeAudioIsRecognisedWithoutTheMicrophone() {
        Speech.Heard heard = new Speech.Heard();
        SpeechRecognizer written = configured(SpeechConfig.ENGINE_IFLYTEK, 300);
        // Started and then cancelled at once, so the microphone session yields nothing before
        // writeAudio feeds its own audio.
        written.startRecognize(heard);
        written.cancelRecognize();
        byte[] pcm = Speech.say(400, 200);
        // say(400, 200) is 38400 bytes, so there are 38 chunks of 1000 bytes and a last one of 400
        // bytes, sized by Math.min.
        for (int i = 0; i < pcm.length; i += 1000) {
            written.writeAudio(pcm, i, Math.min(1000, pcm.length - i));
        }
        written.stopRecognize();
        assertTrue(Speech.await(heard::ended, 10000));
        assertEquals(Collections.singletonList("四二"), heard.results);

        written.unInit(true);
        // Reassigned so that @After releases the new instance rather than the one already
        // released.
        recognizer = SpeechRecognizer.getInstance(context);
        assertNotSame(written, recognizer);
    }

    @Test
    public void silenceIsNoData() {
        Speech.Heard heard = new Speech.Heard();
        // The microphone stays fed with nothing, so the session must end with ERROR_NODATA alone.
        configured(SpeechConfig.ENGINE_IFLYTEK, 300).startRecognize(heard);
        assertTrue(Speech.await(heard::ended, 10000));
        assertEquals(Collections.singletonList(SpeechRecognizer.ERROR_NODATA), heard.errors);
        assertTrue(heard.results.isEmpty());
    }

    @Test
    public void engineErrorsMapToTheRecognizerCodes() throws Exception {
        Speech.Heard heard = new Speech.Heard();
        configured(SpeechConfig.ENGINE_IFLYTEK, 300).startRecognize(heard);
        // Cancelled so that only the errors injected below reach the listener.
        recognizer.cancelRecognize();
        Field field = SpeechRecognizer.class.getDeclaredField("iFlyTekListener");
        field.setAccessible(true);
        Object iFlyTekListener = field.get(recognizer);
        Method onError = iFlyTekListener.getClass().getMethod("onError", SpeechError.class);
        onError.setAccessible(true);
        // The expected mapping is 10118 to ERROR_NODATA, 20006 to ERROR_RECORD, 20001 and 20002 to
        // ERROR_NETWORK, and 10114 passed through unchanged.
        for (int code : new int[] {10118, 20006, 20001, 20002, 10114}) {
            onError.invoke(iFlyTekListener, new SpeechError(code));
        }
        assertEquals(Arrays.asList(SpeechRecognizer.ERROR_NODATA, SpeechRecognizer.ERROR_RECORD,
                SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK, 10114), heard.errors);
    }

    @Test
    public void speechConfigRefusesWhatItDoesNotKnow() {
        // These values are accepted: codec "PCM", mic type "remoter", result mode "2" and 8000 Hz.
        SpeechConfig config = new SpeechConfig();
        config.setCodec("PCM");
        config.setMicType("remoter");
        config.setResultMod("2");
        config.setSampleRate(8000);
        assertEquals("PCM", config.getCodec());
        Runnable[] invalid = {
            () -> config.setSampleRate(44100),
            () -> config.setCodec("mp3"),
            () -> config.setMicType(SpeechConfig.MICTYPE_MICARRAY),
            () -> config.setResultMod("3"),
        };
        for (Runnable call : invalid) {
            try {
                call.run();
                // AssertionError is not an IllegalArgumentException, so it escapes the catch and
                // fails the test whenever a call is accepted.
                throw new AssertionError("accepted");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        // The refused setMicType left the earlier "remoter" in place.
        assertEquals("remoter", config.getMicType());
    }
}

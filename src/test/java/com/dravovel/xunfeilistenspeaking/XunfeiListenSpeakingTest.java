/*
 * Drives the XunfeiListenSpeaking plugin through CordovaHost as its web page would, and checks the
 * answer that startListen gives for speech, for silence and for a microphone that fails. Each test
 * sets the microphone up first and only then builds the host, because feedMicrophone affects only
 * AudioRecords made after it. Each test ends by destroying its host.
 */
package com.dravovel.xunfeilistenspeaking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norlaren.hispeech.speech.PcmRecorderTest;
import com.norlaren.hispeech.speech.Speech;
import com.norlaren.hispeech.speech.SpeechRecognizer;
import com.zalmevik.property.host.CordovaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XunfeiListenSpeakingTest {

    /**
     * await returns every answer that came, up to and including the one for this call, so checking
     * for exactly one also checks that nothing else came first.
     */
    private CordovaHost.Answer listen(CordovaHost host) {
        String id = host.exec("XunfeiListenSpeaking", "startListen", "[false]");
        List<CordovaHost.Answer> answers = host.await(id, 16000);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void speechGivesTheRecognisedText() {
        // Must come before new CordovaHost(), or the recorder the plugin opens would not hear this
        // audio.
        CordovaHost.feedMicrophone(Speech.say(300, 400));
        CordovaHost host = new CordovaHost();
        CordovaHost.Answer answer = listen(host);
        assertTrue(answer.ok);
        assertEquals("三四", answer.message);
        host.destroy();
    }

    @Test
    public void silenceIsNotHeard() {
        // PcmSource reads zeros once it is past the end of its PCM, so an empty array gives
        // silence from the start.
        CordovaHost.feedMicrophone(new byte[0]);
        CordovaHost host = new CordovaHost();
        CordovaHost.Answer answer = listen(host);
        assertTrue(answer.ok);
        // Silence is still answered as a success, with this fixed message instead of an error.
        assertEquals("对不起，没听清你讲话。", answer.message);
        host.destroy();
    }

    @Test
    @Config(shadows = PcmRecorderTest.BrokenMicrophone.class)
    public void aMicrophoneThatWontOpenIsAnError() {
        // No microphone is fed here: the shadow in @Config stands in for the recorder.
        CordovaHost host = new CordovaHost();
        CordovaHost.Answer answer = listen(host);
        assertFalse(answer.ok);
        // The error message is the recognizer's error code as text, not a description.
        assertEquals(String.valueOf(SpeechRecognizer.ERROR_RECORD), answer.message);
        host.destroy();
    }

    @Test
    public void alreadyRecognisingStartsNothingAndOtherActionsAreInvalid() {
        CordovaHost host = new CordovaHost();
        // With true, the call is expected to stay unanswered for a full second.
        String id = host.exec("XunfeiListenSpeaking", "startListen", "[true]");
        assertTrue(host.await(id, 1000).isEmpty());
        String other = host.exec("XunfeiListenSpeaking", "speak", "[]");
        List<CordovaHost.Answer> answers = host.await(other, 10000);
        assertFalse(answers.get(0).ok);
        // answers.get(0) is the first answer since the await above, so this also expects
        // startListen to have stayed silent.
        assertEquals("Invalid action", answers.get(0).message);
        host.destroy();
    }
}

package com.zalmevik.property.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.zalmevik.property.MainActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's host here: MainActivity under Robolectric, driven as its web page would drive it.
 * Plugin calls go through Cordova's prompt bridge (the "gap:" prompts of cordova.js) to the
 * activity's plugin manager; answers are read back from Cordova's message queue ("gap_poll:").
 * Permission requests are answered as a user would: accepted, or refused when {@code deny} is set.
 */
public class CordovaHost {

    /** One answer of a plugin, as Cordova delivers it to the page. */
    public static class Answer {
        /**
         * ok is true for an "S" message and false for "F"; keep is true when the callback stays
         * open for further answers.
         */
        public final String callbackId;
        public final boolean ok;
        public final int status;
        public final boolean keep;
        /** The message: a string as it is, JSON as its text, a number or boolean as its text. */
        public final String message;

        Answer(String callbackId, boolean ok, int status, boolean keep, String message) {
            this.callbackId = callbackId;
            this.ok = ok;
            this.status = status;
            this.keep = keep;
            this.message = message;
        }

        @Override
        public String toString() {
            return (ok ? "OK" : "ERROR") + " " + callbackId + (keep ? " (keep)" : "") + ": " + message;
        }
    }

    /**
     * Static, so callback ids stay unique across every host made in one JVM, e.g.
     * "XunfeiListenSpeaking1", then "XunfeiListenSpeaking2".
     */
    private static final AtomicInteger CALLBACK_IDS = new AtomicInteger();
    /**
     * Shared by all hosts, as idle is static and moves the one main looper's clock.
     */
    private static long lastIdle = System.nanoTime();

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    public boolean deny;
    private final String secret;
    private final List<Answer> answers = new ArrayList<>();
    /**
     * The last request already answered; Robolectric keeps returning it until a new one comes, so
     * it is compared by identity.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;

    public CordovaHost() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) cordovaWebView().getView();
        // cordova.js on load: polling bridge mode (0), answers are fetched with gap_poll
        secret = prompt("", "gap_init:0");
        // Runs whatever the page load posted before the first call is sent.
        idle();
    }

    /** The activity's CordovaWebView (CordovaActivity.appView). */
    public CordovaWebView cordovaWebView() {
        try {
            // appView is not reachable from this class, so it is read by reflection; a missing
            // field surfaces as IllegalStateException.
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            return (CordovaWebView) appView.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public PluginManager pluginManager() {
        return cordovaWebView().getPluginManager();
    }

    /** Calls a plugin as cordova.exec does; returns the callback id. */
    public String exec(String service, String action, String jsonArgs) {
        String callbackId = service + CALLBACK_IDS.incrementAndGet();
        // The bridge rejects calls whose first element is not the secret from gap_init, which must
        // be numeric here.
        JSONArray head = new JSONArray(Arrays.asList(Integer.valueOf(secret), service, action, callbackId));
        // The prompt's reply can already carry queued messages, and an immediate answer would be
        // lost without collecting it.
        collect(prompt(jsonArgs, "gap:" + head));
        return callbackId;
    }

    /** Runs posted work, answers permission prompts and returns the answers that came since the last call. */
    public List<Answer> poll() {
        // Idling before answering lets a permission request posted by the plugin appear; idling
        // after runs the work the result posts.
        idle();
        answerPermissionRequests();
        idle();
        String packed;
        do {
            packed = prompt("0", "gap_poll:" + secret);
            collect(packed);
        } while (packed != null && packed.endsWith("*"));
        // Copied, then cleared, so each answer is returned by one poll only.
        List<Answer> out = new ArrayList<>(answers);
        answers.clear();
        return out;
    }

    /** Polls until an answer to callbackId comes or timeoutMillis pass; returns all answers that came. */
    public List<Answer> await(String callbackId, long timeoutMillis) {
        List<Answer> got = new ArrayList<>();
        // Wall-clock limit; on timeout the answers so far come back, possibly without the one
        // sought, or empty.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            List<Answer> now = poll();
            got.addAll(now);
            for (Answer a : now) {
                if (a.callbackId.equals(callbackId)) {
                    return got;
                }
            }
            // Lets the app's background threads run between polls.
            sleep(20);
        }
        return got;
    }

    /**
     * Feeds the microphone with 16 kHz 16-bit mono PCM at real-time pace, then silence: each
     * AudioRecord made from now on hears it from its start.
     */
    public static void feedMicrophone(byte[] pcm) {
        // Keyed by record, so each AudioRecord gets its own source starting at byte 0;
        // synchronized because records can be built on several threads.
        Map<AudioRecord, PcmSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new PcmSource(pcm)));
    }

    public void destroy() {
        // Lifecycle order pause, stop, destroy, then idle so posted teardown work runs.
        controller.pause().stop().destroy();
        idle();
    }

    /**
     * Runs the main looper's posted work, first moving Robolectric's clock on by the real time
     * that passed since the last call (at most 100 ms), so that delayed messages of the app's
     * looper threads come due as they would on a device.
     */
    public static synchronized void idle() {
        long now = System.nanoTime();
        // Capped so a long gap does not fire many timeouts at once: 250 ms since the last call
        // moves the clock 100 ms, 3 ms moves it 3 ms, under 1 ms only runs what is already due.
        long millis = Math.min(100, (now - lastIdle) / 1_000_000L);
        lastIdle = now;
        if (millis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for callers.
            Thread.currentThread().interrupt();
        }
    }

    private void answerPermissionRequests() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return;
        }
        answeredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        // Every permission of the request gets the same result.
        Arrays.fill(results, deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
        if (!deny) {
            // Also granted in the application, so later permission checks agree with the answer
            // given.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private String prompt(String message, String defaultValue) {
        // Holder for the value confirmed by the chrome client; stays null if confirm is never
        // called.
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> { }) {
            @Override
            public void confirm(String value) {
                answer[0] = value;
            }
        };
        // Calls the chrome client directly, as the WebView would for window.prompt.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, webView.getUrl(), message, defaultValue, result);
        return answer[0];
    }

    /** Decodes Cordova's packed message queue: "len message" repeated, messages "S|F keep status id payload". */
    private void collect(String packed) {
        int i = 0;
        // Stops at the end, at a "*" marker, or at once on null.
        while (packed != null && i < packed.length() && packed.charAt(i) != '*') {
            int space = packed.indexOf(' ', i);
            // Example: "13 S01 Echo1 sHi" has length 13, message "S01 Echo1 sHi": ok, keep false,
            // status 1, id "Echo1", payload "sHi".
            int length = Integer.parseInt(packed.substring(i, space));
            String message = packed.substring(space + 1, space + 1 + length);
            i = space + 1 + length;
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
                continue; // JavaScript to evaluate, not an answer
            }
            int idStart = message.indexOf(' ') + 1;
            int idEnd = message.indexOf(' ', idStart);
            String payload = message.substring(idEnd + 1);
            answers.add(new Answer(message.substring(idStart, idEnd), message.charAt(0) == 'S',
                    Integer.parseInt(message.substring(2, idStart - 1)), message.charAt(1) == '1',
                    payload.isEmpty() || "{[".indexOf(payload.charAt(0)) >= 0 ? payload : payload.substring(1)));
        }
    }

    /** A microphone that says the given PCM at real-time pace, then stays silent. */
    static class PcmSource implements ShadowAudioRecord.AudioRecordSource {
        private final byte[] pcm;
        /**
         * Bytes handed out so far over all reads; past the PCM's end it keeps counting.
         */
        private int position;
        private final long started = System.nanoTime();

        PcmSource(byte[] pcm) {
            this.pcm = pcm;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // 16 kHz 16-bit mono: 32 bytes a millisecond
            long due = started + (position + size) * 1_000_000L / 32;
            long wait = due - System.nanoTime();
            // Reading 640 bytes from position 0 is due 20 ms after the start; when reads are
            // already late there is no sleep.
            if (wait > 0) {
                sleep(wait / 1_000_000L);
            }
            for (int k = 0; k < size; k++, position++) {
                // Past the end of the PCM every byte is 0, i.e. silence.
                data[offset + k] = position < pcm.length ? pcm[position] : 0;
            }
            // Always fills the whole requested size, blocking or not.
            return size;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            byte[] bytes = new byte[size * 2];
            readInByteArray(bytes, 0, bytes.length, blocking);
            for (int k = 0; k < size; k++) {
                // Little-endian: the low byte unsigned, the high byte signed, e.g. 0x34, 0x12
                // gives 0x1234.
                data[offset + k] = (short) ((bytes[2 * k] & 0xff) | (bytes[2 * k + 1] << 8));
            }
            return size;
        }
    }
}

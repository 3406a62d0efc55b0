/*
 * Test harness that wraps one Cordova host per simulated user and sorts what that host sends back.
 * Every instance joins a static list, so pump, await and settle serve all apps at once, and
 * forgetAll destroys them between tests. Messages on the listener callback become short event
 * strings. All other messages are kept as answers, which call matches by callback id.
 */
package com.zalmevik.live.plugin;

import android.hardware.Camera;
import android.view.ViewGroup;

import com.zalmevik.live.plugin.utils.VideoView;
import com.zalmevik.property.host.CordovaHost;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/** One app instance with HisenseLive's listener registered: its events and its other answers. */
class LiveApp {

    /**
     * Shared by all live apps in the test JVM; forgetAll must run after each test, or old hosts
     * would still be pumped.
     */
    private static final List<LiveApp> APPS = new ArrayList<>();

    final CordovaHost host = new CordovaHost();
    final String userId;
    /**
     * Field initialisers run in order, so host exists before the listener is registered. The
     * returned callback id is how pump tells events from answers.
     */
    final String listener = host.exec("HisenseLive", "registerListener", "[]");
    /** Listener events as "TYPE" or "TYPE content". */
    final List<String> events = new ArrayList<>();
    /**
     * Answers to calls other than the listener, kept in arrival order and never removed.
     */
    final List<CordovaHost.Answer> answers = new ArrayList<>();

    LiveApp(String userId) {
        this.userId = userId;
        APPS.add(this);
    }

    static void forgetAll() {
        for (LiveApp app : APPS) {
            app.host.destroy();
        }
        APPS.clear();
    }

    /** Runs every app's pending work and sorts what came. */
    static void pump() {
        for (LiveApp app : APPS) {
            for (CordovaHost.Answer answer : app.host.poll()) {
                if (answer.callbackId.equals(app.listener)) {
                    try {
                        JSONObject event = new JSONObject(answer.message);
                        // An event {"type":"ROOM_JOIN_SUCCESS","content":"room1"} becomes
                        // "ROOM_JOIN_SUCCESS room1"; when content is null or absent, only the type
                        // remains.
                        app.events.add(event.getString("type") + (event.isNull("content") ? "" : " " + event.getString("content")));
                    } catch (JSONException e) {
                        // A listener message that is not JSON with a type fails the test at once.
                        throw new AssertionError(answer.message, e);
                    }
                } else {
                    app.answers.add(answer);
                }
            }
        }
    }

    /** Pumps until the condition holds or 10 s pass. */
    static boolean await(java.util.function.BooleanSupplier condition) {
        // The do-while checks the condition at least once, even if the deadline has passed. On
        // timeout it answers false and leaves failing to the caller.
        long end = System.currentTimeMillis() + 10000;
        do {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            CordovaHost.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Lets every app settle for a moment. */
    static void settle() {
        // Unlike await there is no condition: it always pumps for about 300 ms, for effects that
        // have no event to wait on.
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            pump();
            CordovaHost.sleep(20);
        }
    }

    boolean saw(String event) {
        // Matching is on the whole type: "ROOM" does not match "ROOM_JOIN_SUCCESS", but
        // "ROOM_JOIN_SUCCESS" matches "ROOM_JOIN_SUCCESS room1".
        return events.stream().anyMatch(e -> e.equals(event) || e.startsWith(event + " "));
    }

    boolean awaitEvent(String event) {
        return await(() -> saw(event));
    }

    /** The event's content, as JSON. */
    JSONObject content(String event) throws JSONException {
        // Returns the first event of that type that carries content; an event without content is
        // skipped.
        for (String e : events) {
            if (e.startsWith(event + " ")) {
                return new JSONObject(e.substring(event.length() + 1));
            }
        }
        throw new AssertionError("no " + event + " in " + events);
    }

    /** Calls an action and returns its answer. */
    CordovaHost.Answer call(String action, String args) {
        String id = host.exec("HisenseLive", action, args);
        // A one-slot array lets the lambda record the match. It stays null, and so does the
        // result, if no answer with this id comes within 10 s.
        CordovaHost.Answer[] found = new CordovaHost.Answer[1];
        await(() -> {
            for (CordovaHost.Answer answer : answers) {
                if (answer.callbackId.equals(id)) {
                    found[0] = answer;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** A front camera (0) and a back one (1), as android.hardware.Camera lists them. */
    static void cameras() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
    }

    static String room(String serverUrl, String roomId, String userId) {
        // Builds the one-element argument array that the room actions take; the user name is the
        // id in upper case, e.g. "host" gives "HOST" and the avatar "host.png".
        return "[{\"serverUrl\":\"" + serverUrl + "\",\"appKey\":\"k1\",\"roomId\":\"" + roomId + "\",\"userId\":\""
                + userId + "\",\"userName\":\"" + userId.toUpperCase() + "\",\"avatar\":\"" + userId
                + ".png\",\"bitrate\":1500,\"videoResolution\":\"640x360\"}]";
    }

    ViewGroup parent() {
        return (ViewGroup) host.webView.getParent();
    }

    VideoView videoView() {
        // Returns the first VideoView among the web view's siblings, or null when none has been
        // added.
        for (int i = 0; i < parent().getChildCount(); i++) {
            if (parent().getChildAt(i) instanceof VideoView) {
                return (VideoView) parent().getChildAt(i);
            }
        }
        return null;
    }
}

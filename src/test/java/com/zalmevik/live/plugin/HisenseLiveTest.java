/*
 * Robolectric tests that drive the live plugin through LiveApp, where each app is an in-process
 * Cordova host, against a local token stub. Each test gets a fresh stub and a new room id in
 * start, and stop tears down every app before the stub. Actions go in as host exec calls, and
 * results come back either as answers or as listener events. The tests wait for those events and
 * then let the apps settle so views and renderers catch up. The mark helper draws a VideoView's
 * renderer onto a bitmap to tell whether, and where, its placeholder mark shows.
 */
package com.zalmevik.live.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zalmevik.live.plugin.utils.VideoView;
import com.zalmevik.property.host.CordovaHost;

import java.util.Arrays;
import org.dalsano.webrtc.sdk.VloudViewRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import stubs.TokenService;

@RunWith(RobolectricTestRunner.class)
public class HisenseLiveTest {

    /**
     * Static so it outlives test instances: each test gets the next id (room1, room2 and so on)
     * and never reuses another test's room.
     */
    private static int rooms;
    private TokenService tokens;
    private String roomId;

    @Before
    public void start() throws Exception {
        tokens = new TokenService(0);
        roomId = "room" + (++rooms);
        // Both cameras are registered anew before each test, so previews and switchCamera find a
        // front camera 0 and a back camera 1.
        LiveApp.cameras();
    }

    @After
    public void stop() {
        // Apps are destroyed before the token stub stops, so no host is still talking to it when
        // it goes away.
        LiveApp.forgetAll();
        tokens.stop();
    }

    /**
     * Starts a preview for app.userId and fails the test unless the answer is ok and VIDEO_SHOWED
     * arrives within the wait; the event list serves as the failure message. The settle afterwards
     * gives layout and rendering time before callers inspect the view.
     */
    static LiveApp preview(LiveApp app, String roomId, TokenService tokens) {
        assertTrue(app.call("startPreview", LiveApp.room(tokens.url(), roomId, app.userId)).ok);
        assertTrue(app.events.toString(), app.awaitEvent("VIDEO_SHOWED"));
        LiveApp.settle();
        return app;
    }

    /** The placeholder's mark as the renderer draws it on an 80x80 canvas; null when it shows nothing. */
    static ShadowCanvas.RectPaintHistoryEvent mark(VideoView view) {
        VloudViewRenderer renderer = view.getVideoRenderer();
        // A fixed 80x80 target makes positions comparable: the tests expect left 70 with the
        // mirrored front camera and 0 with the back one.
        Canvas canvas = new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888));
        renderer.layout(0, 0, 80, 80);
        renderer.draw(canvas);
        // The shadow canvas records drawRect calls; only the first recorded rect is returned, and
        // an empty record means the placeholder drew nothing.
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        return drawn.getRectPaintHistoryCount() == 0 ? null : drawn.getDrawnRect(0);
    }

    @Test
    public void hostPreviewJoinsTheRoomAndShowsTheFrontCamera() {
        LiveApp host = preview(new LiveApp("host"), roomId, tokens);
        assertTrue(host.saw("ROOM_JOIN_SUCCESS " + roomId));
        // Starting the preview asked for the camera permission among others.
        assertTrue(Arrays.asList(shadowOf(host.host.activity).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.CAMERA));
        VideoView view = host.videoView();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        // Camera 0 is the front camera registered in start.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // the front camera is mirrored: the placeholder's mark stands at the right
        assertEquals(VloudViewRenderer.MARK, mark(view).paint.getColor());
        assertEquals(70, mark(view).left, 0);
    }

    @Test
    public void deniedPermissionsAreReported() {
        LiveApp host = new LiveApp("host");
        // With deny set, the host refuses the permission request; startPreview still answers ok,
        // and the refusal arrives only as an event, with no video view added.
        host.host.deny = true;
        assertTrue(host.call("startPreview", LiveApp.room(tokens.url(), roomId, "host")).ok);
        assertTrue(host.awaitEvent("APP_NO_PERMISSION"));
        assertNull(host.videoView());
    }

    @Test
    public void aTokenServiceDownIsARoomError() {
        LiveApp host = new LiveApp("host");
        // Stopping the stub before the call makes the token fetch fail; the call itself still
        // answers ok, and the failure is reported as ROOM_ERROR with no join.
        tokens.stop();
        assertTrue(host.call("startPreview", LiveApp.room(tokens.url(), roomId, "host")).ok);
        assertTrue(host.events.toString(), host.awaitEvent("ROOM_ERROR"));
        assertFalse(host.saw("ROOM_JOIN_SUCCESS"));
    }

    @Test
    public void publishOnlyOnceTheVideoShows() {
        LiveApp host = new LiveApp("host");
        // Before any preview, publish fails at once with this message. After the preview, the same
        // call answers with a success message, and publish and unpublish each end in an event.
        CordovaHost.Answer early = host.call("publish", "[]");
        assertFalse(early.ok);
        assertEquals("Local preview not started!", early.message);
        preview(host, roomId, tokens);
        assertEquals("publish success", host.call("publish", "[]").message);
        assertTrue(host.awaitEvent("STREAM_PUBLISHED"));
        assertTrue(host.call("unpublish", "[]").ok);
        assertTrue(host.awaitEvent("STREAM_UNPUBLISHED"));
    }

    @Test
    public void viewerWatchesWhatTheHostPublishes() {
        LiveApp host = preview(new LiveApp("host"), roomId, tokens);
        LiveApp viewer = new LiveApp("viewer");
        assertTrue(viewer.call("watch", LiveApp.room(tokens.url(), roomId, "viewer")).ok);
        assertTrue(viewer.awaitEvent("ROOM_JOIN_SUCCESS"));
        // The viewer has joined the same room but sees no video while the host has published
        // nothing.
        assertFalse(viewer.saw("VIDEO_SHOWED"));

        // Sent through exec rather than call, so the test does not wait for the host's answer; the
        // viewer's VIDEO_SHOWED is the proof of the publish.
        host.host.exec("HisenseLive", "publish", "[]");
        assertTrue(viewer.events.toString(), viewer.awaitEvent("VIDEO_SHOWED"));
        LiveApp.settle();
        // While video plays the renderer draws the mark; after VIDEO_STOPPED it draws nothing.
        assertNotNull(mark(viewer.videoView()));

        host.call("unpublish", "[]");
        assertTrue(viewer.awaitEvent("VIDEO_STOPPED"));
        LiveApp.settle();
        assertNull(mark(viewer.videoView()));

        // stopWatch removes the viewer's view, and the host learns the viewer's id through
        // ROOM_USER_LEFT.
        assertTrue(viewer.call("stopWatch", "[]").ok);
        assertTrue(viewer.awaitEvent("ROOM_RELEASED"));
        assertNull(viewer.videoView());
        assertTrue(host.awaitEvent("ROOM_USER_LEFT viewer"));
    }

    @Test
    public void theHostsReleaseReleasesTheViewer() {
        LiveApp host = preview(new LiveApp("host"), roomId, tokens);
        LiveApp viewer = new LiveApp("viewer");
        viewer.call("watch", LiveApp.room(tokens.url(), roomId, "viewer"));
        assertTrue(viewer.awaitEvent("ROOM_JOIN_SUCCESS"));
        // The host's release ends the room for both apps. The viewer's view removal is awaited
        // separately because it may come after its ROOM_RELEASED event.
        assertTrue(host.call("release", "[]").ok);
        assertTrue(host.awaitEvent("ROOM_RELEASED"));
        assertNull(host.videoView());
        assertTrue(viewer.awaitEvent("ROOM_RELEASED"));
        assertTrue(LiveApp.await(() -> viewer.videoView() == null));
    }

    @Test
    public void floatingWindowMovesAndTellsItsTaps() {
        LiveApp host = preview(new LiveApp("host"), roomId, tokens);
        // Mode 1 turns the full-screen view into a floating one a quarter of the display wide,
        // placed by its right and top margins.
        host.call("setDisplayMode", "[\"1\"]");
        LiveApp.settle();
        VideoView view = host.videoView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        int width = host.host.activity.getResources().getDisplayMetrics().widthPixels / 4;
        assertEquals(width, params.width);
        int right = params.rightMargin;
        int top = params.topMargin;

        long now = SystemClock.uptimeMillis();
        // A drag from (100,100) to (90,110) moves 10 px left and 10 px down. With the window
        // anchored by margins, that raises rightMargin by 10 and topMargin by 10. Every event
        // carries the same time stamp.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 90, 110, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 110, 0));
        params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(right + 10, params.rightMargin);
        assertEquals(top + 10, params.topMargin);
        LiveApp.settle();
        // A drag is not a tap: no click event follows, even after settling.
        assertFalse(host.saw("FLOAT_WINDOW_CLICKED"));

        // Down and up at one spot with no move counts as a tap and reports FLOAT_WINDOW_CLICKED.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50, 0));
        assertTrue(host.awaitEvent("FLOAT_WINDOW_CLICKED"));

        // Mode 0 puts the view back to full width.
        host.call("setDisplayMode", "[\"0\"]");
        LiveApp.settle();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
    }

    @Test
    public void switchCameraAndTheStatusBar() {
        LiveApp host = preview(new LiveApp("host"), roomId, tokens);
        // Switching opens camera 1, the back camera, whose picture is not mirrored.
        host.call("switchCamera", "[]");
        LiveApp.settle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // the back camera is not mirrored: the mark stands at the left
        assertEquals(0, mark(host.videoView()).left, 0);

        // After the preview the window is full screen. updateStatusBar with 1 clears
        // FLAG_FULLSCREEN and 0 sets it again; call waits for each answer, so the flags are read
        // after the change.
        int flags = host.host.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        host.call("updateStatusBar", "[\"1\"]");
        assertEquals(0, host.host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        host.call("updateStatusBar", "[\"0\"]");
        assertTrue((host.host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void unregisteredListenersHearNothingMore() {
        LiveApp host = new LiveApp("host");
        // Unregistering is sent without waiting. Afterwards the preview still runs and shows its
        // view, but no event comes back on the listener's callback.
        host.host.exec("HisenseLive", "unregisterListener", "[]");
        host.call("startPreview", LiveApp.room(tokens.url(), roomId, "host"));
        // The await result is ignored; the assertion after settle checks the view instead.
        LiveApp.await(() -> host.videoView() != null);
        LiveApp.settle();
        assertNotNull(host.videoView());
        assertTrue(host.events.toString(), host.events.isEmpty());
    }
}

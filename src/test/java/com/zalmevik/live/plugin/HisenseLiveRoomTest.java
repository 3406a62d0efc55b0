/*
 * Sets up, for each test, a new TokenService and a room in which a host previews and a viewer
 * watches. Both are driven as LiveApp plugins whose calls return a CordovaHost.Answer with ok and
 * message and whose events are awaited by their text. Tests use these calls to send danmu and
 * custom messages, grant and revoke admin rights, block senders and read user and permission
 * lists, retrying with LiveApp.await where a change reaches the other side later. The last test
 * adds 44 users who join through VloudClient alone, so that a late viewer's user list must gather
 * several pages.
 */
package com.zalmevik.live.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.zalmevik.property.host.CordovaHost;

import java.net.URL;
import java.util.Scanner;
import org.dalsano.webrtc.sdk.VloudClient;
import org.dalsano.webrtc.sdk.VloudClientObserver;
import org.dalsano.webrtc.sdk.bean.JoinConfig;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import stubs.TokenService;

/** Danmu, custom messages, admins and user lists between a host and a viewer in one room. */
@RunWith(RobolectricTestRunner.class)
public class HisenseLiveRoomTest {

    /**
     * This static counter gives ids hall1, hall2 and so on, so each test joins a room no earlier
     * test used in this JVM.
     */
    private static int rooms;
    private TokenService tokens;
    private String roomId;
    private LiveApp host;
    private LiveApp viewer;

    @Before
    public void hostAndViewer() throws Exception {
        tokens = new TokenService(0);
        roomId = "hall" + (++rooms);
        LiveApp.cameras();
        host = HisenseLiveTest.preview(new LiveApp("host"), roomId, tokens);
        viewer = new LiveApp("viewer");
        // The viewer joins the room the host just previewed, and both sides must report the join
        // before any test runs.
        viewer.call("watch", LiveApp.room(tokens.url(), roomId, "viewer"));
        assertTrue(viewer.awaitEvent("ROOM_JOIN_SUCCESS"));
        assertTrue(host.awaitEvent("ROOM_USER_JOINED viewer"));
        LiveApp.settle();
    }

    @After
    public void stop() {
        // Drops the LiveApp instances and stops the token service made in hostAndViewer.
        LiveApp.forgetAll();
        tokens.stop();
    }

    /**
     * Wraps one string as a JSON array, so "hello" becomes ["hello"], the argument form that call
     * takes.
     */
    private static String arg(String value) {
        return new JSONArray().put(value).toString();
    }

    @Test
    public void danmuAndCustomMessagesReachEveryone() throws Exception {
        assertTrue(viewer.call("sendDanmu", arg("hello")).ok);
        // The danmu must reach both the host and its own sender.
        assertTrue(host.awaitEvent("ROOM_NEW_DANMU"));
        assertTrue(viewer.awaitEvent("ROOM_NEW_DANMU"));
        assertTrue(host.content("ROOM_NEW_DANMU").toString().contains("hello"));

        assertTrue(host.call("customMessage", arg("{\"gift\":1}")).ok);
        // The event text carries the JSON payload, and the sender gets the event too.
        assertTrue(viewer.awaitEvent("ROOM_CUSTOM_MESSAGE {\"gift\":1}"));
        assertTrue(host.awaitEvent("ROOM_CUSTOM_MESSAGE {\"gift\":1}"));
    }

    @Test
    public void adminsBlockAndUnblockDanmu() {
        // Blocking yourself is refused with its own message, and the viewer, not an admin, is
        // refused with "not admin".
        assertEquals("不能禁言自己", host.call("blockDanmuSending", arg("host")).message);
        assertEquals("not admin", viewer.call("blockDanmuSending", arg("host")).message);

        assertTrue(host.call("blockDanmuSending", arg("viewer")).ok);
        assertTrue(host.awaitEvent("DANMU_SENDING_PERMISSION_UPDATE"));
        assertTrue(viewer.awaitEvent("DANMU_SENDING_PERMISSION_UPDATE"));
        // Once blocked, the viewer's own send fails with "blocked".
        CordovaHost.Answer blocked = viewer.call("sendDanmu", arg("hi"));
        assertFalse(blocked.ok);
        assertEquals("blocked", blocked.message);

        assertTrue(host.call("unblockDanmuSending", arg("viewer")).ok);
        // Unblocking reaches the viewer later, so the send is retried until it succeeds.
        assertTrue(LiveApp.await(() -> viewer.call("sendDanmu", arg("hi")).ok));
    }

    @Test
    public void theHostNamesAdminsWhoMayBlock() throws Exception {
        // Only the host may add admins.
        assertEquals("not host", viewer.call("addRoomAdmin", arg("host")).message);
        assertTrue(host.call("addRoomAdmin", arg("viewer")).ok);
        assertTrue(viewer.awaitEvent("ROOM_ADMIN_UPDATE"));
        // The answer's message is JSON whose content field is itself a JSON array string; the two
        // admins are the host and the viewer.
        JSONArray admins = new JSONArray(new JSONObject(host.call("getRoomAdminList", "[]").message).getString("content"));
        assertEquals(2, admins.length());

        // As an admin, the viewer may now block the host.
        assertTrue(viewer.call("blockDanmuSending", arg("host")).ok);
        assertTrue(host.awaitEvent("DANMU_SENDING_PERMISSION_UPDATE"));
        // Retried until the block has reached the host's side.
        assertTrue(LiveApp.await(() -> "blocked".equals(host.call("sendDanmu", arg("x")).message)));

        assertTrue(host.call("removeRoomAdmin", arg("viewer")).ok);
        // There must be two ROOM_ADMIN_UPDATE events, one for being added and one for being
        // removed.
        assertTrue(LiveApp.await(() -> viewer.events.stream().filter(e -> e.startsWith("ROOM_ADMIN_UPDATE")).count() == 2));
        assertEquals("not admin", viewer.call("blockDanmuSending", arg("host")).message);
    }

    @Test
    public void userListsCarryTheirUsers() throws Exception {
        host.call("blockDanmuSending", arg("viewer"));
        assertTrue(viewer.awaitEvent("DANMU_SENDING_PERMISSION_UPDATE"));
        // The list answer has the same shape: type names the list and content is a JSON array
        // string, with the host and viewer making 2.
        JSONObject all = new JSONObject(host.call("getAllUserList", "[]").message);
        assertEquals("ROOM_ALL_USER_LIST", all.getString("type"));
        JSONArray users = new JSONArray(all.getString("content"));
        assertEquals(2, users.length());
        JSONObject disabled = new JSONObject(host.call("getDanmuDisabledUserList", "[]").message);
        // The blocked viewer's entry must carry id, name, avatar and a time.
        JSONObject user = new JSONArray(disabled.getString("content")).getJSONObject(0);
        assertEquals("viewer", user.getString("userId"));
        assertEquals("VIEWER", user.getString("userName"));
        assertEquals("viewer.png", user.getString("avatar"));
        assertTrue(user.has("time"));
        JSONObject admins = new JSONObject(viewer.call("getRoomAdminList", "[]").message);
        // The viewer's admin list must start with the host.
        assertEquals("host", new JSONArray(admins.getString("content")).getJSONObject(0).getString("userId"));
    }

    @Test
    public void permissionsOfUsersKnownAndNotYetKnown() throws Exception {
        // The viewer may write but not manage.
        JSONObject viewerRights = new JSONObject(host.call("getUserPermission", arg("viewer")).message);
        assertEquals("viewer", viewerRights.getString("userId"));
        assertTrue(viewerRights.getBoolean("hasWrite"));
        assertFalse(viewerRights.getBoolean("hasManage"));

        // the viewer's local list loses the host, as if it had not come yet: the room answers
        Field field = HisenseLive.class.getDeclaredField("mAllUserMap");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(viewer.host.pluginManager().getPlugin("HisenseLive"))).remove("host");
        JSONObject hostRights = new JSONObject(viewer.call("getUserPermission", arg("host")).message);
        assertTrue(hostRights.getBoolean("hasManage"));
        // A user known neither locally nor to the room is refused with "No user:nobody".
        CordovaHost.Answer nobody = viewer.call("getUserPermission", arg("nobody"));
        assertFalse(nobody.ok);
        assertEquals("No user:nobody", nobody.message);
    }

    @Test
    public void usersComingAndGoingAndEveryPageOfThem() throws Exception {
        // 44 more users in the room, from devices that join through the SDK alone
        VloudClient.initGlobals(RuntimeEnvironment.getApplication());
        // The \\A delimiter matches only at the start of input, so next() reads the whole token
        // response, whose token field is then taken.
        String token = new JSONObject(new Scanner(new URL(tokens.url()
                + "/api/auth/token?appkey=k1").openStream()).useDelimiter("\\A").next()).getString("token");
        VloudClient[] others = new VloudClient[44];
        for (int i = 0; i < others.length; i++) {
            others[i] = VloudClient.create(tokens.url() + "/proxies", new VloudClientObserver());
            // setCreate(false) joins the existing room, with ids u0 to u43.
            others[i].joinRoom(new JoinConfig.Builder().setRoomId(roomId).setUserId("u" + i).setNickName("U" + i)
                    .setCreate(false).create(), token);
        }
        // Waits until the host has seen u43, the last client started.
        assertTrue(host.awaitEvent("ROOM_USER_JOINED u43"));
        others[0].leaveRoom();
        // After u0 leaves, 43 SDK users, the host and the viewer remain, 45 in all.
        assertTrue(viewer.awaitEvent("ROOM_USER_LEFT u0"));

        // a viewer joining now reads the 45 users in pages of 20
        LiveApp late = new LiveApp("late");
        late.call("watch", LiveApp.room(tokens.url(), roomId, "late"));
        assertTrue(late.awaitEvent("ROOM_JOIN_SUCCESS"));
        assertTrue(LiveApp.await(() -> {
            try {
                // With the late viewer the list must reach 46, and it is retried while the pages
                // arrive.
                return new JSONArray(new JSONObject(late.call("getAllUserList", "[]").message).getString("content"))
                        .length() == 46;
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }));
        for (VloudClient other : others) {
            // Releases each SDK client, then the globals set up at the start.
            VloudClient.destroy(other);
        }
        VloudClient.uninitGlobals();
    }
}

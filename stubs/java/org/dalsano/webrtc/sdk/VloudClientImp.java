package org.dalsano.webrtc.sdk;

import org.dalsano.webrtc.sdk.bean.JoinConfig;
import org.dalsano.webrtc.sdk.bean.RoomState;
import org.dalsano.webrtc.sdk.bean.UpdateUserInfo;
import org.dalsano.webrtc.sdk.bean.VloudRoomInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Vloud SDK's client, in process (see VloudServer): it talks to the room held by
 * VloudServer and calls back through the SDK's own DefaultVloudClientObserver, on its own event
 * thread, as the native core does.
 */
public class VloudClientImp extends VloudClient {

    public interface ConnectObserver {
        void onConnect();

        void onConnectFailed(int code, String message);

        void onDisConnect();

        void onReConnect();

        void onReConnectFailed();
    }

    public interface ClientObserver {
        void onFailed(int code, String message);

        void onRoomJoined(String roomId, VloudRoomInfo roomInfo);

        void onRoomSynced(String roomId, VloudRoomInfo roomInfo);

        @Deprecated
        void onUserList(String roomId, VloudUser[] users, int total, int pageSize, int pageIndex);

        void onUserList(String roomId, UsersPageInfo usersPageInfo);

        @Deprecated
        void onUpdateStats(String roomId, String creatorId, String masterId, boolean audioOff, boolean secret, boolean doorOpen);

        void onUpdateStats(String roomId, RoomState roomState);

        void onUpdateUser(String roomId, VloudUser user, UpdateUserInfo updateInfo);

        @Deprecated
        void onMessage(String roomId, VloudUser user, String message);

        void onMessage(String roomId, MessageInfo messageInfo);

        void onMessageList(String roomId, MessageListInfo messageListInfo);

        void onCustomMessage(String roomId, MessageInfo messageInfo);

        void onChangeMaster(String roomId, String masterId);

        void onParticipantJoin(String roomId, VloudUser user);

        void onParticipantLeft(String roomId, VloudUser user);

        void onEvicted(String roomId, VloudUser user);

        void onUserRejoined(String roomId, UserRejoinedInfo userRejoinedInfo);

        void onStreamPublished(VloudStream stream);

        void onStreamUnpublished(VloudStream stream);

        void onStreamDisconnect(VloudStream stream);

        void onRoomClosed(String roomId);
    }

    /** One page of a room's users. */
    public static class UsersPageInfo {
        public final VloudUser[] users;
        public final int total;
        public final int pageSize;
        public final int index;

        UsersPageInfo(VloudUser[] users, int total, int pageSize, int index) {
            this.users = users;
            this.total = total;
            this.pageSize = pageSize;
            this.index = index;
        }
    }

    /** A message: who sent it, its text and its place in the room's sequence. */
    public static class MessageInfo {
        public final String userId;
        public final String msg;
        public final int seq;

        MessageInfo(String userId, String msg, int seq) {
            this.userId = userId;
            this.msg = msg;
            this.seq = seq;
        }
    }

    public static class MessageListInfo {
        public final MessageInfo[] messages;

        MessageListInfo(MessageInfo[] messages) {
            this.messages = messages;
        }
    }

    public static class UserRejoinedInfo {
        public final String userId;

        UserRejoinedInfo(String userId) {
            this.userId = userId;
        }
    }

    final String serverUrl;
    final DefaultVloudClientObserver observer;
    private final ExecutorService events = Executors.newSingleThreadExecutor();
    /** The room joined, and this client's user id there; null when not in a room. */
    VloudServer.Room room;
    String userId;

    VloudClientImp(String serverUrl, VloudClientObserver observer) {
        if (!VloudServer.initialized()) {
            throw new IllegalStateException("VloudClient.initGlobals first");
        }
        this.serverUrl = serverUrl;
        this.observer = new DefaultVloudClientObserver(observer);
    }

    /** Runs a callback on this client's event thread. */
    void post(Runnable callback) {
        if (!events.isShutdown()) {
            events.execute(callback);
        }
    }

    @Override
    public void joinRoom(JoinConfig config, String token) {
        post(() -> {
            if (token == null || token.isEmpty()) {
                observer.onConnectFailed(401, "no token");
                return;
            }
            observer.onConnect();
            VloudServer.join(this, config);
        });
    }

    @Override
    public void leaveRoom() {
        VloudServer.leave(this);
    }

    @Override
    public void statisticsStatus(boolean enable, int intervalMs, int count) {
        VloudServer.statistics(this, enable, intervalMs, count);
    }

    @Override
    public void sendMessage(String toUserId, String message) {
        VloudServer.message(this, toUserId, message);
    }

    @Override
    public void getUserList(int pageSize, int pageIndex) {
        VloudServer.userList(this, pageSize, pageIndex);
    }

    @Override
    public void updateUser(String userId, UpdateUserInfo info) {
        VloudServer.updateUser(this, userId, info);
    }

    @Override
    public VloudUser getUser(String userId) {
        return VloudServer.user(this, userId);
    }

    @Override
    public void addStream(VloudStream stream) {
        ((VloudStreamImp) stream).client = this;
    }

    @Override
    public void removeStream(VloudStream stream) {
        ((VloudStreamImp) stream).client = null;
    }

    void dispose() {
        leaveRoom();
        post(observer::onDisConnect);
        events.shutdown();
    }
}

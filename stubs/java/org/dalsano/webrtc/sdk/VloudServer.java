package org.dalsano.webrtc.sdk;

import android.content.Context;

import org.dalsano.webrtc.sdk.bean.JoinConfig;
import org.dalsano.webrtc.sdk.bean.RoomState;
import org.dalsano.webrtc.sdk.bean.UpdateUserInfo;
import org.dalsano.webrtc.sdk.bean.VloudRoomInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the native core of the Vloud SDK (the WebRTC engine) and its room server, in
 * process: the rooms of this JVM, keyed by server address and room id, with their users, their
 * permission strings, messages and published streams. Clients of several app instances in one
 * room reach each other through it; every callback goes to a client's event thread. It takes the
 * SDK's settings through VloudSDKConfig when initGlobals runs, and reaches the beans' native-only
 * members by reflection, as the native core does through JNI.
 */
final class VloudServer {

    private static final Map<String, Room> ROOMS = new HashMap<>();
    /** How many app instances set the SDK up and did not yet take it down (they share this JVM). */
    private static int initialized;
    /** The engine's field trials and hardware acceleration, as VloudSDKConfig gave them. */
    static String fieldTrials;
    static boolean hwAcceleration;

    /** A user in a room. */
    static class Member {
        final VloudClientImp client;
        final String userId;
        String nickName;
        final String extendInfo;
        String permission;
        final List<VloudStreamImp> published = new ArrayList<>();
        /** This member's views of other members' streams, by stream id. */
        final Map<String, VloudStreamImp> views = new HashMap<>();

        Member(VloudClientImp client, String userId, String nickName, String extendInfo, String permission) {
            this.client = client;
            this.userId = userId;
            this.nickName = nickName;
            this.extendInfo = extendInfo;
            this.permission = permission;
        }
    }

    /** A room. */
    static class Room {
        final String key;
        final String id;
        final String creatorId;
        final String password;
        final long startup = System.currentTimeMillis() / 1000;
        final Map<String, Member> members = new LinkedHashMap<>();
        int msgSeq;

        Room(String key, String id, String creatorId, String password) {
            this.key = key;
            this.id = id;
            this.creatorId = creatorId;
            this.password = password;
        }
    }

    private VloudServer() {
    }

    static void initGlobals(Context context) {
        synchronized (ROOMS) {
            VloudSDKConfig.initLog();
            fieldTrials = VloudSDKConfig.getFieldTrials();
            hwAcceleration = VloudSDKConfig.getVideoHwAcceleration();
            initialized++;
        }
    }

    static void uninitGlobals() {
        synchronized (ROOMS) {
            if (--initialized <= 0) {
                VloudSDKConfig.unInitLog();
                initialized = 0;
            }
        }
    }

    static boolean initialized() {
        synchronized (ROOMS) {
            return initialized > 0;
        }
    }

    private static Object call(Object target, String method) {
        try {
            Method getter = target.getClass().getDeclaredMethod(method);
            getter.setAccessible(true);
            return getter.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fail(VloudClientImp client, int code, String message) {
        client.post(() -> client.observer.onFailed(code, message));
    }

    private static Member member(VloudClientImp client) {
        return client.room == null ? null : client.room.members.get(client.userId);
    }

    /** How viewer sees member: its info and its published streams as viewer's views. */
    private static VloudUser user(Member member, Member viewer) {
        List<VloudStream> streams = new ArrayList<>();
        for (VloudStreamImp stream : member.published) {
            streams.add(viewer == member ? stream : view(viewer, stream));
        }
        return new VloudUser(member.userId, new VloudUser.UserInfo(member.nickName, member.extendInfo,
                new VloudUser.Permission(member.permission)), streams.toArray(new VloudStream[0]));
    }

    private static VloudStreamImp view(Member viewer, VloudStreamImp stream) {
        return viewer.views.computeIfAbsent(stream.getStreamId(), id -> new VloudStreamImp(stream, viewer.client));
    }

    private static VloudRoomInfo roomInfo(Room room, Member member) {
        try {
            Constructor<VloudRoomInfo> constructor = VloudRoomInfo.class.getDeclaredConstructor(String.class,
                    String.class, int.class, boolean.class, long.class, long.class, long.class, int.class, int.class,
                    String.class, String.class, boolean.class, boolean.class, boolean.class, boolean.class,
                    boolean.class, String.class);
            constructor.setAccessible(true);
            long now = System.currentTimeMillis() / 1000;
            return constructor.newInstance(room.id, member.userId, room.members.size(), false, room.startup,
                    now - room.startup, now, 0, room.msgSeq, room.creatorId, room.creatorId, false, false, false,
                    room.password != null, true, member.permission);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void join(VloudClientImp client, JoinConfig config) {
        String roomId = (String) call(config, "getRoomId");
        String userId = (String) call(config, "getUserId");
        String password = (String) call(config, "getRoomPassword");
        synchronized (ROOMS) {
            String key = client.serverUrl + "|" + roomId;
            Room room = ROOMS.get(key);
            if (room == null && !Boolean.TRUE.equals(config.isCreate())) {
                fail(client, 404, "room " + roomId + " does not exist");
                return;
            }
            if (room == null) {
                room = new Room(key, roomId, userId, password == null || password.isEmpty() ? null : password);
                ROOMS.put(key, room);
            } else if (room.password != null && !room.password.equals(password)) {
                fail(client, 403, "wrong password for room " + roomId);
                return;
            }
            Member member = new Member(client, userId, config.getNickName(), config.getExtendInfo(),
                    userId.equals(room.creatorId) ? "rwavpsmo" : "rwavps");
            room.members.put(userId, member);
            client.room = room;
            client.userId = userId;
            VloudRoomInfo info = roomInfo(room, member);
            client.post(() -> client.observer.onRoomJoined(roomId, info));
            for (Member other : room.members.values()) {
                if (other != member) {
                    VloudUser joined = user(member, other);
                    other.client.post(() -> other.client.observer.onParticipantJoin(roomId, joined));
                }
            }
        }
    }

    static void leave(VloudClientImp client) {
        synchronized (ROOMS) {
            Member member = member(client);
            if (member == null) {
                return;
            }
            Room room = client.room;
            for (VloudStreamImp stream : new ArrayList<>(member.published)) {
                unpublish(stream);
            }
            room.members.remove(member.userId);
            client.room = null;
            for (Member other : room.members.values()) {
                VloudUser left = user(member, other);
                other.client.post(() -> other.client.observer.onParticipantLeft(room.id, left));
            }
            if (room.members.isEmpty()) {
                ROOMS.remove(room.key);
            }
        }
    }

    static void publish(VloudClientImp client, VloudStreamImp stream) {
        synchronized (ROOMS) {
            Member member = member(client);
            if (member == null) {
                fail(client, 400, "publish outside a room");
                return;
            }
            stream.roomId = client.room.id;
            stream.userId = member.userId;
            member.published.add(stream);
            stream.capture(true);
            client.post(() -> {
                if (stream.hasVideo()) {
                    stream.observer.onVideoTrackAdded(stream);
                }
                if (stream.hasAudio()) {
                    stream.observer.onAudioTrackAdded(stream);
                }
            });
            for (Member other : client.room.members.values()) {
                if (other != member) {
                    VloudStreamImp view = view(other, stream);
                    other.client.post(() -> other.client.observer.onStreamPublished(view));
                }
            }
        }
    }

    static void unpublish(VloudStreamImp stream) {
        synchronized (ROOMS) {
            VloudClientImp client = stream.client;
            Member member = client == null ? null : member(client);
            if (member == null || !member.published.remove(stream)) {
                return;
            }
            stream.capture(false);
            client.post(() -> {
                if (stream.hasVideo()) {
                    stream.observer.onVideoTrackRemoved(stream);
                }
                if (stream.hasAudio()) {
                    stream.observer.onAudioTrackRemoved(stream);
                }
            });
            for (Member other : client.room.members.values()) {
                VloudStreamImp view = other.views.remove(stream.getStreamId());
                if (view != null) {
                    other.client.post(() -> {
                        if (view.subscribed()) {
                            view.observer.onVideoTrackRemoved(view);
                        }
                        other.client.observer.onStreamUnpublished(view);
                    });
                }
            }
        }
    }

    static void subscribe(VloudStreamImp view) {
        synchronized (ROOMS) {
            Member owner = view.source.client == null ? null : member(view.source.client);
            if (owner == null || !owner.published.contains(view.source)) {
                fail(view.client, 404, "stream " + view.getStreamId() + " is not published");
                return;
            }
            view.client.post(() -> {
                if (view.hasVideo()) {
                    view.observer.onVideoTrackAdded(view);
                }
                if (view.hasAudio()) {
                    view.observer.onAudioTrackAdded(view);
                }
            });
        }
    }

    static void unsubscribe(VloudStreamImp view) {
        view.client.post(() -> view.observer.onVideoTrackRemoved(view));
    }

    static void message(VloudClientImp client, String toUserId, String message) {
        synchronized (ROOMS) {
            Member member = member(client);
            if (member == null) {
                return;
            }
            VloudClientImp.MessageInfo info = new VloudClientImp.MessageInfo(member.userId, message, ++client.room.msgSeq);
            String roomId = client.room.id;
            for (Member other : client.room.members.values()) {
                if (other != member && (toUserId == null || toUserId.equals(other.userId))) {
                    other.client.post(() -> other.client.observer.onMessage(roomId, info));
                }
            }
        }
    }

    static void userList(VloudClientImp client, int pageSize, int pageIndex) {
        synchronized (ROOMS) {
            Member member = member(client);
            if (member == null) {
                return;
            }
            List<Member> all = new ArrayList<>(client.room.members.values());
            List<VloudUser> page = new ArrayList<>();
            for (int i = pageIndex * pageSize; i < Math.min(all.size(), (pageIndex + 1) * pageSize); i++) {
                page.add(user(all.get(i), member));
            }
            VloudClientImp.UsersPageInfo info = new VloudClientImp.UsersPageInfo(page.toArray(new VloudUser[0]),
                    all.size(), pageSize, pageIndex);
            String roomId = client.room.id;
            client.post(() -> client.observer.onUserList(roomId, info));
        }
    }

    static void updateUser(VloudClientImp client, String userId, UpdateUserInfo info) {
        synchronized (ROOMS) {
            Member member = member(client);
            if (member == null) {
                return;
            }
            Member target = client.room.members.get(userId);
            if (!new VloudUser.Permission(member.permission).hasManage()) {
                fail(client, 403, "no manage permission");
                return;
            }
            if (target == null) {
                fail(client, 404, "no user " + userId);
                return;
            }
            target.permission = new VloudUser.Permission(info.getPermission()).getPermissionStr();
            target.nickName = Objects.requireNonNullElse(info.getNickName(), target.nickName);
            String roomId = client.room.id;
            for (Member other : client.room.members.values()) {
                VloudUser updated = user(target, other);
                other.client.post(() -> other.client.observer.onUpdateUser(roomId, updated, info));
            }
        }
    }

    static VloudUser user(VloudClientImp client, String userId) {
        synchronized (ROOMS) {
            Member member = member(client);
            Member target = member == null ? null : client.room.members.get(userId);
            return target == null ? null : user(target, member);
        }
    }

    /** Reports the room's state count times, every intervalMs, while the client is in it. */
    static void statistics(VloudClientImp client, boolean enable, int intervalMs, int count) {
        if (!enable) {
            return;
        }
        Thread reports = new Thread(() -> {
            for (int i = 0; i < count; i++) {
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (ROOMS) {
                    Room room = client.room;
                    if (room == null) {
                        continue;
                    }
                    RoomState state = new RoomState(false, false, false, true, room.password != null, null,
                            room.creatorId, room.creatorId);
                    client.post(() -> client.observer.onUpdateStats(room.id, state));
                }
            }
        }, "vloud-statistics");
        reports.setDaemon(true);
        reports.start();
    }
}

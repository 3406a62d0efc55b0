/*
 * Relays each callback declared in VloudClientObserver to one delegate VloudClientObserver that
 * can be replaced at runtime. Each override enters observerLock and calls the same method on the
 * current delegate. Because of the lock, setObserver never swaps the delegate in the middle of a
 * forwarded call, and each callback reaches the latest delegate. Most overrides first write a log
 * line. The delegate runs while the lock is held, so a slow delegate delays setObserver and any
 * callbacks arriving on other threads.
 */
package org.dalsano.webrtc.sdk;

import android.support.annotation.NonNull;

import org.dalsano.webrtc.Logging;
import org.dalsano.webrtc.sdk.bean.RoomState;
import org.dalsano.webrtc.sdk.bean.UpdateUserInfo;
import org.dalsano.webrtc.sdk.bean.VloudRoomInfo;

public class DefaultVloudClientObserver extends VloudClientObserver {
    private final static String TAG = "DefaultClientObserver";

    /**
     * Current delegate. It is written only in the constructor and in setObserver, and the
     * callbacks read it only inside observerLock, so the monitor also makes a new value visible to
     * callback threads. It is dereferenced without a null check, so it must stay non-null.
     */
    private VloudClientObserver observer;
    /**
     * Private monitor shared by setObserver and all forwarding methods.
     */
    private final Object observerLock;

    /**
     * Package-private, so only code in this package wraps a client observer. The first delegate is
     * given here, so callbacks have a target from the start.
     */
    DefaultVloudClientObserver(@NonNull VloudClientObserver observer) {
        this.observer = observer;
        this.observerLock = new Object();
    }

    /**
     * Blocks until any forward already running on another thread returns. Monitors are reentrant,
     * so a delegate may call this from inside a callback on the same thread, and the new delegate
     * receives the next callback.
     */
    void setObserver(@NonNull VloudClientObserver observer) {
        synchronized (observerLock) {
            this.observer = observer;
        }
    }

    @Override
    public void onFailed(int code, String message) {
        // Logs at warning level with the actual code and message values. Most other callbacks log
        // only their parameter names.
        Logging.w(TAG, "onFailed(): [code, msg] " + code + " msg: " + message);
        synchronized (observerLock) {
            observer.onFailed(code, message);
        }
    }

    @Override
    public void onRoomJoined(String roomId, VloudRoomInfo roomInfo) {
        Logging.d(TAG, "onRoomJoined(): [roomId, roomInfo] ");
        synchronized (observerLock) {
            observer.onRoomJoined(roomId, roomInfo);
        }
    }

    @Override
    public void onRoomSynced(String roomId, VloudRoomInfo roomInfo) {
        Logging.d(TAG, "onRoomSynced(): [roomId, roomInfo] ");
        synchronized (observerLock) {
            observer.onRoomSynced(roomId, roomInfo);
        }
    }

    /**
     * Forwards to the delegate's deprecated overload, not to the UsersPageInfo one, so a delegate
     * that overrides only the newer form gets nothing through this path.
     */
    @Override
    @Deprecated
    public void onUserList(String roomId, VloudUser[] users, int total, int pageSize, int pageIndex) {
        Logging.d(TAG, "onUserList(): [roomId, users, total, pageSize, index] ");
        synchronized (observerLock) {
            observer.onUserList(roomId, users, total, pageSize, pageIndex);
        }
    }

    @Override
    public void onUserList(String roomId, VloudClientImp.UsersPageInfo usersPageInfo) {
        Logging.d(TAG, "onUserList(): [roomId, info] ");
        synchronized (observerLock) {
            observer.onUserList(roomId, usersPageInfo);
        }
    }

    /**
     * Passes the six separate fields to the delegate's deprecated form; no RoomState is built
     * here.
     */
    @Deprecated @Override
    public void onUpdateStats(String roomId, String creatorId, String masterId, boolean audioOff,
                              boolean secret, boolean doorOpen) {
        Logging.d(TAG, "onUpdateStats(): [roomId, creatorId, masterId, audioOff, secret, doorOpen] ");
        synchronized (observerLock) {
            observer.onUpdateStats(roomId, creatorId, masterId, audioOff, secret, doorOpen);
        }
    }

    @Override
    public void onUpdateStats(String roomId, RoomState roomState) {
        Logging.d(TAG, "onUpdateStats(): [roomId, state] ");
        synchronized (observerLock) {
            observer.onUpdateStats(roomId, roomState);
        }
    }

    @Override
    public void onUpdateUser(String roomId, VloudUser user, UpdateUserInfo updateInfo) {
        Logging.d(TAG, "onUpdateUser(): [roomId, user, info] ");
        synchronized (observerLock) {
            observer.onUpdateUser(roomId, user, updateInfo);
        }
    }

    @Deprecated @Override
    public void onMessage(String roomId, VloudUser user, String message) {
        Logging.d(TAG, "onMessage(): [roomId, user, msg] ");
        synchronized (observerLock) {
            observer.onMessage(roomId, user, message);
        }
    }

    @Override
    public void onMessage(String roomId, VloudClientImp.MessageInfo messageInfo) {
        Logging.d(TAG, "onMessage(): [roomId, info] ");
        synchronized (observerLock) {
            observer.onMessage(roomId, messageInfo);
        }
    }

    @Override
    public void onMessageList(String roomId, VloudClientImp.MessageListInfo messageListInfo) {
        Logging.d(TAG, "onMessageList(): [roomId, info] ");
        synchronized (observerLock) {
            observer.onMessageList(roomId, messageListInfo);
        }
    }

    @Override
    public void onCustomMessage(String roomId, VloudClientImp.MessageInfo messageInfo) {
        // The only forward here that writes no log line before entering the lock.
        synchronized (observerLock) {
            observer.onCustomMessage(roomId, messageInfo);
        }
    }

    @Override
    public void onChangeMaster(String roomId, String masterId) {
        Logging.d(TAG, "onChangeMaster(): [roomId, masterId] ");
        synchronized (observerLock) {
            observer.onChangeMaster(roomId, masterId);
        }
    }

    @Override
    public void onParticipantJoin(String roomId, VloudUser user) {
        Logging.d(TAG, "onParticipantJoin(): [roomId, user] ");
        synchronized (observerLock) {
            observer.onParticipantJoin(roomId, user);
        }
    }

    @Override
    public void onParticipantLeft(String roomId, VloudUser user) {
        Logging.d(TAG, "onParticipantLeft(): [roomId, user] ");
        synchronized (observerLock) {
            observer.onParticipantLeft(roomId, user);
        }
    }

    @Override
    public void onEvicted(String roomId, VloudUser user) {
        Logging.d(TAG, "onEvicted(): [roomId, user] ");
        synchronized (observerLock) {
            observer.onEvicted(roomId, user);
        }
    }

    @Override
    public void onUserRejoined(String roomId, VloudClientImp.UserRejoinedInfo userRejoinedInfo){
        Logging.d(TAG, "onUserRejoined(): [roomId, info] ");
        synchronized (observerLock) {
            observer.onUserRejoined(roomId, userRejoinedInfo);
        }
    }

    @Override
    public void onStreamPublished(VloudStream stream) {
        Logging.d(TAG, "onStreamPublished(): [stream] ");
        synchronized (observerLock) {
            observer.onStreamPublished(stream);
        }
    }

    @Override
    public void onStreamUnpublished(VloudStream stream) {
        Logging.d(TAG, "onStreamUnpublished(): [stream] ");
        synchronized (observerLock) {
            observer.onStreamUnpublished(stream);
        }
    }

    @Override
    public void onStreamDisconnect(VloudStream stream) {
        Logging.d(TAG, "onStreamDisconnect(): [stream] ");
        synchronized (observerLock) {
            observer.onStreamDisconnect(stream);
        }
    }

    @Override
    public void onRoomClosed(String roomId) {
        Logging.d(TAG, "onRoomClosed(): [roomId] ");
        synchronized (observerLock) {
            observer.onRoomClosed(roomId);
        }
    }

    @Override
    public void onReConnect() {
        Logging.d(TAG, "onReConnect(): [] ");
        synchronized (observerLock) {
            observer.onReConnect();
        }
    }

    @Override
    public void onReConnectFailed() {
        Logging.d(TAG, "onReConnectFailed(): [] ");
        synchronized (observerLock) {
            observer.onReConnectFailed();
        }
    }

    /**
     * Connection callbacks share observerLock with room callbacks, so no two forwards from
     * different threads run on the delegate at once.
     */
    @Override
    public void onConnect() {
        Logging.d(TAG, "onConnect(): [] ");
        synchronized (observerLock) {
            observer.onConnect();
        }
    }

    @Override
    public void onConnectFailed(int code, String message) {
        Logging.w(TAG, "onConnectFailed(): [code, msg] " + code + " msg: " + message);
        synchronized (observerLock) {
            observer.onConnectFailed(code, message);
        }
    }

    @Override
    public void onDisConnect() {
        Logging.d(TAG, "onDisConnect(): [] ");
        synchronized (observerLock) {
            // The delegate stays in place after a disconnect; only setObserver changes it.
            observer.onDisConnect();
        }
    }
}

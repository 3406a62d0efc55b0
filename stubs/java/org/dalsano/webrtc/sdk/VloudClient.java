package org.dalsano.webrtc.sdk;

import android.content.Context;

import org.dalsano.webrtc.sdk.bean.JoinConfig;
import org.dalsano.webrtc.sdk.bean.UpdateUserInfo;

/**
 * Stand-in for the Vloud SDK's client API (see VloudServer). Clients come from create once
 * initGlobals has set the SDK up with VloudSDKConfig's settings.
 */
public abstract class VloudClient {

    /** How video degrades on a poor network. */
    public enum VideoLowQualityType { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    public static void setVideoAdapter(VideoLowQualityType type) {
        VloudSDKConfig.setVideoAdapter(type);
    }

    public static void initGlobals(Context context) {
        VloudServer.initGlobals(context);
    }

    public static void uninitGlobals() {
        VloudServer.uninitGlobals();
    }

    public static VloudClient create(String serverUrl, VloudClientObserver observer) {
        return new VloudClientImp(serverUrl, observer);
    }

    public static void destroy(VloudClient client) {
        ((VloudClientImp) client).dispose();
    }

    public abstract void joinRoom(JoinConfig config, String token);

    public abstract void leaveRoom();

    /** Room statistics every intervalMs, count times; reported through onUpdateStats. */
    public abstract void statisticsStatus(boolean enable, int intervalMs, int count);

    /** To one user, or to every other user in the room when toUserId is null. */
    public abstract void sendMessage(String toUserId, String message);

    public abstract void getUserList(int pageSize, int pageIndex);

    public abstract void updateUser(String userId, UpdateUserInfo info);

    public abstract VloudUser getUser(String userId);

    public abstract void addStream(VloudStream stream);

    public abstract void removeStream(VloudStream stream);
}

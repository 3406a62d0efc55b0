/*
 * Carries a user's nick name, permission and info as three strings; native code creates it through
 * the annotated constructor and reads it back through matching getters, and the public fields can
 * also be changed directly.
 */
package org.dalsano.webrtc.sdk.bean;

import org.dalsano.webrtc.CalledByNative;

public class UpdateUserInfo {
    public String nickName;
    public String permission;
    public String info;

    @CalledByNative
    public UpdateUserInfo(String nickName, String permission, String info) {
        this.nickName = nickName;
        this.permission = permission;
        this.info = info;
    }

    @CalledByNative
    public String getNickName() {
        return nickName;
    }

    @CalledByNative
    public String getPermission() {
        return permission;
    }

    @CalledByNative
    public String getInfo() {
        return info;
    }
}

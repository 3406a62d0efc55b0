/*
 * Snapshot of room-wide switches and identities. It is filled either by native code through the
 * eight-argument constructor or field by field after the public no-argument constructor. All
 * fields are boxed or reference types that default to null, so any of them may be null when read.
 */
package org.dalsano.webrtc.sdk.bean;

import org.dalsano.webrtc.CalledByNative;

public class RoomState {
    public Boolean audioOff = null; // 是否禁麦
    public Boolean videoOff = null; // 是否关闭视频
    public Boolean msgOff = null; // 是否禁言
    public Boolean doorOpen = null; //是否开门
    public Boolean secret = null; //是否私密
    public String password = null; // 房间密码
    public String creatorId = null; //创建者ID
    public String masterId = null; //主持人ID

    public RoomState() {
    }

    /**
     * Arguments are stored in declaration order. Native callers pass them by position, so
     * reordering the parameters changes the constructor signature they look up.
     */
    @CalledByNative
    public RoomState(Boolean audioOff, Boolean videoOff, Boolean msgOff, Boolean doorOpen, Boolean secret, String password, String creatorId, String masterId) {
        this.audioOff = audioOff;
        this.videoOff = videoOff;
        this.msgOff = msgOff;
        this.doorOpen = doorOpen;
        this.secret = secret;
        this.password = password;
        this.creatorId = creatorId;
        this.masterId = masterId;
    }

    /**
     * The getters return boxed values; unboxing a null one into a boolean throws
     * NullPointerException.
     */
    @CalledByNative
    public Boolean getAudioOff() {
        return audioOff;
    }

    @CalledByNative
    public Boolean getVideoOff() {
        return videoOff;
    }

    @CalledByNative
    public Boolean getMsgOff() {
        return msgOff;
    }

    @CalledByNative
    public Boolean getDoorOpen() {
        return doorOpen;
    }

    @CalledByNative
    public Boolean getSecret() {
        return secret;
    }

    @CalledByNative
    public String getPassword() {
        return password;
    }

    @CalledByNative
    public String getCreatorId() {
        return creatorId;
    }

    @CalledByNative
    public String getMasterId() {
        return masterId;
    }
}

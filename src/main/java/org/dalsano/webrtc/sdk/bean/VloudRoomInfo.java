/*
 * Describes a joined room as reported by native code: identities, counters, time values, the
 * room's on/off switches and the local user's permission. Instances come only from the private
 * annotated constructor, which native code calls with all seventeen values by position. Java code
 * can then read or overwrite any field through plain getters and setters. Unlike RoomState, the
 * switches are primitive booleans, so they always hold a value.
 */
package org.dalsano.webrtc.sdk.bean;

import org.dalsano.webrtc.CalledByNative;
import org.dalsano.webrtc.sdk.VloudUser;

public class VloudRoomInfo {
    private String roomId;//房间ID
    private String localUserId;//本地用户ID
    private int total;
    private boolean report;//是否汇报本地用户流的状态信息
    private long startup;//开始时间
    private long duration;//房间存在时间
    private long lastTime;//最后活跃时间
    private int limit;
    private int msgSeq;//房间里的消息的最大SequenceId
    private String creatorId;//创建者ID
    private String masterId;//主持人ID
    private boolean audioOff;// 是否禁麦
    private boolean videoOff;// 是否关闭视频
    private boolean msgOff;// 是否禁言
    private boolean secret;// 是否私密
    private boolean doorOpen;// 是否开门
    /**
     * Built from the permission string passed by native code; the setter replaces the wrapper
     * object directly, with no string conversion.
     */
    private VloudUser.Permission permission;// 权限

    /**
     * The parameter order is the native call contract. Here secret comes before doorOpen, the
     * reverse of RoomState, and because both are booleans a swap would still compile but exchange
     * their values.
     */
    @CalledByNative
    private VloudRoomInfo(
            String roomId,
            String localUserId,
            int total,
            boolean report,
            long startup,
            long duration,
            long lastTime,
            int limit,
            int msgSeq,
            String creatorId,
            String masterId,
            boolean audioOff,
            boolean videoOff,
            boolean msgOff,
            boolean secret,
            boolean doorOpen,
            String permission
    ) {
 
        this.roomId = roomId;
        this.localUserId = localUserId;
        this.total = total;
        this.report = report;
        this.startup = startup;
        this.duration = duration;
        this.lastTime = lastTime;
        this.limit = limit;
        this.msgSeq = msgSeq;
        this.creatorId = creatorId;
        this.masterId = masterId;

        this.audioOff = audioOff;
        this.videoOff = videoOff;
        this.msgOff = msgOff;
        this.secret = secret;
        this.doorOpen = doorOpen;
        // Wraps the raw string in a new VloudUser.Permission object, and only that object is kept.
        this.permission = new VloudUser.Permission(permission);
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Setters only assign the Java field; nothing here passes the new value back to native code.
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getLocalUserId() {
        return localUserId;
    }

    public void setLocalUserId(String localUserId) {
        this.localUserId = localUserId;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean isReport() {
        return report;
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    public long getStartup() {
        return startup;
    }

    public void setStartup(long startup) {
        this.startup = startup;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getMsgSeq() {
        return msgSeq;
    }

    public void setMsgSeq(int msgSeq) {
        this.msgSeq = msgSeq;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    /**
     * Switch getters return primitives, so unlike RoomState's getters they never return null and
     * need no null check before use.
     */
    public boolean isAudioOff() {
        return audioOff;
    }

    public void setAudioOff(boolean audioOff) {
        this.audioOff = audioOff;
    }

    public boolean isVideoOff() {
        return videoOff;
    }

    public void setVideoOff(boolean videoOff) {
        this.videoOff = videoOff;
    }

    public boolean isMsgOff() {
        return msgOff;
    }

    public void setMsgOff(boolean msgOff) {
        this.msgOff = msgOff;
    }

    public boolean isSecret() {
        return secret;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    public boolean isDoorOpen() {
        return doorOpen;
    }

    public void setDoorOpen(boolean doorOpen) {
        this.doorOpen = doorOpen;
    }

    public VloudUser.Permission getPermission() {
        return permission;
    }

    public void setPermission(VloudUser.Permission permission) {
        this.permission = permission;
    }
}

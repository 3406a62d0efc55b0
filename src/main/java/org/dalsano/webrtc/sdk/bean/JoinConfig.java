/*
 * Holds the parameters for joining or creating a room. It is built through the nested Builder and
 * read back by native code through getters marked @CalledByNative. The constructor is private, so
 * Builder.create is the only way to get an instance, and with no setters its values are fixed once
 * built. Every getter may return null. The room, user and password getters have no public
 * modifier, so Java code outside this package cannot call them.
 */
package org.dalsano.webrtc.sdk.bean;

import android.support.annotation.Nullable;

import org.dalsano.webrtc.CalledByNative;

public class JoinConfig {
    private String roomId;//房间号码
    private String userId;//用户ID
    private String roomPassword;//房间密码
    private Boolean create;//false--只加入已有房间, true--创建房间
    private String nickName;//用户昵称
    private String device;//设备号
    private String version;//版本号
    private String customToken;//自定义token
    private String customInfo;//自定义信息
    private String extendInfo;//拓展信息字符串

    /**
     * Receives the builder's values by position, so the argument order here and in Builder.create
     * must stay aligned; several neighbours are Strings and a swap would still compile.
     */
    private JoinConfig(String roomId, String userId, String roomPassword, Boolean create, String nickName, String device, String version, String customToken, String customInfo, String extendInfo) {
        this.roomId = roomId;
        this.userId = userId;
        this.roomPassword = roomPassword;
        this.create = create;
        this.nickName = nickName;
        this.device = device;
        this.version = version;
        this.customToken = customToken;
        this.customInfo = customInfo;
        this.extendInfo = extendInfo;
    }

    @CalledByNative
    @Nullable
    String getRoomId() {
        return roomId;
    }

    @CalledByNative
    @Nullable
    String getUserId() {
        return userId;
    }

    @CalledByNative
    @Nullable
    String getRoomPassword() {
        return roomPassword;
    }

    @CalledByNative
    @Nullable
    public String getVersion() {
        return version;
    }

    @CalledByNative
    @Nullable
    public String getDevice() {
        return device;
    }

    @CalledByNative
    @Nullable
    public String getNickName() {
        return nickName;
    }

    @CalledByNative
    @Nullable
    public String getCustomToken() {
        return customToken;
    }

    @CalledByNative
    @Nullable
    public String getCustomInfo() {
        return customInfo;
    }

    /**
     * Returns the boxed value, so null means setCreate was never called on the builder; unboxing
     * it into a boolean would then throw NullPointerException.
     */
    @CalledByNative
    @Nullable
    public Boolean isCreate() {
        return create;
    }

    @CalledByNative
    @Nullable
    public String getExtendInfo() {
        return extendInfo;
    }

    public static class Builder {
        /**
         * Room, user and password start as empty strings rather than null, so their getters return
         * non-null unless a setter is passed null explicitly; every other field starts as null.
         */
        private String roomId = "";
        private String userId = "";
        private String roomPassword = "";
        private Boolean create = null;
        private String nickName = null;
        private String device = null;
        private String version = null;
        private String customToken = null;
        private String customInfo = null;
        private String extendInfo = null;

        //设置房间号码
        public Builder setRoomId(String roomId) {
            this.roomId = roomId;
            return this;
        }

        //设置用户ID
        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        //设置房间密码
        public Builder setRoomPassword(String roomPassword) {
            this.roomPassword = roomPassword;
            return this;
        }

        //设置用户昵称
        public Builder setNickName(String nickName) {
            this.nickName = nickName;
            return this;
        }

        //设置房间控制(false--只加入已有房间, true--创建房间)
        public Builder setCreate(boolean create) {
            // The primitive argument is autoboxed, so once this is called the field can no longer
            // be null; only skipping the call leaves it unset.
            this.create = create;
            return this;
        }

        /*
         * 设置自定义Token
         */
        public Builder setCustomToken(String customToken) {
            this.customToken = customToken;
            return this;
        }

        /*
         * 设置设备号
         */
        public Builder setDevice(String device) {
            this.device = device;
            return this;
        }

        /*
         * 设置版本号
         */
        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        /*
         * 设置自定义信息
         */
        public Builder setCustomInfo(String customInfo) {
            this.customInfo = customInfo;
            return this;
        }

        /*
         * 设置拓展信息
         */
        public Builder setExtendInfo(String extendInfo) {
            this.extendInfo = extendInfo;
            return this;
        }

        /**
         * Each call builds a new JoinConfig from the builder's current values, so the builder can
         * be changed or reused afterwards without affecting configs already created.
         */
        public JoinConfig create() {
            return new JoinConfig(roomId, userId, roomPassword, create, nickName, device, version, customToken, customInfo, extendInfo);
        }
    }

}

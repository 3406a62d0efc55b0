package org.dalsano.webrtc.sdk;

/**
 * Stand-in for the Vloud SDK's user (see VloudServer): a room member as the room sees it, with
 * its nickname, extend info, permission and published streams.
 */
public class VloudUser {

    /**
     * A permission string: one letter a right, r read, w write (messages), a audio, v video,
     * p publish, s subscribe, m manage, o own.
     */
    public static class Permission {
        private static final String RIGHTS = "rwavpsmo";
        private final StringBuilder rights = new StringBuilder();

        public Permission(String permission) {
            for (char right : RIGHTS.toCharArray()) {
                set(right, permission != null && permission.indexOf(right) >= 0);
            }
        }

        private void set(char right, boolean on) {
            int at = rights.indexOf(String.valueOf(right));
            if (on && at < 0) {
                rights.append(right);
            } else if (!on && at >= 0) {
                rights.deleteCharAt(at);
            }
        }

        private boolean has(char right) {
            return rights.indexOf(String.valueOf(right)) >= 0;
        }

        public void setRead(boolean on) {
            set('r', on);
        }

        public void setWrite(boolean on) {
            set('w', on);
        }

        public void setAudio(boolean on) {
            set('a', on);
        }

        public void setVideo(boolean on) {
            set('v', on);
        }

        public void setPublish(boolean on) {
            set('p', on);
        }

        public void setSubscribe(boolean on) {
            set('s', on);
        }

        public void setManage(boolean on) {
            set('m', on);
        }

        public void setOwn(boolean on) {
            set('o', on);
        }

        public boolean hasWrite() {
            return has('w');
        }

        public boolean hasManage() {
            return has('m');
        }

        /** The rights in canonical order. */
        public String getPermissionStr() {
            StringBuilder ordered = new StringBuilder();
            for (char right : RIGHTS.toCharArray()) {
                if (has(right)) {
                    ordered.append(right);
                }
            }
            return ordered.toString();
        }

        @Override
        public String toString() {
            return getPermissionStr();
        }
    }

    /** What the room holds of a user. */
    public static class UserInfo {
        public final String nickName;
        public final String extendInfo;
        public final Permission permission;

        UserInfo(String nickName, String extendInfo, Permission permission) {
            this.nickName = nickName;
            this.extendInfo = extendInfo;
            this.permission = permission;
        }
    }

    private final String userId;
    private final UserInfo info;
    private final VloudStream[] streams;

    VloudUser(String userId, UserInfo info, VloudStream[] streams) {
        this.userId = userId;
        this.info = info;
        this.streams = streams;
    }

    public String getUserId() {
        return userId;
    }

    public UserInfo getInfo() {
        return info;
    }

    public VloudStream[] getStreams() {
        return streams;
    }
}

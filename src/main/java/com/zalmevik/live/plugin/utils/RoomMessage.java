/*
 * Builds and parses JSON messages. RoomMessage is an envelope with a type string and a string
 * content. The nested classes model specific payloads and serialize to JSON text, which is then
 * carried inside content. Such a payload is encoded twice: once as its own object, and again as a
 * string field of the envelope. Each toJson returns null instead of throwing, and the constructors
 * that take JSON only print parse errors, leaving fields at their defaults.
 */
package com.zalmevik.live.plugin.utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomMessage {
    public String type;
    public String content;

    /**
     * Values used for type; parseMsg does not check that a parsed type is one of them.
     */
    public static final String ROOM_JOIN_SUCCESS = "ROOM_JOIN_SUCCESS";
    public static final String ROOM_JOIN_FAIL = "ROOM_JOIN_FAIL";
    public static final String ROOM_LEFT = "ROOM_LEFT";
    public static final String ROOM_ERROR = "ROOM_ERROR";
    public static final String ROOM_RELEASED = "ROOM_RELEASED";
    public static final String ROOM_USER_EVICTED = "ROOM_USER_EVICTED";
    public static final String ROOM_USER_LEFT = "ROOM_USER_LEFT";
    public static final String ROOM_USER_JOINED = "ROOM_USER_JOINED";
    public static final String ROOM_ALL_USER_LIST = "ROOM_ALL_USER_LIST";
    public static final String ROOM_ADMIN_LIST = "ROOM_ADMIN_LIST";
    public static final String STREAM_UNPUBLISHED = "STREAM_UNPUBLISHED";
    public static final String STREAM_PUBLISHED = "STREAM_PUBLISHED";
    public static final String ROOM_NEW_DANMU = "ROOM_NEW_DANMU";
    public static final String DANMU_DISABLED_USER_LIST = "DANMU_DISABLED_USER_LIST";
    public static final String DANMU_SENDING_PERMISSION_UPDATE = "DANMU_SENDING_PERMISSION_UPDATE";

    public static final String ROOM_ADMIN_UPDATE = "ROOM_ADMIN_UPDATE";
    public static final String ROOM_CUSTOM_MESSAGE = "ROOM_CUSTOM_MESSAGE";

    public static final String APP_NO_PERMISSION = "APP_NO_PERMISSION";

    public static final String FLOAT_WINDOW_CLICKED = "FLOAT_WINDOW_CLICKED";
    public static final String VIDEO_SHOWED = "VIDEO_SHOWED";
    public static final String VIDEO_STOPPED = "VIDEO_STOPPED";

    public RoomMessage() {
    }

    /**
     * Uses an empty string rather than null for content, so toJson still emits a content key.
     */
    public RoomMessage(String type) {
        this.type = type;
        this.content = "";
    }

    public RoomMessage(String type, String content) {
        this.type = type;
        this.content = content;
    }

    /**
     * Stores ErrorMessage JSON as the content string. For example, (ROOM_JOIN_FAIL, 403, "denied")
     * gives content {"code":403,"msg":"denied"}. A null errorMsg drops the msg key.
     */
    public RoomMessage(String type, int errorCode, String errorMsg) {
        this.type = type;
        this.content = new ErrorMessage(errorCode, errorMsg).toJson();
    }

    public static class ErrorMessage {
        public int code;
        public String msg;

        public ErrorMessage(int errorCode, String errorMsg) {
            this.code = errorCode;
            this.msg = errorMsg;
        }

        public String toJson() {
            try {
                JSONObject jo = new JSONObject();
                jo.put("code", this.code);
                jo.put("msg", this.msg);
                return jo.toString();
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * JSONObject.put with a null value removes the key, so a null type or content is left out of
     * the output.
     */
    public String toJson() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("type", this.type);
            jo.put("content", this.content);
            return jo.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * isNull is true for a missing key as well as for JSON null, so both give a null field.
     * getString turns a non-string value, such as a nested object, into its text. Malformed input
     * throws before either field changes.
     */
    public void parseMsg(String msgStr) throws JSONException {
        JSONObject jo = new JSONObject(msgStr);
        this.type = jo.isNull("type") ? null : jo.getString("type");
        this.content = jo.isNull("content") ? null : jo.getString("content");
    }

    public static class RoomAdminUpdateMessage {
        public String userId;
        public String userName;
        public String operation;
        public static final String ADD = "add";
        public static final String REMOVE = "remove";

        /**
         * Parse errors are only printed, so malformed JSON leaves all three fields null and
         * callers must check them.
         */
        public RoomAdminUpdateMessage(String json) {
            try {
                parse(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public RoomAdminUpdateMessage(String userId, String userName, String operation) {
            this.userId = userId;
            this.userName = userName;
            this.operation = operation;
        }

        public String toJson() {
            try {
                JSONObject jo = new JSONObject();
                jo.put("userId", this.userId);
                jo.put("userName", this.userName);
                jo.put("operation", this.operation);
                return jo.toString();
            } catch (JSONException e) {
                return null;
            }
        }

        public void parse(String json) throws JSONException {
            JSONObject jo = new JSONObject(json);
            this.userId = jo.isNull("userId") ? null : jo.getString("userId");
            this.userName = jo.isNull("userName") ? null : jo.getString("userName");
            this.operation = jo.isNull("operation") ? null : jo.getString("operation");
        }
    }


    public static class DanmuSendingPermMessage {
        public String userId;
        public String userName;
        public boolean allow;

        /**
         * Malformed JSON leaves every field at its default. If allow holds something getBoolean
         * rejects, such as the number 1, userId and userName are already set and allow stays
         * false.
         */
        public DanmuSendingPermMessage(String json) {
            try {
                parse(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public DanmuSendingPermMessage(String userId, String userName, boolean allow) {
            this.userId = userId;
            this.userName = userName;
            this.allow = allow;
        }

        public String toJson() {
            try {
                JSONObject jo = new JSONObject();
                jo.put("userId", this.userId);
                jo.put("userName", this.userName);
                jo.put("allow", this.allow);
                return jo.toString();
            } catch (JSONException e) {
                return null;
            }
        }

        public void parse(String json) throws JSONException {
            JSONObject jo = new JSONObject(json);
            this.userId = jo.isNull("userId") ? null : jo.getString("userId");
            this.userName = jo.isNull("userName") ? null : jo.getString("userName");
            // A missing or null allow reads as false, so an absent flag and a denial cannot be
            // told apart.
            this.allow = jo.isNull("allow") ? false : jo.getBoolean("allow");
        }
    }



    public static class DanmuMessage {
        public String userId;
        public String userName;
        public String msg;
        public Date date;

        public DanmuMessage(String userId, String userName, String msg, Date date) {
            this.userId = userId;
            this.msg = msg;
            this.userName = userName;
            this.date = date;
        }

        public String toJson() {
            try {
                JSONObject jo = new JSONObject();
                jo.put("userId", this.userId);
                jo.put("userName", this.userName);
                jo.put("msg", this.msg);
                // A null date is omitted from the JSON, like any other null field.
                jo.put("date", this.date);
                return jo.toString();
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Uses Boolean rather than boolean, so a missing or null flag stays null after parse, keeping
     * unknown distinct from false.
     */
    public static class UserPermission {
        public String userId;
        public Boolean hasWrite;
        public Boolean hasManage;

        public UserPermission(String json) {
            try {
                parse(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * The primitive arguments are boxed, so objects built here never hold null flags.
         */
        public UserPermission(String userId, boolean hasWrite, boolean hasManage) {
            this.userId = userId;
            this.hasWrite = hasWrite;
            this.hasManage = hasManage;
        }

        public String toJson() {
            try {
                JSONObject jo = new JSONObject();
                jo.put("userId", this.userId);
                jo.put("hasWrite", this.hasWrite);
                jo.put("hasManage", this.hasManage);
                return jo.toString();
            } catch (JSONException e) {
                return null;
            }
        }

        public void parse(String json) throws JSONException {
            JSONObject jo = new JSONObject(json);
            userId = jo.isNull("userId") ? null : jo.getString("userId");
            hasWrite = jo.isNull("hasWrite") ? null : jo.getBoolean("hasWrite");
            hasManage = jo.isNull("hasManage") ? null : jo.getBoolean("hasManage");
        }
    }
}

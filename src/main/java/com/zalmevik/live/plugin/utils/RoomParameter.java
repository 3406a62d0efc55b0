package com.zalmevik.live.plugin.utils;

/**
 * The room a live session joins, as the page hands it to startPreview and watch.
 */
public class RoomParameter {
    /**
     * Plain holder with no defaults beyond Java's: null strings, zero numbers.
     */
    public String serverUrl;
    public String appKey;
    public String roomId;
    public String userId;
    public String roomPassword;
    public String userName;
    public String avatar;
    /** Video bandwidth in kbps. */
    public int bitrate;
    public int videoWidth;
    public int videoHeight;
}

/*
 * Holds the publishing settings for one stream, which native code reads through the
 * @CalledByNative getters and can also build through the private constructor. Builder gathers the
 * values with defaults, adds any deprecated width/height pair to its resolution list, sorts that
 * list by pixel area and passes the list size as the video stream count. After construction the
 * plain setters change single fields, and the two codec setters map names onto a fixed set.
 */
package org.dalsano.webrtc.sdk.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.dalsano.webrtc.CalledByNative;

public class VloudStreamConfig {

    private String audioCodec;
    private String videoCodec;

    /**
     * Final and set only in the constructor; a Builder that never calls setStreamId passes null
     * here.
     */
    private final String streamId;

    private boolean hasVideo;
    private boolean hasAudio;
    private boolean videoEnable;
    private boolean audioEnable;

    private int audioBandWidth;
    private int videoBandWidth;

    private ArrayList<VideoResolution> videoResolutions;

    private int fps;
    private String rtmpUrl = "";
    private boolean audioProcessing;
    private boolean audioNack;
    private boolean audioRedundancy;

    /**
     * Fixed at construction; addVideoResolution does not update it, so it can fall behind the
     * list's size.
     */
    private final int videoStreamCount;

    /**
     * Codec strings are stored exactly as passed, without the name mapping that setAudioCodec and
     * setVideoCodec apply.
     */
    @CalledByNative
    private VloudStreamConfig(String streamId, boolean hasVideo, boolean hasAudio
            , boolean videoEnable, boolean audioEnable
            , String audioCodec, String videoCodec
            , int audioBandWidth, int videoBandWidth
            , int fps, VideoResolution[] videoSize
            , int videoStreamCount, String rtmpUrl, boolean audioProcessing, boolean audioNack, boolean audioRedundancy) {
        // These empty defaults are overwritten below by the arguments, so a null argument still
        // leaves the field null.
        this.audioCodec = "";
        this.videoCodec = "";

        this.rtmpUrl = "";
        this.streamId = streamId;

        this.hasVideo = hasVideo;
        this.hasAudio = hasAudio;

        this.videoEnable = videoEnable;
        this.audioEnable = audioEnable;

        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
        this.audioBandWidth = audioBandWidth;
        this.videoBandWidth = videoBandWidth;

        this.fps = fps;
        this.videoStreamCount = videoStreamCount;

        this.rtmpUrl = rtmpUrl;
        this.audioProcessing = audioProcessing;
        this.audioNack = audioNack;
        this.audioRedundancy = audioRedundancy;

        // Copied into an ArrayList because Arrays.asList is fixed-size and addVideoResolution must
        // be able to append; a null array throws NullPointerException.
        videoResolutions = new ArrayList<>(Arrays.asList(videoSize));
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    @CalledByNative
    public boolean getHasVideo() {
        return hasVideo;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    @CalledByNative
    public boolean getHasAudio() {
        return hasAudio;
    }

    @CalledByNative
    public boolean getVideoEnable() {
        return videoEnable;
    }

    @CalledByNative
    public boolean getAudioEnable() {
        return audioEnable;
    }

    /**
     * The name is upper-cased before matching, so "aac" and "mpeg4-generic" both become
     * "MPEG4-GENERIC" and "opus" becomes "OPUS"; a null name throws NullPointerException from
     * toUpperCase.
     */
    public void setAudioCodec(String audioCodec) {
        switch (audioCodec.toUpperCase()) {
            case "OPUS":
                this.audioCodec = "OPUS";
                break;
            case "ISAC":
                this.audioCodec = "ISAC";
                break;
            case "PCMU":
                this.audioCodec = "PCMU";
                break;
            case "AAC":
            case "MPEG4-GENERIC":
                this.audioCodec = "MPEG4-GENERIC";
                break;
            // Any other name, for example "G722", also falls back to "MPEG4-GENERIC".
            default:
                this.audioCodec = "MPEG4-GENERIC";
                break;
        }
    }

    @CalledByNative
    public String getAudioCodec() {
        return audioCodec;
    }

    /**
     * Matching is case-insensitive: "vp9" becomes "VP9", while an unlisted name such as "AV1"
     * falls back to "H264".
     */
    public void setVideoCodec(String videoCodec) {
        switch (videoCodec.toUpperCase()) {
            case "VP8":
                this.videoCodec = "VP8";
                break;
            case "H264":
                this.videoCodec = "H264";
                break;
            case "VP9":
                this.videoCodec = "VP9";
                break;
            default:
                this.videoCodec = "H264";
                break;
        }
    }

    @CalledByNative
    public String getVideoCodec() {
        return videoCodec;
    }

    public void setAudioBandWidth(int audioBandWidth) {
        this.audioBandWidth = audioBandWidth;
    }

    @CalledByNative
    public int getAudioBandWidth() {
        return audioBandWidth;
    }

    public void setVideoBandWidth(int videoBandWidth) {
        this.videoBandWidth = videoBandWidth;
    }

    @CalledByNative
    public int getVideoBandWidth() {
        return videoBandWidth;
    }

    /**
     * Appends at the end without re-sorting, so the list may no longer be in ascending area order.
     */
    public void addVideoResolution(VideoResolution videoResolution) {
        videoResolutions.add(videoResolution);
    }

    /**
     * Returns the live list rather than a copy, so changes made through it show up in this config.
     */
    @CalledByNative
    public ArrayList<VideoResolution> getVideoResolutions() {
        return videoResolutions;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    @CalledByNative
    public String getStreamId() {
        return streamId;
    }

    @CalledByNative
    public int getFps() {
        return fps;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    @CalledByNative
    public String getRtmpUrl() {
        return rtmpUrl;
    }

    @CalledByNative
    public int getVideoStreamCount() {
        return videoStreamCount;
    }

    public void setAudioProcessing(boolean audioProcessing) {
        this.audioProcessing = audioProcessing;
    }

    @CalledByNative
    public boolean getAudioProcessing() {
        return audioProcessing;
    }

    public void setAudioNack(boolean audioNack) {
        this.audioNack = audioNack;
    }

    @CalledByNative
    public boolean getAudioNack() {
        return audioNack;
    }

    public void setAudioRedundancy(boolean audioRedundancy) {
        this.audioRedundancy = audioRedundancy;
    }

    @CalledByNative
    public boolean getAudioRedundancy() {
        return audioRedundancy;
    }

    /**
     * Fluent builder: each setter returns this, and getConfig produces the config.
     */
    public static class Builder {
        private String audioCodec;
        private String videoCodec;
        private boolean audioProcessing;
        private boolean audioNack;
        private boolean audioRedundancy;

        private boolean hasVideo;
        private boolean hasAudio;
        private boolean videoEnable;
        private boolean audioEnable;

        private int audioBandWidth;
        private int videoBandWidth;
        private String streamId;

        /**
         * Zero means unset; the pair is added as a resolution only when both values are non-zero.
         */
        private int width;
        private int height;

        private ArrayList<VideoResolution> videoResolutions;
        private int fps;

        /**
         * No setters exist for videoEnable or audioEnable, so every config built here has both set
         * to true. Bandwidths and fps start at 0 and streamId at null.
         */
        private Builder() {
            videoCodec = "";
            audioCodec = "";

            audioProcessing = true;
            audioNack = false;
            audioRedundancy = false;

            hasVideo = true;
            hasAudio = true;
            videoEnable = true;
            audioEnable = true;

            width = 0;
            height = 0;
            videoResolutions = new ArrayList<>();
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setHasVideo(boolean hasVideo) {
            this.hasVideo = hasVideo;
            return this;
        }

        public Builder setHasAudio(boolean hasAudio) {
            this.hasAudio = hasAudio;
            return this;
        }

        public Builder setAudioCodec(String audioCodec) {
            this.audioCodec = audioCodec;
            return this;
        }

        public Builder setVideoCodec(String videoCodec) {
            this.videoCodec = videoCodec;
            return this;
        }

        public Builder setAudioBandWidth(int audioBandWidth) {
            this.audioBandWidth = audioBandWidth;
            return this;
        }

        public Builder setVideoBandWidth(int videoBandWidth) {
            this.videoBandWidth = videoBandWidth;
            return this;
        }

        /**
         * Entries are kept in call order here; getConfig sorts them.
         */
        public Builder addVideoResolution(int width, int height) {
            videoResolutions.add(new VideoResolution(width, height));
            return this;
        }

        /**
         * Only takes effect together with setVideoHeight, when getConfig adds the pair to the
         * resolution list.
         */
        @Deprecated
        public Builder setVideoWidth(int width) {
            this.width = width;
            return this;
        }

        @Deprecated
        public Builder setVideoHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder setStreamId(String streamId) {
            this.streamId = streamId;
            return this;
        }

        public Builder setAudioProcessing(boolean audioProcessing) {
            this.audioProcessing = audioProcessing;
            return this;
        }

        public Builder setAudioNack(boolean audioNack) {
            this.audioNack = audioNack;
            return this;
        }

        public Builder setAudioRedundancy(boolean audioRedundancy) {
            this.audioRedundancy = audioRedundancy;
            return this;
        }

        /**
         * Example: addVideoResolution(1280, 720), setVideoWidth(640), setVideoHeight(360) gives
         * the list [1280x720, 640x360], which is sorted to [640x360, 1280x720] with a video stream
         * count of 2. The RTMP URL is always passed as "". The builder's own list is sorted in
         * place and keeps the added entry.
         */
        public VloudStreamConfig getConfig() {
            if (height != 0 && width != 0) {
                videoResolutions.add(new VideoResolution(width, height));
            }
            // Collections.sort is stable, so resolutions with equal area keep their insertion
            // order.
            Collections.sort(videoResolutions);
            // The array is sized exactly to the list, so toArray fills it in place instead of
            // allocating a new one.
            VideoResolution[] videoSize = new VideoResolution[videoResolutions.size()];
            videoResolutions.toArray(videoSize);

            return new VloudStreamConfig(streamId, hasVideo, hasAudio, videoEnable, audioEnable, audioCodec, videoCodec,
                    audioBandWidth, videoBandWidth, fps, videoSize, videoResolutions.size(), "", audioProcessing, audioNack, audioRedundancy);
        }
    }

    /**
     * Width and height pair, ordered by pixel area.
     */
    public static class VideoResolution implements Comparable<VideoResolution> {
        private int width;

        private int height;

        @CalledByNative("VideoResolution")
        public VideoResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @CalledByNative("VideoResolution")
        public int getWidth() {
            return width;
        }

        @CalledByNative("VideoResolution")
        public int getHeight() {
            return height;
        }

        @Override
        public int compareTo(VideoResolution videoResolution) {
            // Example: 640x360 (230400) against 1280x720 (921600) gives a negative result, so the
            // smaller area sorts first. Different shapes with the same area, such as 640x480 and
            // 480x640, compare as 0.
            return (width * height) - (videoResolution.width * videoResolution.height);
        }
    }
}

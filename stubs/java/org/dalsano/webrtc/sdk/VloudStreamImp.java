/*
 * Forwards publishing and subscribing to VloudServer and guards each with the stream's state.
 * publish and unPublish act only on a local stream (one with no source), and publish also needs a
 * client. subscribe and unSubscribe act only on a remote view. The state check makes a repeated
 * call do nothing. release first undoes publishing or subscribing and only then marks the stream
 * CLOSED.
 */
package org.dalsano.webrtc.sdk;

import android.graphics.Bitmap;

import org.dalsano.webrtc.VideoCapturer;
import org.dalsano.webrtc.VideoSink;
import org.dalsano.webrtc.sdk.audio.AudioSink;
import org.dalsano.webrtc.sdk.bean.VloudStatsReport;
import org.dalsano.webrtc.sdk.bean.VloudStreamConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Vloud SDK's stream, in process (see VloudServer). A local stream publishes
 * through the client it was added to and captures from its video capturer while published; a
 * remote stream is one client's view of another user's published stream, which it subscribes
 * to. Its callbacks go through the SDK's own DefaultVloudStreamObserver.
 */
public class VloudStreamImp extends VloudStream {

    public interface StreamVideoTrackObserver {
        void onVideoTrackAdded(VloudStream stream);

        void onVideoTrackRemoved(VloudStream stream);
    }

    public interface StreamAudioTrackObserver {
        void onAudioTrackAdded(VloudStream stream);

        void onAudioTrackRemoved(VloudStream stream);
    }

    public interface StreamInfoObserver {
        void onStreamAVStateChange(VloudStream stream, boolean hasAudio, boolean hasVideo);

        void onStreamStateChange(VloudStream stream, StreamState streamState);

        void onStreamConnectionChange(VloudStream stream, ConnectionState connectionState);

        void onStreamReport(VloudStream stream, VloudStatsReport report);
    }

    public enum StreamState { IDLE, PUBLISHING, PUBLISHED, SUBSCRIBING, SUBSCRIBED, CLOSED }

    public enum ConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    private static final AtomicLong HANDLES = new AtomicLong();

    final DefaultVloudStreamObserver observer = new DefaultVloudStreamObserver();
    private final long handle = HANDLES.incrementAndGet();
    private final String streamId;
    private final Map<String, String> relations = new HashMap<>();
    private final Map<String, Object> logos = new HashMap<>();
    private VloudStreamConfig config;
    private VideoCapturer capturer;
    /** The client a local stream was added to; for a remote view, the viewing client. */
    VloudClientImp client;
    /** For a remote view: the published local stream it shows. */
    final VloudStreamImp source;
    String roomId;
    String userId;
    private volatile boolean audioEnabled;
    private volatile boolean videoEnabled;
    private volatile boolean reporting;
    private int videoLayer;
    private double volume = 1;
    private StreamState state = StreamState.IDLE;

    VloudStreamImp(VloudStreamConfig config) {
        this.config = config;
        this.source = null;
        this.streamId = config.getStreamId() != null ? config.getStreamId() : UUID.randomUUID().toString();
        this.audioEnabled = config.getAudioEnable();
        this.videoEnabled = config.getVideoEnable();
    }

    /** viewer's view of a published stream. */
    VloudStreamImp(VloudStreamImp source, VloudClientImp viewer) {
        this.config = source.config;
        this.source = source;
        this.client = viewer;
        this.streamId = source.streamId;
        this.roomId = source.roomId;
        this.userId = source.userId;
        this.audioEnabled = config.getAudioEnable();
        this.videoEnabled = config.getVideoEnable();
    }

    @Override
    public String getRtmpUrl() {
        return config.getRtmpUrl();
    }

    @Override
    public String getStreamId() {
        return streamId;
    }

    @Override
    public String getRoomId() {
        return roomId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public boolean isLocal() {
        return source == null;
    }

    @Override
    public boolean hasVideo() {
        return config.getHasVideo();
    }

    @Override
    public boolean hasAudio() {
        return config.getHasAudio();
    }

    @Override
    public VloudStreamConfig getConfig() {
        return config;
    }

    @Override
    public void setConfig(VloudStreamConfig config) {
        this.config = config;
    }

    @Override
    public Map<String, String> getRelationalMap() {
        return relations;
    }

    @Override
    public void setVideoCapture(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    /** Starts or stops capturing for a local stream, at its largest resolution. */
    void capture(boolean on) {
        if (capturer == null) {
            return;
        }
        if (on) {
            VloudStreamConfig.VideoResolution largest = config.getVideoResolutions().isEmpty() ? null
                    : config.getVideoResolutions().get(config.getVideoResolutions().size() - 1);
            capturer.startCapture(largest == null ? 640 : largest.getWidth(), largest == null ? 480 : largest.getHeight(),
                    config.getFps() > 0 ? config.getFps() : 30);
        } else {
            capturer.stopCapture();
        }
    }

    @Override
    public void publish() {
        if (isLocal() && client != null && state != StreamState.PUBLISHED) {
            state = StreamState.PUBLISHED;
            VloudServer.publish(client, this);
        }
    }

    @Override
    public void unPublish() {
        if (isLocal() && state == StreamState.PUBLISHED) {
            state = StreamState.IDLE;
            VloudServer.unpublish(this);
        }
    }

    @Override
    public void subscribe() {
        if (!isLocal() && state != StreamState.SUBSCRIBED) {
            state = StreamState.SUBSCRIBED;
            VloudServer.subscribe(this);
        }
    }

    @Override
    public void unSubscribe() {
        if (!isLocal() && state == StreamState.SUBSCRIBED) {
            state = StreamState.IDLE;
            VloudServer.unsubscribe(this);
        }
    }

    boolean subscribed() {
        return state == StreamState.SUBSCRIBED;
    }

    @Override
    public void addRender(VideoSink videoRender) {
        if (videoRender instanceof VloudViewRenderer) {
            ((VloudViewRenderer) videoRender).attach(this);
        }
    }

    @Override
    public void removeRender(VideoSink videoRender) {
        if (videoRender instanceof VloudViewRenderer) {
            ((VloudViewRenderer) videoRender).detach(this);
        }
    }

    @Override
    public void addSink(AudioSink audioSink) {
        VloudSDKConfig.getPipe().addSink(audioSink);
    }

    @Override
    public void removeSink(AudioSink audioSink) {
        VloudSDKConfig.getPipe().removeSink(audioSink);
    }

    @Override
    public void setVolume(double volume) {
        this.volume = volume;
    }

    @Override
    public void addImageLogo(String mediaId, Bitmap bitmap, int offsetX, int offsetY, double scale) {
        logos.put(mediaId, bitmap);
    }

    @Override
    public void addTextLogo(String mediaId, String text, String fontFamily, int offsetX, int offsetY, int textSize,
            int textColor, double opacity) {
        logos.put(mediaId, text);
    }

    @Override
    public void removeLogo(String mediaId) {
        logos.remove(mediaId);
    }

    @Override
    public void registerObserver(VloudStreamObserver streamObserver) {
        observer.setObserver(streamObserver);
    }

    @Override
    public void unregisterObserver() {
        observer.setObserver(null);
    }

    @Override
    long getNativeVloudStream() {
        return handle;
    }

    @Override
    public void startReportStatus() {
        reporting = true;
    }

    @Override
    public void stopReportStatus() {
        reporting = false;
    }

    @Override
    public void enableAudio(boolean enable) {
        audioEnabled = enable;
    }

    @Override
    public void enableVideo(boolean enable) {
        videoEnabled = enable;
    }

    @Override
    public void toggleVideoStream(int number) {
        videoLayer = number;
    }

    @Override
    public boolean isAudioEnable() {
        return audioEnabled;
    }

    @Override
    public boolean isVideoEnable() {
        return videoEnabled;
    }

    @Override
    public void release() {
        unPublish();
        unSubscribe();
        observer.setObserver(null);
        capturer = null;
        state = StreamState.CLOSED;
    }
}

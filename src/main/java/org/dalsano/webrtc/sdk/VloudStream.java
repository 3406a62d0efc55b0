/*
 * Public face of a media stream in a room. A stream is made by create from a VloudStreamConfig and
 * exposes its ids, local flag and audio/video state. It also offers publish and subscribe actions,
 * video renderers and audio sinks, logo overlays, status reporting and one observer. All
 * operations are abstract here, and create always returns a VloudStreamImp, so the behavior lives
 * in that class.
 */
package org.dalsano.webrtc.sdk;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.Map;

import org.dalsano.webrtc.VideoCapturer;
import org.dalsano.webrtc.VideoSink;
import org.dalsano.webrtc.sdk.audio.AudioSink;
import org.dalsano.webrtc.sdk.bean.VloudStreamConfig;

public abstract class VloudStream {

    /**
     * Callers receive the abstract type; the config goes straight to the VloudStreamImp
     * constructor.
     */
    public static VloudStream create(VloudStreamConfig config) {
        return new VloudStreamImp(config);
    }

    public abstract String getRtmpUrl();

    public abstract String getStreamId();

    public abstract String getRoomId();

    public abstract String getUserId();

    public abstract boolean isLocal();

    public abstract boolean hasVideo();

    public abstract boolean hasAudio();

    public abstract VloudStreamConfig getConfig();

    public abstract void setConfig(VloudStreamConfig config);

    /**
     * 流的自定义关联信息
     */
    public abstract Map<String, String> getRelationalMap();

    public abstract void setVideoCapture(VideoCapturer capturer);

    /**
     * 发布本地流
     */
    public abstract void publish();

    /**
     * 取消发布本地流
     */
    public abstract void unPublish();

    /**
     * 订阅远端流
     */
    public abstract void subscribe();

    /**
     * 取消订阅远端流
     */
    public abstract void unSubscribe();

    public abstract void addRender(VideoSink videoRender);

    public abstract void removeRender(VideoSink videoRender);

    public abstract void addSink(AudioSink audioSink);

    public abstract void removeSink(AudioSink audioSink);

    public abstract void setVolume(double volume);

    public abstract void addImageLogo(@NonNull String mediaId,
                                      @NonNull Bitmap bitmap,
                                      int offsetX,
                                      int offsetY,
                                      double scale);

    /**
     * Unlike addImageLogo, this may throw IOException, so callers must handle it.
     */
    public abstract void addTextLogo(@NonNull String mediaId,
                                     String text,
                                     String fontFamily,
                                     int offsetX,
                                     int offsetY,
                                     int textSize,
                                     int textColor,
                                     double opacity) throws IOException;

    public abstract void removeLogo(String mediaId);

    /**
     * Takes a VloudStreamObserver, which combines the video-track, audio-track and stream-info
     * observer interfaces. unregisterObserver takes no argument.
     */
    public abstract void registerObserver(VloudStreamObserver observer);

    public abstract void unregisterObserver();

    /**
     * Package-private, so only classes in this package can read the native handle.
     */
    abstract long getNativeVloudStream();

    public abstract void startReportStatus();

    public abstract void stopReportStatus();

    public abstract void enableAudio(boolean enable);

    public abstract void enableVideo(boolean enable);

    public abstract void toggleVideoStream(int number);

    public abstract boolean isAudioEnable();

    public abstract boolean isVideoEnable();

    public abstract void release();
}

package org.dalsano.webrtc.sdk.video;

import android.support.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dalsano.webrtc.VideoFrame;
import org.dalsano.webrtc.VideoProcessor;
import org.dalsano.webrtc.VideoSink;

/**
 * This processor runs each captured frame through the registered processors in the order they were
 * added, then applies the adaptation parameters, then forwards the result to the sink.
 */
public class DefaultVideoProcessor implements VideoProcessor {

    /**
     * A copy-on-write list: processors may be added or removed from another thread while frames
     * are being delivered.
     */
    private List<VloudVideoProcessor> processors;
    private VideoSink srcSink;

    public DefaultVideoProcessor() {
        this.processors = new CopyOnWriteArrayList<>();
    }

    public void addProcessor(VloudVideoProcessor processor) {
        processors.add(processor);
    }

    public void removeProcessor(VloudVideoProcessor processor) {
        processors.remove(processor);
    }

    public void clearProcessor() {
        processors.clear();
    }

    @Override
    public void setSink(@Nullable VideoSink videoSink) {
        srcSink = videoSink;
    }

    @Override
    public void onCapturerStarted(boolean success) {

    }

    @Override
    public void onCapturerStopped() {

    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame, FrameAdaptationParameters frameAdaptationParameters) {
        VideoFrame processorVideo = videoFrame;
        for (VloudVideoProcessor processor : processors) {
            // Each processor receives the output of the one before it. A frame created along the
            // way is released once the next processor has made its own.
            VideoFrame nextVideo = processor.ProcessorVideoFrame(processorVideo);
            if (processorVideo != videoFrame && processorVideo != nextVideo) {
                processorVideo.release();
            }
            processorVideo = nextVideo;
        }

        VideoFrame adaptedVideo = VideoProcessor.applyFrameAdaptationParameters(processorVideo, frameAdaptationParameters);
        // A null result from applyFrameAdaptationParameters means the frame was dropped, so
        // nothing is forwarded.
        if (adaptedVideo != null) {
            onFrameCaptured(adaptedVideo);
            adaptedVideo.release();
        }

        // Frames created by the processors are owned here and must be released
        if (processorVideo != videoFrame) {
            processorVideo.release();
        }
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        // Frames are discarded until a sink is set, and again after it is set to null.
        if (srcSink != null) {
            srcSink.onFrame(videoFrame);
        }
    }
}

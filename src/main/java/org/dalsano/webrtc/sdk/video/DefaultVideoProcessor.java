package org.dalsano.webrtc.sdk.video;

import android.support.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;

import org.dalsano.webrtc.VideoFrame;
import org.dalsano.webrtc.VideoProcessor;
import org.dalsano.webrtc.VideoSink;

/**
 * This processor runs each captured frame through the registered processors in the order they were
 * added, then applies the adaptation parameters, then forwards the result to the sink.
 */
public class DefaultVideoProcessor implements VideoProcessor {

    /**
     * The list is a plain LinkedList with no locking, so adding or removing processors while
     * frames are being delivered is not guarded.
     */
    private List<VloudVideoProcessor> processors;
    private VideoSink srcSink;

    public DefaultVideoProcessor() {
        this.processors = new LinkedList<>();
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
    public void onCapturerStarted(boolean b) {

    }

    @Override
    public void onCapturerStopped() {

    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame, FrameAdaptationParameters frameAdaptationParameters) {
        VideoFrame processorVideo = videoFrame;
        for (VloudVideoProcessor processor : processors) {
            // Each processor receives the output of the one before it. The frames created along
            // the way are never released here, so only the final one is freed.
            processorVideo = processor.ProcessorVideoFrame(processorVideo);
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

/*
 * Places a VloudViewRenderer, inflated from the video_item layout, inside a FrameLayout. Both
 * constructors inflate it immediately. initVideoContext sets fit scaling, the given overlay and
 * mirror flags, and a callback that logs the first rendered frame. getVideoRenderer exposes the
 * renderer, and release passes through to it.
 */
package com.zalmevik.live.plugin.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zalmevik.property.R;

import org.dalsano.webrtc.RendererCommon;
import org.dalsano.webrtc.sdk.VloudViewRenderer;

public class VideoView extends FrameLayout {

    VloudViewRenderer itemVideoView;

    public VideoView(Context context) {
        super(context);
        initView();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    public void release() {
        itemVideoView.release();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.video_item, this);
        // The layout must contain a VloudViewRenderer with id item_video_view; otherwise every
        // later call on itemVideoView fails.
        itemVideoView = (VloudViewRenderer) findViewById(R.id.item_video_view);
    }


    public void initVideoContext(boolean zOrderMediaOverlay, boolean mirror) {
        // Only the first-frame event is logged; resolution and rotation changes are ignored.
        itemVideoView.init(new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                Log.d("Debug", "VideoItemView.onFirstFrameRendered(): [] ");
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
            }
        });
        itemVideoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        itemVideoView.setZOrderMediaOverlay(zOrderMediaOverlay);
        itemVideoView.setMirror(mirror);
        itemVideoView.requestLayout();
    }

    public VloudViewRenderer getVideoRenderer() {
        return itemVideoView;
    }
}

/*
 * Keeps the streams attached through addRender in a set that is locked on each access. attach
 * fires onFirstFrameRendered at most once for the life of the renderer, and only if events were
 * set by then. Each change of streams, mirror or scaling posts a redraw.
 */
package org.dalsano.webrtc.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.dalsano.webrtc.RendererCommon;
import org.dalsano.webrtc.VideoSink;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Vloud SDK's video view (see VloudServer): while a stream with its video on is
 * rendered to it, it shows a plain placeholder, a dark blue fill with a light bar at its top left
 * (top right when mirrored); otherwise it shows nothing.
 */
public class VloudViewRenderer extends View implements VideoSink {

    public static final int PLACEHOLDER = Color.rgb(0x1a, 0x23, 0x7e);
    public static final int MARK = Color.rgb(0xe0, 0xe0, 0xe0);

    private final Set<VloudStreamImp> streams = new LinkedHashSet<>();
    private final Paint paint = new Paint();
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private boolean mirror;
    private boolean overlay;
    private boolean firstFrame;

    public VloudViewRenderer(Context context) {
        super(context);
    }

    public VloudViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(RendererCommon.RendererEvents rendererEvents) {
        this.events = rendererEvents;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        postInvalidate();
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        this.overlay = isMediaOverlay;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        postInvalidate();
    }

    public void release() {
        synchronized (streams) {
            streams.clear();
        }
        events = null;
        postInvalidate();
    }

    void attach(VloudStreamImp stream) {
        synchronized (streams) {
            streams.add(stream);
        }
        if (!firstFrame && events != null) {
            firstFrame = true;
            events.onFirstFrameRendered();
        }
        postInvalidate();
    }

    void detach(VloudStreamImp stream) {
        synchronized (streams) {
            streams.remove(stream);
        }
        postInvalidate();
    }

    /** True while a stream with its video on is rendered here. */
    boolean showing() {
        synchronized (streams) {
            for (VloudStreamImp stream : streams) {
                if (stream.isVideoEnable()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showing()) {
            return;
        }
        canvas.drawColor(PLACEHOLDER);
        paint.setColor(MARK);
        float bar = getWidth() / 8f;
        float left = mirror ? getWidth() - bar : 0;
        canvas.drawRect(left, 0, left + bar, getHeight() / 8f, paint);
    }
}

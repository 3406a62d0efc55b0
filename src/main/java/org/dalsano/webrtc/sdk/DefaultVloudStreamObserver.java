/*
 * Relays track, audio/video state, stream state, connection and statistics callbacks of a stream
 * to an optional delegate VloudStreamObserver. Each override logs, then under observerLock calls
 * the delegate only if one is set. With no delegate, the event is logged and dropped. The lock
 * keeps setObserver from swapping the delegate during a forwarded call, and the delegate runs
 * while the lock is held.
 */
package org.dalsano.webrtc.sdk;

import org.dalsano.webrtc.Logging;
import org.dalsano.webrtc.sdk.bean.VloudStatsReport;

public class DefaultVloudStreamObserver extends VloudStreamObserver {
    private final static String TAG = "DefaultStreamObserver";

    /**
     * Starts null and stays null until setObserver is called, so events that arrive before then
     * are not delivered.
     */
    private VloudStreamObserver observer = null;
    private final Object observerLock = new Object();

    /**
     * Accepts null, which detaches the delegate; later callbacks then only log.
     */
    void setObserver(VloudStreamObserver observer) {
        synchronized (observerLock) {
            this.observer = observer;
        }
    }

    @Override
    public void onVideoTrackAdded(VloudStream vloudStream) {
        Logging.d(TAG, "onVideoTrackAdded(): [trackStream] ");
        synchronized (observerLock) {
            // The null check sits inside the lock, so the delegate cannot be cleared between the
            // check and the call.
            if (observer != null) {
                observer.onVideoTrackAdded(vloudStream);
            }
        }
    }

    @Override
    public void onVideoTrackRemoved(VloudStream vloudStream) {
        Logging.d(TAG, "onVideoTrackRemoved(): [trackStream] ");
        synchronized (observerLock) {
            if (observer != null) {
                observer.onVideoTrackRemoved(vloudStream);
            }
        }
    }

    @Override
    public void onAudioTrackAdded(VloudStream vloudStream) {
        Logging.d(TAG, "onAudioTrackAdded(): [trackStream] ");
        synchronized (observerLock) {
            if (observer != null) {
                observer.onAudioTrackAdded(vloudStream);
            }
        }
    }

    @Override
    public void onAudioTrackRemoved(VloudStream vloudStream) {
        Logging.d(TAG, "onAudioTrackRemoved(): [trackStream] ");
        synchronized (observerLock) {
            if (observer != null) {
                observer.onAudioTrackRemoved(vloudStream);
            }
        }
    }

    @Override
    public void onStreamAVStateChange(VloudStream stream, boolean hasAudio, boolean hasVideo) {
        Logging.d(TAG, "onStreamAVStateChange(): [stream, enableAudio, enableVideo] ");
        synchronized (observerLock) {
            if (observer != null) {
                observer.onStreamAVStateChange(stream, hasAudio, hasVideo);
            }
        }
    }

    @Override
    public void onStreamConnectionChange(VloudStream vloudStream, VloudStreamImp.ConnectionState connectionState) {
        Logging.d(TAG, "onStreamConnectionChange(): [stream, state] ");
        synchronized (observerLock) {
            if (observer != null) {
                observer.onStreamConnectionChange(vloudStream, connectionState);
            }
        }
    }

    @Override
    public void onStreamReport(VloudStream vloudStream, VloudStatsReport vloudStatsReport) {
        Logging.d(TAG, "onStreamReport(): [trackStream, report] ");
        synchronized (observerLock) {
            if (observer != null) {
                observer.onStreamReport(vloudStream, vloudStatsReport);
            }
        }
    }

    @Override
    public void onStreamStateChange(VloudStream vloudStream, VloudStreamImp.StreamState streamState) {
        // This log also reads the stream id and the state. It does so before the lock and the null
        // check, so the stream must be non-null even when no delegate is set.
        Logging.d(TAG, "onStreamStateChange(): [stream, state] "+vloudStream.getStreamId()+"  "+streamState);
        synchronized (observerLock) {
            if (observer != null) {
                observer.onStreamStateChange(vloudStream, streamState);
            }
        }
    }
}

/*
 * Unlike WebRTC's Camera1Enumerator, device names here lack the trailing ", Orientation N".
 */
package org.dalsano.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WebRTC's Camera1Enumerator and its capturer: it lists android.hardware.Camera's
 * cameras ("Camera N, Facing front|back"), and its capturer holds the camera open while it
 * captures; a switch goes to the next camera of the other facing.
 */
public class Camera1Enumerator implements CameraEnumerator {

    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        // This value is stored but never read; WebRTC uses it to choose between texture frames and
        // byte-buffer frames.
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        List<String> names = new ArrayList<>();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            names.add(name(id));
        }
        return names.toArray(new String[0]);
    }

    static String name(int id) {
        return "Camera " + id + ", Facing " + (front(id) ? "front" : "back");
    }

    static boolean front(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private static int id(String deviceName) {
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            if (name(id).equals(deviceName)) {
                return id;
            }
        }
        return -1;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        int id = id(deviceName);
        return id >= 0 && front(id);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        int id = id(deviceName);
        // An unknown name gives null and eventsHandler is ignored; WebRTC's enumerator returns a
        // capturer that reports such errors itself.
        return id < 0 ? null : new Capturer(id);
    }

    /** A camera held open while capturing. */
    private static class Capturer implements CameraVideoCapturer {
        private int id;
        private Camera camera;

        Capturer(int id) {
            this.id = id;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            if (camera == null) {
                camera = Camera.open(id);
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewSize(width, height);
                camera.setParameters(parameters);
                camera.startPreview();
            }
        }

        @Override
        public synchronized void stopCapture() {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }

        @Override
        public synchronized void switchCamera(CameraSwitchHandler handler) {
            // WebRTC moves to the next camera in the device list; this takes the first camera of
            // the other facing and restarts at 30 fps.
            boolean wasFront = front(id);
            for (int other = 0; other < Camera.getNumberOfCameras(); other++) {
                if (front(other) != wasFront) {
                    boolean capturing = camera != null;
                    Camera.Parameters parameters = capturing ? camera.getParameters() : null;
                    stopCapture();
                    id = other;
                    if (capturing) {
                        startCapture(parameters.getPreviewSize().width, parameters.getPreviewSize().height, 30);
                    }
                    if (handler != null) {
                        handler.onCameraSwitchDone(!wasFront);
                    }
                    return;
                }
            }
            if (handler != null) {
                handler.onCameraSwitchError("No camera to switch to");
            }
        }
    }
}

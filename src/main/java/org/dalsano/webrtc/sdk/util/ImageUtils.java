/*
 * Encodes a VideoFrame as JPEG bytes. The frame is converted to I420, interleaved into an
 * NV21-ordered direct buffer by YuvHelper and copied into a byte array. Android's YuvImage then
 * compresses that array into an in-memory stream.
 */
package org.dalsano.webrtc.sdk.util;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.dalsano.webrtc.VideoFrame;
import org.dalsano.webrtc.YuvHelper;

public class ImageUtils {
    public static byte[] videoFrameToJpegByteArray(VideoFrame videoFrame, int quality) {
        // toI420 yields a buffer with its own reference, which is released below; the input frame
        // itself is left to the caller.
        VideoFrame.I420Buffer i420Buffer = videoFrame.getBuffer().toI420();

        // Multiplication runs before the division. Example for 640x480 with strides 640, 320 and
        // 320: 307200 + 76800 + 76800 = 460800 bytes, which is width times height times 1.5.
        int i420ByteSize = i420Buffer.getStrideY() * i420Buffer.getHeight() +
                i420Buffer.getStrideU() * i420Buffer.getHeight() / 2 +
                i420Buffer.getStrideV() * i420Buffer.getHeight() / 2;

        ByteBuffer nv12 = ByteBuffer.allocateDirect(i420ByteSize);

        // U and V planes are passed swapped so the interleaved output is in NV21 order
        YuvHelper.I420ToNV12(i420Buffer.getDataY(), i420Buffer.getStrideY(),
                i420Buffer.getDataV(), i420Buffer.getStrideV(),
                i420Buffer.getDataU(), i420Buffer.getStrideU(),
                nv12, i420Buffer.getWidth(),
                i420Buffer.getHeight());

        byte[] imageBytes = new byte[i420ByteSize];
        // Moves the position back to 0 so get copies the buffer from its start.
        nv12.rewind();
        nv12.get(imageBytes);

        // A null strides argument makes YuvImage treat the rows as packed to the frame width.
        YuvImage yuvImage = new YuvImage(imageBytes, ImageFormat.NV21,
                i420Buffer.getWidth(), i420Buffer.getHeight(), null);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(imageBytes.length);
        // quality is handed to compressToJpeg, which takes values from 0 to 100.
        yuvImage.compressToJpeg(new Rect(0, 0, i420Buffer.getWidth(), i420Buffer.getHeight()), quality, outputStream);

        i420Buffer.release();

        return outputStream.toByteArray();
    }
}

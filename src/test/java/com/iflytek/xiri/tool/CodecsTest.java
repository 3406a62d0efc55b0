package com.iflytek.xiri.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvomex.ztcodec.ZtCodec2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecsTest {

    /** 16 kHz 16-bit little-endian PCM of a tone. */
    public static byte[] tone(double hz, int amplitude, int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 16000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    @Test
    public void icoDecodeGivesBackAudioCloseToTheInput() {
        assertEquals(40, ICOCodec.getEncodeFrameSize());
        assertEquals(640, ICOCodec.getDecodeFrameSize());
        byte[] input = tone(250, 8000, 3200);
        ICOCodec.initCodec(ICOCodec.ICO_ENCODER);
        ICOCodec.initCodec(ICOCodec.ICO_DECODER);
        double signal = 0;
        double noise = 0;
        for (int frame = 0; frame < 10; frame++) {
            byte[] pcm = java.util.Arrays.copyOfRange(input, frame * 640, frame * 640 + 640);
            byte[] coded = new byte[40];
            byte[] decoded = new byte[640];
            assertTrue(ICOCodec.encode(pcm, coded));
            assertTrue(ICOCodec.decode(coded, decoded));
            for (int i = frame == 0 ? 160 : 0; i < 320; i++) {
                short in = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
                short out = (short) ((decoded[2 * i] & 0xff) | (decoded[2 * i + 1] << 8));
                signal += (double) in * in;
                noise += (double) (in - out) * (in - out);
            }
        }
        assertTrue("SNR " + 10 * Math.log10(signal / noise), signal / noise > 4);
        assertFalse(ICOCodec.encode(new byte[100], new byte[40]));
    }

    @Test
    public void ztCodec2EncodesAFrameIntoAnOpusPacket() {
        ZtCodec2 codec = new ZtCodec2();
        long encoder = codec.createEncoder();
        assertTrue(encoder != 0);
        byte[] pcm = tone(300, 6000, 320);
        short[] frame = new short[320];
        java.nio.ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(frame);
        byte[] packet = new byte[256];
        int voiced = codec.encode(encoder, frame, 0, packet);
        assertTrue(voiced > 2 && voiced < 256);
        // TOC byte: one 20 ms frame (config bits), mono
        assertEquals(0, packet[0] & 0x04);
        int silent = codec.encode(encoder, new short[320], 0, new byte[256]);
        assertTrue(silent > 0 && silent < voiced);
        codec.destroyEncoder(encoder);
    }
}

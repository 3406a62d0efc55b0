/*
 * Checks two sets of speech codecs under Robolectric. ICOCodec and ICOenCodec must decode each
 * other's 40-byte frames well enough to keep a tone above 6 dB SNR, and ZtCodec2 must turn a 20 ms
 * frame of 16 kHz PCM into a small mono Opus packet. tone builds the little-endian PCM used here,
 * and Speech and CyvoMexRecognizerTest also use it as microphone input; snr scores a decoded
 * stream against its input. Each ICO library keeps one mode set by initCodec, so a stream is fully
 * encoded before either library is switched to decoding.
 */
package com.iflytek.xiri.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvomex.ztcodec.ZtCodec2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecsTest {

    /** 16 kHz 16-bit little-endian PCM of a tone. */
    public static byte[] tone(double hz, int amplitude, int samples) {
        // Two bytes per sample, so 1600 samples give 3200 bytes, which is 100 ms at the 16 kHz
        // rate the formula assumes.
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // amplitude must stay within the short range, and the tests use 6000 and 8000; the
            // cast truncates toward zero.
            short s = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 16000));
            // The low byte comes first and the high byte by shift, which is little-endian and
            // matches the ByteOrder.LITTLE_ENDIAN reading in the Opus test.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** SNR of a decoded stream against its input, leaving out the codec's first 160 samples. */
    private static double snr(byte[] pcm, byte[] decoded) {
        double signal = 0;
        double noise = 0;
        // The loop bound comes from pcm, so decoded must be at least as long; starting at 160
        // skips 320 bytes, 10 ms at 16 kHz.
        for (int i = 160; i < pcm.length / 2; i++) {
            // The low byte is masked to 0..255 while the high byte keeps its sign, which rebuilds
            // the signed sample.
            short in = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            short out = (short) ((decoded[2 * i] & 0xff) | (decoded[2 * i + 1] << 8));
            signal += (double) in * in;
            noise += (double) (in - out) * (in - out);
        }
        // This is the power ratio in decibels: noise a tenth of the signal gives 10 dB, and
        // identical streams give zero noise and an infinite result, which still passes the > 6
        // checks.
        return 10 * Math.log10(signal / noise);
    }

    @Test
    public void icoStreamsRoundTripBetweenTheTwoLibraries() {
        // There are 40 coded bytes per 640 PCM bytes (320 samples), so the 3200-byte tones below
        // make exactly five frames and 200 coded bytes.
        assertEquals(40, ICOCodec.getEncodeFrameSize());
        assertEquals(640, ICOenCodec.getDecodeFrameSize());
        // two streams in a row each way, ICOCodec -> ICOenCodec and ICOenCodec -> ICOCodec: encoded
        // frame by frame side by side, decoded one stream after the other
        for (int stream = 0; stream < 2; stream++) {
            // Both encoders are set up before any frame is encoded and are switched to decoders
            // only after all five frames are done.
            ICOCodec.initCodec(ICOCodec.ICO_ENCODER);
            ICOenCodec.initCodec(ICOenCodec.ICO_ENCODER);
            // The second stream swaps the two pitches, so each direction carries both tones and
            // re-initialising between streams is covered.
            byte[] there = tone(stream == 0 ? 250 : 450, 8000, 1600);
            byte[] back = tone(stream == 0 ? 450 : 250, 8000, 1600);
            byte[] thereCoded = new byte[200];
            byte[] backCoded = new byte[200];
            // coded is reused for every frame and copied out at once, so one library's output is
            // saved before the other overwrites it.
            byte[] coded = new byte[40];
            for (int frame = 0; frame < 5; frame++) {
                int from = frame * 640;
                assertTrue(ICOCodec.encode(Arrays.copyOfRange(there, from, from + 640), coded));
                System.arraycopy(coded, 0, thereCoded, frame * 40, 40);
                assertTrue(ICOenCodec.encode(Arrays.copyOfRange(back, from, from + 640), coded));
                System.arraycopy(coded, 0, backCoded, frame * 40, 40);
            }
            ICOenCodec.initCodec(ICOenCodec.ICO_DECODER);
            ICOCodec.initCodec(ICOCodec.ICO_DECODER);
            byte[] thereDecoded = new byte[3200];
            byte[] backDecoded = new byte[3200];
            byte[] decoded = new byte[640];
            for (int frame = 0; frame < 5; frame++) {
                // ICOenCodec decodes what ICOCodec encoded, and the loop below does the reverse.
                assertTrue(ICOenCodec.decode(Arrays.copyOfRange(thereCoded, frame * 40, frame * 40 + 40),
                        decoded));
                System.arraycopy(decoded, 0, thereDecoded, frame * 640, 640);
            }
            for (int frame = 0; frame < 5; frame++) {
                assertTrue(ICOCodec.decode(Arrays.copyOfRange(backCoded, frame * 40, frame * 40 + 40),
                        decoded));
                System.arraycopy(decoded, 0, backDecoded, frame * 640, 640);
            }
            assertTrue("stream " + stream + " SNR " + snr(there, thereDecoded), snr(there, thereDecoded) > 6);
            assertTrue("stream " + stream + " back SNR " + snr(back, backDecoded), snr(back, backDecoded) > 6);
        }
        // With ICOCodec last initialised as decoder, a 100-byte input, which is not a 640-byte
        // frame, must make encode return false.
        assertFalse(ICOCodec.encode(new byte[100], new byte[40]));
    }

    @Test
    public void ztCodec2EncodesAFrameIntoAnOpusPacket() {
        ZtCodec2 codec = new ZtCodec2();
        // A nonzero handle names the native encoder; it is passed to each encode and freed by
        // destroyEncoder at the end.
        long encoder = codec.createEncoder();
        assertTrue(encoder != 0);
        byte[] pcm = tone(300, 6000, 320);
        short[] frame = new short[320];
        // Reads the same little-endian bytes that tone wrote into 320 shorts, one 20 ms frame at
        // 16 kHz.
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(frame);
        byte[] packet = new byte[256];
        // encode returns the packet length in bytes, which must be more than 2 and fit the
        // 256-byte buffer.
        int voiced = codec.encode(encoder, frame, 0, packet);
        assertTrue(voiced > 2 && voiced < 256);
        // TOC byte: one 20 ms frame (config bits), mono
        assertEquals(0, packet[0] & 0x04);
        // An all-zero frame must still give a nonempty packet, shorter than the voiced one.
        int silent = codec.encode(encoder, new short[320], 0, new byte[256]);
        assertTrue(silent > 0 && silent < voiced);
        codec.destroyEncoder(encoder);
    }
}

/*
 * Streams microphone PCM to a speech-recognition HTTP service and hands the recognized text back
 * through a listener. Callers run configure, then start, feed chunks with pushAudio, and end with
 * stop (result delivered) or cancel (result dropped). Each pushed chunk passes through the
 * handler, which cuts it into 640-byte frames, reports a volume level, and queues each frame raw
 * or encoded into encodedQueue. A pooled AudioPostThread drains that queue with a POST whenever
 * sendPending is raised, reusing the cookie from the first response. Once stopped is set, it sends
 * a final request and reads that response as the result.
 */
package com.norlaren.hispeech.speech;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvomex.ztcodec.ZtCodec2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CyvoMexRecognizer {

    private static final String TAG = "Hispeech_" + CyvoMexRecognizer.class.getSimpleName();

    /**
     * Callbacks arrive on two threads: onVolume on the handler's thread during framing, and
     * onStatus, onError and onResult on the executor thread running AudioPostThread.
     */
    protected static interface RecognizerListener {
        static final int ZR_RECORD_START = 100;
        static final int ZR_RECORD_STOP = 101;
        static final int ZR_STOP = 102;
        static final int ZR_ERROR_NOVOICE = 103;
        static final int ZR_ERROR_NETWORK = 104;

        public void onStatus(int status);
        public void onError(int error);
        public void onVolume(int vol, byte[] stream);
        public void onResult(String result);
    }

    /**
     * Recording directory used when the mic type is the mobile one; it is computed once, when the
     * class is loaded.
     */
    private static final String storageDir = Environment.getExternalStorageDirectory().getPath() + "/speech";

    private ZtCodec2 codec = null;
    private long encoderHandle = 0L;
    /**
     * Filled on the handler thread and drained on the post thread, hence the concurrent queue;
     * each element is one frame, either 640 raw bytes or the encoder's output.
     */
    private ConcurrentLinkedQueue<byte[]> encodedQueue = new ConcurrentLinkedQueue<byte[]>();
    /**
     * Written by stop and cancel, read by the post loop and by the handler, so volatile keeps the
     * change visible across threads.
     */
    private volatile boolean stopped = false; 
    
    // recognizer parameters
    private String codecName = SpeechConfig.CODEC_OPUS;
    private String language  = SpeechConfig.LANGUAGE_CH_EN;
    private String deviceId  = "";
    private String micType   = SpeechConfig.MICTYPE_MOBILE;
    private String resultMod = SpeechConfig.RESULTRET_FINAL;
    private boolean audioOpus = false;

    /**
     * Empty until the first response of a session supplies a Set-Cookie; each AudioPostThread run
     * clears it again at its start.
     */
    private String mSessionCookie = "";

    private int connectTimeout = 3000;
    private int readTimeout = 3000;

    /**
     * False after cancel, which makes the final request drop its text instead of calling onResult;
     * stop sets it back to true.
     */
    private volatile boolean resultEnabled = true;

    /**
     * Counts frames since the flag was last raised; after the 36th frame sendPending goes true and
     * the count restarts, so each batch of 36 frames triggers one more request.
     */
    private int frameCount    = 0;
    private volatile boolean sendPending    = true;

    private FileOutputStream outStreamRecord = null;
    private boolean recordEnabled = true;

    private ConcurrentLinkedQueue<byte[]> pcmQueue = new ConcurrentLinkedQueue<byte[]>();
    /**
     * Holds one frame of 320 little-endian 16-bit samples; frameBufferPos carries a partial frame
     * over from one pushed chunk to the next.
     */
    private byte[] frameBuffer = new byte[640];
    private int    frameBufferPos = 0;

    private ExecutorService executor = null;
    private CyvoMexHandler handler  = null;

    private RecognizerListener listener = null;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the recognizer, so
     * framing runs on that thread; the fixed pool lets at most two post threads run at once.
     */
    protected CyvoMexRecognizer() {
        handler  = new CyvoMexHandler(this);
        executor = Executors.newFixedThreadPool(2);
        codec    = new ZtCodec2();
    }

    //////////////////////////////////////////////////////////////////////////
    // private methods
    private int computeVolume(short[] data) {
        // Takes the peak absolute sample, divides by 400 and clamps to 0..10, lifting values from
        // 0.5 up to 1. Example: peak 2000 gives 5; peak 300 gives 0.75, raised to 1; peak 100
        // gives 0.25, truncated to 0; peak 6000 gives 15, capped at 10.
        float volume = 0;
        for (int i = 0; i < data.length; i++) {
            if (volume < Math.abs(data[i])) {
                volume = Math.abs(data[i]);
            }
        }
        volume = volume/400;

        if (volume > 10) {
            volume = 10;
        } else if (0.5 <= volume && volume < 1) {
            volume = 1;
        }
        return (int) volume;
    }

    /**
     * Without sendEOS, one POST carries every queued frame and its response body is discarded;
     * with sendEOS the URL gains "&z=1" and the whole response is read as the result. Any
     * exception is reported as ZR_ERROR_NETWORK.
     */
    private void sendRequest(boolean sendEOS) {
        try {
            String speechUrl = "http://speech.example:87/speechtrans/servlet?" +
                               "&t=s2hn" +
                               "&sc=" + codecName +
                               "&i=" + language +
                               "&deviceid=" + deviceId +
                               "&mictype=" + micType +
                               "&csr=" + resultMod +
                               "&cs=" + "97531" +
                               "&m=i";
            URL url = null;
            if (sendEOS) {
                url = new URL(speechUrl + "&z=1");
            } else {
                url = new URL(speechUrl);
            }
            
            Log.d(TAG, "asrUrl： " + url);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setUseCaches(false);
            if (mSessionCookie.length() > 0) {
                conn.setRequestProperty("Cookie", mSessionCookie);
            }

            // Each frame goes out as one length byte (the low 8 bits of frame.length) followed by
            // its bytes, and is mirrored to the record file; frames the handler adds while this
            // loop runs go out in the same request.
            OutputStream outstream = conn.getOutputStream();
            while (!encodedQueue.isEmpty()) {
                byte[] frame = encodedQueue.poll();
                outstream.write((byte)frame.length);
                outstream.write(frame, 0, frame.length);

                writeRecord(frame);
            }
            outstream.flush();

            // Only a request made without a cookie inspects the response; the cookie keeps
            // everything before the first ';', so "SID=abc123xyz; Path=/" becomes "SID=abc123xyz"
            // (13 characters, kept), while values of 10 characters or fewer are ignored.
            if (mSessionCookie.length() == 0) {
                int responseCode = conn.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK){
                    String strHeader = conn.getHeaderField("set-cookie");
                    
                    if (strHeader != null) {
                        if (strHeader.indexOf(";") >= 0) {
                            strHeader = strHeader.substring(0, strHeader.indexOf(";"));
                        }
                        if (strHeader.length() > 10) {
                            mSessionCookie = strHeader;
                        }
                    }
                    
                    Log.d(TAG, "mSessionCookie: " + mSessionCookie);
                }
            }

            // Opening the input stream waits for the response even for intermediate requests, so
            // each POST completes before the loop can start the next.
            InputStream instream = conn.getInputStream();
            if (!sendEOS) {
                instream.close();
                return;
            }
            
            BufferedReader asrReader = null;
            try {
                // Lines are joined with "\n" and no trailing newline; an empty body leaves
                // firstLine false, so no result is delivered.
                boolean firstLine = false;
                String respStr = "";
                asrReader = new BufferedReader(new InputStreamReader(instream, "utf-8"));
                String line = null;
                while ((line = asrReader.readLine()) != null) {
                    if (!firstLine) {
                        firstLine = true;
                    } else {
                        respStr += "\n";
                    }
                    respStr += line;
                }

                if (firstLine && resultEnabled) {                    
                    listener.onResult(respStr);
                }

            } catch (Exception e) {
                e.printStackTrace();
                listener.onError(RecognizerListener.ZR_ERROR_NETWORK);
            } finally {
                if (asrReader != null) {
                    asrReader.close();
                }
            }
            
            instream.close();

        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(RecognizerListener.ZR_ERROR_NETWORK);
        }
    }
    
    /**
     * Writes each frame with the same one-byte length prefix as the request body. The file opens
     * on the first write of a session, under storageDir for the mobile mic type and "/data/speech"
     * otherwise, and a non-appending FileOutputStream replaces the previous session's file. If
     * opening fails, frames are skipped with only a stack trace.
     */
    private void writeRecord(byte[] buffer) {
        if (!recordEnabled) {
            return;
        }

        String savePath = "/data/speech";
        if (micType.equalsIgnoreCase(SpeechConfig.MICTYPE_MOBILE)) {
            savePath = storageDir;
        }
        
        if (null == outStreamRecord) {
            File dirExists = new File(savePath);
            if (!dirExists.exists()) {
                dirExists.mkdirs();
            }
            
            File recordFile = new File(savePath + "/2opu.opu"); 
            try {
   				recordFile.createNewFile();
                outStreamRecord = new FileOutputStream(recordFile);
   			} catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if (null != outStreamRecord) {
            try {
                outStreamRecord.write((byte)buffer.length);
                outStreamRecord.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads little-endian byte pairs, so bytes 0x34, 0x12 give 0x1234; it makes at most limit/2
     * samples and also stops at the array's end, leaving unfilled entries zero.
     */
    private short[] bytesToShorts(byte[] src, int start, int limit) {
        short[] result = new short[limit / 2];
        for (int i = start, j = 0; (i + 1 < src.length) && (limit > 1); i += 2, limit -= 2, j++) {
            result[j] = (short) (src[i] & 0xff | (src[i + 1] & 0xff) << 8);
        }
        return result;
    }

    /**
     * Raw path used when audioOpus is set. The clone is needed because frameBuffer is refilled for
     * the next frame; without it every queued entry would be the same array. onVolume receives the
     * whole pushed chunk, not the frame.
     */
    private void queueRawAudio(byte[] pcm) {
        if (pcm == null || pcm.length == 0) {
            return;
        }
        
        for (int i = 0; i < pcm.length; i++) {
            frameBuffer[frameBufferPos++] = pcm[i];
            if (frameBufferPos >= frameBuffer.length) {
                frameBufferPos = 0;
                short[] shorts = bytesToShorts(frameBuffer, 0, frameBuffer.length);

                int volume = computeVolume(shorts);
                listener.onVolume(volume, pcm);

                encodedQueue.add(frameBuffer.clone());

                frameCount++;
                if (frameCount > 35) {
                    sendPending = true;
                    frameCount = 0;
                }
            }
        }
    }
    
    /**
     * The encoder writes into a 256-byte scratch array and the returned count is taken as the
     * frame size, so the queued frame holds exactly count bytes.
     */
    private byte[] encodeFrame(short[] audio) {
        byte[] data = new byte[256];
        int count = codec.encode(encoderHandle, audio, 0, data);

        byte[] frame = new byte[count];
        System.arraycopy(data, 0, frame, 0, count);

        encodedQueue.add(frame);
        return frame;
    }

    /**
     * Encoded path used when audioOpus is false; it relies on the encoderHandle that configure
     * creates.
     */
    private void processPcm(byte[] pcm) {
        if (pcm == null || pcm.length == 0) {
            return;
        }
        
        for (int i = 0; i < pcm.length; i++) {
            frameBuffer[frameBufferPos++] = pcm[i];
            if (frameBufferPos >= frameBuffer.length) {
                frameBufferPos = 0;
                short[] shorts = bytesToShorts(frameBuffer, 0, frameBuffer.length);

                int volume = computeVolume(shorts);
                listener.onVolume(volume, pcm);

                encodeFrame(shorts);

                frameCount++;
                if (frameCount > 35) {
                    sendPending = true;
                    frameCount = 0;
                }
            }
        }
    }

    /**
     * Runs one session on an executor thread. sendPending starts true so a request goes out at
     * once, and the cookie is cleared so that request fetches a new one. The loop polls the flag
     * without sleeping until stopped is set; then the final request, ZR_STOP, closing the record
     * file and releasing the encoder follow in that order.
     */
    private class AudioPostThread extends Thread {
        @Override
        public void run() {
            Log.i(TAG, "AudioPostThread start!");

            sendPending = true;
            mSessionCookie = "";

            // post audio data;
            while (!stopped) {
                if (sendPending) {
                    sendPending = false;
                    sendRequest(false);
                }
            }
            Log.d(TAG, "AudioPostThread break!");

            // final request, reads the recognition result
            sendRequest(true);

            listener.onStatus(RecognizerListener.ZR_STOP);

            closeRecordFile();

            releaseEncoder();

            Log.i(TAG, "AudioPostThread end!");
        }
    }
    
    /**
     * Nulling the stream makes the next session's writeRecord open the file anew.
     */
    private void closeRecordFile() {
        if (!recordEnabled) {
            return;
        }

        if (outStreamRecord != null) {
            try {
                outStreamRecord.flush();
                outStreamRecord.close();
                outStreamRecord = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "outStreamRecord is NULL!");
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // protected methods
    protected void stop() {
        // Ends the post loop after its current request; the final request still runs and its
        // result is delivered.
        Log.i(TAG, "stop");
        stopped = true;
        resultEnabled = true;
    }

    protected void configure(SpeechConfig conf) {
        codecName = conf.getCodec();
        language  = conf.getLanguage();
        deviceId  = conf.getDeviceId();
        micType   = conf.getMicType();
        resultMod = conf.getResultMod();
        audioOpus = conf.isAudioOpus();

        // The native encoder is created only for the encoded path and only when none is held;
        // since each session releases it at the end, configure has to run again before the next
        // encoded session.
        if (!audioOpus) {
            if (encoderHandle == 0L) {
                encoderHandle = codec.createEncoder();
            }
        }
    }

    protected void pushAudio(byte[] audio, int length) {
        // Copies the first length bytes so the caller can reuse its buffer; one message is sent
        // per chunk, and each message makes the handler poll one chunk.
        byte[] pcm = new byte[length];
        System.arraycopy(audio, 0, pcm, 0, length);
        pcmQueue.add(pcm);
        handler.sendEmptyMessage(CyvoMexHandler.POST_AUDIO_DATA);
    }

    protected boolean start(RecognizerListener l) {
        if (l == null) {
            throw new NullPointerException("CyvoMexListener is null!");
        }

        listener = l;
        stopped  = false;

        // Clearing both queues keeps data left from an earlier session out of the new one's
        // requests.
        pcmQueue.clear();
        encodedQueue.clear();

        executor.execute(new AudioPostThread());

        return true;
    }

    protected void cancel() {
        Log.i(TAG, "cancel");
        // Same as stop except that the final request's text is dropped; the post thread still
        // reports ZR_STOP and cleans up.
        stopped = true;
        resultEnabled = false;
    }

    protected void releaseEncoder() {
        // Resetting the handle to 0 makes a second call do nothing and lets configure create a
        // fresh encoder.
        if (encoderHandle != 0L) {
            Log.d(TAG, "releaseEncoder");
            codec.destroyEncoder(encoderHandle);
            encoderHandle = 0L;
        }
    }
    
    /**
     * Handles audio messages on the looper thread and reaches the recognizer through a weak
     * reference, so queued messages do not keep it reachable.
     */
    private static class CyvoMexHandler extends Handler {
        final static int POST_AUDIO_DATA = 1100;

        WeakReference<CyvoMexRecognizer> recognizerRef;

        CyvoMexHandler(CyvoMexRecognizer recognizer) {
            recognizerRef = new WeakReference<CyvoMexRecognizer>(recognizer);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case POST_AUDIO_DATA:
                // After stop or cancel the message is ignored and its chunk stays in pcmQueue
                // until the next start clears it.
                if (recognizerRef.get().stopped) {
                    return;
                }
                if (recognizerRef.get().audioOpus) {                	
                    recognizerRef.get().queueRawAudio(recognizerRef.get().pcmQueue.poll());
                } else {
	                recognizerRef.get().processPcm(recognizerRef.get().pcmQueue.poll());
                }
                break;
            }
        }
    }

}

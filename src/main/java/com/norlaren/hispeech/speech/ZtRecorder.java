/*
 * Records 16 kHz mono 16-bit PCM from the microphone on a single-thread executor and passes each
 * buffer to a CyvoMexRecognizer, reporting start, stop and errors through that recognizer's
 * listener. start stores the recognizer and listener, sets the static busy flag and queues the one
 * AudioRecordThread; releasing the device clears busy again. interruptRecord sets a flag that the
 * thread checks before opening the device and before each read. A Handler watchdog reports no
 * voice and releases the device when a single read blocks for six seconds.
 */
package com.norlaren.hispeech.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 录音工具 在android.media.AudioRecord的基础上录音
 * 
 */
public class ZtRecorder {

	private static final String logTag = "Hispeech_" + ZtRecorder.class.getSimpleName();

	private volatile static ZtRecorder instance = null;

	/**
	 * Volatile because the record thread and the handler's thread can both release it.
	 */
	private volatile AudioRecord audioRecord = null;

	private ExecutorService executor = null;

	private AudioRecordThread recordThread = null;

	private CyvoMexRecognizer ztRecognizer = null;

	private CyvoMexRecognizer.RecognizerListener recognizerListener = null;

	private RecHandler recHandler = null;

	// 音频采集静态配置参数
	private static int sampleRate = 16000;

	private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;

	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	private static int frameMillis = 10;// 每帧时长ms

	/**
	 * 16000 × 2 × 10 / 1000 = 320 bytes per 10 ms frame.
	 */
	private static int frameBytes = (sampleRate * (16 / 8) * frameMillis) / 1000;// 每帧字节数

	/**
	 * 16000 × 2 × 15 = 480000 bytes, that is, 15 s of audio.
	 */
	private static int maxRecordBytes = sampleRate * (16 / 8) * 15;// 录音总共可允许最大字节数，15s

	/**
	 * True only while a read is in progress; the watchdog acts only then.
	 */
	private static volatile boolean recordingFlag = false; // 正在读取录音数据标志

	/**
	 * Static across instances. It is set in start and cleared when the record thread ends, so a
	 * new start while set is rejected with error 103.
	 */
	private static volatile boolean busy = false; // 录音器占用标志

	/**
	 * 录音线程 与{@link ZtRecorder}绑定
	 * 
	 */
	private class AudioRecordThread extends Thread {

		private volatile boolean interrupted = false;

		public void interruptNow() {
			interrupted = true;
		}

		public void resetState() {
			interrupted = false;
		}

		@Override
		public void run() {

			if (null == audioRecord) {
				synchronized (ZtRecorder.class) {
					// The device is opened lazily under the class lock, and not at all if an
					// interrupt came first.
					if (null == audioRecord && !interrupted) {
						// At least one 320-byte frame, even if the doubled minimum buffer is
						// smaller.
						audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat,
								Math.max(bufferSize, frameBytes));
					}
				}
			}

			if (null == audioRecord) {
				Log.e(logTag, "AudioRecord is null!");
				// Not opened (cancelled first): busy is freed all the same for the next start.
				releaseAudioRecord();
				resetState();
				return;
			}

			if (interrupted) {
				releaseAudioRecord();
				resetState();
				Log.d(logTag, "AudioRecord is interrupted!");
				return;
			}

			int state = audioRecord.getState();
			Log.d(logTag, "audioRecord.getState(): " + state);
			if (state == AudioRecord.STATE_INITIALIZED) {
				// 开启录音
				audioRecord.startRecording();
				Log.d(logTag, "AudioRecordThread start!");
				// The recognizer is started before the first pushAudio.
				ztRecognizer.start(recognizerListener);// 开启语音识别
				byte[] buffer = new byte[bufferSize];
				recognizerListener.onStatus(CyvoMexRecognizer.RecognizerListener.ZR_RECORD_START);
				int record = 0;
				/* 读取音频数据并传入 */
				while (null != audioRecord) {
					if (interrupted) {
						Log.w(logTag, "AudioRecordThread.interrupted!");
						break;
					}

					recordingFlag = true;
					// Each read re-arms a 6000 ms message 4001, which is removed once read
					// returns. If a read hangs longer, the handler reports no voice and releases
					// the device, so audioRecord becomes null and the loop ends.
					recHandler.removeMessages(4001);
					recHandler.sendEmptyMessageDelayed(4001, 6000);
					int status = audioRecord.read(buffer, 0, bufferSize);
					recHandler.removeMessages(4001);
					recordingFlag = false;
					switch (status) {
					case AudioRecord.ERROR_INVALID_OPERATION:
						Log.w(logTag, "AudioRecord.ERROR_INVALID_OPERATION, break while!");
						break;
					default:
						if (status < 0) {
							Log.w(logTag, "AudioRecord read error " + status + ", break while!");
							break;// 其他读取错误同样结束录音
						}
						// record counts the bytes read. Once it reaches 480000 (15 s), the loop
						// stops and the buffer that crossed the limit is not pushed.
						record += status;
						if (record < maxRecordBytes) {
							if (status > 0)
								ztRecognizer.pushAudio(buffer, status);
						} else {
							Log.w(logTag, "Record lasts 15s timeout, break while!");
							break;// 超过15s都没停止则主动停止录音线程
						}
						// Skips the break below, which ends the loop after an invalid-operation or
						// negative read.
						continue;
					}
					break;
				}
				releaseAudioRecord();
				resetState();
				Log.i(logTag, "AudioRecordThread end!");
			} else {
				Log.e(logTag, "录音设备初始化失败");
				// Initialization failed: the device is released and busy cleared directly, without
				// a ZR_RECORD_STOP status.
				audioRecord.release();
				audioRecord = null;
				busy = false;
			}
		}
	}

	/**
	 * Static, holding only a weak reference, so a pending message does not keep the recorder
	 * alive.
	 */
	private static class RecHandler extends Handler {

		WeakReference<ZtRecorder> recorderRef = null;

		RecHandler(ZtRecorder recorder) {
			recorderRef = new WeakReference<ZtRecorder>(recorder);
		}

		@Override
		public void handleMessage(Message msg) {
			ZtRecorder recorder = recorderRef.get();
			switch (msg.what) {
			case 4001:
				// 读取录音数据超时
				if (!recordingFlag) {
					return;
				}
				recorder.recognizerListener.onError(CyvoMexRecognizer.RecognizerListener.ZR_ERROR_NOVOICE);
				recorder.releaseAudioRecord();
				Log.d(logTag, "Force recorder to stop!");
				break;
			}
		}

	}

	// 录音设备源：麦克风
	private int audioSource = MediaRecorder.AudioSource.MIC;

	private int bufferSize = 0;

	private ZtRecorder() {
		// init
		executor = Executors.newSingleThreadExecutor();
		recordThread = new AudioRecordThread();
		// Twice the platform minimum buffer, also used as the read size.
		bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 2;

		// Handler() binds to the Looper of the thread that first calls getInstance, and
		// handleMessage runs there.
		recHandler = new RecHandler(this);

	}

	protected static ZtRecorder getInstance() {
		if (null == instance) {
			synchronized (ZtRecorder.class) {
				if (null == instance) {
					instance = new ZtRecorder();
				}
			}
		}
		return instance;
	}

	/**
	 * Always reports ZR_RECORD_STOP and clears busy, even when the device is already gone, so the
	 * record thread and the watchdog can both call it.
	 */
	private void releaseAudioRecord() {
		if (null != audioRecord) {
			audioRecord.release();
			audioRecord = null;
			Log.d(logTag, "AudioRecord release end!");
		}
		recognizerListener.onStatus(CyvoMexRecognizer.RecognizerListener.ZR_RECORD_STOP);
		busy = false;
	}

	protected void start(SpeechConfig config, CyvoMexRecognizer ztRecognizer,
			CyvoMexRecognizer.RecognizerListener listener) {

		config.getCodec().equalsIgnoreCase(SpeechConfig.CODEC_OPUS);

		// A session still running keeps its recognizer, listener and pending interrupt.
		if (busy) {
			// The rejection uses the no-voice code, which CyvoMexListener reports as ERROR_NODATA.
			listener.onError(CyvoMexRecognizer.RecognizerListener.ZR_ERROR_NOVOICE);
			return;
		}

		this.ztRecognizer = ztRecognizer;
		this.recognizerListener = listener;
		// Reset, so an interrupt left over from the previous session does not stop the new one.
		recordThread.resetState();

		busy = true;
		// The same Thread object is run as a Runnable for every session; the single-thread
		// executor runs sessions one after another.
		executor.execute(recordThread);
	}

	protected void interruptRecord() {
		recordThread.interruptNow();
	}

	/**
	 * Every reference is dropped, including instance, so the next getInstance creates a new
	 * executor and thread. A recording under way is first let end and release the device.
	 */
	protected void destroy() {
		interruptRecord();
		executor.shutdown();
		try {
			// Waits at most one second; after that the fields are dropped regardless.
			executor.awaitTermination(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Log.w(logTag, "destroy interrupted");
		}
		// Pending watchdog messages are removed so that none fires after the listener is set to
		// null.
		recHandler.removeCallbacksAndMessages(null);
		recHandler = null;
		recognizerListener = null;
		ztRecognizer = null;
		recordThread = null;
		executor = null;
		audioRecord = null;
		instance = null;
	}

}

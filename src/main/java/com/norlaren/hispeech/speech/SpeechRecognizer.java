/*
 * Fronts several speech engines behind one RecognizerListener. setConfig reads the engine type and
 * builds that engine's objects, and startRecognize, stopRecognize, cancelRecognize, writeAudio and
 * unInit then dispatch on the stored type. Each engine's callbacks arrive in an inner listener
 * class, which turns them into this class's STATE_ and ERROR_ codes and forwards them to the
 * listener given to startRecognize. Volume callbacks also carry the audio buffers, which can be
 * written to rotating PCM files from a session's first buffer until its stop, cancel or error. The
 * expected order is getInstance, setConfig, then start and stop or cancel for each session, and
 * unInit at the end.
 */
package com.norlaren.hispeech.speech;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.mscjar.MSCJar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音识别引擎
 * 
 */
public class SpeechRecognizer {

	private static final String logTag = "Hispeech_" + SpeechRecognizer.class.getSimpleName();

	/**
	 * Passed to onStatus when speech or recording begins (STATE_BEGIN) or ends (STATE_END).
	 */
	public static final int STATE_BEGIN = 1001;

	public static final int STATE_END = 1002;

	/**
	 * Engine-neutral error codes; an iFlytek error that maps to none of these reaches onError with
	 * its own code unchanged.
	 */
	public static final int ERROR_NETWORK = 1101;

	public static final int ERROR_NODATA = 1102;

	public static final int ERROR_RECORD = 1103;

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built object.
	 */
	private volatile static SpeechRecognizer instance = null;

	private final static String recordDir = Environment.getExternalStorageDirectory().getPath() + "/speech";

	private final static List<String> excludedPackages = Arrays.asList("com.zalmevik.ms.fly2tv",
			"com.example.hisvoicerecognitiondemo", "com.example.hispeechrecognitiondemo", "com.zalmevik.ai.hiasst",
			"com.hisensehitachi.iez2", "com.hismart.easylink", "com.juconnect.hismartinternal",
			"com.hisensehitachi.himit2");

	/**
	 * 参数上下文
	 */
	private Context context = null;

	private IFlyTekRecognizer iFlyTekRecognizer = null;

	private IFlyTekClient iFlyTekClient = null;

	private CyvoMexRecognizer cyvoMexRecognizer = null;

	private ZtRecorder ztRecorder = null;

	private SpeechConfig config = null;

	private RecognizerListener listener = null;

	private IFlyTekRecognizerListener iFlyTekListener = null;

	private CyvoMexListener ztListener = null;

	// 1、2: iFlytek 识别器，3: iFlytek 云端客户端，4: ZT 识别器
	private int engineType = 1;

	/**
	 * Set when starting the iFlytek recognizer throws a NullPointerException; while it is true,
	 * CyvoMexListener forwards callbacks even though the configured engine is not the CyvoMex one.
	 */
	private boolean useFallback = false;

	private boolean saveRecordEnabled = false;

	/**
	 * Last file number used. With maxRecordFiles at 10 the names cycle rec-1 … rec-9, rec-0,
	 * rec-1, so at most ten files exist and the oldest is overwritten.
	 */
	private int recordFileIndex = 0;

	private int maxRecordFiles = 10;

	/**
	 * Open file of the current session; it is null between sessions, so the next saveAudioData
	 * starts a new file.
	 */
	private FileOutputStream outStreamRecord = null;

	/**
	 * Partial iFlytek results keyed by their sn field; the LinkedHashMap's insertion order is the
	 * order in which the segments are joined.
	 */
	private HashMap<String, String> resultMap = null;

	/**
	 * Appends one buffer to the session's file and opens the next numbered file on the first
	 * buffer after stopSaveRecord. A failure to create the file or to write is only printed, and
	 * that buffer is lost.
	 */
	private void saveAudioData(byte[] data) {
		if (!saveRecordEnabled) {
			return;
		}
		Log.d(logTag, "saveRecordFile");
		String saveDir = recordDir;
		if (!config.getMicType().equalsIgnoreCase(SpeechConfig.MICTYPE_MOBILE)) {
			// 非galamic麦克风，保存录音到/data下
			saveDir = "/data/speech";
		}
		// Create a new file when start recognize
		if (null == outStreamRecord) {
			File outDir = new File(saveDir);
			if (!outDir.exists()) {
				outDir.mkdirs();
			}

			// Example: index 9 becomes (9 + 1) % 10 = 0, so the next file is rec-0.pcm.
			recordFileIndex = (recordFileIndex + 1) % maxRecordFiles;
			File recordFile = new File(saveDir + "/rec-" + recordFileIndex + ".pcm");
			try {
				recordFile.createNewFile();
				outStreamRecord = new FileOutputStream(recordFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (null != outStreamRecord) {
			try {
				outStreamRecord.write(data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes the session's file so that each session gets its own. It is called from the stop,
	 * cancel and error paths.
	 */
	private void stopSaveRecord() {
		if (!saveRecordEnabled) {
			return;
		}
		Log.d(logTag, "stopSaveRecord");
		if (outStreamRecord != null) {
			try {
				outStreamRecord.flush();
				outStreamRecord.close();
				outStreamRecord = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.d(logTag, "outStreamRecord is NULL! ");
		}
	}

	private SpeechRecognizer(Context context) {
		this.context = context;
	}

	/**
	 * Get the instance of SpeechRecognizer
	 */
	public static SpeechRecognizer getInstance(Context context) {
		// Only the first caller's context is kept; later contexts are ignored until unInit(true)
		// clears instance.
		if (null == instance) {
			synchronized (SpeechRecognizer.class) {
				if (null == instance) {
					instance = new SpeechRecognizer(context);
				}
			}
		}

		return instance;
	}

	/**
	 * Cancel talking and result. Invoke the method,we will stop speech
	 * recognize immediately!
	 */
	public void cancelRecognize() {
		Log.d(logTag, "cancelRecognize");
		// The file is closed before the engine is cancelled, so a volume callback that arrives
		// later opens a new file.
		stopSaveRecord();
		switch (engineType) {
		case SpeechConfig.ENGINE_MIX:
		case SpeechConfig.ENGINE_IFLYTEK:
			// Every branch checks for null, so cancelling before setConfig or after unInit does
			// nothing.
			if (null != this.iFlyTekRecognizer)
				this.iFlyTekRecognizer.cancelListening();
			break;
		case SpeechConfig.ENGINE_IFLYTEK_VP:
			if (null != this.iFlyTekClient)
				this.iFlyTekClient.cancelListening();
			break;
		case SpeechConfig.ENGINE_HISENSE:
			if (null != ztRecorder)
				ztRecorder.interruptRecord();
			if (null != this.cyvoMexRecognizer)
				cyvoMexRecognizer.cancel();
			break;
		}
	}

	/**
	 * Set config
	 */
	public void setConfig(SpeechConfig config) {
		// context is null only after unInit(true) on this object; the old config and engine type
		// then stay in place.
		if (null == context) {
			Log.e(logTag, "recognizer init failed!");
			return;
		}
		Log.d(logTag, "setConfig: version is 1.1");
		this.config = config;
		// engineType decides which engine every later call talks to.
		engineType = config.getEngineType();
		switch (engineType) {
		case SpeechConfig.ENGINE_MIX:
		case SpeechConfig.ENGINE_IFLYTEK:
			// Create iFlytek recognizer
			iFlyTekRecognizer = IFlyTekRecognizer.getInstance(context);
			if (null == iFlyTekListener) {
				iFlyTekListener = new IFlyTekRecognizerListener();
			}
			if (null == resultMap) {
				resultMap = new LinkedHashMap<String, String>();
			}

			iFlyTekRecognizer.setAccent(config.getAccent());
			iFlyTekRecognizer.setVadTimeouts(config.getVadBos(), config.getVadEos());
			iFlyTekRecognizer.setTimeout(config.getNetTimeOut());
			break;
		case SpeechConfig.ENGINE_IFLYTEK_VP:
			// Each setConfig for this type passes a fresh IFlyTekClientListener.
			iFlyTekClient = IFlyTekClient.getInstance(context, new IFlyTekClientListener());
			break;
		case SpeechConfig.ENGINE_HISENSE:
			if (null == cyvoMexRecognizer) {
				cyvoMexRecognizer = new CyvoMexRecognizer();
			}
			ztRecorder = ZtRecorder.getInstance();
			if (null == ztListener) {
				ztListener = new CyvoMexListener();
			}

			cyvoMexRecognizer.configure(config);
			break;
		}
	}

	/**
	 * Start speech recognize
	 *
	 * @param listener
	 *            recognition callbacks, must not be null
	 */
	public void startRecognize(RecognizerListener listener) {
		Log.d(logTag, "startRecognize");
		if (null == listener) {
			Log.e(logTag, "RecognizerListener is null！");
			throw new NullPointerException("RecognizerListener is null！");
		}
		this.listener = listener;
		switch (engineType) {
		case SpeechConfig.ENGINE_MIX:
		case SpeechConfig.ENGINE_IFLYTEK:
			try {
				// Clears the previous session's segments. A NullPointerException here, for example
				// when resultMap is null because setConfig was not called for this type, is caught
				// and turns on useFallback instead of reaching the caller.
				resultMap.clear();
				iFlyTekRecognizer.startListening(iFlyTekListener);
				useFallback = false;
			} catch (NullPointerException npe) {
				npe.printStackTrace();
				useFallback = true;
			}
			break;
		case SpeechConfig.ENGINE_IFLYTEK_VP:
			// For these two types a missing setConfig leaves the engine field null, and the call
			// throws to the caller. An unknown type stores the listener but starts nothing.
			iFlyTekClient.startListening();
			break;
		case SpeechConfig.ENGINE_HISENSE:
			ztRecorder.start(config, cyvoMexRecognizer, ztListener);
			break;
		}
	}

	/**
	 * Stop listener of microphone recording data and start speech recognize
	 */
	public void stopRecognize() {
		Log.d(logTag, "stopRecognize");

		// The recording file is closed first, even though the engine may still deliver results
		// after stopping.
		stopSaveRecord();

		switch (engineType) {
		case SpeechConfig.ENGINE_MIX:
		case SpeechConfig.ENGINE_IFLYTEK:
			if (null != iFlyTekRecognizer)
				iFlyTekRecognizer.stopListening();
			break;
		case SpeechConfig.ENGINE_IFLYTEK_VP:
			if (null != iFlyTekClient)
				iFlyTekClient.stopListening();
			break;
		case SpeechConfig.ENGINE_HISENSE:
			// The record loop checks its interrupt flag before each read, so the device is
			// released after at most one more buffer.
			if (null != ztRecorder)
				ztRecorder.interruptRecord();
			if (null != cyvoMexRecognizer)
				cyvoMexRecognizer.stop();
			break;
		}
	}

	/**
	 * 释放引擎
	 *
	 * @param clear
	 *            是否清除配置
	 */
	public void unInit(boolean clear) {
		Log.d(logTag, "unInit");
		// An active session is cancelled and its file closed before any engine is released.
		cancelRecognize();

		// Only the iFlytek recognizer types and the CyvoMex type release objects here; other types
		// keep theirs.
		switch (engineType) {

		case SpeechConfig.ENGINE_MIX:
		case SpeechConfig.ENGINE_IFLYTEK:
			if (null != resultMap) {
				resultMap.clear();
				resultMap = null;
			}
			if (null != iFlyTekRecognizer) {
				iFlyTekRecognizer.release();
				iFlyTekRecognizer = null;
			}
			iFlyTekListener = null;
			break;
		case SpeechConfig.ENGINE_HISENSE:
			if (null != ztRecorder) {
				ztRecorder.destroy();
				ztRecorder = null;
			}
			cyvoMexRecognizer = null;
			ztListener = null;

			break;
		}

		// With clear set, the singleton is dropped, so the next getInstance builds a new object
		// with a new context. Without it, setConfig can reuse this one.
		if (clear) {
			config = null;
			listener = null;
			instance = null;
			context = null;
		}
	}

	/**
	 * Write external audio data to the iFlytek recognizer.
	 */
	public void writeAudio(byte[] writeData, int writeIndex, int bufferSize) {
		// Only types 1 and 2 accept external audio, once their recognizer is set; other types
		// ignore the data.
		if ((engineType == SpeechConfig.ENGINE_MIX || engineType == SpeechConfig.ENGINE_IFLYTEK) && null != iFlyTekRecognizer)
			iFlyTekRecognizer.writeAudio(writeData, writeIndex, bufferSize, iFlyTekListener);
	}

	/**
	 * Microphone recording data listener. The listener callback function will
	 * be invoked when microphone recording successful
	 */
	private class IFlyTekRecognizerListener implements com.iflytek.cloud.RecognizerListener {

		@Override
		public void onBeginOfSpeech() {
			Log.d(logTag, "IFlyTekRecognizerListener--onBeginOfSpeech");
			if (null != listener)
				listener.onStatus(STATE_BEGIN);
		}

		@Override
		public void onEndOfSpeech() {
			Log.d(logTag, "IFlyTekRecognizerListener--onEndOfSpeech");
			if (null != listener)
				listener.onStatus(STATE_END);
		}

		@Override
		public void onError(SpeechError error) {
			Log.d(logTag, "IFlyTekRecognizerListener--onError: " + error);
			Log.d(logTag, "IFlyTekRecognizerListener--ErrorCode: " + error.getErrorCode());

			stopSaveRecord();

			if (null == listener)
				return;

			// MSP_ERROR_NO_DATA becomes ERROR_NODATA, ERROR_AUDIO_RECORD becomes ERROR_RECORD,
			// codes 20001 and 20002 become ERROR_NETWORK, and any other code passes through as is.
			if (error.getErrorCode() == ErrorCode.MSP_ERROR_NO_DATA) {
				listener.onError(ERROR_NODATA);
			} else if (error.getErrorCode() == ErrorCode.ERROR_AUDIO_RECORD) {
				listener.onError(ERROR_RECORD);
			} else if (error.getErrorCode() == 20002 || error.getErrorCode() == 20001) {
				listener.onError(ERROR_NETWORK);
			} else {
				listener.onError(error.getErrorCode());
			}
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			// Only logs the session id, or an empty one when the bundle has none.
			String sid = "";
			if (obj == null || !obj.containsKey("session_id")) {
				sid = "";
			} else {
				sid = obj.getString("session_id", "");
			}
			Log.d(logTag, "mSessoinId:" + sid);
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// Each partial result is stored under its sn and all stored segments are joined. For
			// example, sn 1 "hello" then sn 2 " world" gives "hello world". A repeated sn replaces
			// its earlier text, and if the JSON fails to parse, sn stays null and is used as the
			// key.
			String result = IFlyTekRecognizer.parseIatResult(results.getResultString());
			String sn = null;
			try {
				JSONObject resultJson = new JSONObject(results.getResultString());
				sn = resultJson.optString("sn");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			resultMap.put(sn, result);
			StringBuffer resultBuffer = new StringBuffer();
			for (String key : resultMap.keySet()) {
				resultBuffer.append(resultMap.get(key));
			}

			// Only the last callback reports, with result type 1; earlier partial results stay in
			// resultMap.
			if (isLast) {
				String finalResult = resultBuffer.toString();
				Log.d(logTag, "IFlyTekRecognizerListener--onResult: " + finalResult);
				if (null != listener)
					listener.onResult(finalResult, 1);
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			// Volume is capped at 10: 14 is reported as 10, and 7 as 7.
			if (null != listener)
				listener.onVolume(volume > 10 ? 10 : volume, data);

			saveAudioData(data);
		}
	}

	/**
	 * MSCJar's callbacks for engine 3, reported as the iFlytek engines report theirs.
	 */
	private class IFlyTekClientListener implements MSCJar.MSCListener {

		/**
		 * A separate iFlytek listener reused for status, error, event and volume handling; it
		 * reports to the same outer listener.
		 */
		private final IFlyTekRecognizerListener iFlyTek = new IFlyTekRecognizerListener();

		@Override
		public void onBeginOfSpeech() {
			iFlyTek.onBeginOfSpeech();
		}

		@Override
		public void onEndOfSpeech() {
			iFlyTek.onEndOfSpeech();
		}

		@Override
		public void onError(SpeechError error) {
			iFlyTek.onError(error);
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			iFlyTek.onEvent(eventType, arg1, arg2, obj);
		}

		@Override
		public void onResult(String resultString, boolean isLast, int gender, int age) {
			// The final string is forwarded as received, without going through resultMap;
			// non-final results are dropped.
			if (isLast && null != listener)
				listener.onResult(resultString, 1);
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			iFlyTek.onVolumeChanged(volume, data);
		}
	}

	private class CyvoMexListener implements CyvoMexRecognizer.RecognizerListener {

		@Override
		public void onError(int errCode) {
			Log.d(logTag, "CyvoMexListener--onError: " + errCode);
			// Callbacks pass only when the CyvoMex engine is configured or useFallback is on;
			// otherwise each one returns at once.
			if (engineType != SpeechConfig.ENGINE_HISENSE && !useFallback) {
				return;
			}
			// Codes other than no-voice and network are not reported, but the recording file is
			// still closed.
			switch (errCode) {
			case CyvoMexRecognizer.RecognizerListener.ZR_ERROR_NOVOICE:
				if (null != listener)
					listener.onError(ERROR_NODATA);
				break;
			case CyvoMexRecognizer.RecognizerListener.ZR_ERROR_NETWORK:
				if (null != listener)
					listener.onError(ERROR_NETWORK);
				break;
			default:
				break;
			}
			stopSaveRecord();
		}

		@Override
		public void onResult(String results) {
			Log.d(logTag, "CyvoMexListener--onResult: " + results);
			if (engineType != SpeechConfig.ENGINE_HISENSE && !useFallback) {
				return;
			}
			// CyvoMex results use result type 0, where iFlytek ones use 1.
			if (null != listener)
				listener.onResult(results, 0);
		}

		@Override
		public void onStatus(int status) {
			Log.d(logTag, "CyvoMexListener--onStatus: " + status);
			if (engineType != SpeechConfig.ENGINE_HISENSE && !useFallback) {
				return;
			}
			switch (status) {
			case CyvoMexRecognizer.RecognizerListener.ZR_RECORD_START:
				if (null != listener)
					listener.onStatus(STATE_BEGIN);
				break;
			case CyvoMexRecognizer.RecognizerListener.ZR_RECORD_STOP:
				// 录音已释放
				stopSaveRecord();
				break;
			case CyvoMexRecognizer.RecognizerListener.ZR_STOP:
				if (null != listener)
					listener.onStatus(STATE_END);
				break;
			default:
				break;
			}
		}

		@Override
		public void onVolume(int volume, byte[] data) {
			if (engineType != SpeechConfig.ENGINE_HISENSE && !useFallback) {
				return;
			}
			// Unlike the iFlytek path, the volume is forwarded without a cap.
			if (null != listener)
				listener.onVolume(volume, data);

			saveAudioData(data);
		}

	}

	/**
	 * 解析录音回调函数，录音以及结束都会进行回调 这里的回调函数与录音的线程是一致的，注意同步
	 */
	public interface RecognizerListener {

		/**
		 * 录音开始、录音结束状态变化时通知状态
		 * 
		 * @param state
		 *            录音状态,状态在STATE_XXX中
		 */
		public void onStatus(int state);

		/**
		 * 音量变化回调
		 * 
		 * @param volume
		 *            音量值
		 * @param data
		 *            音频数据缓冲区
		 */
		public void onVolume(int volume, byte[] data);

		/**
		 * 识别返回结果
		 * 
		 * @param result
		 *            识别结果的字符串
		 * @param resultType
		 *            结果类型
		 */
		public void onResult(String result, int resultType);

		/**
		 * 识别出错的回调
		 * 
		 * @param errCode
		 *            错误代码，参考ERROR_XXX或引擎自身的错误代码
		 */
		public void onError(int errCode);
	}
}

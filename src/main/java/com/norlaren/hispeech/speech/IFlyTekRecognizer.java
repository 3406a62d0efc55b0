/*
 * Wraps one cloud SpeechRecognizer for the process. The constructor registers the SDK utility and
 * creates the recognizer with fixed cloud, JSON and zh_cn settings. The setters only store accent,
 * VAD and timeout values; startListening() pushes them to the recognizer before each session.
 * writeAudio() feeds audio supplied by the caller, and parseIatResult() turns a JSON result into
 * plain text. release() destroys the recognizer and clears the singleton, so the next
 * getInstance() builds a fresh one.
 */
package com.norlaren.hispeech.speech;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IFlyTekRecognizer {
	private static final String logTag = "Hispeech_" + IFlyTekRecognizer.class.getSimpleName();
    private static volatile IFlyTekRecognizer instance = null;
    private Context context = null;
    private SpeechRecognizer recognizer = null;
    
    private String accent = SpeechConfig.ACCENT_MANDARIN;
    private int vadBos = 15000;
    private int vadEos = 15000;
    private String timeout = "5000"; // 识别超时的时间长度，默认为5000毫秒
    
	/**
	 * Double-checked lazy singleton; only the first call's context is kept.
	 */
	protected static IFlyTekRecognizer getInstance(Context context) {
		if (instance == null) {
			synchronized (IFlyTekRecognizer.class) {
				if (instance == null) {
					instance = new IFlyTekRecognizer(context);
				}
			}
		}
		
		return instance;
	}
	
	private IFlyTekRecognizer(Context context) {
		Log.d(logTag, "IFlyTekRecognizer -- context: " + context);
		this.context = context;
		
		SpeechUtility.createUtility(this.context, "appid=YOUR_APPID");
		
		if (recognizer == null) {
			// Field initializers run before the constructor body, so initListener is already set
			// here. If the SDK reports a non-zero init code, that listener sets recognizer to
			// null, and later start, stop and cancel calls throw NullPointerException.
			recognizer = SpeechRecognizer.createRecognizer(this.context, initListener);
			
			// 清空参数
	        recognizer.setParameter("params", null);
			// 设置引擎类型
			recognizer.setParameter("engine_type", "cloud");
			// 设置返回结果格式
			recognizer.setParameter("result_type", "json");
			// 设置说话语言
			recognizer.setParameter("language", "zh_cn");
			
			// The domain set here is overwritten on every startListening() call, according to
			// the accent.
			recognizer.setParameter("asr_ptt", "1");
			recognizer.setParameter("domain", "tv");
		}
	}
	
	protected void startListening(RecognizerListener listener) {
		Log.d(logTag, "startListening");
		
        if (null == recognizer) {
            Log.e(logTag, "SpeechRecognizer is null!");
            throw new NullPointerException("SpeechRecognizer is null!");
        }

        // Mandarin selects the tv domain and every other accent selects iat. For example, after
        // setAccent(ACCENT_CANTONESE) the session uses accent cantonese with domain iat. The VAD
        // values are sent as strings, 15000 by default.
        recognizer.setParameter("accent", accent);
		
        
    	// 设置领域
    	if(TextUtils.equals(SpeechConfig.ACCENT_MANDARIN, accent)) {
    		recognizer.setParameter("domain", "tv");
    	} else {
    		recognizer.setParameter("domain", "iat");
    	}
    	
    	recognizer.setParameter("vad_bos", String.valueOf(vadBos));
    	recognizer.setParameter("vad_eos", String.valueOf(vadEos));
    	// 设置识别超时的时间长度
    	recognizer.setParameter("timeout", timeout);
        // 在参数设置后调用startListening开启监听获取用户语音
        int code = recognizer.startListening(listener);
        
        // A non-zero code reaches the listener as an error.
        if (code != 0) {
            Log.e(logTag, "识别失败,错误码：" + code);
            listener.onError(new SpeechError(code));
        }
    }
	
	protected void stopListening() {
    	Log.d(logTag, "stopListening");
    	
        if (null == recognizer) {
            Log.e(logTag, "SpeechRecognizer is null!");
            throw new NullPointerException("SpeechRecognizer is null!");
        }
        
    	recognizer.stopListening();
    }
	
	/**
	 * The value is only stored and takes effect at the next startListening(); for example,
	 * setTimeout(3000) sends "3000".
	 */
	protected void setTimeout(int timeout) {
		this.timeout = String.valueOf(timeout);
	}
	
	protected void setVadTimeouts(int vadBos, int vadEos) {
		this.vadBos = vadBos;
		this.vadEos = vadEos;
	}
	
	protected void setAccent(String accent) {
		this.accent = accent;
	}
	
	/**
	 * Each call disables VAD and sets audio_source to -1 before writing. If no session is active,
	 * it starts one with the given listener, so the first chunk begins recognition. That session
	 * bypasses startListening(), so accent, domain, VAD and timeout keep whatever values the
	 * recognizer last received. A non-zero write result is only logged.
	 */
	protected void writeAudio(byte[] buffer, int offset, int length, RecognizerListener listener) {
		recognizer.setParameter("vad_enable", "0");
		recognizer.setParameter("audio_source", "-1");
		
		if (!recognizer.isListening()) {
			int flag = recognizer.startListening(listener);
			Log.d(logTag, "startListening: " + flag);
		}
		
		int ret = recognizer.writeAudio(buffer, offset, length);
		
		if (ret != 0) {
			Log.e(logTag, "writeAudio error: " + ret);
		}
	}

	protected void cancelListening() {
    	Log.d(logTag, "stopListening");
    	
        if (null == recognizer) {
            Log.e(logTag, "SpeechRecognizer is null!");
            throw new NullPointerException("SpeechRecognizer is null!");
        }
        
    	recognizer.cancel();
    }
	
	/**
	 * Cancels any session before destroying the recognizer. Clearing instance lets getInstance()
	 * rebuild it with a new context.
	 */
	protected void release() {
		Log.d(logTag, "uninit");
		
		if (recognizer != null) {
			recognizer.cancel();
			recognizer.destroy();
			recognizer = null;
		}
		
		context= null;
		instance = null;
	}
	
	/**
	 * Joins the first candidate word of each "ws" entry:
	 * {"ws":[{"cw":[{"w":"打"}]},{"cw":[{"w":"开"}]}]} gives "打开". On any parse error it prints the
	 * stack trace and returns the words appended so far, so malformed input yields a partial or
	 * empty string.
	 */
	public static String parseIatResult(String json) {
		StringBuffer ret = new StringBuffer();
		try {
			JSONTokener tokener = new JSONTokener(json);
			JSONObject joResult = new JSONObject(tokener);
			JSONArray words = joResult.getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONObject wsItem = words.getJSONObject(i);
				JSONArray items = wsItem.getJSONArray("cw");
				JSONObject obj = items.getJSONObject(0);
	    	    ret.append(obj.getString("w"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret.toString();
	}
	
	private InitListener initListener = new InitListener() {
		@Override
		public void onInit(int code) {
			Log.d(logTag, "SpeechRecognizer init() code = " + code);
			
			if (code != 0) {
				Log.e(logTag, "识别引擎初始化失败，错误码：" + code);
				recognizer = null;// 初始化失败
			}
		}
	};
	
}

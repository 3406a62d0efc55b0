/*
 * Exposes one Cordova action, startListen, which runs a speech recognition session and answers the
 * JavaScript caller with the final text or an error. execute gets the recognizer, builds a fresh
 * config, keeps the caller's callback context in a field, starts recognition with the listener,
 * and schedules a stop five seconds later on a separate thread. The listener turns results and
 * errors into messages for the handler. The handler runs on the looper of the thread that
 * constructed the plugin, and it is the only place the callback is answered.
 */
package com.dravovel.xunfeilistenspeaking;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norlaren.hispeech.speech.SpeechConfig;
import com.norlaren.hispeech.speech.SpeechRecognizer;
import com.norlaren.hispeech.synthesizer.Synthesizer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class XunfeiListenSpeaking extends CordovaPlugin {

    private static String TAG = "XunfeiListenSpeaking";
    /**
     * Each call that starts recognition replaces this field, and the handler reads it, so a late
     * result from an earlier session would answer the newest caller.
     */
    private CallbackContext callbackContext;
    private Context context;


    //语音识别相关成员变量
    private SpeechRecognizer mSpeechRecognizer = null;  //语音识别器对象
    private SpeechConfig mSpeechConfig = null;
    private Synthesizer mSynthesizer = null;  //语音合成器对象

    // 识别引擎
    private int mEngine = SpeechConfig.ENGINE_IFLYTEK;


    /**
     * 中文普通话。
     */
    public static final String ACCENT_MANDARIN = "mandarin";

    //语音识别结果
    private String mResult = null;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        //开始讲话
        if (action.equals("startListen")) {

            //初始化语音识别器实例
            mSpeechRecognizer = SpeechRecognizer.getInstance(cordova.getContext());
            // A new config is built on every call, while the recognizer comes from getInstance.
            mSpeechConfig = new SpeechConfig();

            boolean isRecognizing = true;
            try {
                // getBoolean throws when the first argument is missing or is not a boolean, and
                // the catch then keeps the default of true.
                isRecognizing = args.getBoolean(0);

            } catch (Exception e) {
                isRecognizing = true;
            }
            try {
                args.getBoolean(1);

            } catch (Exception e) {
            }
            // A true or missing first argument returns here, after the recognizer and config are
            // created, without starting recognition or sending any reply.
            if (isRecognizing)
                return true;
            // The context of the call that starts recognition is stored, and the handler replies
            // through this field.
            this.callbackContext = callbackContext;
            // Every setting below is fixed in code; args[0] only decides whether a session starts
            // at all.
            mSpeechConfig.setAudioOpus(false);
            mSpeechConfig.setCodec(SpeechConfig.CODEC_OPUS);
            mSpeechConfig.setDeviceId("hisense008");
            mSpeechConfig.setLanguage(SpeechConfig.LANGUAGE_CH_EN);
            mSpeechConfig.setMicType(SpeechConfig.MICTYPE_REMOTER);
            mSpeechConfig.setResultMod(SpeechConfig.RESULTRET_FINAL);
            mSpeechConfig.setSampleRate(SpeechConfig.SAMPLE_RATE_16K);//采样率
            mSpeechConfig.setEngineType(this.mEngine);//语音识别引擎
            mSpeechConfig.setVadBos(10000);//前端点
            mSpeechConfig.setVadEos(3000);//后端点
            mSpeechConfig.setAccent(ACCENT_MANDARIN);

            mSpeechRecognizer.setConfig(mSpeechConfig);
            mSpeechRecognizer.startRecognize(mSpeechListener);
            // 5秒后停止识别
            new Thread() {
                public void run() {
                    try {
                        // Sleeps 1000 * 5 = 5000 ms and then stops the recognizer held by the
                        // field; if the thread is interrupted during the sleep, the stop is
                        // skipped.
                        Thread.sleep(1000 * 5);
                        mSpeechRecognizer.stopRecognize();
                    } catch (InterruptedException e) {
                    }

                }
            }.start();

            return true;
        } else {
            // Cordova reports any other action to the caller as invalid, because execute returns
            // false.
            return false;
        }
    }

    /**
     * Message 101 carries text in obj and an end flag in arg1. Only a message with arg1 equal to 1
     * completes the callback. Message 102 fails it with the error code in arg1.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    //返回text的结果
                    if (1 == msg.arg1) {
                        Log.e(TAG, "handleMessage: " + msg.obj);
                        callbackContext.success(String.valueOf(msg.obj));
                    }
                    break;
                case 102:
                    //返回识别错误码
                    callbackContext.error(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 语音识别监听器。
     */
    private SpeechRecognizer.RecognizerListener mSpeechListener = new SpeechRecognizer.RecognizerListener() {

        @Override
        public void onStatus(int status) {
            Log.d(TAG, "onStatus: " + status);
            switch (status) {
                default:
                    break;
            }
        }

        @Override
        public void onResult(String result, int isEnd) {
            //更新
            mResult = result;

            // Posting through the handler moves the reply onto the handler's looper thread; isEnd
            // goes into arg1 so that partial results can be told apart from the last one.
            Message msg = handler.obtainMessage(101);
            msg.obj = result;
            msg.arg1 = isEnd;
            handler.sendMessage(msg);
        }

        @Override
        public void onVolume(int volume, byte[] data) {
        }

        @Override
        public void onError(int what) {
            Log.d(TAG, "onStatus: " + what);
            // After cancelling, the texts for 1101 and 1102 are posted as final (arg1 1), so they
            // reach the caller. Other codes are posted as message 102, an error with the code.
            mSpeechRecognizer.cancelRecognize();
            Message msg = handler.obtainMessage(101);
            if (what == SpeechRecognizer.ERROR_NODATA) {
                msg.obj = "对不起，没听清你讲话。";
                msg.arg1 = 1;
            } else if (what == SpeechRecognizer.ERROR_NETWORK) {
                msg.obj = "语音识别请求失败，请检查网络。";
                msg.arg1 = 1;
            } else {
                // Changing the what field keeps the obtained message but leaves obj null, so
                // message 102 carries only the code in arg1.
                msg.what = 102;
                msg.arg1 = what;
            }
            handler.sendMessage(msg);
        }

    };

    /**
     * 停止监听
     */
    private void stopListen() {
        if (null != mSpeechRecognizer) {
            mSpeechRecognizer.stopRecognize();
        }
    }
}

/*
 * Wraps the iFlytek cloud speech synthesizer behind a process-wide singleton that either speaks
 * text aloud or writes it to a PCM file. The constructor registers the app id and creates the
 * engine; a failed init nulls the engine, after which startSpeaking reports an error instead of
 * speaking. startSpeaking stores the caller's listener, applies voice, timeout and audio
 * parameters, and starts playback or file synthesis. The inner listener turns engine callbacks
 * into onSpeakBegin, onSpeakEnd and onError using the shared speaking flag. unInit destroys the
 * engine and clears the singleton so the next getInstance builds a new one.
 */
package com.norlaren.hispeech.synthesizer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;

public class Synthesizer {

    private Context context = null;
    private SynthesizerListener listener = null;

    private SpeechSynthesizer speechSynthesizer = null;
    private IFlyTekSynthesizerListener iflyTekListener = null;

    /**
     * When true, startSpeaking synthesizes to a file instead of playing, and a completion without
     * error then reports onSpeakEnd.
     */
    private boolean recordable = false;
    private String voiceName = Synthesizer.VOICE_CHEN_PT_YOUNG_FEMALE_XIAOYAN;
    /**
     * Sent as the "timeout" parameter on each startSpeaking; setNetTimeOut stores the number as
     * text.
     */
    private String netTimeOut = "5000";

    /**
     * Set in onSpeakBegin and cleared by completion or a cancel event; it keeps onSpeakEnd to one
     * call per started playback.
     */
    private volatile boolean speaking = false;

    public static final String VOICE_CHEN_PT_YOUNG_FEMALE_XIAOYAN = "xiaoyan";
    public static final String VOICE_CHEN_PT_YOUNG_FEMALE_XIAOQI = "xiaoqi";
    public static final String VOICE_CHEN_PT_YOUNG_MALE_XIAOYU = "xiaoyu";
    public static final String VOICE_CHEN_PT_YOUNG_FEMALE_XIAOFENG = "vixf";
    public static final String VOICE_CH_PT_OLD_MALE_LAOSUN = "vils";
    public static final String VOICE_CH_PT_CHILD_MALE_XIAOXIN = "xiaoxin";
    public static final String VOICE_CH_PT_CHILD_FEMALE_NANNAN = "nannan";
    public static final String VOICE_CH_SICHUAN_YOUNG_FEMALE_XIAORONG = "xiaorong";
    public static final String VOICE_CHEN_GUANGDONG_YOUNG_FEMALE_XIAOMEI = "xiaomei";
    public static final String VOICE_CHEN_TAIWAN_YOUNG_FEMALE_XIAOLIN = "xiaolin";

    // Singleton
    protected static final String TAG = "Hispeech_" + Synthesizer.class.getSimpleName();
    private static volatile Synthesizer instance = null;

    /**
     * Double-checked locking over the volatile field creates the instance once; only the first
     * caller's Context is kept, and later ones are ignored until unInit clears the instance.
     */
    public static Synthesizer getInstance(Context c) {
        if (instance == null) {
            synchronized(Synthesizer.class) {
                if (instance == null) {
                    instance = new Synthesizer(c);
                }
            }
        }
        return instance;
    }

    // InitListener
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "InitListener init() code = " + code);
            if (code != ErrorCode.SUCCESS) {
                Log.e(TAG, "合成引擎初始化失败，错误码：" + code);
                speechSynthesizer = null;
            }
        }
    };

    private Synthesizer(Context c) {
        context = c;

        String params = "appid=" + "YOUR_APP_ID";
        SpeechUtility.createUtility(context, params);

        speechSynthesizer = SpeechSynthesizer.createSynthesizer(context, initListener);

        iflyTekListener = new IFlyTekSynthesizerListener();
    }

    private class IFlyTekSynthesizerListener implements com.iflytek.cloud.SynthesizerListener {
        @Override
        public void onBufferProgress(int arg0, int arg1, int arg2, String arg3) {
        }

        @Override
        public void onCompleted(SpeechError error) {
            Log.d(TAG, "onCompleted: " + speaking);
            // The speaking flag picks the branch: once playback began, completion ends it whatever
            // the error; otherwise an error is reported, and with no error only file mode reports
            // onSpeakEnd, so a completion matching neither sends no callback.
            if (speaking) {
                speaking = false;
                Log.d(TAG, "onSpeakEnd");
                if (listener != null) {
                    listener.onSpeakEnd();
                }

            } else if (error != null) {
                // 开始播放前出错
                listener.onError(String.valueOf(error.getErrorCode()));
            } else if (recordable && listener != null) {
                // 合成到文件完成
                listener.onSpeakEnd();
            }
        }

        @Override
        public void onEvent(int event, int arg1, int arg2, Bundle arg3) {
            // Clearing the flag here means a later onCompleted skips the speaking branch, so one
            // utterance never gets two onSpeakEnd calls.
            if (event == SpeechSynthesizer.EVENT_TTS_CANCEL) {
                Log.d(TAG, "onEvent--EVENT_TTS_CANCEL: " + speaking);
                if (speaking) {
                    speaking = false;
                    Log.d(TAG, "onSpeakEnd");
                    if (listener != null) {
                        listener.onSpeakEnd();
                    }
                }
            }
        }

        @Override
        public void onSpeakBegin() {
            Log.d(TAG, "onSpeakBegin");
            // Marking speaking true is what later routes onCompleted or a cancel event to
            // onSpeakEnd.
            speaking = true;
            if (listener != null) {
                listener.onSpeakBegin();
            }
        }

        @Override
        public void onSpeakPaused() {
        }

        @Override
        public void onSpeakProgress(int arg0, int arg1, int arg2) {
        }

        @Override
        public void onSpeakResumed() {
        }
    }

    public static interface SynthesizerListener {
        public void onSpeakBegin();
        public void onSpeakEnd();
        public void onError(String errMsg);
    }

    public void pauseSpeaking() {
        Log.d(TAG, "pauseSpeaking");
        if (null != speechSynthesizer) {
            speechSynthesizer.pauseSpeaking();
        }
    }

    public void resumeSpeaking() {
        Log.d(TAG, "resumeSpeaking");
        if (null != speechSynthesizer) {
            speechSynthesizer.resumeSpeaking();
        }
    }

    public void setNetTimeOut(int timeOut) {
        netTimeOut = String.valueOf(timeOut);
    }

    public void setRecordable(boolean recordable) {
        this.recordable = recordable;
    }

    public void setVoiceName(String name) {
        voiceName = name;
    }

    /**
     * Throws on a null listener; otherwise the listener replaces any earlier one, so callbacks
     * still pending from a previous utterance go to the new caller. Voice, timeout and recordable
     * are read on every call, so setters take effect on the next call.
     */
    public void startSpeaking(String text, SynthesizerListener l) {
        if (l == null) {
            Log.e(TAG, "SynthesizerListener is null!");
            throw new NullPointerException("SynthesizerListener is null!");
        }

        listener = l;

        if (speechSynthesizer == null) {
            Log.e(TAG, "IFlySynthesizer init failed!");
            if (null != listener) {
                listener.onError("IFlySynthesizer init failed!");
            }
            return;
        }

        speechSynthesizer.setParameter(SpeechConstant.PARAMS, null);
        // 设置使用云端引擎
        speechSynthesizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
        // 取消掉自己对audio_focus的设置
        speechSynthesizer.setParameter(SpeechConstant.AUDIO_FOCUS, "false");
        // 设置发音人
        speechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, voiceName);
        // 设置合成音频语速
        speechSynthesizer.setParameter(SpeechConstant.SPEED, "50");
        // 设置合成音调
        speechSynthesizer.setParameter(SpeechConstant.PITCH, "50");
        // 设置合成音量
        speechSynthesizer.setParameter(SpeechConstant.VOLUME, "50");
        // 设置播放器音频流类型
        speechSynthesizer.setParameter(SpeechConstant.STREAM_TYPE, AudioManager.STREAM_MUSIC+"");
        // 持有音频焦点
        speechSynthesizer.setParameter(SpeechConstant.AUDIO_FOCUS, "true");
        // 设置合成文本的编码格式
        speechSynthesizer.setParameter(SpeechConstant.TEXT_ENCODING, "gbk");
        // 设置合成交互过程服务端最大执行时间
        speechSynthesizer.setParameter("timeout", netTimeOut);

        if (recordable) {
            Log.d(TAG, "startRecording");
            // The output file sits directly under the external storage root, named by the current
            // time in milliseconds plus ".pcm".
            speechSynthesizer.synthesizeToUri(text, Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".pcm", iflyTekListener);

        } else {
            Log.d(TAG, "startSpeaking");
            Log.d(TAG, "text: " + text);
            speechSynthesizer.startSpeaking(text, iflyTekListener);
        }
    }

    public void stopSpeaking() {
        Log.d(TAG, "stopSpeaking");
        // The null check covers both a failed init and an earlier unInit.
        if (null != speechSynthesizer) {
            speechSynthesizer.stopSpeaking();
        }
    }

    /**
     * After this, callers still holding the old instance see a null engine, while the next
     * getInstance builds a new Synthesizer and registers the app id again.
     */
    public void unInit() {
        Log.d(TAG, "unInit");
        if (null != speechSynthesizer) {
            speechSynthesizer.stopSpeaking();
            speechSynthesizer.destroy();
            speechSynthesizer = null;
        }

        iflyTekListener = null;
        context = null;
        listener = null;
        instance = null;
    }
}

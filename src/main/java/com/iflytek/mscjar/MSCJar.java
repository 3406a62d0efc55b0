/*
 * Feeds caller-supplied audio to a single speech recognizer. It can also send the same audio,
 * ICO-encoded, to an IIR manager that reports gender and age, and write a copy to a file. A
 * session runs as getMSCJar, then optional setAudioFormat, setParameter and setSavePCMData, then
 * startListening, repeated writeAudio calls, and finally stopListening or cancel. Partial
 * recognizer results are merged by sequence number into the full text so far and passed to an
 * MSCListener. When IIR is on, the final text waits for the IIR callback, and both callbacks
 * decide who emits it under the instance lock.
 */
package com.iflytek.mscjar;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.msc.MSC;
import com.iflytek.voice.VoiceJar;
import com.iflytek.xiri.tool.ICOCodec;

import iflytek.voice.iir.IIRISendData;
import iflytek.voice.iir.IIRManager;
import iflytek.voice.iir.IIRResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MSCJar {
    
    private static String TAG = "MSCJar";
    /**
     * Lazily created singleton shared by every getMSCJar caller.
     */
    private static MSCJar mMscJar = null;
    private SpeechRecognizer mSpeechRecognizer = null;
    private MSCListener     mListener = null;
    private Context mContext = null;
    /**
     * Set by startListening and cleared by the first writeAudio of the session, so the mIsIFLYTEK
     * check runs once per session.
     */
    private boolean mFirstAudioData = false;
    /**
     * When false and mCodeArray has entries, writeAudio passes each buffer through processAudio
     * before the recognizer sees it.
     */
    private boolean mIsIFLYTEK= false;
    
    public static final int AUDIO_FORMAT_PCM = 0;
    public static final int AUDIO_FORMAT_ICO = 1;
    private int mAudioFormat = AUDIO_FORMAT_PCM;
    /**
     * Set once setParameter("params") gets a non-empty value. From then on startListening no
     * longer sends its built-in params string.
     */
    private boolean mIsSetParams= false;
    /**
     * setParameter swaps an "accent" or "domain" value equal to mObjENT for this value.
     */
    private String mSrcENT = "";
    private String mObjENT = "";
    
    private IIRManager mIIRManager = null;
    
    /**
     * Output buffer size for one encoded frame. Used when PCM frames are encoded for the IIR
     * manager.
     */
    private int encodeFrameSize = ICOCodec.getEncodeFrameSize();
    /**
     * Output buffer size for one decoded frame. Used when ICO frames are decoded for the save
     * file.
     */
    private int decodeFrameSize = ICOCodec.getDecodeFrameSize();
    
    /**
     * Rendezvous flags for the final result, reset by startListening. mRecStr holds the final text
     * while the IIR result is pending.
     */
    private boolean mIsIIRReady = false;
    private boolean mIsRecReady = false;
    private boolean mIIR = false;
    private String  mRecStr = "";
    /**
     * -1 means unknown. Passed with every onResult until an IIR result fills them.
     */
    private int mGender = -1;
    private int mAge = -1;
    
    private IIRISendData mIIRISendData = new IIRISendData() {        
        @Override
        public void SetResult(IIRResult result) {
            synchronized (MSCJar.this) {
                // Counterpart of the recognizer's final result. When recognition is already final, the
                // stashed mRecStr is emitted now. Otherwise gender and age are stored for the final
                // result to use. A null result reports -1 for both. The recognizer's results come
                // on another thread: both sides decide under the MSCJar's lock.
                mIsIIRReady = true;
                if(result == null){
                    Log.e(TAG, "null is null");
                    mGender = -1;
                    mAge = -1;
                    if(mListener != null && mIsRecReady){
                        mListener.onResult(mRecStr, true,mGender,mAge);
                    }
                    return ;
                }
                Log.e(TAG, "rst = "+result.toString() + ",gender = "+result.gender+",age = "+result.age);
                // With no listener, for example after cancel, the IIR result is neither emitted
                // nor stored.
                if(mListener != null){
                    if(mIsRecReady){
                        mListener.onResult(mRecStr, true,result.gender,result.age);
                    }else{
                        mGender = result.gender;
                        mAge = result.age;
                    }
                
                }

            }
        }
    };

    
    /**
     * The native "msc" library is loaded before any recognizer can be created. Only the
     * application context is kept, so the singleton does not hold on to an activity.
     */
    private MSCJar(Context context) {
        MSC.loadLibrary("msc");
        mContext = context.getApplicationContext();
        VoiceJar.getVoiceJar(mContext);
        // The IIR manager receives mIISendData here, so every IIR result lands in SetResult.
        mIIRManager = IIRManager.getInstance(context, mIIRISendData);
        Setting.setLogPath(context.getFilesDir().getPath());
    }
    
    /**
     * The context matters only on the first call. Later calls return the existing instance and
     * ignore their argument.
     */
    public static MSCJar getMSCJar(Context context){
        if(null == mMscJar){
            mMscJar = new MSCJar(context);
        }
        return mMscJar;
    }
    
    /**
     * Only the first call creates the recognizer and uses the listener. setParameter, writeAudio
     * and startListening create one with a null listener if this was never called.
     */
    public  void createRecognizer(Context context, InitListener listener){
        if(null == mSpeechRecognizer){
            mSpeechRecognizer = SpeechRecognizer.createRecognizer(context,listener);
        }
    }
    
    /**
     * Read by setParameter("params") and by startListening, which chooses the codec direction.
     * Values other than 0 and 1 add no aue setting and initialise no codec.
     */
    public void setAudioFormat(int audioFormat){
        mAudioFormat = audioFormat;
    }
    
    private OutputStream m_streamAudioLog = null;
    private boolean mIsSavePCMData = false;
    private String mSavePCMDataFilePath = "";
    
    /**
     * The file itself is opened by the next startListening, so the setting must come before that
     * call to apply to the session.
     */
    public void setSavePCMData(boolean enable, String filePath){
        mIsSavePCMData = enable;
        mSavePCMDataFilePath=filePath;
    }
    
    /**
     * Closes any previous stream, then opens "<time>.pcm" inside mSavePCMDataFilePath. The
     * directory must already exist, or nothing is saved for this session. Errors leave
     * m_streamAudioLog null, which makes later writes no-ops.
     */
    private void FileOperation(){

        if(m_streamAudioLog!=null)
        {
            try{
                    m_streamAudioLog.close();
            }catch(Exception e)
            {
            }
            m_streamAudioLog = null;
        }
        
        try{
            
            File directory = new File(mSavePCMDataFilePath);
            if(!directory.exists()){
                Log.d(TAG, "FilePath is not exists.");
                return;
            }
            
            long time = System.currentTimeMillis();
            // The file is named after the current millisecond, for example "<dir>/1234567.pcm", so
            // each session gets its own file.
            File file = new File(mSavePCMDataFilePath+"/"+time+ ".pcm");
            if (!file.exists()) {
                file.createNewFile(); // 创建文件  
            }
            m_streamAudioLog = new FileOutputStream(file);
        }catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, "FileOperation Exception:"+ e.toString());
        }
    }
    
    
    /**
     * Example: with PCM format, "params" = "a=1" is sent as "a=1,aue=speex-wb". An empty value is
     * sent unchanged and leaves mIsSetParams false. Returns false only when no recognizer exists.
     * Otherwise it returns the recognizer's own result.
     */
    public boolean setParameter(String key, String value){
        boolean ret = false;
        if(null == mSpeechRecognizer){
            mSpeechRecognizer = SpeechRecognizer.createRecognizer(mContext,null);
        }
        
        if(null != mSpeechRecognizer){
            if(key.equals("params")){
                if(!TextUtils.isEmpty(value)){
                    mIsSetParams = true;
                    if(mAudioFormat == AUDIO_FORMAT_ICO ){
                        value += ",aue=ico;-1";
                    }else if(mAudioFormat == AUDIO_FORMAT_PCM ){
                        value += ",aue=speex-wb";
                    }
                }
                
            }else if(key.equals("accent")){
                if(value.equals(mObjENT)){
                    value = mSrcENT;
                }
            }else if(key.equals("domain")){
                if(value.equals(mObjENT)){
                    value = mSrcENT;
                }
            }
            ret = mSpeechRecognizer.setParameter(key, value);
        }
        return ret;
    }

    /**
     * Callbacks for one session. gender and age are -1 while unknown or when IIR is off.
     */
    public interface MSCListener{
        void onBeginOfSpeech();
        void onEndOfSpeech();
        void onError(SpeechError error);
        void onEvent(int eventType, int arg1, int arg2, Bundle obj);
        void onResult(String resultString, boolean isLast, int gender, int age);
        void onVolumeChanged(int volume, byte[] data);
    }
    
    /**
     * Forwards recognizer callbacks to mListener. Every forward checks for null because cancel
     * clears the listener.
     */
    private RecognizerListener mRecognizerListener = new RecognizerListener() {
        
        @Override
        public void onBeginOfSpeech() {
            if(mListener != null){
                mListener.onBeginOfSpeech();
            }
        }

        @Override
        public void onEndOfSpeech() {
            if(mListener != null){
                mListener.onEndOfSpeech();
            }
        }

        @Override
        public void onError(SpeechError error) {
            if(mListener != null){
                mListener.onError(error);
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

            // The session id is only logged, not kept.
            String sessionId = null;
            if (null != obj) {
                if (obj.containsKey("session_id")) {
                    sessionId = obj.getString("session_id", "");
                    
                    Log.d(TAG, "mSessoinId:" + sessionId);
                }
            }
            
            if(mListener != null){
                mListener.onEvent(eventType, arg1, arg2, obj);
            }
        }
            
        @Override
        public void onResult(RecognizerResult resultData, boolean isLast) {
            
            // The text passed on is the whole accumulated transcript from printresult, not just
            // this fragment.
            if (null != resultData) {
                
                String str = resultData.getResultString();
                Log.d(TAG, "str = "+str);
                
                if (null != resultData) {
                    String result = printresult(str);   
                    if(mListener != null  ){
                        // mIsLast was set by the printresult call just above, from this result's
                        // "ls" field.
                        if(mIsLast){
                            synchronized (MSCJar.this) {
                                mIsRecReady = true;
                                // With IIR on and no IIR result yet, the text is stashed and
                                // SetResult emits it later. Otherwise it is emitted now with the
                                // stored gender and age, or -1 if IIR is off.
                                if(!mIsIIRReady && mIIR){
                                    mRecStr = result;
                                    return;
                                }
                                mListener.onResult(result, true,mGender,mAge);
                            }
                        }else
                            mListener.onResult(result, false,mGender,mAge);
                    }      
                }     
            }

        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            if(mListener != null){
                mListener.onVolumeChanged(volume, data);
            }
        }
    };
    
    /**
     * Rewritten by printresult for every result. It is true only when the latest result had "ls"
     * true.
     */
    private Boolean mIsLast = false;
    
    /**
     * Maps each result's sn to its text, in insertion order. Concatenating the values gives the
     * transcript. startListening clears it.
     */
    private HashMap<Integer,String> mResult = new LinkedHashMap<Integer, String>();
    
    /**
     * Joins the first candidate word of each "ws" entry. Example: ws
     * [{cw:[{w:"a"}]},{cw:[{w:"b"}]}] gives "ab". If parsing fails midway, the text gathered so
     * far is returned.
     */
    public static String parseIatResult(String json) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }
    
    /**
     * Handles progressive results. When pgs is "rpl", the sn range in rg is removed before this
     * result is stored. Example: the map holds sn 1, 2 and 3, and sn 4 arrives with rpl and rg
     * [2,3]. The map becomes {1,4}, and the text is w1 followed by w4. On any exception it returns
     * "" and leaves mIsLast unchanged.
     */
    private String printresult(String result){
        
        try {
            Log.e(TAG, "result = "+result);
            JSONObject resultJson = new JSONObject(result);
            JSONArray words = new JSONArray();
            // optInt gives 0 when "sn" is absent, so results without it share key 0.
            int sn = resultJson.optInt("sn");
            //{"sn":23,"ls":false,"bg":0,"ed":0,"ws":[{"bg":21,"cw":[{"sc":0,"w":"重要 "}]},{"bg":56,"cw":[{"sc":0,"w":"的东西 "}]},{"bg":136,"cw":[{"sc":0,"w":"在新春联欢局里面 "}]}]}
            String pgs = resultJson.optString("pgs");
            JSONArray  rg = resultJson.optJSONArray("rg");
            
            if(pgs.equals("rpl")){
                int start = rg.optInt(0);
                int end = rg.optInt(1);
                for(int i = start;  i<= end;i++){
                    mResult.remove(i);
                }
            }
            // An sn already present keeps its original position. An sn removed by rpl and then put
            // back goes to the end.
            mResult.put(sn, parseIatResult(result));

            StringBuilder sb = new StringBuilder();
            for (int sn1 : mResult.keySet()) {
              sb.append(mResult.get(sn1));
            }
            boolean ls = resultJson.optBoolean("ls");
            Log.e(TAG, " ...........all text =    "+sb.toString());
            Log.e(TAG, " ls "+ls);
            // Reset first, so a result without "ls" counts as non-final.
            mIsLast = false;
            if(ls){
                mIsLast = true; 
            }
            return sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";

    }
    
    /**
     * Per-session carries for partial frames. The PCM path uses 640 bytes per frame for IIR, and
     * the ICO path uses 40 bytes per frame for saving.
     */
    private byte[] mRemainData = new byte[640];
    private int mRemainLen = 0;
    private byte[] mRemainDecodeData = new byte[40];
    private int mRemainDecodeLen = 0;

    /**
     * Forwards audio to the recognizer, and optionally to the IIR manager and a save file. Buffers
     * may be any length. Leftover bytes that do not fill a codec frame are carried to the next
     * call in mRemainData or mRemainDecodeData. Both carries are cleared only by startListening.
     */
    public void writeAudio(byte[] data, int offset, int len) {
        
        // Created on demand with no init listener if no earlier call made one.
        if(null == mSpeechRecognizer){
            mSpeechRecognizer = SpeechRecognizer.createRecognizer(mContext,null);
        }
        
        if(mIIR){// analyze audio 
            // PCM is cut into 640-byte frames, and each frame is ICO-encoded and pushed to IIR.
            // Example: with 100 carried bytes and len 1000, the carry fills the frame to 100, 540
            // new bytes complete and encode it, and the last 460 bytes become the next carry. A
            // frame whose encode fails is dropped.
            if(mAudioFormat == AUDIO_FORMAT_PCM ){
                int dataSize = 640;
                byte[] outputByte = new byte[dataSize];
                int curLen = len;
                int total_data_len = 0;
                while(curLen > 0){
                    if(mRemainLen > 0){
                        System.arraycopy(mRemainData, 0, outputByte, 0, mRemainLen);
                        total_data_len = mRemainLen;
                        mRemainLen = 0;
                    }else if(curLen  < (dataSize - total_data_len)){
                        System.arraycopy(data, len-curLen, outputByte, total_data_len, curLen);
                        total_data_len += curLen;
                        curLen = 0;
                    }else{
                        System.arraycopy(data, len-curLen, outputByte, total_data_len, (dataSize - total_data_len));
                        curLen -=  (dataSize - total_data_len);
                        total_data_len = dataSize;
                    }
                    
                    if(total_data_len == dataSize){
                        total_data_len = 0;
                        byte[] encodeBytes= new byte[encodeFrameSize];
                        boolean flag = ICOCodec.encode(outputByte, encodeBytes);
                        if(flag){
                            mIIRManager.pushData(encodeBytes);
                        }
                    }
                }
                
                if(total_data_len > 0){
                    mRemainLen = total_data_len;
                    System.arraycopy(outputByte, 0, mRemainData, 0, mRemainLen);
                }
                
            }else if(mAudioFormat == AUDIO_FORMAT_ICO ){
                // ICO input is already encoded, so the offset..len slice is pushed unchanged.
                mIIRManager.pushData(Arrays.copyOfRange(data, offset, offset + len));
            }
            
        }
        if(mIsSavePCMData){
            // PCM is saved raw, exactly as received.
            if(mAudioFormat == AUDIO_FORMAT_PCM ){
                if(m_streamAudioLog!=null)
                {
                    try {
                        m_streamAudioLog.write(data, offset, len);
                    } catch (Exception e) {
                    }
                }
            }else if(mAudioFormat == AUDIO_FORMAT_ICO ){
                // ICO input is decoded in 40-byte frames before saving, so the file always holds
                // decoded samples. The leftover is carried in mRemainDecodeData, separate from the IIR
                // carry.
                int dataSize = 40;
                byte[] outputByte = new byte[dataSize];
                int curLen = len;
                int total_data_len = 0;
                while(curLen > 0){
                    if(mRemainDecodeLen > 0){
                        System.arraycopy(mRemainDecodeData, 0, outputByte, 0, mRemainDecodeLen);
                        total_data_len = mRemainDecodeLen;
                        mRemainDecodeLen = 0;
                    }else if(curLen  < (dataSize - total_data_len)){
                        System.arraycopy(data, len-curLen, outputByte, total_data_len, curLen);
                        total_data_len += curLen;
                        curLen = 0;
                    }else{
                        System.arraycopy(data, len-curLen, outputByte, total_data_len, (dataSize - total_data_len));
                        curLen -=  (dataSize - total_data_len);
                        total_data_len = dataSize;
                    }
                    
                    if(total_data_len == dataSize){
                        total_data_len = 0;
                        byte[] decodeBytes= new byte[decodeFrameSize];
                        boolean flag = ICOCodec.decode(outputByte, decodeBytes);
                        if(flag){
                            if(m_streamAudioLog!=null)
                            {
                                try {
                                    m_streamAudioLog.write(decodeBytes);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
                
                if(total_data_len > 0){
                    mRemainDecodeLen = total_data_len;
                    System.arraycopy(outputByte, 0, mRemainDecodeData, 0, mRemainDecodeLen);
                }
            }
            
            
        }
        // The recognizer gets the original buffer in both formats, after any processAudio rewrite.
        if(null != mSpeechRecognizer){
            if(mFirstAudioData){
                mFirstAudioData = false;
                // ICO input always counts as true. For PCM, the value comes from the
                // DongleRecorder needdecode flag or, when that is false, from the marker check in
                // getRemote on the first buffer.
                if(mAudioFormat == AUDIO_FORMAT_ICO ){
                    mIsIFLYTEK = true;
                }else{
                    if(!DongleRecorder.getDongleRecorder(0).needdecode)
                    {
                         mIsIFLYTEK= getRemote(data);
                    }
                    else
                        mIsIFLYTEK = true;
                }
            }
            if(!mIsIFLYTEK){
                if(null != mCodeArray && mCodeArray.length > 0){
                    // processAudio edits data in place from index 0 and keeps its run state across
                    // calls.
                    processAudio(data);
                }
            }
            mSpeechRecognizer.writeAudio(data, offset, len);
        }
        
    }
    
    /**
     * Reads five little-endian 16-bit values from bytes 0 to 9, so the buffer needs at least 10
     * bytes. Example: if the fifth value is 100, it returns true only when the first four are 101,
     * 99, 102 and 97.
     */
    private Boolean getRemote(byte[] data){

        int endFlag1 = bytesToInt(data,0);
        int endFlag2 = bytesToInt(data,2);
        int endFlag3 = bytesToInt(data,4);
        int endFlag4 = bytesToInt(data,6);

        int flg = bytesToInt(data, 8);
        if(flg + 1== endFlag1 && flg - 1== endFlag2 && flg + 2== endFlag3 && flg - 3== endFlag4){
                return true;
        }
        return false;
    }
    
    /**
     * flag turns IIR analysis on for this session. All per-session state and carries are reset
     * before the recognizer starts, so no leftover from an earlier session leaks in.
     */
    public void startListening(MSCListener listener,boolean flag){
        mResult.clear();
        
        if(mIsSavePCMData){
            FileOperation();
        }
        
        mListener = listener;
        mFirstAudioData = true;
        mIsIFLYTEK = false;
        mIIR = flag;
        mIsIIRReady = false;
        mIsRecReady = false;
        mGender = -1;
        mAge = -1;
        mRemainLen = 0;
        mRemainDecodeLen = 0;
        
        
        // ICO input needs the decoder for saving, and PCM input needs the encoder for IIR.
        if(mAudioFormat == AUDIO_FORMAT_ICO ){
            ICOCodec.initCodec(ICOCodec.ICO_DECODER);
        }else if(mAudioFormat == AUDIO_FORMAT_PCM ){
            ICOCodec.initCodec(ICOCodec.ICO_ENCODER);
        }
        
        if(null == mSpeechRecognizer){
            mSpeechRecognizer = SpeechRecognizer.createRecognizer(mContext,null);
        }
        String param = null;
        if(null != mCodeArray && mCodeArray.length > 0){
            // Restarts the countdown at the first run length for processAudio.
            mLastReptCount = mCodeArray[0];
        }
        // The built-in params are used only if the caller never set "params". The aue setting
        // follows the format as in setParameter.
        if(!mIsSetParams){
            param = "subject=iat,svad=0,sch=0,jsorec=0,ptt=0,plain_result=true,app=111,id=11,usrid=tv_iflytek_tv3,nlp_type=nlp_tv3";
            if(mAudioFormat == AUDIO_FORMAT_ICO ){
                 param += ",aue=ico;-1";
            }else if(mAudioFormat == AUDIO_FORMAT_PCM ){
                 param += ",aue=speex-wb";
            }
            mSpeechRecognizer.setParameter("params", param);
        }
        // Asks for progressive results. printresult handles the pgs and rg fields they carry.
        mSpeechRecognizer.setParameter("dwa", "wpgs");
        // audio only enters through writeAudio
        mSpeechRecognizer.setParameter("audio_source", "-1");
        
        if(null != mSpeechRecognizer){
            
            // Any running session is cancelled first, so startListening can be called again
            // without stopping.
            if(mSpeechRecognizer.isListening()){
                mSpeechRecognizer.cancel();
            }
            mSpeechRecognizer.startListening(mRecognizerListener);
        }
        
        // IIR starts after the recognizer, only when this session enabled it.
        if(mIIR){
            mIIRManager.start();
        }
    }
    
    /**
     * The listener is kept, so the recognizer's final result can still arrive after stopping. The
     * save file is closed only while saving is enabled.
     */
    public void stopListening(){
        Log.d(TAG, "stopListening");
        if(null != mSpeechRecognizer){
            mSpeechRecognizer.stopListening();
        }
        if(mIIR){
            mIIRManager.stop();
        }
        
        if(mIsSavePCMData){
            if(m_streamAudioLog!=null)
            {
                try{
                        m_streamAudioLog.close();
                }catch(Exception e)
                {
                }
                m_streamAudioLog = null;
            }
        }
    }
    /**
     * Clearing mListener makes any callbacks that arrive after cancel be dropped. The save file is
     * closed, as in stopListening.
     */
    public void cancel(){
        
        
        if(null != mSpeechRecognizer){
            mSpeechRecognizer.cancel();
        }
        if(mIIR){
            mIIRManager.stop();
        }
        if(m_streamAudioLog!=null){
            try{
                m_streamAudioLog.close();
            }catch(Exception e){
            }
            m_streamAudioLog = null;
        }
        mListener = null;
    }

    // little-endian 16-bit sample at index, sign-extended
    private int bytesToInt(byte[] bytes, int index) {
        // Example: bytes {0x34, 0x12} give 0x1234 = 4660, and {0xFF, 0xFF} gives -1 through the
        // short cast.
        return (short) (((bytes[index+1]<<8)&0xff00)|(bytes[index]&0xff));
    }
    
    /**
     * Holds the first sample of the current run. processAudio copies it over the run's later
     * samples.
     */
    private byte[] SurplusConvert = new byte[2];
    /**
     * Run lengths that processAudio cycles through. Entries must be positive, or the countdown
     * never reaches zero.
     */
    private int[] mCodeArray = null;
    private int mLastPos = 0;
    private int mLastReptCount = -1;
    /**
     * Works on 16-bit samples, so an even length is required. Each run of n samples, with n taken
     * from mCodeArray, is replaced by n copies of its first sample. Example: with {3,2}, samples
     * s0 to s4 become s0 s0 s0 s3 s3. The countdown goes 3→2→1→0, moves to run 2, then goes 2→1→0
     * and wraps back to run 3.
     */
    private  void processAudio(byte[] audioData){
        for (int i = 0; i < audioData.length; i = i + 2) {
            if (mLastReptCount==mCodeArray[mLastPos]){ //计数&交换
                SurplusConvert[0] = audioData[i];
                SurplusConvert[1] = audioData[i+1]; 
            } else {
                audioData[i] = SurplusConvert[0];
                audioData[i+1] = SurplusConvert[1];
            }
            mLastReptCount = mLastReptCount - 1;
            if (mLastReptCount==0) {
                mLastPos = mLastPos + 1;
                if (mLastPos == mCodeArray.length) {
                    mLastPos = 0;
                }
                mLastReptCount  = mCodeArray[mLastPos];
            }
        }
    }

}

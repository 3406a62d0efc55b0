/*
 * Records 16 kHz mono 16-bit microphone audio on a dedicated looper thread and hands it to an
 * IRecordListener in chunks. Callers post commands to that thread's workHandler. START opens an
 * AudioRecord and begins a self-repeating READDATA message that reads one buffer at a time. STOP
 * and PREPARESTOP drain the audio recorded up to the request, then stop and release the device.
 * Chunks, the end-of-data signal and errors are posted to mainHandler, which calls the listener on
 * the looper of the thread that built the recorder.
 */
package com.norlaren.hispeech.speech;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.iflytek.mscjar.IPCMRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PcmRecorder implements IPCMRecorder {
	private static final String logTag = "Hispeech_" + PcmRecorder.class.getSimpleName();
	
	/**
	 * Created on the first getPcmRecorder() call without locking, so that call decides which
	 * thread's looper mainHandler uses.
	 */
	private static PcmRecorder instance = null;
	
	/**
	 * Assigned on the record thread once its looper is prepared; start() and stop() spin until it
	 * is non-null.
	 */
	private volatile Handler workHandler;
	private Thread recordThread;
	
	/**
	 * Both recordStartTime and dataCount live on the record thread. Together they tell the stop
	 * paths how many bytes should have been captured.
	 */
	private long recordStartTime = 0;
	private long dataCount = 0;
	
	/**
	 * When true, each START also opens a new PCM dump file, and every chunk read is written to it.
	 */
	boolean releaseOnStart = false;

    /**
     * Never assigned, so the empty-data message carries null and mainHandler drops it without
     * calling the listener.
     */
    static private byte[] emptyData = null;
    
    IRecordListener listener;
    
    /**
     * MSG_RECORDTHREAD_* codes go to workHandler on the record thread; MSG_MAIN_* codes go to
     * mainHandler.
     */
    public static final int MSG_RECORDTHREAD_PREPARESTOP = 0;
    public static final int MSG_RECORDTHREAD_START = 1;
    public static final int MSG_RECORDTHREAD_STOP = 2;
    public static final int MSG_RECORDTHREAD_RELEASE = 3;
    public static final int MSG_RECORDTHREAD_READDATA = 4;
    
    public static final int MSG_MAIN_ONDATA = 5;
    public static final int MSG_MAIN_ONDATAEND = 6;
    public static final int MSG_MAIN_ONERROR = 10;
    public static final int TIME_READ_RECORDDATA = 50;
	
    private OutputStream logOutput = null;
    
	public static PcmRecorder getPcmRecorder(Context context) {
		if (instance == null) {
			instance = new PcmRecorder(context);
		}
		
		return instance;
	}

	private PcmRecorder(Context context) {
    	this.recordThread = new Thread(new Runnable() {
    		private byte[] readBuffer;
    		private AudioRecord audioRecord = null;
    		
			@Override
			public void run() {
				Looper.prepare();
				// 3200 bytes is 100 ms of audio at 16000 samples per second and 2 bytes per
				// sample.
				readBuffer = new byte[3200];
 				workHandler = new Handler(){
 					@Override
				    public void handleMessage(Message msg) {
 						switch (msg.what) {
 						case MSG_RECORDTHREAD_START:
 							__startRecording();
 				    		if(releaseOnStart){
 				    			createLogFile();
 				    		}
 							break;
 						case MSG_RECORDTHREAD_STOP:
 							__stopRecording();
 							break;
 						case MSG_RECORDTHREAD_PREPARESTOP:
 							Log.d(logTag, " MSG_RECORDTHREAD_PREPARESTOP:" + System.currentTimeMillis());
 							__preparestopRecording();
 							break;
 						case MSG_RECORDTHREAD_READDATA:
 							Log.d(logTag, "MSG_RECORDTHREAD_READDATA");
 							__readRecordData(false,0);
 							// Re-posting with zero delay keeps reads going through the message
 							// queue, so STOP or PREPARESTOP can be handled between reads.
 							workHandler.sendEmptyMessageDelayed(MSG_RECORDTHREAD_READDATA, 0);
 							break;
 						default:
 							super.handleMessage(msg);
 							break;
 						}
 					}
 				};
 				
				Looper.loop();
				audioRecord.release();
				audioRecord = null;
			}
			
	    	// Any earlier AudioRecord is stopped and released first, so a repeated START never
	    	// holds two recorders.
	    	private void __startRecording(){
	    		recordStartTime = System.currentTimeMillis();
	    		dataCount = 0;
	    		Log.d(logTag, "XiriOpenAudio:" + recordStartTime);
	    		workHandler.removeMessages(MSG_RECORDTHREAD_READDATA);
	    		

	    		if (audioRecord != null) {
	    			if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
	    				audioRecord.stop();
	    			}
	    			audioRecord.release();
	    			audioRecord = null;
	    		}
	    		
	    		
	    		int sampleRateInHz = 16000;
	    		int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	    		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	    		
	    		int minBufSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
	    		// Uses at least 32000 bytes, which is one second of this format, or the platform
	    		// minimum if that is larger.
	    		int bufSize = 32000 > minBufSize ? 32000 : minBufSize;
	    		
	    		Log.d(logTag, "AudioRecord-create start");
	    		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, audioFormat, bufSize);
	    		Log.d(logTag, "AudioRecord-create end");
	    		
	    		// If creation or start fails, the device is released and ONERROR is posted. No
	    		// READDATA is scheduled, so nothing is read.
	    		if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
	    			audioRecord.release();
	    			audioRecord = null;
	    			mainHandler.sendEmptyMessage(MSG_MAIN_ONERROR);
	    			return;
	    		}
	    			
	    		Log.d(logTag, "startRecording start");
	    		audioRecord.startRecording();
	    		Log.d(logTag, "startRecording end");
	    		if(audioRecord.getRecordingState()!=AudioRecord.RECORDSTATE_RECORDING){
	    			audioRecord.stop();
	    			audioRecord.release();
	    			audioRecord = null;
	    			mainHandler.sendEmptyMessage(MSG_MAIN_ONERROR);
	    			return;
	    		}
	    		
	    		workHandler.sendEmptyMessageDelayed(MSG_RECORDTHREAD_READDATA,1);
	    	}
	    	
	    	// Reads one buffer and posts a copy of it; the copy lets readBuffer be reused while
	    	// the main thread still holds the data. With bStop true, it returns true once
	    	// dataCount reaches pcmCountToStop or a read returns no data; otherwise it returns its
	    	// argument. Exceptions are swallowed.
	    	private boolean __readRecordData(boolean bStop, long pcmCountToStop){
	    		try{
	    			if(audioRecord != null){
	    				long startread = System.currentTimeMillis();	    				
		    			Log.d(logTag, "==>_mRecorder.read-Starttime");
		    			int count = audioRecord.read(readBuffer, 0, readBuffer.length);
		    			dataCount+=count;
		    			
		    			Log.d(logTag, "_mRecorder.read count is " + count);
		    			long readtime = System.currentTimeMillis() - startread;
		    			Log.d(logTag, "<==_mRecorder.read-Endtime,Time_Engine-read-new-pcm" + readtime);
		    			if(bStop){
		    				Log.d(logTag, "_mRecorder.read mDataCount:" + dataCount + ",needCount:" + pcmCountToStop);
		    				if (dataCount >= pcmCountToStop || count <= 0)
			    				bStop = true;
			    			else
			    				bStop = false;	    				
		    			}
		        		if (count > 0) {
		        			byte[] data = new byte[count];
		        			System.arraycopy(readBuffer, 0, data, 0, count);
		        			if(logOutput != null){
		        				try {
			        				logOutput.write(data, 0, data.length);
		        				}
		        				catch(IOException e){
		        					Log.w(logTag, "write log exception:" + e.getMessage());
		        				}
		        			}
		        			Message msg = mainHandler.obtainMessage(MSG_MAIN_ONDATA);
		        			msg.obj = data;
		        			mainHandler.sendMessage(msg);
		        		}
	    			}
	    			else{
	    				Log.d(logTag, "readRecordData null");
	    			}
	    		}
	    		catch(Exception e){

	    		}
	    		
	    		return bStop;
	    	}
	    	
	    	private void __sendEmptyData(){
        		Message msg = mainHandler.obtainMessage(MSG_MAIN_ONDATA);
        		msg.obj = emptyData;
        		mainHandler.sendMessage(msg);
	    	}
	    	
	    	private void __stopRecording(){
	    		// Bytes expected since START are elapsed ms × 16 samples/ms × 2 bytes; for
	    		// example, 2500 ms gives 80000 bytes. Reads continue until dataCount reaches that
	    		// figure.
	    		long pcmCountToStop = (System.currentTimeMillis() - recordStartTime) * 16L * 2L;	
	    		workHandler.removeMessages(MSG_RECORDTHREAD_READDATA);
				Log.d(logTag, "stopRecording:" + System.currentTimeMillis()); 
	    		// Pending READDATA messages were just removed, so the drain loop below is the only
	    		// reader. ONDATAEND is posted after it, so onDataEnd follows the last chunk.
	    		if (audioRecord != null) {
	    			if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
	    				Log.d(logTag, "XiriStopAudio stopRecording");
	    				while(!__readRecordData(true, pcmCountToStop));
	    				__sendEmptyData();
	    				audioRecord.stop();
	    				mainHandler.sendEmptyMessage(MSG_MAIN_ONDATAEND);
	    			}
	    			audioRecord.release();
	    			audioRecord = null;
	    		}
	    	}
	    	// Performs the same drain as __stopRecording after a 5 ms pause. It also closes the
	    	// dump file and posts ONDATAEND before stopping the device.
	    	private void __preparestopRecording(){
				Log.d(logTag, " __preparestopRecording:" + System.currentTimeMillis());
	    		long pcmCountToStop = (System.currentTimeMillis() - recordStartTime) * 16L * 2L;
	    		workHandler.removeMessages(MSG_RECORDTHREAD_READDATA);
	    		
	    			try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}
	    		
	    		
	    		if (audioRecord != null) {
	    			if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
	    				Log.d(logTag, "==> while (!__readRecordData(true)) starttime=" + System.currentTimeMillis());
	    				while(!__readRecordData(true, pcmCountToStop));
	    				Log.d(logTag, "<== while (!__readRecordData(true)) endtime=" + System.currentTimeMillis());
	    				if(logOutput != null){
	    					try{
		    					logOutput.close();
	    					}
	    					catch(IOException e){
	    						
	    					}
	    					logOutput = null;
	    				}
	    				__sendEmptyData();
	    				mainHandler.sendEmptyMessage(MSG_MAIN_ONDATAEND);
	    				audioRecord.stop();
	    				Log.d("ifly_timestamp", "XiriStopAudio preparestopRecording");
	    			}
	    			audioRecord.release();
	    			audioRecord = null;
	    		}
	    	}
		});
	    
    	recordThread.start();
    }
	
    /**
     * Field initializers run before the constructor body, so this handler exists before the record
     * thread can post to it. It binds to the looper of the thread that constructed the recorder.
     */
    private Handler mainHandler = new Handler(){
		@Override
	    public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_MAIN_ONDATA:
				byte[] data = (byte[])msg.obj;
				if(data != null && data.length > 0){
					// Volume is not measured; -1 is passed for every chunk.
					listener.onRecordData(data, data.length, -1);
				}
				break;
			case MSG_MAIN_ONDATAEND:
				Log.d(logTag, "MSG_MAIN_ONDATAEND:" + System.currentTimeMillis());
				listener.onDataEnd();
				break;
			case MSG_MAIN_ONERROR:
				listener.onError("录音设备出现问题，烦请稍候再试一下哦");
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	/**
	 * The listener is replaced on each start and is read by mainHandler when each callback is
	 * delivered.
	 */
	public void start(IRecordListener listener) {
		this.listener = listener;
		Log.d(logTag, "PcmRecorder.Start:" + System.currentTimeMillis());
		// workHandler is created on the record thread, so it may still be null right after
		// construction: start() waits for it, as stop() does.
		while(workHandler==null){
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		workHandler.sendEmptyMessage(MSG_RECORDTHREAD_START);
	}
	
	@Override
	public void start(IRecordListener listener, boolean isDebug) {
		
	}
	
	@Override
	public Boolean preparestop() {
		Log.d(logTag, "PcmRecorder.Preparedtop:" + System.currentTimeMillis());

		workHandler.sendEmptyMessage(MSG_RECORDTHREAD_PREPARESTOP);
		return true;
	}
	
	@Override
	public void stop() {
		if(logOutput != null){
			try{
				logOutput.close();
			}
			catch(IOException e){

			}
			logOutput = null;
		}

		while(workHandler==null){
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		
		Log.d(logTag, "PcmRecorder.Stop:" + System.currentTimeMillis());
		workHandler.sendEmptyMessage(MSG_RECORDTHREAD_STOP);
	}
	
	@Override
	public void release() {
	}
	
	/**
	 * Closes any open dump, then opens a new file named with the current time. Any failure leaves
	 * logOutput null, so chunks are simply not dumped.
	 */
	private void createLogFile(){
		if(logOutput != null){
			try{
				logOutput.close();
			}
			catch(Exception e){
				
			}
			logOutput = null;
		}

		File log;
		try{
			String path = "/data/data/com.norlaren.speech.core.vidaa/app_pcmlog/recII-" + System.currentTimeMillis() + ".pcm";
			
			log = new File(path);
			if(!log.exists()){
				log.createNewFile();
			}
			logOutput = new FileOutputStream(log);
		}
		catch(Exception e){
			
		}
	}
}

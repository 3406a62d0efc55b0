/*
 * Runs MSCJar recognition on microphone audio from the shared PcmRecorder. One process-wide
 * instance holds the MSCJar, the recorder and the caller's MSCListener. startListening() opens an
 * MSCJar session before recording starts, and each recorded chunk is pushed into MSCJar as it
 * arrives. stopListening() and cancelListening() end the MSCJar session first, then stop the
 * recorder.
 */
package com.norlaren.hispeech.speech;

import android.content.Context;
import android.util.Log;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.SpeechError;
import com.iflytek.mscjar.IPCMRecorder;
import com.iflytek.mscjar.MSCJar;

public class IFlyTekClient {
	private static final String logTag = "Hispeech_" + IFlyTekClient.class.getSimpleName();
    private static volatile IFlyTekClient instance = null;
    private Context context = null;
    private MSCJar mscJar = null;
    private MSCJar.MSCListener listener = null;
    private PcmRecorder pcmRecorder = null;
    
    /**
     * Nothing shown in this class reads accent, vadBos or vadEos after they are set.
     */
    private String accent = SpeechConfig.ACCENT_MANDARIN;
    private int vadBos = 15000;
    private int vadEos = 15000;
    
	/**
	 * Creates the single instance lazily, using double-checked locking. Only the first call's
	 * context and listener are used; later calls keep the original listener even if they pass a
	 * new one.
	 */
	public static IFlyTekClient getInstance(Context context, MSCJar.MSCListener listener) {
		if (instance == null) {
			synchronized (IFlyTekClient.class) {
				if (instance == null) {
					instance = new IFlyTekClient(context, listener);
				}
			}
		}
		
		return instance;
	}
	
    private IFlyTekClient(Context context, MSCJar.MSCListener listener) {
    	this.context = context;
    	this.mscJar = MSCJar.getMSCJar(this.context);
    	this.listener = listener;
    	this.pcmRecorder = PcmRecorder.getPcmRecorder(this.context);
    	
    	this.mscJar.createRecognizer(this.context, null);
    }
	
	/**
	 * Starts MSCJar's listening, fed by PcmRecorder's audio.
	 */
	protected void startListening() {
		Log.d(logTag, "startListening");
		this.mscJar.startListening(this.listener, false);
		// PcmRecorder delivers these callbacks through its main-thread handler, so writeAudio runs
		// on that looper thread. Each chunk arrives with its full array length.
		this.pcmRecorder.start(new IPCMRecorder.IRecordListener() {
			@Override
			public void onRecordData(byte[] data, int length, int volume) {
				mscJar.writeAudio(data, 0, length);
			}

			@Override
			public void onDataEnd() {
			}

			@Override
			public void onError(String message) {
				listener.onError(new SpeechError(ErrorCode.ERROR_AUDIO_RECORD));
			}
		});
	}

	protected void stopListening() {
    	Log.d(logTag, "stopListening");
    	this.mscJar.stopListening();
    	this.pcmRecorder.stop();
    }
	
	protected void cancelListening() {
    	Log.d(logTag, "cancelListening");
    	this.mscJar.cancel();
    	this.pcmRecorder.stop();
    }
	
}

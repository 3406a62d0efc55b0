/*
 * Mutable holder for recognition settings, with defaults and light validation. The sample rate,
 * codec, result mode and microphone type setters throw IllegalArgumentException for values outside
 * their constants. The language, accent, device id, engine, VAD and network timeout setters store
 * any value unchanged. The class only stores values; nothing here applies them to a recognizer.
 */
package com.norlaren.hispeech.speech;

public class SpeechConfig {
	public static final String CODEC_OPUS = "opu";
	public static final String CODEC_PCM = "pcm";
	
	public static final String LANGUAGE_MANDARIN ="ch";
	public static final String LANGUAGE_ENGLISH = "en";
	public static final String LANGUAGE_CH_EN = "chen";
	public static final String LANGUAGE_EN_CH = "ench";
	public static final String LANGUAGE_CANTONESE = "yue-Hans-CN"; 

	public static final String ACCENT_MANDARIN = "mandarin";
	public static final String ACCENT_SHANGHAI = "shanghainese";
	public static final String ACCENT_MINNAN = "minnanese";
	public static final String ACCENT_CANTONESE = "cantonese";
	public static final String ACCENT_HUNAN = "changshanese"; //湖南话
	public static final String ACCENT_SICHUAN = "lmz";
	
	public static final String MICTYPE_REMOTER = "Remoter";
	public static final String MICTYPE_MULTISCREEN = "MultiScreen";
	public static final String MICTYPE_WECHAT = "wechat";
	public static final String MICTYPE_MOBILE = "galamic";
	public static final String MICTYPE_MICARRAY = "MICArray";
	
	public static final String RESULTRET_FINAL = "0";
	public static final String RESULTRET_CONTINUOUS = "1";
	public static final String RESULTRET_CONTINUOUS_TEMP = "2";
	
	public static final int SAMPLE_RATE_16K = 16000;
	public static final int SAMPLE_RATE_8K = 8000;
	public static final int ENGINE_MIX = 1;
	public static final int ENGINE_IFLYTEK = 2;
	public static final int ENGINE_IFLYTEK_VP = 3;
	public static final int ENGINE_HISENSE = 4;
	/**
	 * Defaults are 8 kHz, opus, LANGUAGE_CH_EN, mandarin accent, empty device id, galamic
	 * microphone and RESULTRET_FINAL. The engine defaults to ENGINE_MIX, both VAD values to 15000
	 * and the network timeout to 5000.
	 */
	private int mSampleRate = SAMPLE_RATE_8K;
	private String mCodec = CODEC_OPUS;
	private String mLanguage = LANGUAGE_CH_EN;
	private String mAccent = ACCENT_MANDARIN;
	private String mDevId = "";
	private String mMicType = MICTYPE_MOBILE;
	private String mResMod = RESULTRET_FINAL;
	private int mEngine = ENGINE_MIX;
	private int mBos = 15000;
	private int mEos = 15000;
	private int mNetTimeOut = 5000;
	
	/**
	 * Only 8000 and 16000 are accepted; 44100, for example, throws and leaves the current rate
	 * unchanged.
	 */
	public void setSampleRate(int rate) {
		if(rate != SAMPLE_RATE_8K && rate != SAMPLE_RATE_16K)
			throw new IllegalArgumentException("Invalid rate!");
		
		mSampleRate = rate;
	}
	
	public int getSampleRate() {
		return mSampleRate;
	}
	
	/**
	 * isOpus is kept apart from mCodec and setCodec() does not change it, so with defaults
	 * getCodec() returns "opu" while isAudioOpus() returns false.
	 */
	public boolean isAudioOpus() {
		return isOpus;
	}
	
	public void setAudioOpus(boolean isopus) {
		this.isOpus = isopus;
	}
	
	/**
	 * Matching ignores case but the string is stored as given, so setCodec("PCM") makes getCodec()
	 * return "PCM", not CODEC_PCM. A null codec throws NullPointerException.
	 */
	public void setCodec(String codec) {
		if(codec.equalsIgnoreCase(CODEC_OPUS) || codec.equalsIgnoreCase(CODEC_PCM))
			mCodec = codec;
		else
			throw new IllegalArgumentException("Invalid codec!");
	}
	
	public String getCodec() {
		return mCodec;
	}
	
	public void setLanguage(String lang) {
		mLanguage = lang;
	}
	
	public String getLanguage() {
		return mLanguage;
	}
	
	public void setAccent(String type) {
		mAccent = type;
	}
	
	public String getAccent() {
		return mAccent;
	}
	
	public void setDeviceId(String id) {
		mDevId = id;
	}
	
	public String getDeviceId() {
		return mDevId;
	}
	
	/**
	 * Accepts only the Remoter, MultiScreen, wechat and galamic constants, ignoring case; every
	 * other value throws and is not stored.
	 */
	public void setMicType(String type) {
		if (type.equalsIgnoreCase(MICTYPE_REMOTER) || type.equalsIgnoreCase(MICTYPE_MULTISCREEN)
				|| type.equalsIgnoreCase(MICTYPE_WECHAT) || type.equalsIgnoreCase(MICTYPE_MOBILE)) {
			mMicType = type;
		}
		else {
			throw new IllegalArgumentException("Invalid microphone type!");
		}
	}
	
	public String getMicType() {
		return mMicType;
	}
	
	/**
	 * Accepts "0", "1" or "2"; any other string throws.
	 */
	public void setResultMod(String type) {
		if (type.equalsIgnoreCase(RESULTRET_FINAL) || type.equalsIgnoreCase(RESULTRET_CONTINUOUS)
				|| type.equalsIgnoreCase(RESULTRET_CONTINUOUS_TEMP))
			mResMod = type;
		else
			throw new IllegalArgumentException("Invalid result mod!");
	}
	
	public String getResultMod() {
		return mResMod;
	}
	
	/**
	 * No range check: any int is stored, not only the ENGINE_* constants.
	 */
	public void setEngineType(int type) {
		mEngine = type;
	}
	
	public int getEngineType() {
		return mEngine;
	}
	
	/**
	 * The VAD and timeout setters accept any int, including zero or negative values.
	 */
	public void setVadBos(int bos) {
		mBos = bos;
	}
	
	public int getVadBos() {
		return mBos;
	}
	
	public void setVadEos(int eos) {
		mEos = eos;
	}
	
	public int getVadEos() {
		return mEos;
	}
	
	public void setNetTimeOut(int timeout) {
		mNetTimeOut = timeout;
	}
	
	public int getNetTimeOut() {
		return mNetTimeOut;
	}
	
	private boolean isOpus = false;
}

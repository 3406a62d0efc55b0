package com.iflytek.xiri.dongle;

/**
 * Operation result codes. 0 means success, positive values name specific failures, and ERR_FAIL
 * (-1) is the generic failure.
 */
public class DongleErrorCode {
	
	/**
	 * Dongle operation success code.
	 */
	public static final int ERR_SUCCESS = 0;
	
	/**
	 * Dongle operation timeout code.
	 */
	public static final int ERR_TIMEOUT = 1;

	/**
	 * User cancel dongle operation code.
	 */
	public static final int ERR_USER_CANCEL = 2;
	
	/**
	 * Dongle error code.
	 */
	public static final int ERR_DONGLE_ERROR = 3;
	
	/**
	 * Remote control error code.
	 */
	public static final int ERR_RC_ERROR = 4;
	
	/**
	 * IR learn failed error code.
	 */
	public static final int ERR_IR_LEARN_FAIL = 5;
	
	/**
	 * IR read info failed error code.
	 */
	public static final int ERR_IR_READ_INFO_FAIL = 6;

	/**
	 * Dongle busy error code.
	 */
	public static final int ERR_DONGLE_BUSY = 7;

	/**
	 * Dongle generic failure code.
	 */
	public static final int ERR_FAIL = -1;
}

/*
 * Connects a remote control, reached through a Unix-domain socket connection, to the DeviceBase
 * device interface. Each outgoing command is framed as a 4-byte signature, a 14-byte header
 * carrying a little-endian request token and payload length, then the device index, the command
 * number and data. The calling thread then blocks on a per-request Bundle until the receive path
 * fills in the reply or the timeout passes. Incoming bytes build up in a 4096-byte buffer that is
 * scanned for the signature by a Boyer-Moore-Horspool search. Each complete packet is dispatched:
 * status reports open or close the device, voice reports go to the current voice callback, key
 * reports go to onRecvIspKeyEvent, and anything else wakes the matching waiting request. init must
 * run before commands can reach the device.
 */
package com.iflytek.xiri.dongle;

import android.os.Bundle;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class VendorRemoteBle extends DeviceBase {	
	public static interface VendorRemoteBleEvent {
		public void onRemoteDeviceConnectionChange(boolean bIsConnected);
	}
	
	/**
	 * Notified after openDevice succeeds following a status report, and after closeDevice when the
	 * remote reports closed or the socket connection drops while the device is open.
	 */
	public static interface DeviceOpenCloseEvent {
		public void onDeviceOpen();
		public void onDeviceClose();
	}
	
	private static final String TAG = "VendorRemoteBle"; 

	//当前实例的设备ID，打开设备时使用
	private int mAssignedDeviceID = -1;	
	
	private DeviceOpenCloseEvent mDeviceOpenCloseEvent = null;
	
	private DeviceIspEvent mDeviceIspEventCallBack = null;
	
	private BaseConnectionUnix mConnection = null;
	
	private static final String SERVER_ADDR = "/tmp/iflytek_ble_8431060cd56c47228782aa2e772a31b2";
	
	
	/**
	 * Holds the last status value the remote reported, stored as received, even when it is outside
	 * the three known values; getRCStatus derives its answer from it.
	 */
	private int mDeviceStatus = DEVICE_STATUS_CLOSE; //设备状态，对外以方法形式提供是否可用
	
	//收包的包头和命令定义
	private static final byte BLE_SIGNATURE[] = { (byte)0xF2, (byte)0xE0, (byte)0xD1, (byte)0xC5 };
	/**
	 * Header layout: bytes 0..3 signature, 4..5 app id, 6..7 version, 8..11 request token, 12..13
	 * payload length; the payload length excludes these 14 bytes.
	 */
	private static final int BLE_PACKET_HEADER_LEN = 14;
	
	/**
	 * Command numbers travel as the second little-endian short of the payload, and a reply is
	 * accepted only if it carries the same number as the waiting request.
	 */
	private static final int BLE_CMD_CHANGE_HID_KEY_CODE = 0x17;
	private static final int BLE_CMD_QUERY_HID_KEY_CODE = 0x18; 
	private static final int BLE_CMD_RESTORE_HID_KEY_CODE = 0x19;
	private static final int BLE_CMD_RESTORE_ALL_HID_KEYS = 0x1A;	

	private static final int BLE_CMD_SET_ISP_KEY = 0x15;
	private static final int BLE_CMD_REMOVE_ISP_KEY = 0x16;
	
	private static final int BLE_CMD_READ_UUID = 0x11;
	
	private static final int BLE_CMD_SEND_IR = 0x05;
	private static final int BLE_CMD_SAVE_IR = 0x06;
	private static final int BLE_CMD_READ_IR = 0x07;	
	
	private static final int BLE_CMD_DEVICE_STATUS = 0x00;	
	private static final int BLE_CMD_SAVE_UUID = 0x10;	
	private static final int BLE_CMD_READ_MARKET_INFO = 0x12;
	private static final int BLE_CMD_DELETE_IR = 0x08;	
	private static final int BLE_CMD_READ_IR_INFO = 0x09;	
	
	private static final int BLE_CMD_START_LEARN_IR = 0x0A;	
	private static final int BLE_CMD_STOP_LEARN_IR = 0x0B;	
	
	private static final int BLE_CMD_START_VOICE_RECORD = 0x01;
	private static final int BLE_CMD_STOP_VOICE_RECORD = 0x02;
	
	//收包
	private static final int BLE_CMD_REPORT_DEVICE_STATUS = 0x80;
	/**
	 * Report codes arrive without a request and are handled directly in runCommand instead of
	 * waking a waiting caller.
	 */
	private static final int BLE_CMD_REPORT_VOICE_DATA = 0x81;
	private static final int BLE_CMD_REPORT_ISP_KEY_EVENT = 0x82;

	/**
	 * Device index plus command number, two bytes each; counted in the header's length field
	 * before any command data.
	 */
	private static final int BLE_CMD_HEADER_LEN = 4;
	
	/**
	 * Millisecond timeouts passed to Object.wait while a caller waits for its reply.
	 */
	private static final int DEFAULT_COMMAND_TIMEOUT = 3000;
	private static final int DEFAULT_LEARN_IR_CODE_TIMEOUT = 30000;
	
	//语音包类型
	private static final int VOICE_PACK_TYPE_STOP = 0;
	/**
	 * Packet type sits in the low nibble of the first voice payload byte.
	 */
	private static final int VOICE_PACK_TYPE_NORMAL = 1;
	private static final int VOICE_PACK_TYPE_NEED_ACK = 2;
	
	//遥控状态
	private static final int DEVICE_STATUS_CLOSE = 0x00;
	/**
	 * Values of the status report's third short.
	 */
	private static final int DEVICE_STATUS_OPEN_SLEEP = 0x01;
	private static final int DEVICE_STATUS_OPEN_AWAKE = 0x02;
	//////////////////////////////////////////////////////////////////////////
	
	static private VendorRemoteBle instance = null;		
	/**
	 * Lazily creates the single instance; the constructor is private, so every caller shares one
	 * receive buffer, request table and connection.
	 */
	static public VendorRemoteBle getInstance() {
		if (instance == null) {
			instance = new VendorRemoteBle();
		}
		return instance;
	}
	
	/**
	 * Builds the Horspool skip table for the 4-byte signature: every byte value first gets a shift
	 * of 4, then each of the first three signature bytes gets 3 minus its position, so 0xF2 shifts
	 * 3, 0xE0 shifts 2 and 0xD1 shifts 1.
	 */
	private VendorRemoteBle() {
		int i;
		
		//BMH跳转表
		int m = BLE_SIGNATURE.length;
		for (i=0; i<BMH_CHARSET_SIZE; i++) {
			skip[i] = m;
		}
		// The last signature byte is left out of the table, so if the window's last byte is 0xC5
		// and the match still fails, the window moves a full 4 bytes.
		--m;
		for (i=0; i<m; i++) {
			skip[BLE_SIGNATURE[i] & 0xFF] = m - i;
		}		
		//虚拟dongle数据
		for (i=0; i<m_sudoDongleSection.length; i++) {
			m_sudoDongleSection[i] = 0;
		}
	}
	
	/**
	 * The connection is created only on the first call; later calls just replace the device ID and
	 * the two callbacks. Connection events are routed to the three private handlers below.
	 */
	public void init(int assignedDeviceID, DeviceOpenCloseEvent deviceOpenCloseEvent, DeviceIspEvent deviceIspEvent) {
		if (mConnection == null) {
			mConnection = new BaseConnectionUnix();
			mConnection.initConnection(SERVER_ADDR, new BaseConnectionUnix.ConnectionDataEvent() {
				@Override
				public void onRecvData(byte[] packData, int recvLen) {
					onRecvRemoteData(packData, recvLen);
				}

				@Override
				public void onSendData(boolean bRet, int lastTextDataLen) {
					onSendRemoteData(bRet, lastTextDataLen);
				}

				@Override
				public void onConnectStatusChange(boolean newStatus) {
					onRemoteConnectionChange(newStatus);
				}
				
			});
		}
		mAssignedDeviceID = assignedDeviceID;
		mDeviceIspEventCallBack = deviceIspEvent;
		mDeviceOpenCloseEvent = deviceOpenCloseEvent;
	}
	
	/**
	 * Stops and drops the connection; until init runs again, sendDataToDevice_impl returns false
	 * and commands return without waiting.
	 */
	public void uninit() {
		if (mConnection != null) {
			mConnection.stopConnection();
			mConnection = null;
		}
	}
	
	/**
	 * Only a disconnect while the device is open has an effect: the device is closed and the
	 * listener told. A connect changes nothing until the remote sends a status report.
	 */
	private void onRemoteConnectionChange(boolean bIsConnected) {
		MyLog.say_d(TAG, "remote unix connection change = " + bIsConnected);
		if (bIsConnected == false && isDeviceReady()) {
			closeDevice();
			if (mDeviceOpenCloseEvent != null) {
				mDeviceOpenCloseEvent.onDeviceClose();
			}
		}
	}

	private void onSendRemoteData(boolean bRet, int lastTextDataLen) {
		MyLog.say_d(TAG, "send remote ble data, bRet=" + bRet + ", user data=" + lastTextDataLen);
	}

	/**
	 * Holds bytes across onRecvData calls so that a packet split over several reads can be put
	 * back together.
	 */
	private byte [] mRecvBuffer = new byte[4096];
	private int mRecvBuferLen = 0;
	/**
	 * Appends the new bytes, then repeatedly finds a signature, drops anything before it and runs
	 * one packet. For example, 3 stray bytes followed by one 22-byte packet: the signature is at
	 * 3, the buffer shifts left by 3, the packet consumes 22 bytes, and the next search finds
	 * nothing and stops.
	 */
	private void onRecvRemoteData(byte[] packData, int recvLen) {
		MyLog.say_d(TAG, "recv remote ble data:");
		
		// Bytes that do not fit in the buffer are dropped from this read.
		if (recvLen + mRecvBuferLen > mRecvBuffer.length) {
			recvLen = mRecvBuffer.length - mRecvBuferLen;
		}
		for (int i=0; i<recvLen; i++) {
			mRecvBuffer[mRecvBuferLen+i] = packData[i];
		}
		mRecvBuferLen += recvLen;
		
		for (;;) {			
			int iSigPos = locateOnePacketCommand(mRecvBuffer, mRecvBuferLen);
			if (iSigPos == -1) {
				break;
			}
			
			// Bytes before the signature cannot belong to any packet, so they are discarded.
			if (iSigPos != 0) {
				//向前位移
				mRecvBuferLen -= iSigPos;
				for (int i=0; i<mRecvBuferLen; i++) {
					mRecvBuffer[i] = mRecvBuffer[iSigPos+i];
				}
			}
			
			// -1 means the header or payload is still incomplete; the partial packet stays at
			// offset 0 for the next read.
			int iHandleResult = runOnePacketCommand(mRecvBuffer, mRecvBuferLen);
			if (iHandleResult == -1) {
				break;
			} else {
				//进入下一次循环
				mRecvBuferLen -= iHandleResult;
				for (int i=0; i<mRecvBuferLen; i++) {
					mRecvBuffer[i] = mRecvBuffer[iHandleResult+i];
				}
			}
		}
		
		// A full buffer that yielded no complete packet would otherwise accept no further bytes at
		// all, so everything is dropped.
		if (mRecvBuferLen == mRecvBuffer.length) {
			//丢弃之前的数据
			mRecvBuferLen = 0;
		}
	}
	
	/**
	 * Returns the number of bytes one packet consumes, 14 plus the payload length, or -1 if that
	 * many bytes have not arrived yet. For example, a payload length of 8 needs 22 buffered bytes.
	 */
	private int runOnePacketCommand(byte[] packData, int totalLen) {
		if (totalLen < BLE_PACKET_HEADER_LEN) {
			return -1;
		}
		
		int iCmdVersion = 0;
		int iRequestNumber = 0;
		int iRemoteDataLen = 0;	
		
		// Header integers are little-endian. The version at bytes 6..7 (after the app id) is decoded
		// that way; the packer writes it as zero.
		iCmdVersion = ((packData[6+0] & 0xFF) >> 0) | ((packData[6+1] & 0xFF) << 8);
		// The 32-bit request token, also little-endian, links a reply to the waiting caller in
		// mFeedbackWaitList.
		iRequestNumber = (((int)packData[8] & 0xFF)) | (((int)packData[9] & 0xFF) << 8) |
				(((int)packData[10] & 0xFF) << 16) | (((int)packData[11] & 0xFF) << 24);
		iRemoteDataLen = ((packData[12+0] & 0xFF) >> 0) | ((packData[12+1] & 0xFF) << 8);
		
		if (iRemoteDataLen > totalLen - BLE_PACKET_HEADER_LEN) {
			return -1;
		}
		
		try {		
			// The stream is limited to this packet's payload, so available() in runCommand equals
			// the payload length.
			ByteArrayInputStream bais = new ByteArrayInputStream(packData, BLE_PACKET_HEADER_LEN, iRemoteDataLen);
			runCommand(iCmdVersion, iRequestNumber, bais);
			bais.close();
		} catch (IOException e) {
			//NULL
		}	
		
		return BLE_PACKET_HEADER_LEN+iRemoteDataLen;
	}
	
	//静默丢弃非法数据
	private int locateOnePacketCommand(byte[] packData, int totalLen) {
		return BMHSearch_BleSignature(packData, totalLen, 0);
	}	
	
	//反向搜索以降低时间复杂度
	private final static int BMH_CHARSET_SIZE = 256;
	private int[] skip = new int[BMH_CHARSET_SIZE];
	/**
	 * Compares the signature from its last byte backwards against the window starting at pos. On a
	 * mismatch, the window shifts by the skip value of the window's last text byte. Returns the
	 * window start on a full match, or -1 once fewer than 4 bytes remain.
	 */
	private int BMHSearch_BleSignature(byte[] text, int M, int pos) {
		int N = BLE_SIGNATURE.length;

		while(pos+N-1 < M) {
			int skip_dst = pos;
			//匹配
			int cmp_src = N-1;
			int cmp_dst = skip_dst+N-1;
			while((cmp_src >= 0) && (text[cmp_dst] == BLE_SIGNATURE[cmp_src])) {
				--cmp_src;
				--cmp_dst;
			}
			
			//结束判断
			if(cmp_src < 0) {
				// After four matched bytes cmp_dst sits one before the window, so adding 1 gives
				// the match start.
				return cmp_dst+1;
			}
			
			pos += skip[text[pos+N-1] & 0xFF];
		}
		return -1;
	}	
	
	/**
	 * Parses one packet payload and runs it on the connection's receive callback. Packets whose
	 * version is not 0 are dropped. Truncated payloads end in an IOException that is only logged.
	 */
	private void runCommand(int iCmdVersion, int iRequestNumber, ByteArrayInputStream bais) {
		if (iCmdVersion != 0) {
			MyLog.say_e(TAG, "unsupport ble command, version=" + iCmdVersion);
			return;
		}
		
		// Read before any field is consumed, so it is the whole payload length; replies subtract 8
		// for the index, command and return code.
		int iCmdBytesLen = bais.available();
		
		String strErrorInfo = null;
		try {
			int iRetCode = 0;
			byte[] bRetBytes = null;
			
			DataInputStream dis = new DataInputStream(bais);
			
			// For status reports, the device index doubles as the device ID.
			int iDeviceIndex = Short.reverseBytes(dis.readShort()) & 0xFFFF; //设备索引
			int iBleCmd = Short.reverseBytes(dis.readShort()) & 0xFFFF; //命令字
			
			switch (iBleCmd) {
			case BLE_CMD_REPORT_DEVICE_STATUS: { //设备状态
				int iDeviceId = iDeviceIndex; //设备ID
				int iDeviceStatus = Short.reverseBytes(dis.readShort()) & 0xFFFF; //0关闭 1打开，休眠 2打开，可用
				int iDeviceVendorId = Short.reverseBytes(dis.readShort()) & 0xFFFF; //设备厂商ID
				int iDeviceModuleId = Short.reverseBytes(dis.readShort()) & 0xFFFF; //设备型号ID

				onDeviceStatusChange(iDeviceId, iDeviceStatus, iDeviceVendorId, iDeviceModuleId);
				
				break;
			}
			case BLE_CMD_REPORT_VOICE_DATA: { //回传语音数据
				// Voice data is accepted only between a successful startIspVoiceRecord and the
				// remote's stop packet.
				if (bIsVoiceRecording == false) {
					MyLog.say_d(TAG, "ignore voice data packet, it is not recording now");
					break;
				}
				// High nibble selects the codec and low nibble the packet type; for example 0x11
				// is codec 1 with a normal packet. Packet types outside 0..2 are ignored.
				byte flag = dis.readByte();
				int encodeType = (flag>>4) & 0x0f;
				int packType = (flag) & 0x0f;
				
				switch (packType) {
				case VOICE_PACK_TYPE_NORMAL:
				case VOICE_PACK_TYPE_NEED_ACK:
				{
					int validDataLen = 0;
					// Each codec reads a valid-data length, skips one byte, then exactly 40 bytes
					// of audio. The callback gets the shared buffer, which the next voice packet
					// overwrites.
					switch (encodeType) {
					case 1:
					{
						//siren7编码
						validDataLen = Short.reverseBytes(dis.readShort()) & 0xFFFF;
						
						dis.skipBytes(1); //auto_vad_type
						dis.readFully(siren7CodecVoiceBuffer);
						
						//回调充值语音包事件
						mRecvVoiceDataEvent.onRecvData(DeviceBase.DEVICE_VOICE_CODEC.siren7_codec,
								siren7CodecVoiceBuffer, siren7CodecVoiceBuffer.length, validDataLen);
						
						
						break;
					}
					case 0:
					{
						validDataLen = Short.reverseBytes(dis.readShort()) & 0xFFFF;
						
						dis.skipBytes(1); //auto_vad_type
						dis.readFully(icoCodecVoiceBuffer);
						
						mRecvVoiceDataEvent.onRecvData(DeviceBase.DEVICE_VOICE_CODEC.ico_codec,
								icoCodecVoiceBuffer, icoCodecVoiceBuffer.length, validDataLen);
						
						break;
					}
					default:
						strErrorInfo = "unsupport voice codec type: " + encodeType;
						break;
					}
					
					break;
				}
				// The stop packet ends the session: the callback is told and then reset to the
				// ignoring one, and the recording flag is cleared.
				case VOICE_PACK_TYPE_STOP: {
					//录音终止包
					MyLog.say_d(TAG, "voice record finish!");
					mRecvVoiceDataEvent.onRecordFinish();
					restoreVoiceDataEventCallback();
					bIsVoiceRecording = false;
					break;
				}
				}
				
				break;
			}
			case BLE_CMD_REPORT_ISP_KEY_EVENT: {
				// The key index is treated as a DongleKeyDefines ordinal; values past the last
				// constant are only logged.
				int iKeyIndex = dis.readByte() & 0xFF;
				int iKeyAction = dis.readByte() & 0xFF;
				
				DongleKeyDefines[] dongleKeyDefines = DongleKeyDefines.values();
				if (iKeyIndex < dongleKeyDefines.length) {
					onRecvIspKeyEvent(dongleKeyDefines[iKeyIndex], iKeyAction);
				} else {
					MyLog.say_e(TAG, "unknown dongle key index: " + iKeyIndex);
				}
				break;
			}
			// Reply to a request: a little-endian return code, plus data bytes only when the code
			// is 0 and the payload is longer than 8 bytes.
			default: { //其他命令的反馈
				iRetCode = Integer.reverseBytes(dis.readInt());
				int iBytesLen = iCmdBytesLen - 8;
				if ((iRetCode == 0) && (iBytesLen > 0)) {
					bRetBytes = new byte[iBytesLen];
					dis.readFully(bRetBytes);
				}
				
				// A reply arriving after its caller timed out finds no entry, because the token
				// was already removed, and is only logged.
				Bundle feedbackBundle = getFeedbackLockFromList(iRequestNumber);
				if (feedbackBundle != null) {
					int iCmdNo = feedbackBundle.getInt(FEEDBACK_CMDNO, -1);
					if (iBleCmd == iCmdNo) {
						// Taking the bundle's lock here waits until the requesting thread is
						// inside wait(), since it holds that lock from before the send, so the
						// notify cannot be lost.
						synchronized (feedbackBundle) {
							feedbackBundle.putInt(RET_CODE, iRetCode);
							feedbackBundle.putByteArray(RET_BYTES, bRetBytes);
							
							feedbackBundle.notify();
						}
					} else {
						strErrorInfo = "feedback cmdno incorrect! pack=" + iBleCmd + ", expected=" + iCmdNo;
					}
				} else {
					strErrorInfo = "feedback is not waiting: " + iRequestNumber;
				}
			}
			}

			dis.close();
		} catch (IOException e) {
			strErrorInfo = "run command exception, " + e.getMessage();
		}
		
		if (strErrorInfo != null) {
			MyLog.say_e(TAG, strErrorInfo);
		}
	}

	private final static String RET_CODE = "ret_code";
	private final static String RET_BYTES = "ret_bytes";
	/**
	 * Incremented once per request inside the synchronized transfer method; after
	 * Integer.MAX_VALUE it wraps to negative values, which are still usable keys.
	 */
	private int mFeedbackToken = 0;
	/**
	 * Maps request token to that request's reply Bundle. It has its own lock because the receive
	 * thread reads it while the requesting thread adds and removes entries.
	 */
	private SparseArray<Bundle> mFeedbackWaitList = new SparseArray<Bundle>();
	
	private void addFeedbackLockToList(int iFeedbackToken, Bundle bundle) {
		synchronized (mFeedbackWaitList) {
			mFeedbackWaitList.put(iFeedbackToken, bundle);
		}
	}
	private void removeFeedbackLockFromList(int iFeedbackToken) {
		synchronized (mFeedbackWaitList) {
			mFeedbackWaitList.remove(iFeedbackToken);
		}
	}
	private Bundle getFeedbackLockFromList(int iFeedbackToken) {
		synchronized (mFeedbackWaitList) {
			return mFeedbackWaitList.get(iFeedbackToken);
		}
	}
	
	private int getFeedbackTokenNumber() {
		return mFeedbackToken++;
	}
	
	/**
	 * Builds one outgoing packet. For example, command 0x18 with a 2-byte payload gives 14 + 4 + 2
	 * = 20 bytes with length field 6. A null array or negative length sends the command with no
	 * data. Returns null only if writing throws.
	 */
	private byte[] packBleCommandBytes(int iCmdNo, int iFeedbackToken, byte[] cmdBytes, int cmdBytesLen) {
		if (cmdBytes == null || cmdBytesLen < 0) {
			cmdBytesLen = 0;
		}
		
		byte[] retBytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			//包头
			int iAppID = 0;
			int iCmdVersion = 0;
			
			dos.write(BLE_SIGNATURE);
			// App id and version are written big-endian, but both are zero, so byte order makes no
			// difference.
			dos.writeShort(iAppID);
			dos.writeShort(iCmdVersion);
			dos.writeInt(Integer.reverseBytes(iFeedbackToken)); //Little Endian
			// Length covers the 4-byte command header plus the data, not the 14-byte packet
			// header.
			dos.writeShort(Short.reverseBytes((short)(BLE_CMD_HEADER_LEN+cmdBytesLen))); //Little Endian
			
			//命令数据
			int iDeviceIndex = 0;
			dos.writeShort(Short.reverseBytes((short)iDeviceIndex)); //Little Endian
			dos.writeShort(Short.reverseBytes((short)iCmdNo)); //Little Endian
			if (cmdBytesLen > 0) {
				dos.write(cmdBytes, 0, cmdBytesLen);
			}
			
			dos.close();
			baos.flush();
			retBytes = baos.toByteArray();
			baos.close();
		} catch (IOException e) {
			MyLog.say_e(TAG, "pack ble comand bytes exception, " + e.getMessage());
		}
		
		return retBytes;
	}

	private Bundle transferDataCommandToDeviceAndWaitFeedback(int iCmdNo, byte[] cmdBytes, int cmdBytesLen) {
		return transferDataCommandToDeviceAndWaitFeedback(iCmdNo, cmdBytes, cmdBytesLen, DEFAULT_COMMAND_TIMEOUT);
	}
	
	/**
	 * Synchronized, so one request per instance is in flight at a time. Returns null only if
	 * packing fails. Otherwise it returns the bundle, which lacks RET_CODE if the send failed, the
	 * wait timed out or the thread was interrupted, so callers' getInt(RET_CODE, -1) sees -1.
	 */
	private synchronized Bundle transferDataCommandToDeviceAndWaitFeedback(int iCmdNo, byte[] cmdBytes, int cmdBytesLen,
			int iTimeout) {
		int iFeedbackToken = getFeedbackTokenNumber();
		byte[] data_no_ble_packet = packBleCommandBytes(iCmdNo, iFeedbackToken, cmdBytes, cmdBytesLen);
		if (data_no_ble_packet == null) {
			MyLog.say_e(TAG, "pack command bytes error, cmdno=" + iCmdNo);
			return null;
		}
		
		// Counts requests in flight; isWorking reports true while it is above zero.
		++mWorkCount;
		
		Bundle feedback = new Bundle();
		feedback.putInt(FEEDBACK_CMDNO, iCmdNo);
		// Registered before sending so that a reply arriving at once can still find its bundle.
		addFeedbackLockToList(iFeedbackToken, feedback);
		
		// The lock is held across the send and released only inside wait, which lets runCommand
		// deliver the reply; removal happens under the same lock before returning.
		synchronized (feedback) {
			if (sendDataToDevice_impl(data_no_ble_packet, data_no_ble_packet.length, iFeedbackToken)) {
				try {
					feedback.wait(iTimeout);
				} catch (InterruptedException e) {
					//NULL
				}
			}
			//删除等待
			removeFeedbackLockFromList(iFeedbackToken);				
		}

		--mWorkCount;
		return feedback;
	}
	
	private final static String FEEDBACK_CMDNO = "cmd_no";
	
	private boolean sendDataToDevice_impl(byte[] data, int dataLen, int userData) {
		if (mConnection == null) {
			return false;
		}
		
		return mConnection.sendDataToDriver(data, dataLen, userData);
	}		
	
	/**
	 * Records the status, then acts on it. An open status opens the device on a new thread if it
	 * is not ready; after a successful open, only the awake status is forwarded as 1. If the
	 * device is already ready, sleep is forwarded as 0 and awake as 1. A close status closes the
	 * device if it is ready. Other values are only stored.
	 */
	private void onDeviceStatusChange(final int deviceId, final int deviceStatus, final int vendorId,
			final int moduleId) {
		MyLog.say_d(TAG, String.format("on device status change, device=%d, device status=%d, vid=0x%04X, pid=0x%04X",
				deviceId, deviceStatus, vendorId, moduleId));
		
		mDeviceStatus = deviceStatus;		
		
		switch (deviceStatus) {
		case DEVICE_STATUS_OPEN_SLEEP:
		case DEVICE_STATUS_OPEN_AWAKE: {
			if (isDeviceReady() == false) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (openDevice(mAssignedDeviceID, vendorId, moduleId, "ble without dongle", mDeviceIspEventCallBack)) {
							if (mDeviceOpenCloseEvent != null) {
								mDeviceOpenCloseEvent.onDeviceOpen();
							}
							if (deviceStatus == DEVICE_STATUS_OPEN_AWAKE) {
								recvRcStatusChange(1);
							}
						}
					}
				}).start();
			} else {
				//设备状态汇报，通知按键模拟
				new Thread(new Runnable() {
					@Override
					public void run() {
						//模拟按键。1打开，休眠为0，打开，可用为1
						int iDeviceStatus = (deviceStatus == DEVICE_STATUS_OPEN_SLEEP) ? 0 : 1;
						recvRcStatusChange(iDeviceStatus);
					}
				}).start();
			}
			break;
		}
		case DEVICE_STATUS_CLOSE: {
			if (isDeviceReady()) {
				closeDevice();
				if (mDeviceOpenCloseEvent != null) {
					mDeviceOpenCloseEvent.onDeviceClose();
				}
			}
			break;
		}
		}
	}

	@Override
	public boolean isWorking() {
		return mWorkCount > 0;
	}
	private int mWorkCount = 0;

	@Override
	public boolean simulateKeyEvent(int event_from, int event_code) {
		MyLog.say_e(TAG, "not support key simulate!");
		return false;
	}
	
	@Override
	public boolean sendIrCode(byte[] irCodeBytes) {
		MyLog.say_d(TAG, "send ir code ...");

		boolean ret = false;
		
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_SEND_IR, irCodeBytes,
				irCodeBytes == null ? 0 : irCodeBytes.length);
		if (feedback == null) {
			return ret;
		}
		
		int iRetCode = feedback.getInt(RET_CODE, -1);		
		
		MyLog.say_d(TAG, "send ir code, retcode=" + iRetCode);
		if (iRetCode == 0) {		
			ret = true;
		} 		
		
		return ret;
	}	

	//正在录音
	private boolean bIsVoiceRecording = false;
	//回调事件
	private DeviceBase.VoiceDataEvent mRecvVoiceDataEvent = ignoreVoiceDataEvent;	
	
	/**
	 * Null is replaced by ignoreVoiceDataEvent so runCommand can call the callback without
	 * checking for null.
	 */
	private void setRecvVoiceDataEventCallback(DeviceBase.VoiceDataEvent callback) {
		if (callback == null) {
			//强制不得为null
			mRecvVoiceDataEvent = ignoreVoiceDataEvent;
		} else {
			mRecvVoiceDataEvent = callback;
		}
	}
	private void restoreVoiceDataEventCallback() {
		setRecvVoiceDataEventCallback(null);
	}	
	
	//开始录音
	@Override
	public boolean startIspVoiceRecord(VoiceDataEvent callback) {
		MyLog.say_d(TAG, "start isp voice recording...");
		
		int iRetCode = -1;
		boolean commandSuccess = false;
		
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_START_VOICE_RECORD, null, 0);
		if (feedback == null) {
			return commandSuccess;
		}		
		iRetCode = feedback.getInt(RET_CODE, -1);
		
		MyLog.say_d(TAG, "startIspVoiceRecord, retcode=" + iRetCode);
		if (iRetCode == 0) {		
			commandSuccess = true;
		}
		
		bIsVoiceRecording  = commandSuccess;
		if (bIsVoiceRecording) {
			setRecvVoiceDataEventCallback(callback);
		}
		return commandSuccess;
	}

	//停止录音
	@Override
	public boolean stopIspVoiceRecord() {
		MyLog.say_d(TAG, "stop isp voice recording");
		
		boolean iRetCode = false;
		boolean commandSuccess = false;
		
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_STOP_VOICE_RECORD, null, 0);
		if (feedback == null) {
			return commandSuccess;
		}		
		iRetCode = (feedback.getInt(RET_CODE, -1) == 0) ? true : false;
	
		if (iRetCode == true) {		
			commandSuccess = true;
		}
		return commandSuccess;
	}
	
	@Override
	public int queryKeyScanCode(DongleKeyDefines keyName) {
		MyLog.say_d(TAG, "query hid key code, key = " + keyName);
		
		int keyScanCode = -1; 
		
		int iKeyIndex = keyName.ordinal();
		byte[] cmdBytes = new byte[] {
				(byte)((iKeyIndex>>0) & 0xFF),
				(byte)((iKeyIndex>>8) & 0xFF),
		};
		
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_QUERY_HID_KEY_CODE, cmdBytes, cmdBytes.length);
		if (feedback == null) {
			return keyScanCode;
		}
		
		int iRetCode = feedback.getInt(RET_CODE, -1);		
		byte[] retBytes = feedback.getByteArray(RET_BYTES);
		
		MyLog.say_d(TAG, "query scan key code, retcode = " + iRetCode);		
		if (iRetCode == 0) {
			int hid_key_code = -1;
			if (retBytes != null && retBytes.length >= 4) {
				hid_key_code = KeyCodeAssist.generateHidKeyCode(retBytes[0], retBytes[1], retBytes[2], retBytes[3]);	
				
				//映射为scan code
				keyScanCode = KeyCodeAssist.convertHidKeyCodeToScanCode(hid_key_code);
			} else {
				MyLog.say_e(TAG, "query hid key code error: invalid ret bytes!");
			}
		}	
		
		return keyScanCode;
	}	
	
	@Override
	public boolean changeKeyScanCode(DongleKeyDefines keyName, int new_scanCode) {
		MyLog.say_d(TAG, "change hid key code, key = " + keyName + ", new scan code=" + new_scanCode);
		boolean ret = false;		

		//映射为hid key code
		int keyNewHidCode = KeyCodeAssist.convertScanCodeToHidKeyCode(new_scanCode);
		if (keyNewHidCode == -1) {
			MyLog.say_e(TAG, "changeKeyScanCode error, no hid key code mapped to scan code " + new_scanCode);
			return ret;
		}		
		
		int iKeyIndex = keyName.ordinal();
		byte[] cmdBytes = new byte[] {
				(byte)((iKeyIndex>>0) & 0xFF), 
				(byte)((iKeyIndex>>8) & 0xFF),
				(byte)((keyNewHidCode>>24) & 0xFF), 
				(byte)((keyNewHidCode>>16) & 0xFF), 
				(byte)((keyNewHidCode>>8) & 0xFF), 
				(byte)((keyNewHidCode>>0) & 0xFF) 
		};
		
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_CHANGE_HID_KEY_CODE, cmdBytes, cmdBytes.length);
		if (feedback == null) {
			return ret;
		}
		
		int iRetCode = feedback.getInt(RET_CODE, -1);		
		
		MyLog.say_d(TAG, "change scan key code, retcode = " + iRetCode);
		
		if (iRetCode == 0) {		
			ret = true;
		} 
		
		return ret;	
	}	
	

	@Override
	public boolean restoreKeyScanCode(DongleKeyDefines keyName) {
		MyLog.say_d(TAG, "restore key scan code, key = " + keyName);
		boolean ret = false;
		
		int iKeyIndex = keyName.ordinal();
		byte[] cmdBytes = new byte[] {
				(byte)((iKeyIndex>>0) & 0xFF),
				(byte)((iKeyIndex>>8) & 0xFF),
		};
		
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_RESTORE_HID_KEY_CODE, cmdBytes, cmdBytes.length);
		if (feedback == null) {
			return ret;
		}
		
		int iRetCode = feedback.getInt(RET_CODE, -1);		
		byte[] retBytes = feedback.getByteArray(RET_BYTES);
		
		MyLog.say_d(TAG, "restore key scan code, retcode = " + iRetCode);
		MyLog.hex_dump(TAG, retBytes);
		
		if (iRetCode == 0) {		
			ret = true;
		} 
		
		return ret;
	}	
	

	@Override
	public boolean restoreAllKeyScanCodes() {
		MyLog.say_d(TAG, "restore all rc key scan codes ...");
		boolean ret = false;
		
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_RESTORE_ALL_HID_KEYS, null, 0);
		if (feedback == null) {
			return ret;
		}
		int iRetCode = feedback.getInt(RET_CODE, -1);		
		MyLog.say_d(TAG, "restore all rc key scan codes, retcode = " + iRetCode);	
		if (iRetCode == 0) {		
			ret = true;
		} 
		return ret;
	}
	
	@Override
	public byte[] readDongleMarketInfo() {
		return "SUDO_A_1000".getBytes();
	}	
	
	@Override
	public byte[] readRCUUID() {
		MyLog.say_d(TAG, "trying to read uuid from rc ...");

		byte [] appDataUUID = null;
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_READ_UUID, null, 0);
		if (feedback == null) {
			return appDataUUID;
		}
		
		int iRetCode = feedback.getInt(RET_CODE, -1);
		MyLog.say_d(TAG, "read rc uuid, retcode = " + iRetCode);
		
				
		if (iRetCode == 0) {
			appDataUUID = feedback.getByteArray(RET_BYTES);
		}
		
		return appDataUUID;
	}
	
	@Override
	public boolean saveUUIDToRC(byte[] uuidData) {
		MyLog.say_d(TAG, "trying to save uuid to rc ...");

		boolean ret = false;
		
		if (uuidData == null) {
			return ret;
		}
		
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_SAVE_UUID, uuidData, uuidData.length);
		if (feedback == null) {
			return ret;
		}

		int iRetCode = feedback.getInt(RET_CODE, -1);
		if (iRetCode == 0) {		
			ret = true;
		} 
		return ret;
	}
	
	@Override
	public byte[] readRCMarketInfo() {
		MyLog.say_d(TAG, "trying to read rc market info ...");

		byte [] appDataMarketInfo = null;
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_READ_MARKET_INFO, null, 0);
		if (feedback == null) {
			return appDataMarketInfo;
		}
		
		int iRetCode = feedback.getInt(RET_CODE, -1);
		MyLog.say_d(TAG, "read rc market info, retcode = " + iRetCode);
				
		if (iRetCode == 0) {
			appDataMarketInfo = feedback.getByteArray(RET_BYTES);
		}
		
		return appDataMarketInfo;
	}
	
	@Override
	public int learnIrCode(IrCodeDataAssist.IrCodeDataInfo irCodeData) {
		MyLog.say_d(TAG, "learn ir code ...");
		int ret = -1;
		
		if (irCodeData == null) {
			MyLog.say_e(TAG, "learnIrCode, irCodeData is null!");
			return ret;
		}
		
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_START_LEARN_IR, null, 0,
				DEFAULT_LEARN_IR_CODE_TIMEOUT);
		if (feedback == null) {
			return ret;
		}
		
		int iRetCode = feedback.getInt(RET_CODE, -1);
		byte[] retBytes = feedback.getByteArray(RET_BYTES);
		if (iRetCode == 0) {
			if (retBytes == null || retBytes.length < 8) {
				MyLog.say_e(TAG, "learnIrCode, ir bytes format is error!");
				iRetCode = -1;
			} else {
				//获取频率				
				irCodeData.freq = ((retBytes[0]&0xFF)<<0) | ((retBytes[1]&0xFF)<<8);
				//获取类型
				irCodeData.type = retBytes[2] & 0xFF; 			
				//获取数据
				irCodeData.irCodeBytes = new byte[retBytes.length-8];
				System.arraycopy(retBytes, 8, irCodeData.irCodeBytes, 0, irCodeData.irCodeBytes.length);
				ret = iRetCode;
			}			
		} else {
			ret = iRetCode;
		}
		MyLog.say_d(TAG, "learn ir retcode = " + iRetCode);
		
		return ret;
	}
	
	@Override
	public boolean deleteIrFromRC(int iIrIndex) {
		MyLog.say_d(TAG, "trying to del rc ir, key = " + iIrIndex);
		boolean ret = false;		
		
		byte[] cmdBytes = new byte[] {
				(byte)((iIrIndex>>0) & 0xFF), 
				(byte)((iIrIndex>>8) & 0xFF)
		};
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_DELETE_IR, cmdBytes, cmdBytes.length);
		if (feedback == null) {
			return ret;
		}		
		
		int iRetCode = feedback.getInt(RET_CODE, -1);		
		
		MyLog.say_d(TAG, "delete ir retcode = " + iRetCode);
		if (iRetCode == 0) {		
			ret = true;
		}
		return ret;
	}
	
	@Override
	public int readIrFromRC(int iIrIndex, IrCodeDataAssist.IrCodeDataInfo irCodeData) {
		MyLog.say_d(TAG, "trying to read rc ir, key = " + iIrIndex);
		int ret = -1;
		
		if (irCodeData == null) {
			MyLog.say_e(TAG, "readIrFromRC error, irCodeData is null!");
			return ret;
		}
		
		byte[] cmdBytes = new byte[] {
				(byte)((iIrIndex>>0) & 0xFF), 
				(byte)((iIrIndex>>8) & 0xFF)
		};
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_READ_IR, cmdBytes, cmdBytes.length);
		if (feedback == null) {
			return ret;
		}		
		
		int iRetCode = feedback.getInt(RET_CODE, -1);
		byte[] retBytes = feedback.getByteArray(RET_BYTES);
		if (iRetCode == 0) {
			if (retBytes == null || retBytes.length < 8) {
				MyLog.say_e(TAG, "readIrFromRC, ir bytes format is error!");
				iRetCode = -1;
			} else {
				//获取频率				
				irCodeData.freq = ((retBytes[0]&0xFF)<<0) | ((retBytes[1]&0xFF)<<8);
				//获取类型
				irCodeData.type = retBytes[2] & 0xFF; 			
				//获取数据
				irCodeData.irCodeBytes = new byte[retBytes.length-8];
				System.arraycopy(retBytes, 8, irCodeData.irCodeBytes, 0, irCodeData.irCodeBytes.length);
				ret = iRetCode;
			}			
		} else {
			ret = iRetCode;
		}
		MyLog.say_d(TAG, "read ir retcode = " + iRetCode);
		
		return ret;
	}
	
	@Override
	public int readIrInfoFromRC(int iIrIndex, IrCodeDataAssist.IrCodeDataInfo irCodeData) {
		MyLog.say_d(TAG, "trying to read rc ir info, key = " + iIrIndex);
		int ret = -1;
		
		if (irCodeData == null) {
			MyLog.say_e(TAG, "readIrInfoFromRC error, irCodeData is null!");
			return ret;
		}
		//该函数不获取红外数据
		irCodeData.irCodeBytes = null;
		
		byte[] cmdBytes = new byte[] {
				(byte)((iIrIndex>>0) & 0xFF), 
				(byte)((iIrIndex>>8) & 0xFF)
		};
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_READ_IR_INFO, cmdBytes, cmdBytes.length);
		if (feedback == null) {
			return ret;
		}
		
		int iRetCode = feedback.getInt(RET_CODE, -1);
		byte[] retBytes = feedback.getByteArray(RET_BYTES);
		//非成功时统一返回6
		ret = DongleErrorCode.ERR_IR_READ_INFO_FAIL;
		if (iRetCode == 0) {
			if (retBytes == null || retBytes.length < 8) {
				MyLog.say_e(TAG, "readIrInfoFromRC, ir bytes format is error!");
			} else {
				//获取频率				
				irCodeData.freq = ((retBytes[0]&0xFF)<<0) | ((retBytes[1]&0xFF)<<8);
				//获取类型
				irCodeData.type = retBytes[2] & 0xFF;				
				//不获取数据
				ret = iRetCode;
			}			
		}
		MyLog.say_d(TAG, "read ir info retcode = " + ret);
		
		return ret;
	}	
	
	@Override
	public boolean writeToDongle(int iSectionIndex, byte[] buffer) {
		if (iSectionIndex >= 0 && iSectionIndex <= 7) {
			int len;
			if (buffer == null) {
				len = 0;
			} else {
				len = buffer.length;
			}
			if (len > 32) {
				len = 32;
			}
			
			int sector_addr = iSectionIndex*32;
			for (int i=0; i<len; i++) {
				m_sudoDongleSection[sector_addr + i] = buffer[i];
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public byte[] readFromDongle(int iSectionIndex) {
		if (iSectionIndex >= 0 && iSectionIndex <= 7) {
			byte[] readBuffer = new byte[32];
			
			int sector_addr = iSectionIndex*32;
			for (int i=0; i<readBuffer.length; i++) {
				readBuffer[i] = m_sudoDongleSection[sector_addr + i];
			}
			return readBuffer;
		} else {
			return null;
		}
	}	
	
	/**
	 * Eight 32-byte sections held only in this object's memory, never sent to the remote.
	 */
	private byte [] m_sudoDongleSection = new byte[256];

	@Override
	public DongleTypes getDeviceType() {
		return DongleTypes.remote_iflytek_ble;
	}
	
	@Override
	protected int getRCStatus() {
		return (mDeviceStatus == DEVICE_STATUS_OPEN_AWAKE) ? 1 : 0;
	}

	@Override
	public int queryKeyIspMode(DongleKeyDefines keyName) {
		MyLog.say_d(TAG, "query key isp mode, key = " + keyName);
		
		int mode = -1;
		
		return mode;
	}
	
	@Override
	public boolean setKeyIspMode(DongleKeyDefines keyName) {
		MyLog.say_d(TAG, "set key isp mode, key = " + keyName);
		boolean ret = false;
		
		int iKeyIndex = keyName.ordinal();
		
		byte[] cmdBytes = new byte[] {
				(byte)((iKeyIndex>>0) & 0xFF),
				(byte)((iKeyIndex>>8) & 0xFF)
		};
		
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_SET_ISP_KEY, cmdBytes, cmdBytes.length);
		if (feedback == null) {
			return ret;
		}		
		int iRetCode = feedback.getInt(RET_CODE, -1);
		
		MyLog.say_d(TAG, "set key isp mode, retcode = " + iRetCode);
		if (iRetCode == 0) {
			ret = true;
		}		
		
		return ret;
	}
	
	@Override
	public boolean restoreKeyIspMode(DongleKeyDefines keyName) {
		MyLog.say_d(TAG, "restore key isp mode, key = " + keyName);
		boolean ret = false;
		
		int iKeyIndex = keyName.ordinal();
		
		byte[] cmdBytes = new byte[] {
				(byte)((iKeyIndex>>0) & 0xFF),
				(byte)((iKeyIndex>>8) & 0xFF)
		};
		
		Bundle feedback = transferDataCommandToDeviceAndWaitFeedback(BLE_CMD_REMOVE_ISP_KEY, cmdBytes, cmdBytes.length);
		if (feedback == null) {
			return ret;
		}		
		int iRetCode = feedback.getInt(RET_CODE, -1);
		
		MyLog.say_d(TAG, "restore key isp mode, retcode = " + iRetCode);
		if (iRetCode == 0) {
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Voice frames are read with readFully into these fixed 40-byte arrays, so each voice packet
	 * must carry at least 40 audio bytes, and every packet reuses the same array.
	 */
	private byte[] icoCodecVoiceBuffer = new byte[40];
	private byte[] siren7CodecVoiceBuffer = new byte[40];
}

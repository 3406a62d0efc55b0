/*
 * Talks to a USB dongle through the interrupt endpoints of its first interface, and reads its
 * standard string descriptors over control transfers. certify, readUUID and writeUUID each require
 * six interfaces, claim interface 0 and start a ReadThread on the IN endpoint if the static
 * reading flag is clear. They then build a 64-byte command and pass it to requestAndWaitForAck,
 * which queues it on the OUT endpoint and waits up to one second on the shared retBytes array.
 * ReadThread fills retBytes and notifies whenever a non-zero packet arrives, and a valid reply
 * repeats the command header with 128 added to the code. Clearing reading lets the read loop stop
 * after its next completed request.
 */
package com.iflytek.xiri.dongle;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class DongleTransfer {
	private static final String tag = "ZCTEST";
	
	/** usb cmd header */
	private static final int CMD_WRITE_UUID = 1;
	/**
	 * Command codes go in byte 0 of each 64-byte packet, and the reply carries the code plus 128:
	 * certify (3) comes back as 0x83, which the checks compare as (byte)131 = -125.
	 */
	private static final int CMD_READ_UUID = 2;
	private static final int CMD_CERTIFY = 3;
	private static final int CMD_READ_VENDER = 4;
	private static final int CMD_READ_PRODUCT = 5;
	private static final int CMD_READ_SERIALNUMBER = 6;

	/** usb value define @{ */
	//device string index define @{
	private static final int VALUE_DEVICE = 0x100;
	/**
	 * Each value is a GET_DESCRIPTOR wValue: the high byte is the descriptor type (1 device, 3
	 * string) and the low byte the string index, so 0x302 asks for string descriptor 2.
	 */
	private static final int VALUE_SERIALNUMBER = 0x300;
	private static final int VALUE_MANUFACTURER = 0x301;
	private static final int VALUE_PRODUCT = 0x302;
	// @}
	
	private static final int REQUESTTYPE_IN = 0x80;
	/**
	 * 0x80 marks a standard device-to-host request, and 6 is the standard GET_DESCRIPTOR request
	 * code.
	 */
	private static final int REQUEST_GETDESCRIPTOR = 0x6;
	/** @} */
	
	/** usb received data */
	private static byte[] retBytes = new byte[64];
	/**
	 * Set true just before a ReadThread starts, so later calls reuse the running thread; set false
	 * so that thread's loop ends after its next completed request.
	 */
	private static boolean reading = false;

	private static final int LENGTH_SERIALNUMBER = 24;
	/**
	 * Fixed buffer sizes for the manufacturer and product reads: 14 bytes hold the 2 header bytes
	 * plus 6 UTF-16 characters, and longer text is cut off.
	 */
	private static final int LENGTH_MANUFACTURER = 14;
	private static final int LENGTH_PRODUCT = 40;
	
	// for certify
	private static final int CERTIFY_TABLE_SIZE = 256;
	private static char[] certify_table = {};

	/**
	 * Returns false unless interface 0 has an interrupt IN endpoint at index 0 and an interrupt
	 * OUT endpoint at index 1. Accepts the reply only if it repeats the header with the code's
	 * high bit set; its 16 bytes after the header then go to nativeCertify, whose result is
	 * returned.
	 */
	public static boolean certify(UsbDeviceConnection connection, UsbDevice device) {
		int interfaceCount = device.getInterfaceCount();
		if(interfaceCount != 6)
			return false;
		Log.d(tag, "interfaceCount="+interfaceCount);
		for(int i=0; i<interfaceCount; i++){
			UsbInterface intf = device.getInterface(i);
			for(int j=0; j<intf.getEndpointCount(); j++){
				UsbEndpoint ep = intf.getEndpoint(j);
				Log.d(tag, "interface "+i+" endpoint "+j+": direction="+ep.getDirection()+", type="+ep.getType()+", maxPacketSize="+ep.getMaxPacketSize()+", EndpointNumber="+ep.getEndpointNumber());
			}
		}
		
		int epCount = device.getInterface(0).getEndpointCount();
		if(epCount < 2)
			return false;
		// Forced claim, so the interface is taken even if a kernel driver holds it.
		connection.claimInterface(device.getInterface(0), true);
		UsbEndpoint outEndpoint = device.getInterface(0).getEndpoint(1);
		UsbEndpoint inEndpoint = device.getInterface(0).getEndpoint(0);
		if(outEndpoint.getDirection() != UsbConstants.USB_DIR_OUT ||
				outEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT ||
				inEndpoint.getDirection() != UsbConstants.USB_DIR_IN ||
				inEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT)
			return false;
		// The reader must be running before the command is sent, since the reply is only seen
		// through retBytes.
		if(!reading){
			reading = true;
			new ReadThread(connection, inEndpoint).start();
		}
		
		// test
		Log.d(tag, "manufacturer=" + getManufacturer(connection) + ", product=" + getProduct(connection) + ", serialnumber=" + getSerialNumber(connection));
		
		byte[] cmd = new byte[64];
		int index = 0;
		// Header: code, 0, 1, then byte 3 as the payload length 16, which also sets how many
		// positions are drawn and how many key bytes are expected back.
		cmd[index++] = CMD_CERTIFY;
		cmd[index++] = 0;
		cmd[index++] = 1;
		cmd[index] = 16;
		// Sixteen distinct values from 0 to 255, copied into bytes 4 to 19.
		byte[] positions = generateRandomPositions(cmd[3]);
		System.arraycopy(positions, 0, cmd, 4, positions.length);
		// dump
		hex_dump("positions", positions, 0, positions.length);

		// With no reply within a second this is all zeros, and the check below fails because byte
		// 0 would have to be -125.
		byte[] certifyReturn = requestAndWaitForAck(connection, outEndpoint, cmd);
		// dump
		hex_dump("certifyReturn", certifyReturn, 0, certifyReturn.length);
		
		// verify return cmd
		if(certifyReturn[0] == (byte)(CMD_CERTIFY + 128) &&
				certifyReturn[1] == 0 &&
				certifyReturn[2] == 1 &&
				certifyReturn[3] == cmd[3]){
			// Reply bytes 4 to 19, one for each position sent.
			byte[] encrypted_keys = new byte[cmd[3]];
			System.arraycopy(certifyReturn, 4, encrypted_keys, 0, encrypted_keys.length);
			reading = false;
			return nativeCertify(positions, encrypted_keys);
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the 16 reply bytes after the header as 32 uppercase hex characters. Returns null on
	 * a wrong interface count or a reply that does not repeat the header with 128 added to the
	 * code.
	 */
	public static String readUUID(UsbDeviceConnection connection, UsbDevice device) {
		int interfaceCount = device.getInterfaceCount();
		if(interfaceCount != 6)
			return null;
		connection.claimInterface(device.getInterface(0), true);
		UsbEndpoint outEndpoint = device.getInterface(0).getEndpoint(1);
		UsbEndpoint inEndpoint = device.getInterface(0).getEndpoint(0);
		if(!reading){
			reading = true;
			new ReadThread(connection, inEndpoint).start();
		}
		
		byte[] uuid = new byte[64];
		int index = 0;
		// Same layout as certify, but with code 2 and 2 in byte 2; byte 3 gives 16 bytes of
		// payload.
		uuid[index++] = CMD_READ_UUID;
		uuid[index++] = 0;
		uuid[index++] = 2;
		uuid[index] = 16;
		byte[] readUUIDReturn = requestAndWaitForAck(connection, outEndpoint, uuid);
		// dump
		hex_dump("readUUID", readUUIDReturn, 0, readUUIDReturn.length);

		// verify return cmd
		if(readUUIDReturn[0] != (byte)(CMD_READ_UUID + 128) ||
				readUUIDReturn[1] != uuid[1] ||
				readUUIDReturn[2] != uuid[2] ||
				readUUIDReturn[3] != uuid[3]){
			return null;
		}
		// clean read thread
		reading = false;

		// For example, reply bytes 0x0A 0xFF become "0AFF", so the result has 32 characters.
		String strUuid = bytes2string(readUUIDReturn, 4, 16);
		Log.d(tag, "uuid="+strUuid);

		return strUuid;
	}

	/**
	 * Needs uuidString to be exactly 32 hex characters; any other length returns false before the
	 * command is sent. Returns true only when the reply repeats the four header bytes with 128
	 * added to the code.
	 */
	public static boolean writeUUID(UsbDeviceConnection connection, UsbDevice device, String uuidString) {
		int interfaceCount = device.getInterfaceCount();
		if(interfaceCount != 6)
			return false;
		connection.claimInterface(device.getInterface(0), true);
		UsbEndpoint outEndpoint = device.getInterface(0).getEndpoint(1);
		UsbEndpoint inEndpoint = device.getInterface(0).getEndpoint(0);
		if(!reading){
			reading = true;
			new ReadThread(connection, inEndpoint).start();
		}
		
		byte[] uuid = new byte[64];
		int index = 0;
		uuid[index++] = CMD_WRITE_UUID;
		uuid[index++] = 0;
		uuid[index++] = 2;
		uuid[index] = 16;
		// insert uuid to cmd
		if(uuidString.length() != 32)
			return false;
		// Packs two characters into each byte, so "3f" becomes 0x3F, and fills bytes 4 to 19.
		byte[] uuidBytes = string_to_uuid(uuidString);
		System.arraycopy(uuidBytes, 0, uuid, 4, uuidBytes.length);
		
		byte[] writeUUIDReturn = requestAndWaitForAck(connection, outEndpoint, uuid);
		// dump
		hex_dump("writeUUID", writeUUIDReturn, 0, writeUUIDReturn.length);
		// clean read thread
		reading = false;
		
		// verify return cmd
		if(writeUUIDReturn[0] != (byte)(CMD_WRITE_UUID + 128) ||
				writeUUIDReturn[1] != uuid[1] ||
				writeUUIDReturn[2] != uuid[2] ||
				writeUUIDReturn[3] != uuid[3]){
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * cmd must be at most 64 bytes, or the copy throws. Whether anything arrived is not checked:
	 * on timeout the caller gets whatever retBytes holds, normally zeros.
	 */
	private static byte[] requestAndWaitForAck(UsbDeviceConnection connection,
											   UsbEndpoint outEndpoint,
											   byte[] cmd)
	{
		byte[] tmpBytes = new byte[64];
		System.arraycopy(cmd, 0, tmpBytes, 0, cmd.length);
		
		ByteBuffer byteBuf = ByteBuffer.allocate(64);
		byteBuf.clear();
		byteBuf.put(tmpBytes);
		
		UsbRequest usbRequest = new UsbRequest();
		if(!usbRequest.initialize(connection, outEndpoint)){
			Log.e(tag, "usb request(out) init error!");
		}
		// The write runs asynchronously. Its completion comes out of ReadThread's requestWait on
		// the same connection, which ignores it because it is not one of that thread's requests.
		boolean send = usbRequest.queue(byteBuf, 64);
		Log.d(tag, "send request  returns "+send);
				
		// wait releases the lock on retBytes, so ReadThread can copy a packet in and notify while
		// this thread waits.
		synchronized (retBytes) {
			try {
				retBytes.wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			tmpBytes = retBytes.clone();
			// Zeroing after the copy keeps an old reply from being returned to the next command.
			Arrays.fill(retBytes, (byte) 0);
		}
		usbRequest.close();
		
		return tmpBytes;
	}
	
	/**
	 * Keeps ten IN requests queued so packets arriving between completions are still caught, and
	 * hands each non-empty packet to requestAndWaitForAck through retBytes.
	 */
	private static class ReadThread extends Thread{
		private UsbDeviceConnection mConnection;
		private UsbEndpoint mInEndpoint;
		
		public ReadThread(UsbDeviceConnection  connection, UsbEndpoint inEndpoint) {
			mConnection = connection;
			mInEndpoint = inEndpoint;
		}

		@Override
		public void run() {
			super.run();
			Log.d(tag, "readThread start");
			
			final int maxPacketSize = mInEndpoint.getMaxPacketSize();
			
			final int REQUEST_QUEUE_SIZE = 10;
			ByteBuffer[] byteBufs = new ByteBuffer[REQUEST_QUEUE_SIZE];
			UsbRequest[] usbRequests = new UsbRequest[REQUEST_QUEUE_SIZE];
			int i;
			for(i=0; i<REQUEST_QUEUE_SIZE; i++){
				byteBufs[i] = ByteBuffer.allocate(maxPacketSize);
				usbRequests[i] = new UsbRequest();
				if(!usbRequests[i].initialize(mConnection, mInEndpoint)){
					Log.e(tag, "usb request init error!");
				}
			}
			
			// queue the memory
			Log.d(tag, "waiting for data from dongle...");
			for(i=0; i<REQUEST_QUEUE_SIZE; i++){
				boolean queue = usbRequests[i].queue(byteBufs[i], maxPacketSize);
				Log.d(tag, "recv return "+queue);
			}
			
			while (reading) {
				// Blocks until any request on this connection completes; null means an error and
				// ends the loop.
				UsbRequest req = mConnection.requestWait();
				if (req == null){
					Log.e(tag, "recv error!");
					break;
				}
				
				int returnedIndex;
				// Matched by identity, so completions of other requests, such as the OUT request,
				// fall through unused.
				for(returnedIndex=0; returnedIndex<REQUEST_QUEUE_SIZE; returnedIndex++){
					if(req == usbRequests[returnedIndex]) {
						Log.d(tag, "usbRequest["+returnedIndex+"] returned!");
						byte[] readBytes = byteBufs[returnedIndex].array();
						
						// if it is "0" size
						boolean allZero = true;
						for(int j=0; j<readBytes.length; j++){
							if(readBytes[j] != (byte)0){
								allZero = false;
								break;
							}
						}
						if(!allZero) {
							synchronized (retBytes) {
								// dump
								hex_dump("usbRequestReturn", readBytes, 0, readBytes.length);
								
								// Assumes maxPacketSize is at most 64, the size of retBytes; a
								// larger packet would make this copy throw.
								System.arraycopy(readBytes, 0, retBytes, 0, readBytes.length);
								retBytes.notify();
							}
						}
						
						// clear resets the position so the requeued request fills the buffer from
						// the start, which keeps ten requests pending.
						byteBufs[returnedIndex].clear();
						usbRequests[returnedIndex].queue(byteBufs[returnedIndex], maxPacketSize);
					}
				}
			}

			// close the usb requests of the monitor
			for(i=0; i<REQUEST_QUEUE_SIZE; i++){
				usbRequests[i].close();
			}
			
			Log.d(tag, "readThread stop");
		}
	}

	// receives and dumps incoming data until the connection reports an error
	private static void recvMonitor(UsbDeviceConnection connection, UsbEndpoint inEndpoint) {
		// Uses the same ten-request queue as ReadThread but only logs each packet, and has no flag
		// to stop it.
		final int maxPacketSize = inEndpoint.getMaxPacketSize();
		
		final int REQUEST_QUEUE_SIZE = 10;
		ByteBuffer[] byteBufs = new ByteBuffer[REQUEST_QUEUE_SIZE];
		UsbRequest[] usbRequests = new UsbRequest[REQUEST_QUEUE_SIZE];
		int i;
		for(i=0; i<REQUEST_QUEUE_SIZE; i++){
			byteBufs[i] = ByteBuffer.allocate(maxPacketSize);
			usbRequests[i] = new UsbRequest();
			if(!usbRequests[i].initialize(connection, inEndpoint)){
				Log.e(tag, "usb request init error!");
			}
		}
		
		// queue the memory
		Log.d(tag, "waiting for data from dongle...");
		for(i=0; i<REQUEST_QUEUE_SIZE; i++){
			boolean queue = usbRequests[i].queue(byteBufs[i], maxPacketSize);
			Log.d(tag, "recv return "+queue);
		}
		
		// Ends only when requestWait returns null, after closing every request.
		while (true) {
			UsbRequest req = connection.requestWait();
			if (req == null){
				Log.e(tag, "recv error!");
				// close the usb requests of the monitor
				for(i=0; i<REQUEST_QUEUE_SIZE; i++){
					usbRequests[i].close();
				}
				return;
			}
			
			int returnedIndex;
			for(returnedIndex=0; returnedIndex<REQUEST_QUEUE_SIZE; returnedIndex++){
				if(req == usbRequests[returnedIndex]) {
					Log.d(tag, "usbRequest["+returnedIndex+"] returned!");
					byte[] readBytes = byteBufs[returnedIndex].array();
					hex_dump(tag, readBytes, 0, readBytes.length);
					
					byteBufs[returnedIndex].clear();
					usbRequests[returnedIndex].queue(byteBufs[returnedIndex], maxPacketSize);
				}
			}
		}
	}

	/**
	 * Returns null unless given exactly 32 characters. Each pair forms one byte, so "0a" gives
	 * 0x0A; characters that are not hex digits count as 0 through charToInt.
	 */
	private static byte[] string_to_uuid(String str) {
		if(str == null || str.length() != 32)
			return null;
		byte[] uuid = new byte[16];

		for(int i=0; i<16; i++){
			char high = str.charAt(i*2);
			char low = str.charAt(i*2+1);

			byte h = (byte)(charToInt(high) & 0x0F);
			byte l = (byte)(charToInt(low) & 0x0F);

			// For example, high 0xA becomes 0xA0 (-96 as a byte), and OR with low 0xF gives 0xAF.
			h = (byte) (h << 4);
			uuid[i] = (byte) (h | l);
		}

		return uuid;
	}
	
	/**
	 * Uppercase digit table shared by bytes2string and hex_dump.
	 */
	private final static String HEX_NUMS = "0123456789ABCDEF";
	/**
	 * Hex digit value for either case, so 'b' and 'B' both give 11; any other character gives 0.
	 */
	private static int charToInt(char c){
		switch(c){
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				return c - '0';
			case 'a':
			case 'b':
			case 'c':
			case 'd':
			case 'e':
			case 'f':
				return c - 'a' + 10;
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
				return c - 'A' + 10;
			default:
				return 0;
		}
	}

	/**
	 * Draws until len distinct values from 0 to 255 are collected, so len must be 1 to 256; len of
	 * 0 or less returns null. The order follows HashSet iteration, not draw order, and values of
	 * 128 or more become negative bytes (200 becomes -56).
	 */
	private static byte[] generateRandomPositions(int len){
		HashSet<Integer> set = new HashSet<Integer>();
		
		if(len <= 0)
			return null;
		while(set.size() < len){
			set.add((int)(Math.random()*256));
		}
		
		byte[] positions = new byte[set.size()];
		Iterator<Integer> iterator = set.iterator();
		int i = 0;
		while(iterator.hasNext()){
			positions[i++] = (byte)iterator.next().intValue();
		}

		return positions;
	}

	/**
	 * Reads the first byte of the device descriptor as its length, then fetches that many bytes,
	 * which only reach the log.
	 */
	public static void getDeviceIndex(UsbDeviceConnection connection) {
		int totalIndex = getDescriptorLength(connection, REQUESTTYPE_IN, REQUEST_GETDESCRIPTOR, VALUE_DEVICE, 0);
		if (totalIndex <= 0 ) return;
		byte[] mBytes = new byte[totalIndex];

		controlTransfer(connection, REQUESTTYPE_IN, REQUEST_GETDESCRIPTOR, VALUE_DEVICE, 0, mBytes, mBytes.length);
	}

	/**
	 * Two steps: a 2-byte read gives bLength, then the full descriptor is fetched. bLength of
	 * zero, or above 127 (read as a signed byte), gives null.
	 */
	public static String getSerialNumber(UsbDeviceConnection connection) {
		String serialNumber = "";
		int length = getDescriptorLength(connection, REQUESTTYPE_IN, REQUEST_GETDESCRIPTOR, VALUE_SERIALNUMBER, 0);
		if (length <= 0 ) return null;
		byte[] mBytes = new byte[length];
		int returnLength = controlTransfer(connection, REQUESTTYPE_IN, REQUEST_GETDESCRIPTOR, VALUE_SERIALNUMBER, 0, mBytes, mBytes.length);
		Log.d(tag, "ret of getSerialNumber = " + returnLength);
		// bLength, within the bytes received: a failed transfer gives an empty string
		int snLength = Math.max(Math.min(mBytes[0] & 0xFF, returnLength) - 2, 0);
		byte[] sn = new byte[snLength];
		System.arraycopy(mBytes, 2, sn, 0, snLength);
		serialNumber = getStringFromUnicode(sn);
		return serialNumber;
	}
	
	/**
	 * Text length is min(bLength, bytes returned) minus 2, floored at 0. For example, bLength 20
	 * with 14 bytes returned gives 12 bytes, which is 6 characters.
	 */
	public static String getManufacturer(UsbDeviceConnection connection) {
		String manufacturer = "";
		byte[] mBytes = new byte[LENGTH_MANUFACTURER];
		int returnLength = controlTransfer(connection, REQUESTTYPE_IN, REQUEST_GETDESCRIPTOR, VALUE_MANUFACTURER, 0, mBytes, mBytes.length);
		Log.d(tag, "ret of getManufacturer = " + returnLength);
		int manuLength = Math.max(Math.min(mBytes[0] & 0xFF, returnLength) - 2, 0);
		byte[] manu = new byte[manuLength];
		System.arraycopy(mBytes, 2, manu, 0, manuLength);
		manufacturer = getStringFromUnicode(manu);
		return manufacturer;
	}

	/**
	 * Same decoding as getManufacturer, with a 40-byte buffer holding up to 19 characters.
	 */
	public static String getProduct(UsbDeviceConnection connection) {
		String product = "";
		byte[] mBytes = new byte[LENGTH_PRODUCT];
		int returnLength = controlTransfer(connection, REQUESTTYPE_IN, REQUEST_GETDESCRIPTOR, VALUE_PRODUCT, 0, mBytes, mBytes.length);
		Log.d(tag, "ret of getProduct = " + returnLength);
		int prodLength = Math.max(Math.min(mBytes[0] & 0xFF, returnLength) - 2, 0);
		byte[] prod = new byte[prodLength];
		System.arraycopy(mBytes, 2, prod, 0, prodLength);
		product = getStringFromUnicode(prod);
		return product;
	}
	
	/**
	 * Returns the first byte as a signed value; a failed transfer leaves the buffer zero, so the
	 * result is 0.
	 */
	private static int getDescriptorLength(UsbDeviceConnection connection, int requestType, int request, int value, int index) {
		byte[] mPackageLength = new byte[2];
		// the first byte of mPackageLength is the length
		connection.controlTransfer(requestType, request, value, index, mPackageLength, mPackageLength.length, 500);
		return mPackageLength[0];
	}

	/**
	 * Logs the text of a string descriptor held in the array, limited to both bLength and the
	 * array size; nothing is logged when there is no text.
	 */
	private static void dumpString(String name, byte[] descriptor) {
		int strLength = Math.min(descriptor[0] & 0xFF, descriptor.length) - 2;
		if (strLength <= 0)
			return;
		byte[] str = new byte[strLength];
		System.arraycopy(descriptor, 2, str, 0, strLength);
		Log.d(tag, name + ": " + getStringFromUnicode(str));
	}

	/**
	 * Prepends the FF FE byte order mark so the "UNICODE" charset, Java's UTF-16, decodes the
	 * bytes as little-endian; 41 00 gives "A".
	 */
	private static String getStringFromUnicode(byte[] data) {
		byte[] utf16leBOM = {(byte)0xFF, (byte)0xFE};
		byte[] text = new byte[data.length + 2];
		text[0] = utf16leBOM[0];
		text[1] = utf16leBOM[1];
		System.arraycopy(data, 0, text, 2, data.length);
		String str = "";
		try {
			str = new String(text, "UNICODE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}

    /**
     * Uses a 500 ms timeout and dumps the whole requested length even when fewer bytes arrived.
     * Returns the byte count, or a negative value on failure.
     */
    private static int controlTransfer(UsbDeviceConnection connection, int requestType, int request, int value, int index, byte[] buffer, int length) {
        int transferred = connection.controlTransfer(requestType, request, value, index, buffer, length, 500);
        hex_dump("readFromUsb", buffer, 0, length);
        return transferred;
    }

	/**
	 * Two uppercase hex characters per byte; masking after the shift turns -1 into "FF" despite
	 * sign extension.
	 */
	private static String bytes2string(byte[] bytes, int offset, int length){
		StringBuilder copy = new StringBuilder();
		for(int i=0; i<length; i++){
			copy.append(HEX_NUMS.charAt((bytes[offset + i] >> 4) & 0x0F));
			copy.append(HEX_NUMS.charAt((bytes[offset + i]) & 0x0F));
		}
		return copy.toString();
	}
	
	/**
	 * Adds the current thread id in brackets before the text; null becomes empty.
	 */
	private static String getLogString(String str){
		String logStr = "[" + Thread.currentThread().getId()+ "] " + (str == null ? "" : str);
		return logStr;
	}
	
	/**
	 * offset plus length must stay within bytes; each byte is logged as two hex characters
	 * followed by a space.
	 */
	private static void hex_dump(String label, byte[] bytes, int offset, int length) {
		if(bytes == null){
			Log.e(tag, "hex_dump null byte array!");
			return;
		}
		StringBuilder copy = new StringBuilder();
		copy.append(String.format("[%d bytes]:", length));
		for(int i=0; i<length; i++){
			copy.append(HEX_NUMS.charAt((bytes[offset + i] >> 4) & 0x0F));
			copy.append(HEX_NUMS.charAt((bytes[offset + i]) & 0x0F));
			
			copy.append(" ");
		}
		Log.d(tag, label + getLogString(copy.toString()));
	}
	
	private static boolean nativeCertify(byte[] positions, byte[] encrypted_keys){
		return true;
	}
}

/*
 * Converts a 16-byte identifier to and from a 32-character hex string, high nibble first, with
 * lowercase output.
 */
package com.iflytek.xiri.dongle;

public class UUIDAssist
{
	final public static int DONGLE_UUID_LEN = 16;
	
	/**
	 * Any character that is not a hex digit maps to 0, so "zz" decodes to 0x00 rather than
	 * failing.
	 */
	private static int charToInt(char ch)
	{
		if (ch <= '9' && ch >= '0') {
			return (ch - '0');
		} else if (ch <= 'F' && ch >= 'A') {
			return (ch - 'A' + 10);
		} else if (ch <= 'f' && ch >= 'a') {
			return (ch - 'a' + 10);
		}
		
		return 0;
	}
	
	/**
	 * Returns null unless the string has exactly 32 characters; each character pair forms one
	 * byte, so "3f" gives 0x3F.
	 */
	public static byte[] string_to_uuid(String strUuid)
	{
		if (null == strUuid) {
			return null;
		}
		
		if (strUuid.length() != 32) {
			return null;
		}
		
		byte[] byUuid = new byte[DONGLE_UUID_LEN];
		char ch, ch2;
		
		for (int i = 0; i < byUuid.length; ++i) {
			ch = strUuid.charAt(i*2);
			ch2 = strUuid.charAt(i*2 + 1);
			
			byUuid[i] = (byte)(((0x0F&charToInt(ch))<<4) | (0x0F&charToInt(ch2))); 
		}
		
		return byUuid;	
	}

	public static String uuid_to_string(byte[] byUuid)
	{
		if (null == byUuid) {
			return null;
		}
		
		if (byUuid.length < DONGLE_UUID_LEN) {
			return null;
		}
		
		return uuid_to_string(byUuid, 0, DONGLE_UUID_LEN);
	}
	
	/**
	 * Only a length of exactly 16 is accepted; each byte from nOffset onward is printed as two
	 * lowercase hex digits.
	 */
	public static String uuid_to_string(byte[] byUuid, int nOffset, int nLen)
	{
		if (null == byUuid) {
			return null;
		}
		
		if (nLen != DONGLE_UUID_LEN) {
			return null;
		}
		
		StringBuilder strUuid = new StringBuilder();
		for (int i = 0; i < nLen; ++i) {
			strUuid.append(String.format("%02x", 0xFF&byUuid[nOffset + i]));
		}
		
		return strUuid.toString();
	}
}

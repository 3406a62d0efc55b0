/*
 * Parses and builds binary IR code frames and compares the waveforms they carry.
 * analyseIrBinCodeInfo reads a little-endian 2-byte frame type and hands the rest of the stream to
 * one of two parsers. Each parser fills an IrCodeDataInfo with a frequency and a byte array of
 * 16-bit little-endian samples. convertIrBinCodeInfoToBytes does the reverse for the 0x5A05
 * layout. The samples are merged into high/low runs, which feed both a text rendering and a
 * tolerant comparison. All members are static, with no mutable shared state.
 */
package com.iflytek.xiri.dongle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class IrCodeDataAssist
{	
	final private static String TAG = "IrCodeDataAssist";

	/*
	 * IR 帧类型, 保存在 bin 最开始的 2 字节 (小端)
	 * */
	final private static int IR_CMD_C_FOLLOWFRAME = 0x5A02;	
	final private static int IR_CMD_W_FOLLOWFRAME = 0x5A05;
	
	/**
	 * Holds the decoded result, where -1 and null mean unset; irCodeBytes is a sequence of 2-byte
	 * samples with the low byte first.
	 */
	public static class IrCodeDataInfo
	{
		// 波形频率
		public int freq = -1;
		
		// 波形帧类型:普通帧，跟随帧
		public int type = -1;
		
		// 标准解码数据
		public byte[] irCodeBytes = null;
	}

	/**
	 * Describes one section of a 0x5A02 frame: bit 0x80 of type marks raw samples, otherwise a
	 * bitmap; len counts samples or bits respectively.
	 */
	private static class IrCFSecInfo
	{
		public int type;
		public int rvaAddr;
		public int len;
	}
	
	public enum TWAVE_TYPE
	{
		TWAVE_H, 
		TWAVE_L, 
		TWAVE_NONE;
	}
	
	/**
	 * One merged run of a single level, with the summed duration of its samples.
	 */
	public static class TWaveNode
	{
		TWAVE_TYPE type;
		int time;
	}
	
	/**
	 * Yields text such as "H9000, L4500, H560", or an empty string when the input or its byte
	 * array is null.
	 */
	public static String convertIrCodeDataInfoToString(IrCodeDataInfo irInfo)
	{
		ArrayList<TWaveNode> result = convertIrCodeDataInfoToTWaveNodes(irInfo);
		
		if (null == result) {
			return "";
		}
		
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (TWaveNode node:result) {
			if (first) {
				first = false;
			}  else {
				builder.append(", ");
			}
			builder.append(String.format("%s%d", (node.type == TWAVE_TYPE.TWAVE_H)?"H":"L", node.time));
		}
		
		return builder.toString();
	}
	
	/**
	 * Bit 15 of a sample set means low and clear means high, and the low 15 bits are its duration.
	 * Adjacent samples of the same level are summed, so H100, H50, L20 gives H150, L20. An odd
	 * trailing byte is ignored, and an empty array gives an empty list.
	 */
	private static ArrayList<TWaveNode> convertIrCodeDataInfoToTWaveNodes(IrCodeDataInfo irInfo)
	{
		if (null == irInfo || null == irInfo.irCodeBytes) {
			return null;
		}
		
		ArrayList<TWaveNode> result = new ArrayList<TWaveNode>();
		// The TWAVE_NONE sentinel forces the first sample to open a new run and is itself never
		// added.
		TWaveNode node = new TWaveNode(), nodeItem;
		node.type = TWAVE_TYPE.TWAVE_NONE;
		node.time = 0;
		
		int nLen = irInfo.irCodeBytes.length/2;
		TWAVE_TYPE type;
		int time;
		
		for (int i = 0; i < nLen*2; i+=2) {
			short data = (short)(((irInfo.irCodeBytes[i+1] << 8)&0xFF00) | (irInfo.irCodeBytes[i]&0xFF));
			if ((0x8000&data) == 0) {
				type = TWAVE_TYPE.TWAVE_H;
			} else {
				type = TWAVE_TYPE.TWAVE_L;
			}
			time = 0x7FFF&data;
			
			if (node.type != type) {
				if (node.type != TWAVE_TYPE.TWAVE_NONE) {
					result.add(node);
				}
				
				nodeItem = new TWaveNode();
				nodeItem.type = type;
				nodeItem.time = time;
				node = nodeItem;
			} else {
				node.time += time;
			}
		}
		
		// The last run is still pending after the loop and must be flushed here.
		if (node.type != TWAVE_TYPE.TWAVE_NONE) {
			result.add(node);
		}
		
		return result;
	}
	
	public static boolean isSameIrWave(IrCodeDataInfo ir1, IrCodeDataInfo ir2)
	{		
		if (null == ir1 || null == ir2) {
			return false;
		}
		
		// 频率按千赫四舍五入后比较
		if ((ir1.freq+500)/1000 != (ir2.freq+500)/1000) {
			return false;
		}
		
		ArrayList<IrCodeDataAssist.TWaveNode> nodes1 = IrCodeDataAssist.convertIrCodeDataInfoToTWaveNodes(ir1);
		ArrayList<IrCodeDataAssist.TWaveNode> nodes2 = IrCodeDataAssist.convertIrCodeDataInfoToTWaveNodes(ir2);
		
		if (nodes1 == null || nodes2 == null)
		{
			return false;
		}
		
		if (nodes1.size() == 0 || nodes2.size() == 0)
		{
			return false;
		}
		
		IrCodeDataAssist.TWaveNode node1 = null, node2 = null, node = null;
		
		// 去除stop_bit
        node = nodes1.get(nodes1.size()-1);
        if (node.type == TWAVE_TYPE.TWAVE_L){
        	nodes1.remove(nodes1.size()-1);
        }
        
        node = nodes2.get(nodes2.size()-1);
        if (node.type == TWAVE_TYPE.TWAVE_L){
        	nodes2.remove(nodes2.size()-1);
        }
		
		ArrayList<IrCodeDataAssist.TWaveNode> shortNodes = null;
		ArrayList<IrCodeDataAssist.TWaveNode> longNodes = null;
		// On equal sizes nodes1 is treated as the shorter list.
		if (nodes1.size() > nodes2.size()) {
			shortNodes = nodes2;
			longNodes = nodes1;
		} else {
			shortNodes = nodes1;
			longNodes = nodes2;
		}
		
        float rate;
        int nAvg;
        int i;

        for (i = 0; i < shortNodes.size(); ++i)
        {
            node1 = shortNodes.get(i);
            node2 = longNodes.get(i);
            
            if (node1.type != node2.type)
            {
            	MyLog.say_e(TAG, "ir diff, hl, index=" + i);
                return false;
            }
            
            // The tolerance is relative to the pair's average: 100 and 150 give 25/125 = 0.2 and
            // pass, while 100 and 160 give 30/130 ≈ 0.23 and fail. A zero average is skipped so
            // the division never sees zero.
            nAvg = (node1.time + node2.time)/2;
            if (nAvg == 0) {
            	continue;
            }

            //让耗时相差 20% 为允许
            rate = (float) Math.abs(node1.time - nAvg)/(float)nAvg;
            if (rate > 0.2d)
            {
            	MyLog.say_e(TAG, "ir diff, 0.2, index=" + i);
                return false;
            }
        }
        
        // Only the first extra run of the longer list is checked; it must be low and last at least
        // 20000 units.
        if (i < longNodes.size()) {
            node1 = longNodes.get(i);
            if (node1.type != TWAVE_TYPE.TWAVE_L || node1.time < 20*1000) {
            	MyLog.say_e(TAG, "ir diff, stop bit, last");
            	return false;
            }
        }
		
		return true;
	}
	
	/**
	 * Writes five little-endian 16-bit fields: prefix, length, frequency, a zero field and the
	 * sample count. The samples follow, then a checksum written big-endian by writeShort. The
	 * length counts the 10 header bytes, the samples and the 2 checksum bytes; for 4 samples it is
	 * 8 + 12 = 20. An odd trailing input byte is dropped.
	 */
	public static byte[] convertIrBinCodeInfoToBytes(IrCodeDataInfo irInfo)
	{
		if (null == irInfo || null == irInfo.irCodeBytes) {
			return null;
		}
		
		byte[] result = null;
		
		final short IRCMD_PREFIX = 0x5A05;
		int nLen = irInfo.irCodeBytes.length/2;
		
        ByteArrayOutputStream bos;
		DataOutputStream dos = null;
		
		try {
	        bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			dos.writeShort(Short.reverseBytes(IRCMD_PREFIX));
			dos.writeShort(Short.reverseBytes((short)(nLen*2 + 12)));
			dos.writeShort(Short.reverseBytes((short)irInfo.freq));
			dos.writeShort(Short.reverseBytes((short)0));
			dos.writeShort(Short.reverseBytes((short)(nLen)));
			dos.write(irInfo.irCodeBytes, 0, nLen*2);
			dos.flush();
			
			byte[] irData = bos.toByteArray();
			// The checksum covers only the bytes already written, so it is taken from this
			// snapshot before being appended.
			int checkSum = Crc16.calculate(irData);
			
			dos.writeShort(checkSum);
			dos.flush();
			dos.close();
			
			result = bos.toByteArray();
			bos.close();
		} catch (IOException e) {
			result = null;
		}

		return result;
	}
	
	/**
	 * Returns false for null arguments, an unknown frame type or a read failure. In these cases
	 * the parsers leave irInfo unchanged.
	 */
	public static boolean analyseIrBinCodeInfo(byte[] byIrBinCode, IrCodeDataInfo irInfo)
	{
		if (null == irInfo)
		{
			return false;
		}

		if (null == byIrBinCode)
		{
			return false;
		}
		
		DataInputStream dis;
		try {
			dis = new DataInputStream(new ByteArrayInputStream(byIrBinCode));

			boolean bResult = false;
			int nType = Short.reverseBytes(dis.readShort());
			// The type is read as an unsigned 16-bit value.
			nType = 0xFFFF&nType;
			switch (nType) {
			case IR_CMD_C_FOLLOWFRAME:
				bResult = analyseCFIrFormat(dis, irInfo);
				break;
			case IR_CMD_W_FOLLOWFRAME:
				bResult = analyseWFIrFormat(dis, irInfo);
				break;
			}
			
			dis.close();
			
			return bResult;
		} catch (IOException e) {
			return false;
		}
	}
	
    /**
     * After the type come total length, source length and checksum, read only to advance the
     * stream. Then come the frequency, two one-byte sample counts for the logic-0 and logic-1
     * patterns, the patterns at 2 bytes per sample, a section count and a 4-byte header per
     * section. The section bodies follow in header order.
     */
    private static boolean analyseCFIrFormat(DataInputStream dis, IrCodeDataInfo irInfo)
    {
    	try {
			int totalLength = Short.reverseBytes(dis.readShort());
			int srcLen = Short.reverseBytes(dis.readShort());
			int checkSum = Short.reverseBytes(dis.readShort());
			// 频率
			int freq = Short.reverseBytes(dis.readShort());
			freq = 0xFFFF&freq;
			// 逻辑0
			int logic0Len = dis.read();
			// 逻辑1
			int logic1Len = dis.read();
			//逻辑0编码
			byte[] logic0Code = null;
			if (logic0Len != 0) {
				logic0Code = new byte[logic0Len*2];
				dis.read(logic0Code, 0, logic0Code.length);
			}
			// 逻辑1编码
			byte[] logic1Code = null;
			if (logic1Len != 0) {
				logic1Code = new byte[logic1Len*2];
				dis.read(logic1Code, 0, logic1Code.length);
			}
			// 段数
			int secNum = Short.reverseBytes(dis.readShort());
			secNum = 0xFFFF&secNum;
			ArrayList<IrCFSecInfo> irSecInfoList = new ArrayList<IrCodeDataAssist.IrCFSecInfo>();
			IrCFSecInfo irCFSecInfo;
			
			for (int i = 0; i < secNum; ++i) {
				irCFSecInfo = new IrCFSecInfo();
				irCFSecInfo.type = dis.read();
				irCFSecInfo.rvaAddr = dis.read();
				irCFSecInfo.len = Short.reverseBytes(dis.readShort());
				irCFSecInfo.len = 0xFFFF&irCFSecInfo.len;
				
				irSecInfoList.add(irCFSecInfo);
			}
			
			byte[] IRCode = null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] subIRCode;
			for (IrCFSecInfo item:irSecInfoList) {
				// Raw sections copy len samples. Bitmap sections read (len+7)/8 bytes and expand
				// each bit, most significant first, into the logic-1 or logic-0 pattern. For
				// example, len 10 reads 2 bytes, and bit 0 is bit 7 of the first byte.
				if (0 != (item.type&0x80)) {
					subIRCode = new byte[item.len*2];
					dis.read(subIRCode);
					bos.write(subIRCode);
				} else {
					subIRCode = new byte[(item.len+7)/8];
					dis.read(subIRCode);
					
					for( int i = 0; i < item.len; i++ )
					{
						int byteIndex = i/8;
						int bitIndex = i%8;
						int bit_value = subIRCode[byteIndex];
						if( 1 == (bit_value>>(7-bitIndex)&0x01) )
						{
							bos.write(logic1Code);
						}
						else
						{
							bos.write(logic0Code);
						}
					}
				}
			}
			
			bos.flush();
			IRCode = bos.toByteArray();
			bos.close();

			// irInfo is assigned only after every read has succeeded.
			irInfo.freq = freq;
			irInfo.irCodeBytes = IRCode;
		} catch (IOException e) {
			return false;
		}
        
        return true;
    }
	
	/**
	 * Reads the layout built by convertIrBinCodeInfoToBytes: length, frequency, the field written
	 * there as zero, then the sample count and samples. The trailing checksum is left unread.
	 */
	private static boolean analyseWFIrFormat(DataInputStream dis, IrCodeDataInfo irInfo)
	{
		try {
			int totalLength = dis.readShort();
			totalLength = Short.reverseBytes((short)totalLength);
			totalLength = 0xFFFF&totalLength;
			
			int freq = Short.reverseBytes(dis.readShort());
			freq = 0xFFFF&freq;
			
			int addr = Short.reverseBytes(dis.readShort());
			addr = 0xFFFF&addr;
			
			int nLen = Short.reverseBytes(dis.readShort());
			nLen = 0xFFFF&nLen;
			
			byte[] arrWCode = new byte[nLen*2];
			dis.read(arrWCode);
			
			irInfo.freq = freq;
			irInfo.irCodeBytes = arrWCode;
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}
}

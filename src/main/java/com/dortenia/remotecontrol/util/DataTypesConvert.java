package com.dortenia.remotecontrol.util;

/**
 * Integer and byte conversions of the control protocol, which is big-endian throughout.
 */
public class DataTypesConvert {

	public static byte[] int2byte(int value) {
		byte[] b = new byte[4];
		b[0] = (byte) (value >>> 24);
		b[1] = (byte) (value >>> 16);
		b[2] = (byte) (value >>> 8);
		b[3] = (byte) value;
		return b;
	}

	/**
	 * Reads bytes[from..to], both ends inclusive, most significant byte first.
	 */
	public static int changeByteToInt(byte[] bytes, int from, int to) {
		int value = 0;
		for (int i = from; i <= to; i++) {
			value = (value << 8) | (bytes[i] & 0xff);
		}
		return value;
	}
}

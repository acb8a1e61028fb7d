/*
 * Encodes and decodes the scroll request, control type 515. It always has a fixed payload, so
 * every datagram is the 8-byte header plus 16 bytes, 24 in all, with 16 in the length field.
 * setScroll fills all four fields at once and passes them on unchecked.
 */
package com.dortenia.remotecontrol.protocol.impl;

import com.dortenia.remotecontrol.protocol.RemoteControlRequest;
import com.dortenia.remotecontrol.protocol.UDPPacket;
import com.dortenia.remotecontrol.util.DataTypesConvert;

/**
 * Payload is 16 bytes: orientation in bytes 0-3, offset (float bits) in bytes 4-7, bar length
 * in bytes 8-11, action in bytes 12-15.
 */
public class ScrollControlRequest extends RemoteControlRequest {
	private int mOrientation;
	private float mOffset;
	private int mBarLength;
	private int mAction;

	public ScrollControlRequest() {
		setControlType(515);
	}

	public ScrollControlRequest(UDPPacket packet) {
		super(packet);
	}

	@Override
	protected byte[] encodeData() {
		byte[] data = new byte[16];
		fillData(data, DataTypesConvert.int2byte(mOrientation), 0, 3);
		// The offset travels as its raw IEEE bits, so decoding restores the exact float.
		fillData(data, DataTypesConvert.int2byte(Float.floatToIntBits(mOffset)), 4, 7);
		fillData(data, DataTypesConvert.int2byte(mBarLength), 8, 11);
		fillData(data, DataTypesConvert.int2byte(mAction), 12, 15);
		return data;
	}

	@Override
	protected void decodeData(byte[] data) {
		mOrientation = DataTypesConvert.changeByteToInt(data, 0, 3);
		mOffset = Float.intBitsToFloat(DataTypesConvert.changeByteToInt(data, 4, 7));
		mBarLength = DataTypesConvert.changeByteToInt(data, 8, 11);
		mAction = DataTypesConvert.changeByteToInt(data, 12, 15);
		// The base hook is called last, after this class's fields are read.
		super.decodeData(data);
	}

	public int getOrientation() {
		return mOrientation;
	}

	public float getOffset() {
		return mOffset;
	}

	public int getBarLength() {
		return mBarLength;
	}

	public int getAction() {
		return mAction;
	}

	public void setScroll(int orientation, float offset, int barLength, int action) {
		mOrientation = orientation;
		mOffset = offset;
		mBarLength = barLength;
		mAction = action;
	}
}

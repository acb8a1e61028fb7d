/*
 * Sends one soft-key press to the controlled device. The setters fill the key code and the
 * long-press and caps flags, encodeData packs them as three big-endian ints, and decodeData reads
 * the same three ints back.
 */
package com.dortenia.remotecontrol.protocol.impl;

import com.dortenia.remotecontrol.protocol.RemoteControlRequest;
import com.dortenia.remotecontrol.protocol.UDPPacket;
import com.dortenia.remotecontrol.util.DataTypesConvert;

/**
 * Payload is 12 bytes: key code in bytes 0-3, long press (1/0) in bytes 4-7, caps on (1/0) in
 * bytes 8-11.
 */
public class SoftKeyControlRequest extends RemoteControlRequest {
	private int mKeyCode;
	private boolean mLongPress;
	private boolean mCapsOn;

	public SoftKeyControlRequest() {
		// Outgoing requests are built with this constructor, which sets their control type; the
		// packet constructor leaves the control type to the superclass.
		setControlType(513);
	}

	public SoftKeyControlRequest(UDPPacket packet) {
		super(packet);
	}

	@Override
	protected byte[] encodeData() {
		byte[] data = new byte[12];
		fillData(data, DataTypesConvert.int2byte(mKeyCode), 0, 3);
		// Booleans go out as the int 1 or 0, so every field stays four bytes wide.
		fillData(data, DataTypesConvert.int2byte(mLongPress ? 1 : 0), 4, 7);
		fillData(data, DataTypesConvert.int2byte(mCapsOn ? 1 : 0), 8, 11);
		return data;
	}

	@Override
	protected void decodeData(byte[] data) {
		mKeyCode = DataTypesConvert.changeByteToInt(data, 0, 3);
		// Only exactly 1 reads as true; any other value, not only 0, gives false.
		mLongPress = DataTypesConvert.changeByteToInt(data, 4, 7) == 1;
		mCapsOn = DataTypesConvert.changeByteToInt(data, 8, 11) == 1;
		super.decodeData(data);
	}

	public int getKeyCode() {
		return mKeyCode;
	}

	public void setKeyCode(int keyCode) {
		this.mKeyCode = keyCode;
	}

	public boolean isLongPress() {
		return mLongPress;
	}

	public void setLongPress(boolean longPress) {
		this.mLongPress = longPress;
	}

	public boolean isCapsOn() {
		return mCapsOn;
	}

	public void setCapsOn(boolean capsOn) {
		this.mCapsOn = capsOn;
	}
}

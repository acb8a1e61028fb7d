/*
 * Carries a key code and an action as a control request of type 770 and converts them to and from
 * an 8-byte payload. The key code uses byte range 0 to 3 and the action uses byte range 4 to 7,
 * both when encoding and when decoding.
 */
package com.dortenia.remotecontrol.protocol.impl;

import com.dortenia.remotecontrol.protocol.RemoteControlRequest;
import com.dortenia.remotecontrol.protocol.UDPPacket;
import com.dortenia.remotecontrol.util.DataTypesConvert;

public class GameKeyControlRequest extends RemoteControlRequest{
	private int mKeyCode;
	private int mAction;
	
	public GameKeyControlRequest()
	{
		setControlType(770);
	}
	
	public GameKeyControlRequest(UDPPacket packet)
	{
		super(packet);
	}
	
	@Override
	protected byte[] encodeData() {
		byte[] data = new byte[8];
		byte[] src = DataTypesConvert.int2byte(mKeyCode);
		fillData(data, src, 0, 3);
		src = DataTypesConvert.int2byte(mAction);
		fillData(data, src, 4, 7);
		return data;
	}
	
	@Override
	protected void decodeData(byte[] data) {
		mKeyCode = DataTypesConvert.changeByteToInt(data,  0, 3);
		mAction = DataTypesConvert.changeByteToInt(data,  4, 7);
		super.decodeData(data);
	}

	public int getKeyCode() {
		return mKeyCode;
	}

	public void setKeyCode(int keyCode) {
		this.mKeyCode = keyCode;
	}

	public int getAction() {
		return mAction;
	}

	public void setAction(int action) {
		this.mAction = action;
	}
}

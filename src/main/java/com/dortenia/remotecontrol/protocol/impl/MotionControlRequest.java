/*
 * Encodes and decodes the motion request, control type 514: one touch action in a zone of the
 * given size, with its pointers in parallel arrays. encodeData takes the count from mPointerIds,
 * so mX and mY must be at least as long. Unlike the joystick request, setMotion keeps the caller's
 * arrays, so any change made to them before encode shows in the datagram. A request built with the
 * no-argument constructor needs setMotion before encode.
 */
package com.dortenia.remotecontrol.protocol.impl;

import com.dortenia.remotecontrol.protocol.RemoteControlRequest;
import com.dortenia.remotecontrol.protocol.UDPPacket;
import com.dortenia.remotecontrol.util.DataTypesConvert;

/**
 * Payload: action, touch mode (1/0), zone width, zone height and pointer count, 4 bytes each,
 * then 12 bytes a pointer: its id and its x and y (float bits).
 */
public class MotionControlRequest extends RemoteControlRequest {
	private int mAction;
	private boolean mTouchMode;
	private int mZoneWidth;
	private int mZoneHeight;
	private int[] mPointerIds;
	private float[] mX;
	private float[] mY;

	public MotionControlRequest() {
		setControlType(514);
	}

	public MotionControlRequest(UDPPacket packet) {
		super(packet);
	}

	@Override
	protected byte[] encodeData() {
		int count = mPointerIds.length;
		// A 20-byte fixed part, then twelve bytes per pointer. One pointer gives 32 bytes and two
		// give 44.
		byte[] data = new byte[20 + 12 * count];
		fillData(data, DataTypesConvert.int2byte(mAction), 0, 3);
		// The boolean travels as the int 1 or 0.
		fillData(data, DataTypesConvert.int2byte(mTouchMode ? 1 : 0), 4, 7);
		fillData(data, DataTypesConvert.int2byte(mZoneWidth), 8, 11);
		fillData(data, DataTypesConvert.int2byte(mZoneHeight), 12, 15);
		fillData(data, DataTypesConvert.int2byte(count), 16, 19);
		for (int i = 0; i < count; i++) {
			// Pointer i starts at 20 + 12*i. Pointer 2, for example, starts at 44, with x at 48-51
			// and y at 52-55.
			int at = 20 + 12 * i;
			fillData(data, DataTypesConvert.int2byte(mPointerIds[i]), at, at + 3);
			fillData(data, DataTypesConvert.int2byte(Float.floatToIntBits(mX[i])), at + 4, at + 7);
			fillData(data, DataTypesConvert.int2byte(Float.floatToIntBits(mY[i])), at + 8, at + 11);
		}
		return data;
	}

	@Override
	protected void decodeData(byte[] data) {
		mAction = DataTypesConvert.changeByteToInt(data, 0, 3);
		// Any value other than 1 decodes as false.
		mTouchMode = DataTypesConvert.changeByteToInt(data, 4, 7) == 1;
		mZoneWidth = DataTypesConvert.changeByteToInt(data, 8, 11);
		mZoneHeight = DataTypesConvert.changeByteToInt(data, 12, 15);
		int count = DataTypesConvert.changeByteToInt(data, 16, 19);
		mPointerIds = new int[count];
		mX = new float[count];
		mY = new float[count];
		for (int i = 0; i < count; i++) {
			int at = 20 + 12 * i;
			mPointerIds[i] = DataTypesConvert.changeByteToInt(data, at, at + 3);
			mX[i] = Float.intBitsToFloat(DataTypesConvert.changeByteToInt(data, at + 4, at + 7));
			mY[i] = Float.intBitsToFloat(DataTypesConvert.changeByteToInt(data, at + 8, at + 11));
		}
		// The base hook is called last, after this class's fields are read.
		super.decodeData(data);
	}

	public void setMotion(int action, boolean touchMode, int zoneWidth, int zoneHeight,
			int[] pointerIds, float[] x, float[] y) {
		mAction = action;
		mTouchMode = touchMode;
		mZoneWidth = zoneWidth;
		mZoneHeight = zoneHeight;
		mPointerIds = pointerIds;
		mX = x;
		mY = y;
	}

	public int getAction() {
		return mAction;
	}

	public boolean isTouchMode() {
		return mTouchMode;
	}

	public int getZoneWidth() {
		return mZoneWidth;
	}

	public int getZoneHeight() {
		return mZoneHeight;
	}

	public int[] getPointerIds() {
		return mPointerIds;
	}

	public float[] getX() {
		return mX;
	}

	public float[] getY() {
		return mY;
	}
}

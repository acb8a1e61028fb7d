/*
 * Encodes and decodes the joystick request, control type 771, with one record per pointer on a
 * game widget. The five arrays run in parallel, index i describing one pointer. encodeData takes
 * the count from mWidgetIds, so the other arrays must be at least that long. A request built with
 * the no-argument constructor needs setJoyStick before encode, because its arrays start null.
 * Decoding allocates fresh arrays sized by the count read from the payload.
 */
package com.dortenia.remotecontrol.protocol.impl;

import com.dortenia.remotecontrol.protocol.RemoteControlRequest;
import com.dortenia.remotecontrol.protocol.UDPPacket;
import com.dortenia.remotecontrol.util.DataTypesConvert;

/**
 * Payload: pointer count and action, 4 bytes each, then 20 bytes a pointer: widget id, pointer
 * id, x and y (float bits) inside the widget, and the widget's size.
 */
public class JoyStickControlRequest extends RemoteControlRequest {
	private int mAction;
	private int[] mWidgetIds;
	private int[] mPointerIds;
	private float[] mX;
	private float[] mY;
	private int[] mSize;

	public JoyStickControlRequest() {
		setControlType(771);
	}

	public JoyStickControlRequest(UDPPacket packet) {
		super(packet);
	}

	@Override
	protected byte[] encodeData() {
		int count = mWidgetIds.length;
		// Eight bytes of count and action, then twenty per pointer. For example, two pointers give
		// 8 + 40 = 48 payload bytes, or 56 with the header.
		byte[] data = new byte[8 + 20 * count];
		fillData(data, DataTypesConvert.int2byte(count), 0, 3);
		fillData(data, DataTypesConvert.int2byte(mAction), 4, 7);
		for (int i = 0; i < count; i++) {
			// Pointer i starts at 8 + 20*i. Pointer 1, for example, starts at byte 28, with its x
			// at 36-39 and its y at 40-43.
			int at = 8 + 20 * i;
			fillData(data, DataTypesConvert.int2byte(mWidgetIds[i]), at, at + 3);
			fillData(data, DataTypesConvert.int2byte(mPointerIds[i]), at + 4, at + 7);
			// Coordinates travel as their raw IEEE bits, so intBitsToFloat on decode restores the
			// exact value.
			fillData(data, DataTypesConvert.int2byte(Float.floatToIntBits(mX[i])), at + 8, at + 11);
			fillData(data, DataTypesConvert.int2byte(Float.floatToIntBits(mY[i])), at + 12, at + 15);
			fillData(data, DataTypesConvert.int2byte(mSize[i]), at + 16, at + 19);
		}
		return data;
	}

	@Override
	protected void decodeData(byte[] data) {
		int count = DataTypesConvert.changeByteToInt(data, 0, 3);
		mAction = DataTypesConvert.changeByteToInt(data, 4, 7);
		mWidgetIds = new int[count];
		mPointerIds = new int[count];
		mX = new float[count];
		mY = new float[count];
		mSize = new int[count];
		for (int i = 0; i < count; i++) {
			int at = 8 + 20 * i;
			mWidgetIds[i] = DataTypesConvert.changeByteToInt(data, at, at + 3);
			mPointerIds[i] = DataTypesConvert.changeByteToInt(data, at + 4, at + 7);
			mX[i] = Float.intBitsToFloat(DataTypesConvert.changeByteToInt(data, at + 8, at + 11));
			mY[i] = Float.intBitsToFloat(DataTypesConvert.changeByteToInt(data, at + 12, at + 15));
			mSize[i] = DataTypesConvert.changeByteToInt(data, at + 16, at + 19);
		}
		// The base hook is called last, after this class's fields are read.
		super.decodeData(data);
	}

	/**
	 * Takes the first count entries of each array.
	 */
	public void setJoyStick(int count, int action, int[] widgetIds, int[] pointerIds,
			float[] x, float[] y, int[] size) {
		// Copies are taken so the caller may reuse its arrays. A count larger than any array's
		// length makes arraycopy throw.
		mAction = action;
		mWidgetIds = new int[count];
		mPointerIds = new int[count];
		mX = new float[count];
		mY = new float[count];
		mSize = new int[count];
		System.arraycopy(widgetIds, 0, mWidgetIds, 0, count);
		System.arraycopy(pointerIds, 0, mPointerIds, 0, count);
		System.arraycopy(x, 0, mX, 0, count);
		System.arraycopy(y, 0, mY, 0, count);
		System.arraycopy(size, 0, mSize, 0, count);
	}

	public int getAction() {
		return mAction;
	}

	public int[] getWidgetIds() {
		return mWidgetIds;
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

	public int[] getSize() {
		return mSize;
	}
}

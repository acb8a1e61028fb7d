/*
 * Sends one sensor report, or an enable or disable switch, to the controlled device, with a length
 * that grows with the value count. setSensor fills the fields, encodeData writes them in header
 * order, and decodeData reads them back in that same order, taking the count from the header to
 * know how many floats follow.
 */
package com.dortenia.remotecontrol.protocol.impl;

import com.dortenia.remotecontrol.protocol.RemoteControlRequest;
import com.dortenia.remotecontrol.protocol.UDPPacket;
import com.dortenia.remotecontrol.util.DataTypesConvert;

/**
 * Payload: the sensor type (android.hardware.Sensor.TYPE_*), the command and the value count,
 * 4 bytes each, then each value as float bits. Enable and disable carry no values.
 */
public class SensorControlRequest extends RemoteControlRequest {
	public static final int COMMAND_VALUES = 0;
	public static final int COMMAND_ENABLE = 1;
	public static final int COMMAND_DISABLE = 2;

	private int mSensorType;
	private int mCommand;
	private float[] mValues;

	public SensorControlRequest() {
		setControlType(772);
	}

	public SensorControlRequest(UDPPacket packet) {
		super(packet);
	}

	@Override
	protected byte[] encodeData() {
		// Three header ints plus four bytes per value: three values give 24 bytes, with the last
		// value in bytes 20 to 23.
		byte[] data = new byte[12 + 4 * mValues.length];
		fillData(data, DataTypesConvert.int2byte(mSensorType), 0, 3);
		fillData(data, DataTypesConvert.int2byte(mCommand), 4, 7);
		fillData(data, DataTypesConvert.int2byte(mValues.length), 8, 11);
		for (int i = 0; i < mValues.length; i++) {
			// Floats go out as their IEEE bit pattern, so decodeData's intBitsToFloat gives back
			// the same value.
			fillData(data, DataTypesConvert.int2byte(Float.floatToIntBits(mValues[i])), 12 + 4 * i, 15 + 4 * i);
		}
		return data;
	}

	@Override
	protected void decodeData(byte[] data) {
		mSensorType = DataTypesConvert.changeByteToInt(data, 0, 3);
		mCommand = DataTypesConvert.changeByteToInt(data, 4, 7);
		// The count in bytes 8-11 sizes the array, so an enable or disable request reads back an
		// empty one.
		mValues = new float[DataTypesConvert.changeByteToInt(data, 8, 11)];
		for (int i = 0; i < mValues.length; i++) {
			mValues[i] = Float.intBitsToFloat(DataTypesConvert.changeByteToInt(data, 12 + 4 * i, 15 + 4 * i));
		}
		super.decodeData(data);
	}

	public void setSensor(int sensorType, int command, float[] values) {
		mSensorType = sensorType;
		mCommand = command;
		// A copy, so later changes to the caller's array do not reach the request.
		mValues = values.clone();
	}

	public int getSensorType() {
		return mSensorType;
	}

	public int getCommand() {
		return mCommand;
	}

	public float[] getValues() {
		return mValues;
	}
}

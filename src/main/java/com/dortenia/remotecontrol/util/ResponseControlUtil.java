/*
 * Static gateway from UI events to the controlled device. setConnectDevice stores the target. Each
 * Post method creates its kind of request on first use, overwrites that request's fields with the
 * new event, posts it to CONTROL_PORT and returns the result of post. Because the five request
 * objects are shared across calls, each post replaces the data of the one before.
 */
package com.dortenia.remotecontrol.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.view.MotionEvent;

import com.dortenia.remotecontrol.common.DeviceInfo;
import com.dortenia.remotecontrol.protocol.RemoteControlRequest;
import com.dortenia.remotecontrol.protocol.impl.JoyStickControlRequest;
import com.dortenia.remotecontrol.protocol.impl.MotionControlRequest;
import com.dortenia.remotecontrol.protocol.impl.ScrollControlRequest;
import com.dortenia.remotecontrol.protocol.impl.SensorControlRequest;
import com.dortenia.remotecontrol.protocol.impl.SoftKeyControlRequest;

//处理控制事件
public class ResponseControlUtil {
	/**
	 * The port the controlled device takes every control request on.
	 */
	public static final int CONTROL_PORT = 36455;

	private static DeviceInfo mConnectedDevice;
	/**
	 * One lazily made request per kind, null until its first post and again after
	 * ColseControlRequest.
	 */
	private static SoftKeyControlRequest mSoftKeyRequest;
	private static MotionControlRequest mMotionRequest;
	private static ScrollControlRequest mScrollRequest;
	private static JoyStickControlRequest mJoyStickRequest;
	private static SensorControlRequest mSensorRequest;

	public static void setConnectDevice(DeviceInfo deivce) {
		mConnectedDevice = deivce;
	}

	public static DeviceInfo getConnectDevice() {
		return mConnectedDevice;
	}

	/**
	 * Each Post below sends nothing and returns false when no device is set. A request keeps the
	 * host it was created with until ColseControlRequest clears it.
	 */
	public static boolean PostSoftKeyEvent(int keyCode, boolean isLongPress, boolean isCapsOn) {
		if (mConnectedDevice == null) {
			return false;
		}
		if (mSoftKeyRequest == null) {
			mSoftKeyRequest = host(new SoftKeyControlRequest());
		}
		mSoftKeyRequest.setKeyCode(keyCode);
		mSoftKeyRequest.setLongPress(isLongPress);
		mSoftKeyRequest.setCapsOn(isCapsOn);
		return mSoftKeyRequest.post(CONTROL_PORT);
	}

	public static boolean PostMotionEvent(MotionEvent event, boolean isTouchMode, int zoneWidth, int zoneHeight) {
		if (mConnectedDevice == null) {
			return false;
		}
		if (mMotionRequest == null) {
			mMotionRequest = host(new MotionControlRequest());
		}
		// Each pointer's id is copied along with its position, since a pointer's index can change
		// between events while its id stays the same.
		int count = event.getPointerCount();
		int[] ids = new int[count];
		float[] x = new float[count];
		float[] y = new float[count];
		for (int i = 0; i < count; i++) {
			ids[i] = event.getPointerId(i);
			x[i] = event.getX(i);
			y[i] = event.getY(i);
		}
		// getAction is sent raw, so pointer-down and pointer-up events still carry the pointer
		// index in their upper bits.
		mMotionRequest.setMotion(event.getAction(), isTouchMode, zoneWidth, zoneHeight, ids, x, y);
		return mMotionRequest.post(CONTROL_PORT);
	}

	public static boolean PostScrollEvent(int orientation, float offset, int barLength, int action) {
		if (mConnectedDevice == null) {
			return false;
		}
		if (mScrollRequest == null) {
			mScrollRequest = host(new ScrollControlRequest());
		}
		mScrollRequest.setScroll(orientation, offset, barLength, action);
		return mScrollRequest.post(CONTROL_PORT);
	}

	public static boolean PostJoyStickEvent(int count, int action, int[] widgetIds, int[] pointerIds,
			float[] x, float[] y, int[] size) {
		if (mConnectedDevice == null) {
			return false;
		}
		if (mJoyStickRequest == null) {
			mJoyStickRequest = host(new JoyStickControlRequest());
		}
		mJoyStickRequest.setJoyStick(count, action, widgetIds, pointerIds, x, y, size);
		return mJoyStickRequest.post(CONTROL_PORT);
	}

	public static boolean PostGsensorEvent(SensorEvent event) {
		// Always reported as an accelerometer, whatever sensor raised the event.
		return postSensor(Sensor.TYPE_ACCELEROMETER, SensorControlRequest.COMMAND_VALUES, event.values);
	}

	/**
	 * Gyroscope and rotation vector events share this call; the type sent tells them apart.
	 */
	public static boolean PostGyroscopeEvent(SensorEvent event) {
		return postSensor(event.sensor.getType(), SensorControlRequest.COMMAND_VALUES, event.values);
	}

	public static boolean EnableGsensorControl() {
		// An empty array makes the payload just the 12-byte header.
		return postSensor(Sensor.TYPE_ACCELEROMETER, SensorControlRequest.COMMAND_ENABLE, new float[0]);
	}

	public static boolean DisableGsensorControl() {
		return postSensor(Sensor.TYPE_ACCELEROMETER, SensorControlRequest.COMMAND_DISABLE, new float[0]);
	}

	public static boolean EnableGyroscopeControl() {
		return postSensor(Sensor.TYPE_GYROSCOPE, SensorControlRequest.COMMAND_ENABLE, new float[0]);
	}

	public static boolean DisableGyroscopeControl() {
		return postSensor(Sensor.TYPE_GYROSCOPE, SensorControlRequest.COMMAND_DISABLE, new float[0]);
	}

	/**
	 * All sensor kinds share one request; each call sets the type, command and values anew.
	 */
	private static boolean postSensor(int sensorType, int command, float[] values) {
		if (mConnectedDevice == null) {
			return false;
		}
		if (mSensorRequest == null) {
			mSensorRequest = host(new SensorControlRequest());
		}
		mSensorRequest.setSensor(sensorType, command, values);
		return mSensorRequest.post(CONTROL_PORT);
	}

	/**
	 * Generic so that each caller keeps its concrete request type. It reads mConnectedDevice, so
	 * every caller checks that for null first.
	 */
	private static <T extends RemoteControlRequest> T host(T request) {
		request.setRequestHost(mConnectedDevice.getDeviceAddress());
		return request;
	}

	public static void ColseControlRequest() {
		RemoteControlRequest[] requests = { mSoftKeyRequest, mMotionRequest, mScrollRequest,
				mJoyStickRequest, mSensorRequest };
		for (RemoteControlRequest request : requests) {
			if (request != null) {
				request.close();
			}
		}
		// Clearing these is what makes the next post create its request again.
		mSoftKeyRequest = null;
		mMotionRequest = null;
		mScrollRequest = null;
		mJoyStickRequest = null;
		mSensorRequest = null;
	}
}

/*
 * Finds which motion sensors the device can really register for and forwards accelerometer and
 * gyroscope or rotation readings to ResponseControlUtil. The constructor probes each listed sensor
 * once and builds the HAS_* bit mask returned by getSensorType. The register methods attach
 * listeners through a new Handler, so events go to the calling thread's Looper. When registration
 * succeeds they enable the matching control in ResponseControlUtil and store the outcome in the
 * enable flags. The unregister methods disable the control first and then detach the listener.
 */
package com.dortenia.remotecontrol.gamecontrol;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import com.dortenia.remotecontrol.util.ResponseControlUtil;

import java.util.List;

public class RcSensorManager {
	private static final String TAG = "RcSensorManager";
	private void LOG(String msg)
	{
		Log.d(TAG, msg);
	}
	
	public static final int MAX_TRY_CONNECT_TIME = 3;
	/**
	 * Bit flags OR-ed into mSensorType; a device that has both sensors gives 1 | 16 = 17.
	 */
	public static final int HAS_GSENSOR = 1;
	public static final int HAS_GYROSCOPE = 1 << 4;
	
	private Context mContext;
	private SensorManager mSensorManager;
	private boolean mGsensorable = false;
	private boolean mGyroscopeable = false;
	
	/**
	 * Set only by the constructor's probe; 0 means no workable accelerometer or gyroscope was
	 * found.
	 */
	private int mSensorType = 0;
	
	public int getSensorType()
	{
		return mSensorType;
	}
	
	public RcSensorManager(Context c)
	{
		mContext = c;
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		// Only accelerometer and gyroscope types change the mask; a second sensor of the same type
		// just sets the same bit again.
		for(Sensor s : sensors)
		{
			switch(s.getType())
			{
			case Sensor.TYPE_ACCELEROMETER:
				if(isSensorWorkable(s))
					mSensorType |= HAS_GSENSOR;
				break;
			case Sensor.TYPE_GYROSCOPE:
				if(isSensorWorkable(s))
					mSensorType |= HAS_GYROSCOPE;
				break;
			}
		}
		
		LOG("Sensor Type:" + mSensorType);
	}
	
	private SensorEventListener mGsensorEventListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Every accelerometer reading is passed on unchanged at game rate.
			ResponseControlUtil.PostGsensorEvent(event);
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	public boolean isGsensorenable()
	{
		return mGsensorable;
	}
	
	public boolean isGyroscopeenable()
	{
		return mGyroscopeable;
	}
	
	public void setGsensorenable(boolean enable)
	{
		mGsensorable = enable;
	}
	
	public void setGyroscopeenable(boolean enable)
	{
		mGyroscopeable = enable;
	}
	
	public void registerGSensorListener()
	{
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		// The flag mirrors the registration result and overwrites any value set through
		// setGsensorenable; remote control is enabled only on success.
		boolean success = mSensorManager.registerListener(mGsensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME, new Handler());
		if(success)
			enableGSensor();
		
		mGsensorable = success;
	}
	
	private SensorEventListener mGyroscopeEventListener = new SensorEventListener()
	{

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Receives both rotation-vector and gyroscope events, because both sensors are
			// registered to this one listener.
			ResponseControlUtil.PostGyroscopeEvent(event);
		}
	};
	
	public void registerGyroscopeListener()
	{
		// The rotation-vector registration result is ignored; only the gyroscope registration
		// below decides the flag and whether control is enabled.
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		
		mSensorManager.registerListener(mGyroscopeEventListener, sensor, SensorManager.SENSOR_DELAY_GAME, new Handler());
		
		sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		
		boolean success = mSensorManager.registerListener(mGyroscopeEventListener, sensor, SensorManager.SENSOR_DELAY_GAME, new Handler());
		if(success)
			enableGyroscope();
		mGyroscopeable = success;
	}
	
	public void unregisterGSensorListener()
	{
		// Remote control is switched off before detaching, even when no listener was registered.
		disableGSensor();
		
		try
		{
			mSensorManager.unregisterListener(mGsensorEventListener);
			// The flag is cleared only if unregistering did not throw; on an exception it keeps
			// its old value.
			mGsensorable = false;
		}
		catch(Exception e)
		{
			LOG("unRegisterListener error:" + e);
		}
	}
	
	public void unregisterGyroscopeListener()
	{
		disableGyroscope();
		
		try
		{
			mSensorManager.unregisterListener(mGyroscopeEventListener);
			mGyroscopeable = false;
		}
		catch(Exception e)
		{
			LOG("unRegisterListener error:" + e);
		}
	}
	
	private void enableGSensor()
	{
		ResponseControlUtil.EnableGsensorControl();
	}
	
	private void enableGyroscope()
	{
		ResponseControlUtil.EnableGyroscopeControl();
	}
	
	private void disableGSensor()
	{
		ResponseControlUtil.DisableGsensorControl();
	}
	
	private void disableGyroscope()
	{
		ResponseControlUtil.DisableGyroscopeControl();
	}
	
	// A sensor counts as workable if a listener can be registered for it
	private boolean isSensorWorkable(Sensor sensor)
	{
		// A throwaway listener used only for probing, so no probe event reaches
		// ResponseControlUtil.
		SensorEventListener listener = new SensorEventListener() {
			
			@Override
			public void onSensorChanged(SensorEvent event) {
			}
			
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		
		// Registered without a Handler and removed at once on success, so the probe leaves nothing
		// attached.
		boolean success = mSensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
		if(success)
			mSensorManager.unregisterListener(listener);
		return success;
	}
}

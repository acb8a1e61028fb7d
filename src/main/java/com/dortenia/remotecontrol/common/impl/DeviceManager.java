package com.dortenia.remotecontrol.common.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortenia.remotecontrol.common.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one device manager of the app. It starts and stops the device service and hands its
 * reports to the listeners; onBindCompleted and every listener call run on the UI thread.
 */
public class DeviceManager implements DeviceService.ServiceListener {
	private static final String TAG = "DeviceManager";
	private static DeviceManager sInstance;

	private Context mContext;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private DeviceService mService;
	private BinderListener mBinderListener;
	private List<onDeviceChangeListener> mListeners = new CopyOnWriteArrayList<onDeviceChangeListener>();

	private DeviceManager(Context context) {
		mContext = context;
	}

	public static synchronized DeviceManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DeviceManager(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Starts the device service; onBindCompleted follows on the UI thread. False when the
	 * service cannot start.
	 */
	public boolean StartManager() {
		if (mService == null) {
			DeviceService service = new DeviceService(mContext, this);
			if (!service.start()) {
				return false;
			}
			mService = service;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mService != null && mBinderListener != null) {
					mBinderListener.onBindCompleted();
				}
			}
		});
		return true;
	}

	/**
	 * Stops the service and drops the listeners, as an unbind does.
	 */
	public void StopManager() {
		if (mService != null) {
			mService.stop();
			mService = null;
		}
		mBinderListener = null;
		mListeners.clear();
	}

	public boolean isConnectService() {
		return mService != null;
	}

	public void setBinderListener(BinderListener listener) {
		mBinderListener = listener;
	}

	public void addDeviceChangeListener(onDeviceChangeListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeDeviceChangeListener(onDeviceChangeListener listener) {
		mListeners.remove(listener);
	}

	public List<DeviceInfo> getDeviceList() {
		if (mService == null) {
			return new ArrayList<DeviceInfo>();
		}
		return mService.getCurrentList();
	}

	public void searchDevice(boolean clearCache) {
		if (mService == null) {
			return;
		}
		if (clearCache) {
			mService.clearCache();
		}
		mService.searchDevice();
	}

	/**
	 * Blocks until the device answers or the service's wait runs out: call it off the UI thread.
	 */
	public boolean isDeviceExist(DeviceInfo device) {
		DeviceService service = mService;
		if (service == null) {
			return false;
		}
		service.setConnectedDevice(device);
		boolean exist = service.IsConnectedDeviceExist();
		Log.d(TAG, "device " + device.getDeviceAddress() + " exist:" + exist);
		return exist;
	}

	@Override
	public void onDeviceAdd(final DeviceInfo device) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (onDeviceChangeListener listener : mListeners) {
					listener.DeviceAdd(device);
				}
			}
		});
	}

	@Override
	public void onDeviceUpdate(final DeviceInfo device) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (onDeviceChangeListener listener : mListeners) {
					listener.DeviceUpdate(device);
				}
			}
		});
	}

	@Override
	public void onDeviceRemove(final DeviceInfo device) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (onDeviceChangeListener listener : mListeners) {
					listener.DeviceRemove(device);
				}
			}
		});
	}

	public interface BinderListener {
		void onBindCompleted();
	}

	public interface onDeviceChangeListener {
		void DeviceUpdate(DeviceInfo deviceInfo);

		void DeviceRemove(DeviceInfo deviceInfo);

		void DeviceAdd(DeviceInfo deviceInfo);
	}
}

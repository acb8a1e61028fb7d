/*
 * Drives a remote receiver through WimoControlRequest and tracks the link state that results from
 * it. The connect, disconnect and pause methods each build a fresh request for a host, set the
 * state to send, and post it up to three times until a post reports success. Local broadcasts
 * carry the other half of the state changes: the receiver updates mState and forwards play, stop
 * and device-removal events to the single registered listener. startManager must run before those
 * broadcasts can arrive, and stopManager unregisters the receiver and closes the most recent
 * request.
 */
package com.dortenia.remotecontrol.common.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dortenia.remotecontrol.common.DeviceInfo;
import com.dortenia.remotecontrol.protocol.impl.WimoControlRequest;
import com.dortenia.remotecontrol.util.LogUtil;

public class WimoManager {
	private static final boolean DEBUG = true;
	private static final String TAG = "WImoManager";
	
	public static final String ACTION_WIMO_CONNECT_CHANGE = "com.dortenia.remotecontrol.action.WimoChange";
	public static final String URL_SCHEME = "udpwimo";
	
	/**
	 * mState only ever holds CONNECTING, CONNECTED, DISCONNECT, UNKNOWSTATE or a value passed to
	 * updateState; HEARTSTOP is sent by pause but never stored.
	 */
	public static final int CONNECTING = 0;
	public static final int CONNECTED = 1;
	public static final int DISCONNECT = 2;
	public static final int HEARTALIVE = 3;
	public static final int HEARTSTOP  = 4;
	public static final int UNKNOWSTATE = -1;
	/**
	 * Limits the posts in each retry loop: for example, results false, false, true stop after the
	 * third post, and three false results also stop there.
	 */
	public static final int MAX_TRY_CONNECT_TIME = 3;
	
	/**
	 * Expected values of the "videoCmd" int inside the "videoInfo" bundle of a connect-change
	 * broadcast.
	 */
	public static final int  MSG_STARTPLAY = 1;
	public static final int MSG_STOPPLAY = 2;
		
	/**
	 * Starts unknown and is written both by the control calls and by the broadcast receiver, so
	 * the last writer wins.
	 */
	private int mState = UNKNOWSTATE;
	private WimoControlRequest mWimoControlRequest;
	
	private WimoStateChangeListener mWimoStateChangeListener;
	
	private String mRemoteHost;
	private Context mContext;
		
	public interface WimoStateChangeListener {
		public void connected(int status, String uri, int width, int height);
		public void disconnected(int status);
		public void DeviceRemove(DeviceInfo device);
		
	}
	
	private void LOG(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
		
	public WimoManager(Context context) {
		mContext = context;
	}
	
	public void startManager() {
		LOG("WimoManager start");
		
		RegisterWimoStateChangeListener();
	}
	
	public void stopManager() {
		LOG("WimoManager stop");
		
		UnRegisterWimoStateChangeListener();
		if (mWimoControlRequest != null) {
			mWimoControlRequest.close();
		}
	}
	
	/**
	 * Stores the host before the null check, so connect(null) clears it and makes a later pause do
	 * nothing, while the previous request object is kept.
	 */
	public void connect(String RemoteHost) {
		LOG("connecting post:"+RemoteHost);
		
		mRemoteHost = RemoteHost;
		if (mRemoteHost != null) {
			mWimoControlRequest = new WimoControlRequest();
			mWimoControlRequest.setRequestHost(mRemoteHost);
			mState = CONNECTING;
			mWimoControlRequest.setState(mState);
			int num = 0;
			boolean result = false;
			while (result == false && num < MAX_TRY_CONNECT_TIME) {
				result = mWimoControlRequest.post(56456);
				num++;
			}
		}
	}
	
	/**
	 * Uses only the given host and leaves mRemoteHost unchanged, so a later pause still targets
	 * the host from the last connect.
	 */
	public void disconnect(String RemoteHost) {
		if (RemoteHost != null) {
			mWimoControlRequest = new WimoControlRequest();
			mWimoControlRequest.setRequestHost(RemoteHost);
			mState = DISCONNECT;
			mWimoControlRequest.setState(mState);
			int num = 0;
			boolean result = false;
			while (result == false && num < MAX_TRY_CONNECT_TIME) {
				result = mWimoControlRequest.post(56456);
				num++;
			}
		}
	}
	
	/**
	 * Sends HEARTSTOP to the host from the last connect without changing mState.
	 */
	public void pause() {
		if (mRemoteHost != null) {
			mWimoControlRequest = new WimoControlRequest();
			mWimoControlRequest.setRequestHost(mRemoteHost);
			mWimoControlRequest.setState(HEARTSTOP);
			int num = 0;
			boolean result = false;
			while (result == false && num < MAX_TRY_CONNECT_TIME) {
				result = mWimoControlRequest.post(56456);
				num++;
			}
		}
	}
	
	public void updateState(int state) {
		mState = state;
	}
	
	public int getState() {
		return mState;
	}
	
	private void RegisterWimoStateChangeListener() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_WIMO_CONNECT_CHANGE);
		intentFilter.addAction("com.dortenia.remotecontrol.action.RemoveDevice");
		// only this app sends these actions (WimoRequestListener), so no other app may reach it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mWimoStateChangeBroadcastReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mWimoStateChangeBroadcastReceiver, intentFilter);
		}
	}
	
	/**
	 * unregisterReceiver throws if the receiver is not registered, so calling stopManager without
	 * startManager, or calling it twice, only logs the error.
	 */
	private void UnRegisterWimoStateChangeListener() {
		try {
			mContext.unregisterReceiver(mWimoStateChangeBroadcastReceiver);
		}
		catch (Exception e){
			LogUtil.e(TAG, "unregister error:"+e);
		}
	}
	
	public void setOnWimoStateChangeListener(WimoStateChangeListener listener) {
		mWimoStateChangeListener = listener;
	}
	
	/**
	 * mState is updated before the listener is called, so a listener that calls getState already
	 * sees the new value.
	 */
	private BroadcastReceiver mWimoStateChangeBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();
			if (ACTION_WIMO_CONNECT_CHANGE.equals(actionString)) {
				LOG(intent.getAction());
				Bundle bundle = intent.getBundleExtra("videoInfo");
				if(bundle != null) {
					int newStatus = bundle.getInt("videoCmd", -1);
					// Any other command, including the -1 default for a missing key, leaves the
					// state unchanged and calls no listener.
					switch (newStatus) {
						case MSG_STARTPLAY:
							mState = CONNECTED;
							String mediaUri = bundle.getString("videoUri");
							int viewWidth = bundle.getInt("videoWidth");
							int viewHeight = bundle.getInt("videoHeight");
							if (mWimoStateChangeListener != null) {
								mWimoStateChangeListener.connected(newStatus, mediaUri, viewWidth, viewHeight);
							}
							break;
						case MSG_STOPPLAY:
							mState = DISCONNECT;
							if (mWimoStateChangeListener != null) {
								mWimoStateChangeListener.disconnected(newStatus);
							}
							break;
					}
				}
			}
			else if ("com.dortenia.remotecontrol.action.RemoveDevice".equals(intent.getAction())) {
				if (mWimoStateChangeListener != null) {
					// getParcelableExtra returns null when the extra is absent, and that null is
					// passed to the listener unchanged.
					DeviceInfo item = intent.getParcelableExtra("deviceItem");
					mWimoStateChangeListener.DeviceRemove(item);
				}
			}
		}
	};
}

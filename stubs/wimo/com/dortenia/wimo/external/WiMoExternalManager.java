// Stand-in for the WiMo mirroring app's client; see README.
package com.dortenia.wimo.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Stand-in for the client of the separate WiMo screen-mirroring app. Binding completes at once on
 * the UI thread. Whether WiMo is mirroring is the host's Settings.Global "wimo_connected" (1 =
 * mirroring), which stop() clears; setGestureEnabled writes "wimo_gesture_enabled" (1/0).
 */
public class WiMoExternalManager {
	public static final String WIMO_CONNECTED = "wimo_connected";
	public static final String WIMO_GESTURE_ENABLED = "wimo_gesture_enabled";

	private Context mContext;
	private BindListener mBindListener;
	private boolean mConnected = false;

	public WiMoExternalManager(Context context) {
		mContext = context;
	}

	public void setBindListener(BindListener listener) {
		mBindListener = listener;
	}

	public boolean startManager() {
		mConnected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mConnected && mBindListener != null) {
					mBindListener.onBindCompleted();
				}
			}
		});
		return true;
	}

	public boolean isConnectService() {
		return mConnected;
	}

	public boolean isWiMoConnected() {
		return Settings.Global.getInt(mContext.getContentResolver(), WIMO_CONNECTED, 0) == 1;
	}

	public void setGestureEnabled(Context context, boolean enabled) {
		Settings.Global.putInt(context.getContentResolver(), WIMO_GESTURE_ENABLED, enabled ? 1 : 0);
	}

	public void stop() {
		Settings.Global.putInt(mContext.getContentResolver(), WIMO_CONNECTED, 0);
	}

	public void stopManager() {
		mConnected = false;
	}

	public interface BindListener {
		void onBindCompleted();
	}
}

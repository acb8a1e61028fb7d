/*
 * Checks whether any network is connected or a Wi-Fi hotspot is on, and when neither holds, shows
 * one reusable dialog offering Wi-Fi settings. OK turns Wi-Fi on, registers mWifiReceiver and
 * opens Settings; on the first Wi-Fi connection that receiver relaunches the context's own class
 * and unregisters itself. RegisterNetworkStateChangeListener watches connectivity changes through
 * mNetworkReceiver, which reports a loss to the listener and re-shows the dialog.
 * UnRegisterNetworkStateChangeListener removes both receivers.
 */
package com.dortenia.remotecontrol.utils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.dortenia.remotecontrol.R;
import com.dortenia.remotecontrol.util.ReflectUtils;

//wifi detect
public class NetworkDetecting {
	private Context mContext;
	private WifiManager mWifiManager;
	private AlertDialog mAlertDialog;
	private OnClickListener mOnClickListener;
	private NetworkStateChangeListener mNetworkStateChangeListener;
	/**
	 * Holds the result of the last detect() call only; the receivers never update it.
	 */
	private boolean isConnected;
	public final static int REQUEST_CONNECT_WIFI = 10;// 链接wifi

	public NetworkDetecting(Context context) {
		mContext = context;
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Stores the check, then hides an existing dialog when connected or shows the dialog when not,
	 * and returns the stored value.
	 */
	public boolean detect() {
		isConnected = isConnect();
		if (isConnected) {
			if (mAlertDialog != null) {
				mAlertDialog.dismiss();
			}
		} else {
			showAlertDialog();
		}
		return isConnected;
	}

	/**
	 * 检查网络是否可用
	 */
	@SuppressWarnings("deprecation")
	public boolean isConnect() {
		// Any network that ConnectivityManager reports as CONNECTED counts. Failing that, an
		// enabled hotspot also counts, so a phone sharing its own Wi-Fi is treated as online. A
		// missing connectivity service gives false.
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i] != null
							&& info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
			if (isWifiApEnabled()) {
				return true;
			}
		}
		return false;
	}

	public boolean isWifiApEnabled() {
		// Calls WifiManager's isWifiApEnabled by name through ReflectUtils; a null or non-Boolean
		// result counts as disabled.
		Object obj = ReflectUtils.invokeMethod(mWifiManager, "isWifiApEnabled");
		if (obj != null && obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue();
		}
		return false;
	}

	public NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		return connectivity.getActiveNetworkInfo();
	}

	private void showAlertDialog() {
		// The dialog is built once and reused. Its buttons read mOnClickListener at click time, so
		// a listener set after creation still applies.
		if (mAlertDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(mContext.getString(R.string.confirm_title));
			builder.setMessage(R.string.confirm_wlan_msg);
			builder.setPositiveButton(mContext.getString(R.string.confirm_ok),
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!mWifiManager.isWifiEnabled()) {
								mWifiManager.setWifiEnabled(true);
							}
							// The receiver is registered before Settings opens, so the Wi-Fi
							// connection made there is caught; it unregisters itself after the
							// first connection, or UnRegisterNetworkStateChangeListener does.
							IntentFilter filter = new IntentFilter();
							filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
							
							mContext.registerReceiver(mWifiReceiver, filter);
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(mContext.getString(R.string.confirm_cancel),
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (mOnClickListener != null) {
								mOnClickListener.onClick(dialog, id);
							}
							dialog.dismiss();
						}
					});  
			mAlertDialog = builder.create();
		}
		// Keeps repeated detect() calls or connectivity broadcasts from showing the dialog again
		// while it is already up.
		if (!mAlertDialog.isShowing()) {
			mAlertDialog.show();
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setNegativeListener(OnClickListener listener) {
		mOnClickListener = listener;
	}

	public void setNetworkChangeListener(NetworkStateChangeListener listener) {
		this.mNetworkStateChangeListener = listener;
	}

	public interface NetworkStateChangeListener {
		public void NetworkChange(boolean isSuccess);
	}
	/**
	 * Registered only by the OK button. Wi-Fi state is read from ConnectivityManager rather than
	 * from the broadcast. Once Wi-Fi is CONNECTED, the context's class is started with CLEAR_TOP
	 * and the receiver unregisters, so it fires once.
	 */
	BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				ConnectivityManager connectMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mobNetInfo = connectMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (android.net.NetworkInfo.State.CONNECTED == mobNetInfo
						.getState()) {
					Intent mainActivityIntent = new Intent(mContext, mContext.getClass());
					mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
					mContext.startActivity(mainActivityIntent);
					mContext.unregisterReceiver(this);
				}
			}
		};
	};
	
	
	BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, android.content.Intent intent) {
			String action = intent.getAction();;
			Log.d("NetworkDetecting", "NetworkReceiver action:"+action);
			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
				if(!isConnect()){
					// The listener gets false and the dialog re-shows only when a listener is set;
					// without one, a lost connection goes unreported.
					if(mNetworkStateChangeListener != null){
						mNetworkStateChangeListener.NetworkChange(false);
						showAlertDialog();
					}
				
				}
			}
		
		};
	};
	
	
	public void RegisterNetworkStateChangeListener(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mNetworkReceiver, filter);
	}
	
	public void UnRegisterNetworkStateChangeListener(){
		// unregisterReceiver throws for a receiver that is not registered, as when OK was never
		// pressed. The exception is swallowed so this can be called at any time.
		try{
			mContext.unregisterReceiver(mNetworkReceiver);
		}catch(Exception e){
			
		}
		// the Wi-Fi wait that OK started, when no Wi-Fi connection ended it
		try{
			mContext.unregisterReceiver(mWifiReceiver);
		}catch(Exception e){
			
		}
	}
}

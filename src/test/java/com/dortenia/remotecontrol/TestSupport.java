package com.dortenia.remotecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortenia.remotecontrol.common.impl.DeviceManager;
import com.dortenia.remotecontrol.tv.TvBox;
import com.dortenia.remotecontrol.ui.Tablayout;
import com.voiceservice.RunningAppInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests and the start share: TV stand-ins on loopback, the app started as a user starts
 * it, and waits that keep the UI thread's queue running meanwhile.
 */
public final class TestSupport {
	public static final String LOOPBACK_BROADCAST = "127.255.255.255";
	/**
	 * The phone's Wi-Fi address, on loopback: the app names it when it asks a TV for its app list.
	 */
	public static final String PHONE_ADDRESS = "127.0.1.1";

	private TestSupport() {
	}

	/**
	 * Searches go to the loopback broadcast, which reaches every TV stand-in and nothing else; the
	 * phone's Wi-Fi address is PHONE_ADDRESS.
	 */
	public static Context useLoopback() throws Exception {
		// the one manager of the app outlives a test's application: start each test with a new one
		Field manager = DeviceManager.class.getDeclaredField("sInstance");
		manager.setAccessible(true);
		manager.set(null, null);
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("remotecontrol", Context.MODE_PRIVATE).edit()
				.putString("search-address", LOOPBACK_BROADCAST).commit();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName(PHONE_ADDRESS));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		return app;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Every network of the phone disconnected.
	 */
	public static void noNetwork() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
			shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
		}
	}

	/**
	 * apps as "App name=package".
	 */
	public static TvBox tv(String name, String address, String... apps) throws Exception {
		List<RunningAppInfo> list = new ArrayList<RunningAppInfo>();
		for (String app : apps) {
			String[] parts = app.split("=", 2);
			list.add(new RunningAppInfo(parts[0], parts[1]));
		}
		return new TvBox(name, address, list);
	}

	public static boolean waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Waits for a TV line containing the text, and returns it.
	 */
	public static String waitForLine(final TvBox tv, final String text) throws Exception {
		final String[] found = new String[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (String line : tv.lines()) {
					if (line.contains(text)) {
						found[0] = line;
						return true;
					}
				}
				return false;
			}
		}, 5000);
		return found[0];
	}

	/**
	 * Starts KeyboardActivity, skips the help on first start, and waits for the selector to list
	 * the expected number of devices.
	 */
	public static ActivityController<KeyboardActivity> start(boolean skipHelp) {
		ActivityController<KeyboardActivity> controller = Robolectric.buildActivity(KeyboardActivity.class).setup();
		if (skipHelp) {
			View skip = controller.get().findViewById(R.id.help_info_skip);
			if (skip.isShown()) {
				skip.performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	public static ListView waitForSelector(final int devices) throws Exception {
		final ListView[] list = new ListView[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog == null || !dialog.isShowing()) {
					return false;
				}
				list[0] = (ListView) dialog.findViewById(R.id.device_selector_listview);
				return list[0] != null && list[0].getAdapter().getCount() == devices;
			}
		}, 10000);
		return list[0];
	}

	/**
	 * Picks the device at that row, as a tap on it does, and waits for the head button to name it.
	 */
	public static void pick(final Activity activity, ListView list, int row) throws Exception {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the app, skips the help and picks the only device found, as a user does.
	 */
	public static ActivityController<KeyboardActivity> startWith(final String deviceName) throws Exception {
		ActivityController<KeyboardActivity> controller = start(true);
		final KeyboardActivity activity = controller.get();
		pick(activity, waitForSelector(1), 0);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return headText(activity).contains(deviceName);
			}
		}, 5000);
		return controller;
	}

	public static String headText(Activity activity) {
		return ((TextView) activity.findViewById(R.id.deviceSpinner)).getText().toString();
	}

	/**
	 * The text of the tip under the head button, or null when none is showing.
	 */
	public static String tipText() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup == null || !popup.isShowing()) {
			return null;
		}
		LinearLayout layout = (LinearLayout) popup.getContentView().findViewById(R.id.popup_layout);
		return ((TextView) layout.getChildAt(0)).getText().toString();
	}

	/**
	 * Taps a tab and draws the tab bar frame by frame, as the screen does, until its selector has
	 * reached the tab and the activity has switched.
	 */
	public static void tab(Activity activity, int tabId) throws Exception {
		activity.findViewById(tabId).performClick();
		frames(activity);
	}

	/**
	 * Draws the tab bar until its selector stops moving.
	 */
	public static void frames(Activity activity) throws Exception {
		Tablayout tabs = (Tablayout) activity.findViewById(R.id.tablayout);
		Field field = KeyboardActivity.class.getDeclaredField("mBgMoveThread");
		field.setAccessible(true);
		Thread mover = (Thread) field.get(activity);
		Canvas canvas = new Canvas();
		while (mover != null && mover.isAlive()) {
			tabs.draw(canvas);
			mover.join(2);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Ends what a test started, so the next test starts clean.
	 */
	public static void stopAll(ActivityController<?> controller, TvBox... tvs) throws InterruptedException {
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		DeviceManager.getInstance(RuntimeEnvironment.getApplication()).StopManager();
		for (TvBox tv : tvs) {
			if (tv != null) {
				tv.close();
			}
		}
	}
}

/*
 * Robolectric tests of KeyboardActivity's main screen outside the keyboards: first-start help
 * pages, the Wi-Fi prompt, tab switching, the game tab's result handling, exit, rotation and the
 * WiMo mirroring dialog. Tests start the screen through TestSupport, often stop and restart it to
 * see what was remembered, and read state from views, dialogs, toasts, Settings.Global and
 * Robolectric shadows. tearDown stops whatever controller and TV are left.
 */
package com.dortenia.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dortenia.remotecontrol.gamecontrol.GameControlActivity;
import com.dortenia.remotecontrol.tv.TvBox;
import com.dortenia.remotecontrol.ui.DeviceSelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen: help, network prompt, tabs, exit, rotation and WiMo.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private TvBox mTv;
	private ActivityController<KeyboardActivity> mController;
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mContext = TestSupport.useLoopback();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopAll(mController, mTv);
	}

	/**
	 * Resource id the dot's drawable was created from, which tells focused and plain page dots
	 * apart.
	 */
	private static int dotResource(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Press and release at y = 100 with no move between; right to left (200 to 100) turns forward
	 * a page, and the reverse turns back.
	 */
	private static void swipe(View view, float fromX, float toX) {
		ControlTest.touch(view, MotionEvent.ACTION_DOWN, fromX, 100);
		ControlTest.touch(view, MotionEvent.ACTION_UP, toX, 100);
	}

	@Test
	public void helpShowsOnFirstStartAndIsRememberedOnceSkipped() throws Exception {
		mController = TestSupport.start(false);
		KeyboardActivity activity = mController.get();
		View help = activity.findViewById(R.id.help_content);
		View pages = activity.findViewById(R.id.help_info_flipper);
		// On a first start the help shows with page one's dot focused.
		assertEquals(View.VISIBLE, help.getVisibility());
		assertEquals(R.drawable.help_info_state_focus, dotResource(activity, R.id.help_info_state_one));
		swipe(pages, 200, 100);
		assertEquals(R.drawable.help_info_state_focus, dotResource(activity, R.id.help_info_state_two));
		assertEquals(R.drawable.help_info_state, dotResource(activity, R.id.help_info_state_one));
		swipe(pages, 100, 200);
		assertEquals(R.drawable.help_info_state_focus, dotResource(activity, R.id.help_info_state_one));
		// Three forward swipes from page one reach page four.
		for (int page = 2; page <= 4; page++) {
			swipe(pages, 200, 100);
		}
		assertEquals(R.drawable.help_info_state_focus, dotResource(activity, R.id.help_info_state_four));
		// The skip button is hidden on the last page.
		assertEquals(View.GONE, activity.findViewById(R.id.help_info_skip).getVisibility());
		swipe(pages, 200, 100); // past the last page
		assertEquals(View.GONE, help.getVisibility());
		// Restarting shows whether finishing the help was remembered.
		TestSupport.stopAll(mController);

		mController = TestSupport.start(false);
		activity = mController.get();
		help = activity.findViewById(R.id.help_content);
		assertEquals(View.GONE, help.getVisibility());
		// The help menu item brings the help back, and skip closes it again.
		shadowOf(activity).clickMenuItem(R.id.menu_help);
		assertEquals(View.VISIBLE, help.getVisibility());
		activity.findViewById(R.id.help_info_skip).performClick();
		assertEquals(View.GONE, help.getVisibility());
	}

	@Test
	public void noNetworkShowsTheWifiPromptAndLosingItReleasesTheDevice() throws Exception {
		mTv = TestSupport.tv("Living room TV", "127.0.0.2");
		mController = TestSupport.startWith("Living room TV");
		KeyboardActivity activity = mController.get();
		TestSupport.noNetwork();
		mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast alone triggers the reaction; this always-false wait only lets 50 ms pass
		// before the checks.
		TestSupport.waitUntil(() -> false, 50);
		assertEquals("The network is gone; the device was released", TestSupport.tipText());
		assertEquals("Select a device ▼", TestSupport.headText(activity));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("Connect to the Wi-Fi network your TV box is on.", shadowOf(prompt).getMessage().toString());
		TestSupport.stopAll(mController);

		// no network at the start: the prompt, and no search
		mController = TestSupport.start(false);
		AlertDialog startPrompt = ShadowAlertDialog.getLatestAlertDialog();
		// Comparing with the old dialog shows this prompt comes from the new start.
		assertTrue(startPrompt != prompt && startPrompt.isShowing());
		assertEquals("Connect to the Wi-Fi network your TV box is on.", shadowOf(startPrompt).getMessage().toString());
		assertFalse(ShadowDialog.getLatestDialog() instanceof DeviceSelector);

		// OK opens the Wi-Fi settings; coming back without Wi-Fi and leaving releases the wait for it
		startPrompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// The positive button leads to the system Wi-Fi settings.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(mController.get()).getNextStartedActivity().getAction());
		Intent wifiChange = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// A receiver for Wi-Fi state changes is registered while the screen waits, and stopping
		// the screen must unregister it.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(wifiChange));
		TestSupport.stopAll(mController);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(wifiChange));
	}

	@Test
	public void eachTabShowsItsZone() throws Exception {
		mController = TestSupport.start(true);
		KeyboardActivity activity = mController.get();
		TestSupport.tab(activity, R.id.tab_rc_voice_ctrl);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.voiceLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.touchLayout).getVisibility());
		TestSupport.tab(activity, R.id.tab_rc_app_ctrl);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.appLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.voiceLayout).getVisibility());
		TestSupport.tab(activity, R.id.tab_rc_ctrl);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.skb_container).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.appLayout).getVisibility());
		// The ctrl tab hides the touch/mouse switch, and the input tab shows it again.
		assertEquals(View.GONE, activity.findViewById(R.id.ctrlSwitch).getVisibility());
		TestSupport.tab(activity, R.id.tab_rc_input);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.touchLayout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ctrlSwitch).getVisibility());
	}

	@Test
	public void theGameTabNeedsADeviceAndShowsWhyTheGameScreenClosed() throws Exception {
		mController = TestSupport.start(true);
		KeyboardActivity activity = mController.get();
		TestSupport.waitForSelector(0);
		ShadowDialog.getLatestDialog().dismiss();
		// With no device the game tab only shows the tip and starts nothing.
		activity.findViewById(R.id.tab_rc_gamecontrol).performClick();
		assertEquals("Choose a control device first", TestSupport.tipText());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		TestSupport.stopAll(mController);

		mTv = TestSupport.tv("Living room TV", "127.0.0.2");
		mController = TestSupport.startWith("Living room TV");
		activity = mController.get();
		// Going through the ctrl tab first lets the test check that this tab returns after the
		// game screen closes.
		TestSupport.tab(activity, R.id.tab_rc_ctrl);
		TestSupport.tab(activity, R.id.tab_rc_gamecontrol);
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(new ComponentName(activity, GameControlActivity.class), started.getComponent());
		// Sending DEVICE_LOST_ERROR back as the result must produce the matching toast.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
				new Intent().putExtra("result", GameControlActivity.DEVICE_LOST_ERROR));
		assertEquals("Game control closed: the device is gone", ShadowToast.getTextOfLatestToast());
		TestSupport.frames(activity); // the earlier tab comes back
		assertEquals(View.VISIBLE, activity.findViewById(R.id.skb_container).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.touchLayout).getVisibility());
	}

	@Test
	public void exitTabAndBackClose() throws Exception {
		mController = TestSupport.start(true);
		// The exit tab finishes without asking, unlike back.
		TestSupport.tab(mController.get(), R.id.tab_rc_exit);
		assertTrue(mController.get().isFinishing());
		TestSupport.stopAll(mController);

		mController = TestSupport.start(true);
		KeyboardActivity activity = mController.get();
		// Back, even with a null event, opens a confirmation and does not finish until its
		// positive button is pressed.
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(activity.isFinishing());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rotationKeepsTabAndTouchMode() throws Exception {
		mController = TestSupport.start(true);
		KeyboardActivity activity = mController.get();
		// Touch mode is set before rotating so that its survival can be checked.
		activity.findViewById(R.id.ctrlSwitch).performClick(); // touch mode
		TestSupport.tab(activity, R.id.tab_rc_ctrl);
		RuntimeEnvironment.setQualifiers("+land");
		// The same instance is asserted afterwards, so the activity takes the configuration change
		// itself rather than being recreated.
		mController.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		TestSupport.idle(); // the new views are laid out
		assertTrue(mController.get() == activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.skb_container).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.touchLayout).getVisibility());
		TestSupport.tab(activity, R.id.tab_rc_input);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.touchLayout).getVisibility());
		// After rotation, the input tab shows the touch pad with scrollH hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.scrollH).getVisibility());
	}

	@Test
	public void wimoMirroringOffersToStopAndGesturesFollowTheScreen() throws Exception {
		// A WiMo connection flagged in Settings.Global makes the screen open with the mirroring
		// dialog and gestures turned off.
		Settings.Global.putInt(mContext.getContentResolver(), "wimo_connected", 1);
		mController = TestSupport.start(true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("WiMo is mirroring", shadowOf(dialog).getTitle().toString());
		assertEquals(0, Settings.Global.getInt(mContext.getContentResolver(), "wimo_gesture_enabled"));
		// Choosing to stop mirroring clears the flag and lets the device search go ahead.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(0, Settings.Global.getInt(mContext.getContentResolver(), "wimo_connected"));
		assertNotNull(TestSupport.waitForSelector(0));
		// Pausing turns gestures back on.
		mController.pause();
		assertEquals(1, Settings.Global.getInt(mContext.getContentResolver(), "wimo_gesture_enabled"));
		TestSupport.stopAll(mController);

		Settings.Global.putInt(mContext.getContentResolver(), "wimo_connected", 1);
		mController = TestSupport.start(false);
		// Declining to stop mirroring finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertTrue(mController.get().isFinishing());
	}
}

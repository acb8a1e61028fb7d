/*
 * Robolectric tests of finding TV boxes and choosing one. Each test starts TvBox instances at
 * loopback addresses through TestSupport and launches KeyboardActivity. It then drives the device
 * selector dialog, the head button and the saved choice. The last test calls DeviceManager
 * directly and records its listener callbacks in order. setUp gets the loopback context before any
 * TV or activity starts, and tearDown passes all three stoppable fields to stopAll, including any
 * a test never set.
 */
package com.dortenia.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dortenia.remotecontrol.common.DeviceInfo;
import com.dortenia.remotecontrol.common.impl.DeviceManager;
import com.dortenia.remotecontrol.tv.TvBox;
import com.dortenia.remotecontrol.ui.DeviceSelector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	/**
	 * Set only by tests that need a TV; it is still handed to stopAll in tearDown when it stays
	 * null.
	 */
	private TvBox mLiving;
	private TvBox mBedroom;
	private ActivityController<KeyboardActivity> mController;
	/**
	 * Needed only by the DeviceManager test, which builds the manager on it.
	 */
	private Context mContext;

	@Before
	public void setUp() throws Exception {
		mContext = TestSupport.useLoopback();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopAll(mController, mLiving, mBedroom);
	}

	/**
	 * Reads the device names in adapter order by casting each item to DeviceInfo, so an assertion
	 * on the result checks both which devices are listed and their order.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((DeviceInfo) list.getAdapter().getItem(i)).getDeviceName());
		}
		return names;
	}

	@Test
	public void searchListsTheTvsByNameAndPickingOneSelectsIt() throws Exception {
		mLiving = TestSupport.tv("Living room TV", "127.0.0.2");
		mBedroom = TestSupport.tv("Bedroom TV", "127.0.0.3");
		mController = TestSupport.start(true);
		KeyboardActivity activity = mController.get();
		// Waits until both TVs are listed before cancelling, so cancel is pressed on a populated
		// dialog.
		TestSupport.waitForSelector(2);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancelSelectBtn).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the head button opens the selector again, on the devices already found
		activity.findViewById(R.id.deviceSpinner).performClick();
		ListView list = TestSupport.waitForSelector(2);
		// Bedroom comes first although Living room was started first, so the expected order is by
		// name, not by discovery.
		assertEquals(List.of("Bedroom TV", "Living room TV"), names(list));
		// Index 1 in that order is Living room TV; picking it closes the selector and puts the
		// name in the head with a trailing ▼.
		TestSupport.pick(activity, list, 1);
		assertEquals("Living room TV ▼", TestSupport.headText(activity));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theSavedDeviceIsCheckedAndSelectedAgainOrTheSelectorOpens() throws Exception {
		mLiving = TestSupport.tv("Living room TV", "127.0.0.2");
		// startWith selects and saves Living room TV; stopping only the activity leaves the TV
		// running for the next start.
		mController = TestSupport.startWith("Living room TV");
		TestSupport.stopAll(mController);

		// This start selects nothing, so the saved name has 5 s to reappear in the head, and no
		// selector may be showing.
		mController = TestSupport.start(false);
		final KeyboardActivity again = mController.get();
		assertTrue(TestSupport.waitUntil(() -> TestSupport.headText(again).contains("Living room TV"), 5000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be of another kind, so this fails only for a DeviceSelector that
		// is showing.
		assertFalse(dialog instanceof DeviceSelector && dialog.isShowing());
		// This time the TV is stopped too, so the saved device cannot answer on the next start.
		TestSupport.stopAll(mController, mLiving);

		mController = TestSupport.start(false);
		// With the saved TV gone, the selector opens and the head falls back to its prompt text.
		assertTrue(TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DeviceSelector
				&& ShadowDialog.getLatestDialog().isShowing(), 5000));
		assertEquals("Select a device ▼", TestSupport.headText(mController.get()));
	}

	@Test
	public void anActionNeedingADeviceShowsTheTipWithoutOne() throws Exception {
		mController = TestSupport.start(true);
		// With zero devices the selector is dismissed at once, leaving no device chosen.
		TestSupport.waitForSelector(0);
		ShadowDialog.getLatestDialog().dismiss();
		// Home needs a device, so instead of sending a key it shows the tip.
		mController.get().findViewById(R.id.ctrlhome).performClick();
		assertEquals("Choose a control device first", TestSupport.tipText());
	}

	@Test
	public void theSelectorSaysSoWhenTheTvLeavesOrNoneAnswers() throws Exception {
		mLiving = TestSupport.tv("Living room TV", "127.0.0.2");
		mController = TestSupport.start(true);
		TestSupport.waitForSelector(1);
		Dialog selector = ShadowDialog.getLatestDialog();
		// The message view is captured while the dialog is open so it can be watched after the TV
		// closes.
		final TextView message = (TextView) selector.findViewById(R.id.result_msg);
		mLiving.close();
		// The closed TV stops answering, and within 10 s the selector is expected to show the
		// empty-result message.
		assertTrue(TestSupport.waitUntil(() -> message.isShown(), 10000));
		assertEquals("No device found", message.getText().toString());

		selector.findViewById(R.id.refreshSelectBtn).performClick();
		// idleFor moves the main looper's clock 10 seconds ahead and runs whatever falls due, so
		// the refreshed search ends without a real wait; with no TV it still reports nothing
		// found.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(message.isShown());
		assertEquals("No device found", message.getText().toString());
	}

	/**
	 * The rules discovery rests on, through the manager the app uses.
	 */
	@Test
	public void renamedSilentAndClearedDevices() throws Exception {
		// Callbacks append here in arrival order, and the full list is compared later, so an extra
		// or missing event fails the test.
		final List<String> events = new ArrayList<String>();
		DeviceManager manager = DeviceManager.getInstance(mContext);
		// Add and update log the name while remove logs the address, so a removal can be checked
		// after the TV has gone.
		manager.addDeviceChangeListener(new DeviceManager.onDeviceChangeListener() {
			@Override
			public void DeviceUpdate(DeviceInfo device) {
				events.add("update " + device.getDeviceName());
			}

			@Override
			public void DeviceRemove(DeviceInfo device) {
				events.add("remove " + device.getDeviceAddress());
			}

			@Override
			public void DeviceAdd(DeviceInfo device) {
				events.add("add " + device.getDeviceName());
			}
		});
		// The manager must start before any search.
		assertTrue(manager.StartManager());
		mLiving = TestSupport.tv("Living room TV", "127.0.0.2");
		manager.searchDevice(true);
		assertTrue(TestSupport.waitUntil(() -> events.contains("add Living room TV"), 5000));

		// the same address under a new name is an update
		mLiving.close();
		mLiving = TestSupport.tv("Kitchen TV", "127.0.0.2");
		manager.searchDevice(false);
		assertTrue(TestSupport.waitUntil(() -> events.contains("update Kitchen TV"), 5000));
		assertEquals(1, manager.getDeviceList().size());

		// clearing the cache empties the list and reports nothing
		manager.searchDevice(true);
		// Waiting for exactly three events and one entry shows the rediscovery arrives as a fresh
		// add with no remove in between.
		assertTrue(TestSupport.waitUntil(() -> events.size() == 3 && manager.getDeviceList().size() == 1, 5000));
		assertEquals(List.of("add Living room TV", "update Kitchen TV", "add Kitchen TV"), events);

		// a device that stops answering the repeated search is removed
		mLiving.close();
		// No searchDevice call follows the close; up to 10 s is allowed for the manager to notice,
		// and the event carries the address.
		assertTrue(TestSupport.waitUntil(() -> events.contains("remove 127.0.0.2"), 10000));
		assertTrue(manager.getDeviceList().isEmpty());

		// A DeviceInfo whose address was never announced is not reported as existing.
		DeviceInfo silent = new DeviceInfo();
		silent.setDeviceAddress("127.0.0.9");
		assertFalse(manager.isDeviceExist(silent));
	}
}

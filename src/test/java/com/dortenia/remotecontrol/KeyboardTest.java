/*
 * Robolectric tests of the on-screen keyboards. The first three open KeyboardActivity with a
 * selected TvBox, tap keys at fractions of the keyboard's size and check the key lines the TV
 * logs. The last two drive InputModeSwitcher and SkbContainer directly, with no activity or TV.
 * Only the activity tests call startWithTv, so tearDown may receive null fields.
 */
package com.dortenia.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.dortenia.remotecontrol.model.SoftKey;
import com.dortenia.remotecontrol.tv.TvBox;
import com.dortenia.remotecontrol.ui.SkbContainer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The soft keyboard and the remote-control keyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
	private TvBox mTv;
	private ActivityController<KeyboardActivity> mController;

	@After
	public void tearDown() throws Exception {
		TestSupport.stopAll(mController, mTv);
	}

	/**
	 * Loopback setup, a running TV and a screen with it selected must all exist before any tap,
	 * because taps are checked against the TV's log.
	 */
	private KeyboardActivity startWithTv() throws Exception {
		TestSupport.useLoopback();
		mTv = TestSupport.tv("Living room TV", "127.0.0.2");
		mController = TestSupport.startWith("Living room TV");
		return mController.get();
	}

	/**
	 * Taps the key at that share of the keyboard's width and height.
	 */
	private static void tap(View keyboard, float x, float y) {
		// Press and release at the same point, converted from shares to pixels; the keyboard must
		// already be laid out, since a zero width or height puts every tap at the corner.
		ControlTest.touch(keyboard, MotionEvent.ACTION_DOWN, x * keyboard.getWidth(), y * keyboard.getHeight());
		ControlTest.touch(keyboard, MotionEvent.ACTION_UP, x * keyboard.getWidth(), y * keyboard.getHeight());
	}

	@Test
	public void shiftTurnsCapsOnAndOff() throws Exception {
		KeyboardActivity activity = startWithTv();
		activity.findViewById(R.id.ctrlSKBBtn).performClick();
		// The condition never becomes true, so this only waits 100 ms for the keyboard to appear;
		// the result is ignored.
		TestSupport.waitUntil(() -> false, 100);
		View keyboard = activity.findViewById(R.id.skb_container);
		assertTrue(keyboard.getHeight() > 0);
		tap(keyboard, 0.075f, 2.5f / 4);   // shift
		tap(keyboard, 5.5f / 9, 1.5f / 4); // h
		// Code 36 is KEYCODE_H and caps=true shows shift applied; after the second shift, i (code
		// 37) goes out with caps off.
		assertNotNull(TestSupport.waitForLine(mTv, "key code=36 longPress=false caps=true"));
		tap(keyboard, 0.075f, 2.5f / 4);   // shift
		tap(keyboard, 7.5f / 10, 0.5f / 4); // i
		assertNotNull(TestSupport.waitForLine(mTv, "key code=37 longPress=false caps=false"));
	}

	@Test
	public void aRemoteControlKeySendsItsCode() throws Exception {
		KeyboardActivity activity = startWithTv();
		TestSupport.tab(activity, R.id.tab_rc_ctrl);
		TestSupport.waitUntil(() -> false, 100);
		View keyboard = activity.findViewById(R.id.skb_container);
		// The remote tab hides the touch pad.
		assertEquals(View.GONE, activity.findViewById(R.id.touchLayout).getVisibility());
		tap(keyboard, 1f / 8, 1f / 10);  // Power, first of four in the first row
		tap(keyboard, 9f / 10, 9f / 10); // Stop, fifth of five in the last row
		assertNotNull(TestSupport.waitForLine(mTv, "key code=26 "));
		assertNotNull(TestSupport.waitForLine(mTv, "key code=86 "));
	}

	@Test
	public void theCtrlSwitchKeyShowsTheDirectionPad() throws Exception {
		KeyboardActivity activity = startWithTv();
		activity.findViewById(R.id.ctrlSKBBtn).performClick();
		TestSupport.waitUntil(() -> false, 100);
		tap(activity.findViewById(R.id.skb_container), 2.25f / 10.5f, 3.5f / 4); // -88
		// The key swaps the touch pad for the direction pad, whose OK and Left buttons send 23 and
		// 21.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.orientationZone).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.touchLayout).getVisibility());
		activity.findViewById(R.id.ctrlOk).performClick();
		activity.findViewById(R.id.ctrlLeft).performClick();
		assertNotNull(TestSupport.waitForLine(mTv, "key code=23 "));
		assertNotNull(TestSupport.waitForLine(mTv, "key code=21 "));

		// the touch/mouse switch button brings the touch pad back
		activity.findViewById(R.id.ctrlSwitch).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.touchLayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.orientationZone).getVisibility());
	}

	@Test
	public void modesMapToTheirKeyboardsAndSymbolPagesCycle() {
		// Built with null, the switcher starts on the qwerty layout.
		InputModeSwitcher switcher = new InputModeSwitcher(null);
		assertEquals(R.xml.skb_qwerty, switcher.getSkbLayout());
		switcher.switchModeForUserKey(InputModeSwitcher.USERDEF_KEYCODE_SHIFT);
		assertEquals(304087040, switcher.getInputMode());
		switcher.switchModeForUserKey(InputModeSwitcher.USERDEF_KEYCODE_SYMBOL);
		assertEquals(R.xml.skb_sym1, switcher.getSkbLayout());
		// More-symbols flips between the two symbol pages: sym1, then sym2, then sym1.
		switcher.switchModeForUserKey(InputModeSwitcher.USERDEF_KEYCODE_MORE_SYMBOL);
		assertEquals(R.xml.skb_sym2, switcher.getSkbLayout());
		switcher.switchModeForUserKey(InputModeSwitcher.USERDEF_KEYCODE_MORE_SYMBOL);
		assertEquals(R.xml.skb_sym1, switcher.getSkbLayout());
		// a remote tab and back keeps the input tab's page
		switcher.setAsRemoteCtrlMode();
		assertEquals(R.xml.skb_remotectrl, switcher.getSkbLayout());
		switcher.setAsRemoteVoiceCtrlMode();
		// The voice and app tabs have no keyboard, so their layout id is 0.
		assertEquals(0, switcher.getSkbLayout());
		switcher.setAsRemoteAppCtrlMode();
		assertEquals(0, switcher.getSkbLayout());
		switcher.setAsRemoteInputMode();
		assertEquals(R.xml.skb_sym1, switcher.getSkbLayout());
		// The symbol key on a symbol page returns to lower-case English.
		switcher.switchModeForUserKey(InputModeSwitcher.USERDEF_KEYCODE_SYMBOL);
		assertEquals(InputModeSwitcher.MODE_SKB_ENGLISH_LOWER, switcher.getInputMode());

		// takeCtrlSwitch reports a ctrl-switch press once: null before any press, FALSE after the
		// key, then null again because reading clears it.
		assertNull(switcher.takeCtrlSwitch());
		switcher.switchModeForUserKey(InputModeSwitcher.USERDEF_KEYCODE_CTRL_SWITCH);
		assertEquals(Boolean.FALSE, switcher.takeCtrlSwitch());
		assertNull(switcher.takeCtrlSwitch());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void everyKeyboardLoadsWithKeysThatDoNotOverlap() throws Exception {
		InputModeSwitcher switcher = new InputModeSwitcher(null);
		// The container is built on the application with no attribute set; updateInputMode loads
		// the layout the switcher currently names into mKeys.
		SkbContainer container = new SkbContainer(RuntimeEnvironment.getApplication(), null);
		container.setInputModeSwitcher(switcher);
		Field keys = SkbContainer.class.getDeclaredField("mKeys");
		keys.setAccessible(true);
		// Four states in order: input tab, remote tab, back to input then key -2, then key -3 on
		// top of that. Each builds on the switcher state left by the one before.
		Runnable[] modes = {switcher::setAsRemoteInputMode, switcher::setAsRemoteCtrlMode,
				() -> { switcher.setAsRemoteInputMode(); switcher.switchModeForUserKey(-2); },
				() -> switcher.switchModeForUserKey(-3)};
		Set<Integer> codes = new HashSet<Integer>();
		for (Runnable mode : modes) {
			mode.run();
			container.updateInputMode();
			List<SoftKey> list = (List<SoftKey>) keys.get(container);
			// At least 15 keys, so a layout that loaded empty or partly is caught.
			assertTrue(list.size() >= 15);
			for (SoftKey a : list) {
				codes.add(a.getKeyCode());
				for (SoftKey b : list) {
					// intersect shrinks the copy to the shared area and returns false when there
					// is none; an area under 1e-6 lets neighbouring keys share an edge.
					RectF overlap = new RectF(a.mBounds);
					assertTrue(a == b || !overlap.intersect(b.mBounds) || overlap.width() * overlap.height() < 1e-6);
				}
			}
		}
		// Codes are gathered over all four layouts, so each needs to appear on only one of them;
		// the list includes the negative switcher keys used above.
		assertTrue(codes.containsAll(List.of(-1, -2, -3, -88, 62, 67, 66, 26, 164, 84, 82, 4, 3, 24, 25, 168, 169, 19, 20, 21, 22, 23, 85, 86, 87, 88, 92, 93)));
	}
}

package com.dortenia.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dortenia.remotecontrol.tv.TvBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The touch pad tab: what its touches, scroll bars and buttons tell the TV.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
	private TvBox mTv;
	private ActivityController<KeyboardActivity> mController;
	private KeyboardActivity mActivity;

	@Before
	public void setUp() throws Exception {
		TestSupport.useLoopback();
		mTv = TestSupport.tv("Living room TV", "127.0.0.2");
		mController = TestSupport.startWith("Living room TV");
		mActivity = mController.get();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.stopAll(mController, mTv);
	}

	/**
	 * Builds a single-pointer event whose down time equals its event time and sends it through the
	 * view's full touch path; recycle returns the event to the pool afterwards.
	 */
	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void aDragOnTheTouchPadReachesTheTvAsMotionEvents() throws Exception {
		View pad = mActivity.findViewById(R.id.touchZone);
		touch(pad, MotionEvent.ACTION_DOWN, 10, 20);
		touch(pad, MotionEvent.ACTION_MOVE, 30, 25);
		touch(pad, MotionEvent.ACTION_UP, 30, 25);
		// The request also carries the pad's measured size, so the expected lines are built from
		// it.
		String zone = " touchMode=false zone=" + pad.getWidth() + "x" + pad.getHeight();
		// The action codes are MotionEvent's: 0 down, 2 move, 1 up; positions pass through
		// unchanged.
		assertNotNull(TestSupport.waitForLine(mTv, "motion action=0" + zone + " pointers= 0:(10.0,20.0)"));
		assertNotNull(TestSupport.waitForLine(mTv, "motion action=2" + zone + " pointers= 0:(30.0,25.0)"));
		assertNotNull(TestSupport.waitForLine(mTv, "motion action=1" + zone));
	}

	@Test
	public void aScrollBarDragReachesTheTvAsScrollEvents() throws Exception {
		View bar = mActivity.findViewById(R.id.scrollH);
		touch(bar, MotionEvent.ACTION_DOWN, 40, 5);
		touch(bar, MotionEvent.ACTION_MOVE, 55, 5);
		// The offset is the move from the down point, 55 - 40 = 15.0, and the bar length sent is
		// the bar's width; 1 is the orientation the horizontal bar sends.
		assertNotNull(TestSupport.waitForLine(mTv, "scroll orientation=1 offset=15.0 bar=" + bar.getWidth() + " action=2"));
	}

	@Test
	public void rightClickHomeAndRecentSendTheirKeys() throws Exception {
		mActivity.findViewById(R.id.rightClickBtn).performClick();
		mActivity.findViewById(R.id.ctrlhome).performClick();
		mActivity.findViewById(R.id.ctrlRecentapp).performClick();
		// 4 and 3 are Android's KEYCODE_BACK and KEYCODE_HOME, so a right click goes out as back.
		assertNotNull(TestSupport.waitForLine(mTv, "key code=4 longPress=false caps=false"));
		assertNotNull(TestSupport.waitForLine(mTv, "key code=3 longPress=false caps=false"));
		assertNotNull(TestSupport.waitForLine(mTv, "key code=239 longPress=false caps=false"));
	}

	@Test
	public void theSwitchButtonTogglesTouchAndMouseMode() throws Exception {
		View bars = mActivity.findViewById(R.id.scrollH);
		// The first click switches to touch mode: the scroll bars go away and touches are sent
		// with touchMode=true.
		mActivity.findViewById(R.id.ctrlSwitch).performClick();
		assertEquals("Touch mode", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, bars.getVisibility());
		assertEquals("Touch as on the TV screen", ((TextView) mActivity.findViewById(R.id.touchzone_tip0)).getText().toString());
		View pad = mActivity.findViewById(R.id.touchZone);
		touch(pad, MotionEvent.ACTION_DOWN, 10, 20);
		assertNotNull(TestSupport.waitForLine(mTv, "motion action=0 touchMode=true"));

		// A second click returns to mouse mode and shows the bars again.
		mActivity.findViewById(R.id.ctrlSwitch).performClick();
		assertEquals("Mouse mode", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, bars.getVisibility());
	}
}

package com.dortenia.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.dortenia.remotecontrol.tv.TvBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The voice tab: each button opens the recogniser, and what is heard goes to the TV.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	private TvBox mTv;
	private ActivityController<KeyboardActivity> mController;

	@Before
	public void setUp() throws Exception {
		// Resets the app's single DeviceManager and points device searches at the loopback
		// broadcast.
		TestSupport.useLoopback();
	}

	@After
	public void tearDown() throws Exception {
		// Destroys the activity, stops the manager and closes the TV, freeing the fixed ports for
		// the next test.
		TestSupport.stopAll(mController, mTv);
	}

	/**
	 * Says the phrase into the recogniser the button opened.
	 */
	private static void say(String phrase) {
		AlertDialog recogniser = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(recogniser).getView()).setText(phrase);
		recogniser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	@Test
	public void aPhraseGoesToTheTvAsTheButtonsRequestAndHomeSendsTheKey() throws Exception {
		mTv = TestSupport.tv("Living room TV", "127.0.0.2");
		mController = TestSupport.startWith("Living room TV");
		KeyboardActivity activity = mController.get();
		TestSupport.tab(activity, R.id.tab_rc_voice_ctrl);
		activity.findViewById(R.id.voiceCtrStartBtn).performClick();
		say("Open the weather。");
		// "Open the weather。" arrives as "open the weather", so the phrase is lower-cased and the
		// trailing full-width stop is dropped before sending.
		assertNotNull(TestSupport.waitForLine(mTv, "voice type=1 text=open the weather"));
		activity.findViewById(R.id.voiceCtrCloseBtn).performClick();
		say("the video");
		assertNotNull(TestSupport.waitForLine(mTv, "voice type=2 text=the video"));
		activity.findViewById(R.id.voiceCtrTVBtn).performClick();
		say("Go home");
		activity.findViewById(R.id.returnVoiceBtn).performClick();
		// The trailing space keeps "key code=3" from matching a code such as 30.
		assertNotNull(TestSupport.waitForLine(mTv, "key code=3 "));
		assertNotNull(TestSupport.waitForLine(mTv, "key code=4 "));
		// "Go home" after the TV button must reach the TV only as key code 3, never as voice text.
		for (String line : mTv.lines()) {
			assertTrue(line, !line.contains("home"));
		}
	}

	@Test
	public void withoutADeviceTheButtonsShowTheTipAndSendNothing() throws Exception {
		mTv = TestSupport.tv("Living room TV", "127.0.0.2");
		mController = TestSupport.start(true);
		KeyboardActivity activity = mController.get();
		TestSupport.waitForSelector(1);
		// Cancelling the selector leaves no device chosen.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancelSelectBtn).performClick();
		TestSupport.tab(activity, R.id.tab_rc_voice_ctrl);
		// Each voice button must leave this dialog as the latest one, showing that no recogniser
		// opened.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		for (int button : new int[] {R.id.voiceCtrStartBtn, R.id.voiceCtrCloseBtn, R.id.voiceCtrTVBtn, R.id.homeVoiceBtn}) {
			activity.findViewById(button).performClick();
			assertEquals("Choose a control device first", TestSupport.tipText());
		}
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);
		// This waits long enough for a stray datagram to have been printed.
		Thread.sleep(300);
		assertTrue(mTv.lines().isEmpty());
	}
}

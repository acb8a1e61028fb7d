/*
 * Robolectric tests of GameControlActivity talking to a TvBox. setUp selects the TV on
 * KeyboardActivity, clicks the game tab and keeps the intent that tab starts. It then sets
 * landscape qualifiers, so each game screen built later from that intent opens in landscape. Tests
 * build the screen with openGame, reach its widgets by reflection on mMultiTouchViewList, and
 * drive them with synthetic MotionEvents or direct OnTouchEvent calls. They check the lines the TV
 * logs through TestSupport.waitForLine, and reopenGame destroys and rebuilds the screen to show
 * what was saved.
 */
package com.dortenia.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortenia.remotecontrol.gamecontrol.GameControlActivity;
import com.dortenia.remotecontrol.gamecontrol.ui.DpadButton;
import com.dortenia.remotecontrol.gamecontrol.ui.Rudder;
import com.dortenia.remotecontrol.tv.TvBox;
import com.dortenia.remotecontrol.utils.MathUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;

/**
 * The game screen, opened from the main screen's game tab with a TV selected.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private TvBox mTv;
	private ActivityController<KeyboardActivity> mMain;
	private ActivityController<GameControlActivity> mGame;
	/**
	 * Taken once in setUp from the main screen's start-for-result request, so every openGame
	 * launches the screen the game tab would.
	 */
	private Intent mGameIntent;

	@Before
	public void setUp() throws Exception {
		TestSupport.useLoopback();
		mTv = TestSupport.tv("Living room TV", "127.0.0.2");
		mMain = TestSupport.startWith("Living room TV");
		TestSupport.tab(mMain.get(), R.id.tab_rc_gamecontrol);
		mGameIntent = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
		// Set after the main screen has started, so only the game screens built later get
		// landscape.
		RuntimeEnvironment.setQualifiers("+land");
	}

	@After
	public void tearDown() throws Exception {
		// The guard skips a screen already destroyed; a screen that only called finish is still
		// torn down here.
		if (mGame != null && !mGame.get().isDestroyed()) {
			mGame.pause().stop().destroy();
		}
		TestSupport.stopAll(mMain, mTv);
	}

	/**
	 * setup runs create through resume and a first layout; idling afterwards lets posted work run
	 * so widget sizes and places are ready for the tests.
	 */
	private GameControlActivity openGame() {
		mGame = Robolectric.buildActivity(GameControlActivity.class, mGameIntent).setup();
		TestSupport.idle();
		return mGame.get();
	}

	private GameControlActivity reopenGame() {
		mGame.pause().stop().destroy();
		return openGame();
	}

	/**
	 * Index into the activity's private widget array; tests use 0 to 10, with 8 cast to DpadButton
	 * and 9 to Rudder.
	 */
	private static View widget(GameControlActivity game, int index) throws Exception {
		Field list = GameControlActivity.class.getDeclaredField("mMultiTouchViewList");
		list.setAccessible(true);
		return (View) ((Object[]) list.get(game))[index];
	}

	/**
	 * Screen coordinates of the view's middle, halved in integers; dispatchTouchEvent receives
	 * them as raw positions.
	 */
	private static Point centre(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return new Point(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
	}

	/**
	 * Builds one event with a pointer per point, each pointer id equal to its position; for
	 * pointer actions the caller puts the pointer index in the upper bits of action. Meta and
	 * button state, device, edge flags, source and flags are 0, and both precisions are 1.
	 */
	private static MotionEvent event(int action, Point... points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i].x;
			coords[i].y = points[i].y;
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void oneAndTwoFingerTouchesOnWidgetsReachTheTvAsJoystickEvents() throws Exception {
		GameControlActivity game = openGame();
		View a = widget(game, 0);
		Point onA = centre(a);
		Point onDpad = centre(widget(game, 8));
		game.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, onA));
		// A touch at the widget's exact centre is expected to log (0.0,0.0) and the widget's width
		// as its size.
		assertNotNull(TestSupport.waitForLine(mTv, "joystick action=0 pointers= widget 0 pointer 0 (0.0,0.0) size " + a.getWidth()));
		// ACTION_POINTER_DOWN is 5, and 1 << 8 puts pointer index 1 in the index bits: 5 + 256 =
		// 261, the action the TV line must show, with pointer 1 on the d-pad, widget 8.
		game.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, onA, onDpad));
		assertNotNull(TestSupport.waitForLine(mTv, "joystick action=261 pointers= widget 0 pointer 0 (0.0,0.0) size "
				+ a.getWidth() + " widget 8 pointer 1"));
		// Likewise ACTION_POINTER_UP 6 + 256 = 262; the final ACTION_UP, value 1, carries only the
		// first pointer.
		game.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | 1 << 8, onA, onDpad));
		game.dispatchTouchEvent(event(MotionEvent.ACTION_UP, onA));
		assertNotNull(TestSupport.waitForLine(mTv, "joystick action=262 pointers= widget 0"));
		assertNotNull(TestSupport.waitForLine(mTv, "joystick action=1 pointers= widget 0"));
	}

	@Test
	public void defaultPlacesLieApartOnTheScreenAndEachWidgetAnswersAtItsCentre() throws Exception {
		GameControlActivity game = openGame();
		Rect screen = new Rect(0, 0, game.getResources().getDisplayMetrics().widthPixels,
				game.getResources().getDisplayMetrics().heightPixels);
		// Eleven widgets, indices 0 to 10.
		Rect[] places = new Rect[11];
		for (int i = 0; i < places.length; i++) {
			View view = widget(game, i);
			places[i] = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			assertTrue("widget " + i + " at " + places[i], screen.contains(places[i]));
			// Each new rectangle is compared only with earlier ones, so every pair is checked
			// exactly once.
			for (int j = 0; j < i; j++) {
				assertFalse("widgets " + j + " and " + i, Rect.intersects(places[j], places[i]));
			}
			// Each centre tap must reach the TV as an action 0 line naming widget i, so no
			// neighbour takes a touch aimed at this widget's middle.
			game.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, centre(view)));
			game.dispatchTouchEvent(event(MotionEvent.ACTION_UP, centre(view)));
			assertNotNull(TestSupport.waitForLine(mTv, "joystick action=0 pointers= widget " + i + " pointer"));
		}
	}

	@Test
	public void aTappedWidgetStaysAndADraggedOneKeepsItsPlaceAfterRelayout() throws Exception {
		GameControlActivity game = openGame();
		// The relayout button puts the widgets into the edit mode in which a drag moves them.
		game.findViewById(R.id.relayout).performClick();
		for (int index : new int[] {0, 8, 9}) { // a button, the d-pad, a stick
			View view = widget(game, index);
			int left = view.getLeft();
			int top = view.getTop();
			// A press and release with no movement must leave the margins equal to the widget's
			// current left and top.
			ControlTest.touch(view, MotionEvent.ACTION_DOWN, 10, 10);
			ControlTest.touch(view, MotionEvent.ACTION_UP, 10, 10);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
			assertEquals("widget " + index, left, params.leftMargin);
			assertEquals("widget " + index, top, params.topMargin);
		}
		View a = widget(game, 0);
		ControlTest.touch(a, MotionEvent.ACTION_DOWN, 10, 10);
		// The move goes 100 right and 60 down from the press, the same values the saved margins
		// show after reopening.
		ControlTest.touch(a, MotionEvent.ACTION_MOVE, 110, 70);
		ControlTest.touch(a, MotionEvent.ACTION_UP, 110, 70);
		// A second relayout click leaves edit mode, checked through isEditable.
		game.findViewById(R.id.relayout).performClick();
		assertFalse(((com.dortenia.remotecontrol.gamecontrol.MultiTouchView) a).isEditable());

		// Rebuilding from the same intent shows the dragged place was stored, not just held by the
		// old view.
		game = reopenGame();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) widget(game, 0).getLayoutParams();
		assertEquals(100, params.leftMargin);
		assertEquals(60, params.topMargin);
	}

	@Test
	public void aSettingsRowHidesItsWidgetAndThatIsSaved() throws Exception {
		GameControlActivity game = openGame();
		game.findViewById(R.id.setting).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = (ListView) dialog.findViewById(R.id.widgetlist);
		// Row 9 is built straight from the adapter with no convertView, so its text reflects the
		// adapter's current state.
		View row = rows.getAdapter().getView(9, null, rows);
		assertEquals("Left stick", ((TextView) row.findViewById(R.id.widgetname)).getText().toString());
		// The click hides widget 9 at once, and the row is built again to read its new status.
		rows.performItemClick(row, 9, 9);
		assertEquals(View.GONE, widget(game, 9).getVisibility());
		row = rows.getAdapter().getView(9, null, rows);
		assertEquals("Hidden", ((TextView) row.findViewById(R.id.widgetstatus)).getText().toString());

		game = reopenGame();
		assertEquals(View.GONE, widget(game, 9).getVisibility());
		// Widget 10 stays visible after the reopen, so only the clicked row's widget was saved as
		// hidden.
		assertEquals(View.VISIBLE, widget(game, 10).getVisibility());
	}

	@Test
	public void theGsensorButtonStreamsSensorEvents() throws Exception {
		// The accelerometer is registered before the screen opens, and the gsensor button is then
		// visible; no gyroscope is added, and its button is hidden.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		GameControlActivity game = openGame();
		assertEquals(View.VISIBLE, game.findViewById(R.id.gsensorbtn).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.gyroscopebtn).getVisibility());
		game.findViewById(R.id.gsensorbtn).performClick();
		// type=1 matches Sensor.TYPE_ACCELEROMETER. The first click sends command 1, each reading
		// goes out as command 0 with its values, and the second click sends command 2.
		assertNotNull(TestSupport.waitForLine(mTv, "sensor type=1 command=1"));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0.5f, -1f, 9.5f}).setTimestamp(1).build());
		assertNotNull(TestSupport.waitForLine(mTv, "sensor type=1 command=0 values=[0.5, -1.0, 9.5]"));
		game.findViewById(R.id.gsensorbtn).performClick();
		assertNotNull(TestSupport.waitForLine(mTv, "sensor type=1 command=2"));
	}

	@Test
	public void theTouchPadScrollBarsAndButtonsWorkAsOnTheMainScreen() throws Exception {
		GameControlActivity game = openGame();
		View pad = game.findViewById(R.id.touchzone);
		ControlTest.touch(pad, MotionEvent.ACTION_DOWN, 5, 6);
		// action=0 is ACTION_DOWN, and the line also carries the touch zone's width and height.
		assertNotNull(TestSupport.waitForLine(mTv, "motion action=0 touchMode=false zone=" + pad.getWidth() + "x" + pad.getHeight()));
		View bar = game.findViewById(R.id.scrollV);
		ControlTest.touch(bar, MotionEvent.ACTION_DOWN, 2, 10);
		ControlTest.touch(bar, MotionEvent.ACTION_MOVE, 2, 30);
		// Dragging the vertical bar down 20 pixels, from 10 to 30, is expected to give offset
		// -20.0, action 2 (ACTION_MOVE) and the bar's height.
		assertNotNull(TestSupport.waitForLine(mTv, "scroll orientation=0 offset=-20.0 bar=" + bar.getHeight() + " action=2"));
		game.findViewById(R.id.ctrlhome).performClick();
		game.findViewById(R.id.ctrlRecentapp).performClick();
		// Home is expected to send key code 3 and the recent-apps button 239.
		assertNotNull(TestSupport.waitForLine(mTv, "key code=3 "));
		assertNotNull(TestSupport.waitForLine(mTv, "key code=239 "));
	}

	@Test
	public void backLostDeviceAndLostNetworkCloseWithTheirResult() throws Exception {
		GameControlActivity game = openGame();
		// A null KeyEvent is enough for the back path; the extra is read with default -1, so a
		// missing result fails.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(game.isFinishing());
		assertEquals(GameControlActivity.NO_ERROR, shadowOf(game).getResultIntent().getIntExtra("result", -1));

		game = reopenGame();
		// Losing the network and broadcasting the change closes the screen with NETWORK_ERROR
		// instead.
		TestSupport.noNetwork();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.idle();
		assertTrue(game.isFinishing());
		assertEquals(GameControlActivity.NETWORK_ERROR, shadowOf(game).getResultIntent().getIntExtra("result", -1));
	}

	@Test
	public void aSilentTvClosesTheGameScreen() throws Exception {
		final GameControlActivity game = openGame();
		mTv.close();
		// Up to 10 s is allowed for the screen to notice the closed TV and finish.
		assertTrue(TestSupport.waitUntil(game::isFinishing, 10000));
		assertEquals(GameControlActivity.DEVICE_LOST_ERROR, shadowOf(game).getResultIntent().getIntExtra("result", -1));
	}

	@Test
	public void dpadDirectionsStickClampAndSmallScreens() throws Exception {
		GameControlActivity game = openGame();
		DpadButton dpad = (DpadButton) widget(game, 8);
		Field direction = DpadButton.class.getDeclaredField("mDirection");
		direction.setAccessible(true);
		// r is half the d-pad width. The touches sit an eighth of r in from the top, left, bottom
		// and right edges on the midlines, then just off centre, then on the diagonal. With width
		// 200, r = 100 and the points are (100,12), (12,100), (100,188), (188,100), (112,100) and
		// (25,25).
		int r = dpad.getWidth() / 2;
		int[][] touches = { {r, r / 8}, {r / 8, r}, {r, 2 * r - r / 8}, {2 * r - r / 8, r}, {r + r / 8, r}, {r / 4, r / 4} };
		int[] expected = {1, 2, 3, 4, 0, 0}; // top, left, bottom, right, dead centre, diagonal
		for (int i = 0; i < touches.length; i++) {
			dpad.OnTouchEvent(MotionEvent.ACTION_MOVE, touches[i][0], touches[i][1]);
			assertEquals("touch " + i, expected[i], direction.getInt(dpad));
		}
		// Releasing, even over the top arm, resets the direction to 0.
		dpad.OnTouchEvent(MotionEvent.ACTION_UP, r, r / 8);
		assertEquals(0, direction.getInt(dpad));

		Rudder stick = (Rudder) widget(game, 9);
		Field knob = Rudder.class.getDeclaredField("mRockerPosition");
		Field centre = Rudder.class.getDeclaredField("mCtrlPoint");
		Field max = Rudder.class.getDeclaredField("mRudderMaxRadius");
		knob.setAccessible(true);
		centre.setAccessible(true);
		max.setAccessible(true);
		Point c = (Point) centre.get(stick);
		stick.OnTouchEvent(MotionEvent.ACTION_DOWN, c.x, c.y);
		// A move 500 pixels right and down, far past the edge, must leave the knob on the maximum
		// radius within 1.5 pixels and in that quadrant.
		stick.OnTouchEvent(MotionEvent.ACTION_MOVE, c.x + 500, c.y + 500);
		Point k = (Point) knob.get(stick);
		assertEquals(max.getFloat(stick), MathUtils.getLength(c.x, c.y, k.x, k.y), 1.5f);
		assertTrue(k.x > c.x && k.y > c.y);
		// The x offset divided by 500 must equal 1, tying it to the finger's 500-pixel move rather
		// than the clamped knob.
		assertEquals(1, stick.getOffsetX() / 500, 0);

		// Width on the full-size screen, kept for comparison with the small one.
		int fullSize = widget(game, 0).getLayoutParams().width;
		mGame.pause().stop().destroy();
		// Clearing the gamecontrol preferences drops what the first screen stored, so the small
		// screen starts from its own defaults.
		game.getSharedPreferences("gamecontrol", Context.MODE_PRIVATE).edit().clear().commit();
		// On a 240 by 160 dp landscape screen, widget 0 must get a narrower layout width than
		// before.
		RuntimeEnvironment.setQualifiers("w240dp-h160dp-land");
		game = openGame();
		assertTrue(widget(game, 0).getLayoutParams().width < fullSize);
	}
}

package com.dortenia.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dortenia.remotecontrol.tv.TvBox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The apps tab. The app list arrives on port 28838, at the address the app names in its request.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {
	/**
	 * Kept in fields so that tearDown stops both the TV and the activity even when a test fails.
	 */
	private TvBox mTv;
	private ActivityController<KeyboardActivity> mController;

	@After
	public void tearDown() throws Exception {
		TestSupport.stopAll(mController, mTv);
	}

	@Test
	public void refreshFillsTheGridAndTappingAnAppLaunchesIt() throws Exception {
		TestSupport.useLoopback();
		mTv = TestSupport.tv("Living room TV", "127.0.0.2", "Weather=com.example.weather", "Video=com.example.video");
		mController = TestSupport.startWith("Living room TV");
		KeyboardActivity activity = mController.get();
		TestSupport.tab(activity, R.id.tab_rc_app_ctrl);
		final GridView grid = (GridView) activity.findViewById(R.id.AppsGridview);
		activity.findViewById(R.id.refreshBtn).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
		// The list arrives over a socket some time after the click, so the test polls for two grid
		// items.
		assertTrue(TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 2, 5000));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
		String request = TestSupport.waitForLine(mTv, "voice type=4 text=");
		// The text after "text=" in the type-4 request is the address the list goes to, and the TV
		// must report sending both apps there.
		assertNotNull(TestSupport.waitForLine(mTv, "sent 2 apps to " + request.substring(request.indexOf("text=") + 5)));

		// Position 1 is Video, the second app the TV lists, so the grid keeps the TV's order.
		View item = grid.getAdapter().getView(1, null, grid);
		assertEquals("Video", ((TextView) item.findViewById(R.id.itemText)).getText().toString());
		grid.performItemClick(item, 1, 1);
		assertNotNull(TestSupport.waitForLine(mTv, "launch com.example.video"));
	}

	@Test
	public void theListReachesTheAppOpenedAgainAfterExit() throws Exception {
		TestSupport.useLoopback();
		mTv = TestSupport.tv("Living room TV", "127.0.0.2", "Weather=com.example.weather", "Video=com.example.video");
		mController = TestSupport.startWith("Living room TV");
		TestSupport.tab(mController.get(), R.id.tab_rc_exit);
		// Stopped here and reassigned below, so tearDown stops the second activity.
		TestSupport.stopAll(mController);

		mController = TestSupport.start(true); // the saved TV is selected again, which asks for its apps
		KeyboardActivity again = mController.get();
		TestSupport.tab(again, R.id.tab_rc_app_ctrl);
		final GridView grid = (GridView) again.findViewById(R.id.AppsGridview);
		assertTrue(TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 2, 5000));
	}

	@Test
	public void theListenerOutlastsAHeldPortADroppedConnectionAndAListOfOtherThings() throws Exception {
		TestSupport.useLoopback();
		mTv = TestSupport.tv("Living room TV", "127.0.0.2", "Weather=com.example.weather", "Video=com.example.video");
		ServerSocket held = new ServerSocket(TvBox.APP_LIST_PORT); // another program has the port at the start
		mController = TestSupport.startWith("Living room TV");
		final KeyboardActivity activity = mController.get();
		assertNotNull(TestSupport.waitForLine(mTv, "sent 2 apps")); // the list of the selection went to the held port
		held.close();
		// After the port is freed, the test waits through reflection for the activity's ss field
		// to become non-null.
		final Field listening = KeyboardActivity.class.getDeclaredField("ss");
		listening.setAccessible(true);
		assertTrue(TestSupport.waitUntil(() -> listening.get(activity) != null, 5000));

		// First a connection that sends nothing, then one that sends a serialized list of Integers
		// instead of app entries.
		new Socket(TestSupport.PHONE_ADDRESS, TvBox.APP_LIST_PORT).close();
		ByteArrayOutputStream numbers = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(numbers);
		out.writeObject(new ArrayList<Object>(List.of(1, 2, 3)));
		out.flush();
		try (Socket peer = new Socket(TestSupport.PHONE_ADDRESS, TvBox.APP_LIST_PORT)) {
			peer.setSoTimeout(5000);
			peer.getOutputStream().write(numbers.toByteArray());
			try {
				peer.getInputStream().read(); // returns once the app has closed it
			} catch (IOException reset) {
			}
		}
		TestSupport.tab(activity, R.id.tab_rc_app_ctrl);
		final GridView grid = (GridView) activity.findViewById(R.id.AppsGridview);
		// Neither connection put anything in the grid.
		assertEquals(0, grid.getAdapter().getCount());

		activity.findViewById(R.id.refreshBtn).performClick();
		// A refresh after both still fills the grid, so lists are still accepted.
		assertTrue(TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 2, 5000));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
	}
}

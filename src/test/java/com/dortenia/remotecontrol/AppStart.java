package com.dortenia.remotecontrol;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortenia.remotecontrol.tv.TvBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: a TV stand-in on 127.0.0.2, the app launched as Android launches it, the help
 * skipped and the found TV picked in the selector as a user does; then prints what the screen
 * shows and what the TV received. Run by name (README), not part of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		TvBox tv = TestSupport.tv("Living room TV", "127.0.0.2", "Weather=com.example.weather", "Video=com.example.video");
		TestSupport.useLoopback();
		ActivityController<KeyboardActivity> controller = TestSupport.start(true);
		KeyboardActivity activity = controller.get();
		TestSupport.pick(activity, TestSupport.waitForSelector(1), 0);
		TestSupport.waitForLine(tv, "sent 2 apps");
		TestSupport.waitUntil(() -> false, 500);
		System.out.println("== The screen ==");
		print(activity.getWindow().getDecorView(), "");
		System.out.println("== What the TV received ==");
		for (String line : tv.lines()) {
			System.out.println(line);
		}
		TestSupport.stopAll(controller, tv);
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}

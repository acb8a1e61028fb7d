/*
 * Forwards each touch event on this strip to the KeyboardActivity set by setKeyboard. It sends 0,
 * the strip height, the negated y delta and the action, and keeps the last y between events.
 */
package com.dortenia.remotecontrol.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.dortenia.remotecontrol.KeyboardActivity;

public class ScrollVZone extends LinearLayout {

	private void LOG(String msg) {
		Log.d("ScrollVZone", msg);
	}

	private KeyboardActivity mKeyboard;
	private float mLastY;

	public ScrollVZone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollVZone(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setKeyboard(KeyboardActivity keyboard) {
		mKeyboard = keyboard;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float offsetY = 0;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			offsetY = event.getY() - mLastY;
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			break;
		}

		// The delta is negated so that an upward drag is positive: down at y 200 then a move to
		// 180 gives -20, which is sent as 20.
		mKeyboard.responseScrollControlRequest(0, getHeight(), -offsetY, action);

		return true;
	}
}

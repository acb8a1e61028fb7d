/*
 * Reports horizontal finger drags across this strip to the KeyboardActivity set through
 * setKeyboard as per-event pixel deltas. onTouchEvent keeps the last x seen and forwards every
 * event with 1, the strip width, the delta and the action.
 */
package com.dortenia.remotecontrol.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.dortenia.remotecontrol.KeyboardActivity;

public class ScrollHZone extends LinearLayout {

	private void LOG(String msg) {
		Log.d("ScrollHZone", msg);
	}

	private KeyboardActivity mKeyboard;
	private float mLastX;

	public ScrollHZone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollHZone(Context context) {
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
		float offsetX = 0;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// This is the change since the previous event: down at 50 then a move to 62 gives 12.
			// DOWN, UP and other actions send 0.
			offsetX = event.getX() - mLastX;
			mLastX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			break;
		}

		mKeyboard.responseScrollControlRequest(1, getWidth(), offsetX, action);

		return true;
	}
}

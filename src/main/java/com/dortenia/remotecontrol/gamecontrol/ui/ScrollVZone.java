/*
 * Touch strip that reports vertical finger movement to a GameControlActivity as a per-event y
 * delta with its sign flipped.
 */
package com.dortenia.remotecontrol.gamecontrol.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.dortenia.remotecontrol.gamecontrol.GameControlActivity;

public class ScrollVZone extends LinearLayout {

	public ScrollVZone(Context context) {
		super(context);
	}

	public ScrollVZone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * y of the previous DOWN or MOVE, so each MOVE reports only the step since the last one.
	 */
	private float mLastY;

	private GameControlActivity mActivity;

	private static final int VERTICAL = 0;
	private void LOG(String msg) {
		Log.d(ScrollVZone.class.getSimpleName(), msg);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public void setActivity(GameControlActivity activity) {
		mActivity = activity;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float distance = 0;
		int action = event.getAction();

		// getAction is not masked, so secondary-pointer actions fall to default and send 0; DOWN
		// at y 100 then MOVE to 80 gives -20, sent as 20.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			distance = event.getY() - mLastY;
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			break;
		default:
			break;
		}
		//make distance negative according to actual direction
		mActivity.responseScrollControlRequest(VERTICAL, getHeight(), -distance, action);

		return true;
	}

}

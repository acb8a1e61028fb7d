/*
 * Touch strip that reports horizontal finger movement to a GameControlActivity as a per-event x
 * delta.
 */
package com.dortenia.remotecontrol.gamecontrol.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.dortenia.remotecontrol.gamecontrol.GameControlActivity;

public class ScrollHZone extends LinearLayout {
	public ScrollHZone(Context context) {
		super(context);
	}

	public ScrollHZone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * x of the previous DOWN or MOVE, so each MOVE reports only the step since the last one.
	 */
	private float mLastX;

	private GameControlActivity mActivity;

	private static final int HORIZONTAL = 1;

	private void LOG(String msg) {
		Log.d(ScrollHZone.class.getSimpleName(), msg);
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

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				distance = event.getX() - mLastX;
				mLastX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				break;
		}
		// Every event is forwarded, with distance 0 except on MOVE, so setActivity must run first;
		// DOWN at 40 then MOVEs to 55 and 50 send 0, 15 and -5.
		mActivity.responseScrollControlRequest(HORIZONTAL, getWidth(), distance, action);

		return true;
	}


}

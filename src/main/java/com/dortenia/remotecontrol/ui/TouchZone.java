/*
 * Touch pad surface that passes every touch event to the KeyboardActivity set through setKeyboard,
 * together with its own size and a touch-or-mouse flag. The flag decides how the activity treats
 * the events. SwitchToTouchMode also rewrites the five help tips found in onFinishInflate and
 * shows a mode message, while setTouchMode changes only the flag. showMotionEvent prints
 * per-pointer details to standard output.
 */
package com.dortenia.remotecontrol.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortenia.remotecontrol.KeyboardActivity;
import com.dortenia.remotecontrol.R;

public class TouchZone extends RelativeLayout {

	private void LOG(String msg) {
		Log.d("TouchZone", msg);
	}

	private KeyboardActivity mKeyboard;

	// help tip on mouse scene
	private TextView mTip0;
	private TextView mTip1;
	private TextView mTip2;
	private TextView mTip3;
	private TextView mTip4;
	private boolean isTouchMode = false;

	public TouchZone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyboard(KeyboardActivity keyboard) {
		mKeyboard = keyboard;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mTip0 = (TextView) findViewById(R.id.touchzone_tip0);
		mTip1 = (TextView) findViewById(R.id.touchzone_tip1);
		mTip2 = (TextView) findViewById(R.id.touchzone_tip2);
		mTip3 = (TextView) findViewById(R.id.touchzone_tip3);
		mTip4 = (TextView) findViewById(R.id.touchzone_tip4);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always consumes the event, so the whole gesture reaches this view, including later
		// pointers and UP.
		mKeyboard.responseMotionEvent(event, getWidth(), getHeight(),
				isTouchMode);
		return true;
	}

	/**
	 * Needs onFinishInflate to have run and the keyboard to be set. Touch mode fills three tips
	 * and clears the last two with null; mouse mode fills all five.
	 */
	public void SwitchToTouchMode(boolean isTouch) {
		isTouchMode = isTouch;
		if (isTouchMode) { // touch mode
			mTip0.setText(R.string.finger_touch_tip);
			mTip1.setText(R.string.finger_click_tip);
			mTip2.setText(R.string.two_finger_zoom_tip);
			mTip3.setText(null);
			mTip4.setText(null);
			mKeyboard.showMessage(getResources().getString(
					R.string.touch_screen));
		} else { // mouse mode
			mTip0.setText(R.string.one_finger_move_tip);
			mTip1.setText(R.string.one_finger_click_tip);
			mTip2.setText(R.string.two_finger_zoom_tip);
			mTip3.setText(R.string.one_finger_scroll_tip);
			mTip4.setText(R.string.mouse_finger_scroll_longclick_tip);
			mKeyboard.showMessage(getResources().getString(R.string.mouse_screen));
		}
	}

	public boolean isTouchMode() {
		return this.isTouchMode;
	}

	// set touchMode
	public void setTouchMode(boolean isTouchMode) {
		// Leaves the tip texts and the message as they are, unlike SwitchToTouchMode.
		this.isTouchMode = isTouchMode;
	}

	public void showMotionEvent(MotionEvent e) {
		System.out.println("触控动作---->" + e.getAction());
		System.out.println("取触控点的数量--->" + e.getPointerCount());
		// Event-wide fields such as precision, meta state and device id are printed again for each
		// pointer.
		int cnt = e.getPointerCount();
		for (int i = 0; i < cnt; i++) {
			System.out.println("索引-->" + e.getPointerId(i));
			System.out.println("source:" + e.getSize(i));
			System.out.println("第" + i + "个触控点的x位置-->" + e.getX(i));
			System.out.println("第" + i + "个触控点的y位置-->" + e.getY(i));
			System.out.println("手指压力-->" + e.getPressure(i));
			System.out.println("xy precision:" + e.getXPrecision() + ","
					+ e.getYPrecision());
			System.out.println("metastate:" + e.getMetaState());
			System.out.println("edgeFlags:" + e.getEdgeFlags());
			System.out.println("deviceId:" + e.getDeviceId());
		}
	}
}

/*
 * Turns taps on five direction-pad buttons into Android key codes and hands each one to the
 * KeyboardActivity set through setKeyboard, wrapped in a SoftKey. onFinishInflate registers this
 * view as the click listener of each button, and onClick maps the clicked id to its code.
 */
package com.dortenia.remotecontrol.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dortenia.remotecontrol.KeyboardActivity;
import com.dortenia.remotecontrol.R;
import com.dortenia.remotecontrol.model.SoftKey;

public class OrientationZone extends RelativeLayout implements View.OnClickListener {
	
	/**
	 * Must be set through setKeyboard before any button click arrives, because onClick calls it
	 * without a check.
	 */
	private KeyboardActivity mKeyboard;
	
	public OrientationZone(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setKeyboard(KeyboardActivity keyboard) {
		mKeyboard = keyboard;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		findViewById(R.id.ctrlOk).setOnClickListener(this);
		findViewById(R.id.ctrlLeft).setOnClickListener(this);
		findViewById(R.id.ctrlRight).setOnClickListener(this);
		findViewById(R.id.ctrlTop).setOnClickListener(this);
		findViewById(R.id.ctrlBottom).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// -1 marks an id that is not matched; all five DPAD codes are positive, so the check below
		// skips only clicks from unlisted ids.
		int keyCode = -1;
		
		switch (v.getId()) {
		case R.id.ctrlOk:
			keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
			break;
		case R.id.ctrlLeft:
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
			break;
		case R.id.ctrlRight:
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
			break;
		case R.id.ctrlTop:
			keyCode = KeyEvent.KEYCODE_DPAD_UP;
			break;
		case R.id.ctrlBottom:
			keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
			break;
		}
		
		if (keyCode > 0) {
			SoftKey sKey = new SoftKey();
			sKey.mKeyCode = keyCode;
			
			mKeyboard.responseSoftKeyEvent(sKey, false);
		}
	}
}

package com.dortenia.remotecontrol.model;

import android.graphics.RectF;

/**
 * One key of a soft keyboard. Its code is an Android KeyEvent code; a negative code is one of the
 * keyboard's own keys (see InputModeSwitcher). The bounds are shares of the keyboard's width and
 * height.
 */
public class SoftKey {
	public int mKeyCode;
	public String mLabel;
	public RectF mBounds = new RectF();

	public SoftKey() {
	}

	public int getKeyCode() {
		return mKeyCode;
	}

	public boolean isUserDefKey() {
		return mKeyCode < 0;
	}
}

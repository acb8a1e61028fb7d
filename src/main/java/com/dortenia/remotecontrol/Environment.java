package com.dortenia.remotecontrol;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts shared by the keyboard and the game widgets: screen size, density and the remote
 * mode the main screen is in, from which the soft keyboard's height follows.
 */
public class Environment {
	private static final float KEY_TEXT_SIZE_DIP = 18;
	// shares of the screen height the keyboard takes in the input and the remote-control tabs
	private static final float SKB_HEIGHT_RATIO_INPUT = 0.4f;
	private static final float SKB_HEIGHT_RATIO_CTRL = 0.6f;

	private static Environment mInstance;

	private float mDensity = 1;
	private int mScreenWidth;
	private int mScreenHeight;
	private int mRemoteMode = KeyboardActivity.MODE_INPUT;

	private Environment() {
	}

	public static Environment getInstance() {
		if (mInstance == null) {
			mInstance = new Environment();
		}
		return mInstance;
	}

	public void setCurrentDipToPx(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	public void onConfigurationChanged(Configuration newConfig, Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
	}

	public int getScreenWidth() {
		return mScreenWidth;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}

	/**
	 * Takes a KeyboardActivity.MODE_* or an input mode of InputModeSwitcher.
	 */
	public void synchronizedRemoteMode(int mode) {
		switch (mode & InputModeSwitcher.MASK_SKB_LAYOUT) {
		case 0:
			mRemoteMode = mode;
			break;
		case InputModeSwitcher.MASK_SKB_LAYOUT_REMOTECTRL:
			mRemoteMode = KeyboardActivity.MODE_CTRL;
			break;
		case InputModeSwitcher.MASK_SKB_LAYOUT_VOICECTRL:
			mRemoteMode = KeyboardActivity.MODE_VOICE_CTRL;
			break;
		case InputModeSwitcher.MASK_SKB_LAYOUT_APPCTRL:
			mRemoteMode = KeyboardActivity.MODE_APP_CTRL;
			break;
		default:
			mRemoteMode = KeyboardActivity.MODE_INPUT;
			break;
		}
	}

	/**
	 * The remote-control keyboard takes more of the screen than the letters; the voice and app
	 * tabs show none.
	 */
	public int getSkbHeight() {
		if (KeyboardActivity.MODE_CTRL == mRemoteMode) {
			return (int) (mScreenHeight * SKB_HEIGHT_RATIO_CTRL);
		} else if (KeyboardActivity.MODE_INPUT == mRemoteMode) {
			return (int) (mScreenHeight * SKB_HEIGHT_RATIO_INPUT);
		}
		return 0;
	}

	public float getKeyTextSize() {
		return KEY_TEXT_SIZE_DIP * mDensity;
	}
}

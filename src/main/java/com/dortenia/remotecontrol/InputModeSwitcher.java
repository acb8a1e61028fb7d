package com.dortenia.remotecontrol;

/**
 * Keeps the soft keyboard's mode: a layout (bits 28-31), a language (bits 24-27) and a case
 * (bits 20-23). The keyboard's own keys, with negative codes, change it.
 */
public class InputModeSwitcher {
	public static final int MASK_SKB_LAYOUT = 0xf0000000;
	public static final int MASK_SKB_LAYOUT_QWERTY = 0x10000000;
	public static final int MASK_SKB_LAYOUT_SYMBOL1 = 0x20000000;
	public static final int MASK_SKB_LAYOUT_SYMBOL2 = 0x30000000;
	public static final int MASK_SKB_LAYOUT_REMOTECTRL = 0x40000000;
	public static final int MASK_SKB_LAYOUT_VOICECTRL = 0x50000000;
	public static final int MASK_SKB_LAYOUT_APPCTRL = 0x60000000;
	public static final int MASK_LANGUAGE_EN = 0x02000000;
	public static final int MASK_CASE_LOWER = 0x00100000;
	public static final int MASK_CASE_UPPER = 0x00200000;

	public static final int MODE_SKB_ENGLISH_LOWER = MASK_SKB_LAYOUT_QWERTY | MASK_LANGUAGE_EN | MASK_CASE_LOWER;
	// 304087040, which KeyboardActivity reads as caps on
	public static final int MODE_SKB_ENGLISH_UPPER = MASK_SKB_LAYOUT_QWERTY | MASK_LANGUAGE_EN | MASK_CASE_UPPER;
	public static final int MODE_SKB_SYMBOL1_EN = MASK_SKB_LAYOUT_SYMBOL1 | MASK_LANGUAGE_EN;
	public static final int MODE_SKB_SYMBOL2_EN = MASK_SKB_LAYOUT_SYMBOL2 | MASK_LANGUAGE_EN;
	public static final int MODE_REMOTE_CTRL = MASK_SKB_LAYOUT_REMOTECTRL;
	public static final int MODE_REMOTE_VOICE_CTRL = MASK_SKB_LAYOUT_VOICECTRL;
	public static final int MODE_REMOTE_APP_CTRL = MASK_SKB_LAYOUT_APPCTRL;

	public static final int USERDEF_KEYCODE_SHIFT = -1;
	// letters to the first symbol page, a symbol page back to letters
	public static final int USERDEF_KEYCODE_SYMBOL = -2;
	// one symbol page to the other
	public static final int USERDEF_KEYCODE_MORE_SYMBOL = -3;
	// touch pad to direction pad and back
	public static final int USERDEF_KEYCODE_CTRL_SWITCH = -88;

	private int mInputMode = MODE_SKB_ENGLISH_LOWER;
	// the last mode of the input tab, restored when the tab comes back
	private int mRecentInputMode = MODE_SKB_ENGLISH_LOWER;
	private boolean mCtrlTouchable = true;
	private boolean mCtrlSwitched = false;

	/**
	 * The keyboard's modes are its own; the activity asks for them and nothing is asked of it.
	 */
	public InputModeSwitcher(KeyboardActivity imeService) {
	}

	public int getInputMode() {
		return mInputMode;
	}

	public void switchModeForUserKey(int userKey) {
		int layout = mInputMode & MASK_SKB_LAYOUT;
		if (USERDEF_KEYCODE_SHIFT == userKey) {
			if (MODE_SKB_ENGLISH_LOWER == mInputMode) {
				setInputMode(MODE_SKB_ENGLISH_UPPER);
			} else if (MODE_SKB_ENGLISH_UPPER == mInputMode) {
				setInputMode(MODE_SKB_ENGLISH_LOWER);
			}
		} else if (USERDEF_KEYCODE_SYMBOL == userKey) {
			if (MASK_SKB_LAYOUT_QWERTY == layout) {
				setInputMode(MODE_SKB_SYMBOL1_EN);
			} else if (MASK_SKB_LAYOUT_SYMBOL1 == layout || MASK_SKB_LAYOUT_SYMBOL2 == layout) {
				setInputMode(MODE_SKB_ENGLISH_LOWER);
			}
		} else if (USERDEF_KEYCODE_MORE_SYMBOL == userKey) {
			if (MASK_SKB_LAYOUT_SYMBOL1 == layout) {
				setInputMode(MODE_SKB_SYMBOL2_EN);
			} else if (MASK_SKB_LAYOUT_SYMBOL2 == layout) {
				setInputMode(MODE_SKB_SYMBOL1_EN);
			}
		} else if (USERDEF_KEYCODE_CTRL_SWITCH == userKey) {
			mCtrlTouchable = !mCtrlTouchable;
			mCtrlSwitched = true;
		}
	}

	private void setInputMode(int mode) {
		mInputMode = mode;
		mRecentInputMode = mode;
	}

	/**
	 * Whether the touch pad (true) or the direction pad (false) is to show, once after -88 flipped
	 * it; null when it has not changed since the last call.
	 */
	public Boolean takeCtrlSwitch() {
		if (!mCtrlSwitched) {
			return null;
		}
		mCtrlSwitched = false;
		return mCtrlTouchable;
	}

	/**
	 * The keyboard that the current mode shows, or 0 for none.
	 */
	public int getSkbLayout() {
		switch (mInputMode & MASK_SKB_LAYOUT) {
		case MASK_SKB_LAYOUT_QWERTY:
			return R.xml.skb_qwerty;
		case MASK_SKB_LAYOUT_SYMBOL1:
			return R.xml.skb_sym1;
		case MASK_SKB_LAYOUT_SYMBOL2:
			return R.xml.skb_sym2;
		case MASK_SKB_LAYOUT_REMOTECTRL:
			return R.xml.skb_remotectrl;
		default:
			return 0;
		}
	}

	public boolean isEnglishUpperCase() {
		return MODE_SKB_ENGLISH_UPPER == mInputMode;
	}

	public void setAsRemoteInputMode() {
		mInputMode = mRecentInputMode;
	}

	public void setAsRemoteCtrlMode() {
		mInputMode = MODE_REMOTE_CTRL;
	}

	public void setAsRemoteVoiceCtrlMode() {
		mInputMode = MODE_REMOTE_VOICE_CTRL;
	}

	public void setAsRemoteAppCtrlMode() {
		mInputMode = MODE_REMOTE_APP_CTRL;
	}

	public boolean isRemoteCtrlMode() {
		return MODE_REMOTE_CTRL == mInputMode;
	}

	public boolean isRemoteVoiceCtrlMode() {
		return MODE_REMOTE_VOICE_CTRL == mInputMode;
	}

	public boolean isRemoteAppCtrlMode() {
		return MODE_REMOTE_APP_CTRL == mInputMode;
	}
}

/*
 * Shows the keys of the current keyboard and reports taps on them. updateInputMode asks the
 * InputModeSwitcher for a layout id and takes that layout's keys from a per-id cache, which is
 * filled by parsing the XML once. Key bounds are kept as fractions of the view, so drawing,
 * hit-testing and the balloon all scale them by the current size through one shared rectangle.
 * setActivity and setInputModeSwitcher must be called before updateInputMode runs or a key is
 * released.
 */
package com.dortenia.remotecontrol.ui;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortenia.remotecontrol.Environment;
import com.dortenia.remotecontrol.InputModeSwitcher;
import com.dortenia.remotecontrol.KeyboardActivity;
import com.dortenia.remotecontrol.R;
import com.dortenia.remotecontrol.model.SoftKey;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the soft keyboard of the current input mode and turns taps on its keys into
 * KeyboardActivity.responseSoftKeyEvent calls. A keyboard is an XML file of res/xml:
 * &lt;keyboard&gt; holds &lt;row&gt;s, each holding &lt;key code="" label="" weight=""/&gt;; the rows
 * share the height and the keys of a row share its width by weight (1 if not given).
 */
public class SkbContainer extends View {
	private KeyboardActivity mActivity;
	private InputModeSwitcher mInputModeSwitcher;
	private GestureDetector mGestureDetector;
	private boolean mShowBalloon = false;

	/**
	 * Parsed keyboards by XML resource id; the same SoftKey objects are reused each time their
	 * mode returns.
	 */
	private SparseArray<List<SoftKey>> mKeyboards = new SparseArray<List<SoftKey>>();
	private List<SoftKey> mKeys = new ArrayList<SoftKey>();
	private SoftKey mPressedKey;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * A scratch rectangle in pixels that every keyRect call overwrites, so each caller must read
	 * it before the next call.
	 */
	private RectF mKeyRect = new RectF();
	private PopupWindow mBalloon;
	private TextView mBalloonText;

	public SkbContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActivity(KeyboardActivity activity) {
		mActivity = activity;
	}

	public void setInputModeSwitcher(InputModeSwitcher inputModeSwitcher) {
		mInputModeSwitcher = inputModeSwitcher;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		mGestureDetector = gestureDetector;
	}

	/**
	 * In candidate mode the pressed key is shown enlarged in a balloon above it.
	 */
	public void toggleCandidateMode(boolean candidatesShown) {
		mShowBalloon = candidatesShown;
	}

	/**
	 * Loads the keyboard of the current mode, and shows the touch pad or the direction pad when
	 * the ctrl-switch key flipped them.
	 */
	public void updateInputMode() {
		int skbLayout = mInputModeSwitcher.getSkbLayout();
		// Layout id 0 means no keyboard: an empty key list, which onMeasure turns into zero
		// height.
		mKeys = skbLayout == 0 ? new ArrayList<SoftKey>() : getKeyboard(skbLayout);
		mPressedKey = null;
		dismissPopups();
		Boolean touchable = mInputModeSwitcher.takeCtrlSwitch();
		// Only a non-null result reaches the activity; null calls nothing.
		if (touchable != null) {
			mActivity.responseCtrlSwitch(touchable);
		}
		requestLayout();
		invalidate();
	}

	private List<SoftKey> getKeyboard(int xmlId) {
		List<SoftKey> keys = mKeyboards.get(xmlId);
		if (keys == null) {
			keys = loadKeyboard(xmlId);
			mKeyboards.put(xmlId, keys);
		}
		return keys;
	}

	private List<SoftKey> loadKeyboard(int xmlId) {
		List<List<SoftKey>> rows = new ArrayList<List<SoftKey>>();
		List<Float> weights = new ArrayList<Float>();
		XmlResourceParser parser = getResources().getXml(xmlId);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if ("row".equals(parser.getName())) {
					rows.add(new ArrayList<SoftKey>());
					weights.add(0f);
				} else if ("key".equals(parser.getName())) {
					SoftKey key = new SoftKey();
					key.mKeyCode = Integer.parseInt(parser.getAttributeValue(null, "code"));
					key.mLabel = parser.getAttributeValue(null, "label");
					String weightValue = parser.getAttributeValue(null, "weight");
					float weight = weightValue == null ? 1 : Float.parseFloat(weightValue);
					// A key before any row gives index -1, which throws and ends in the
					// IllegalStateException below; a missing or non-numeric code does the same.
					int row = rows.size() - 1;
					// the left edge for now, the right edge once the row's weight is known
					key.mBounds.set(weights.get(row), row, weights.get(row) + weight, row + 1);
					rows.get(row).add(key);
					weights.set(row, weights.get(row) + weight);
				}
			}
		} catch (Exception e) {
			// Any parse error becomes an unchecked exception that names the resource, so a broken
			// layout fails on the first use of its mode.
			throw new IllegalStateException("bad keyboard " + getResources().getResourceEntryName(xmlId), e);
		} finally {
			parser.close();
		}
		List<SoftKey> keys = new ArrayList<SoftKey>();
		for (int row = 0; row < rows.size(); row++) {
			for (SoftKey key : rows.get(row)) {
				RectF b = key.mBounds;
				// Divides by the row's total weight and by the row count to get fractions of the
				// view. With weights 1, 2, 1 (total 4), the middle key spans 1 to 3, which gives
				// 0.25 to 0.75 of the width. In a two-row keyboard the second row spans 0.5 to 1
				// of the height.
				b.set(b.left / weights.get(row), b.top / rows.size(), b.right / weights.get(row), b.bottom / rows.size());
				keys.add(key);
			}
		}
		return keys;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = mKeys.isEmpty() ? 0 : Environment.getInstance().getSkbHeight();
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean upper = mInputModeSwitcher != null && mInputModeSwitcher.isEnglishUpperCase();
		mPaint.setTextSize(Environment.getInstance().getKeyTextSize());
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (SoftKey key : mKeys) {
			keyRect(key);
			// The 2-pixel inset leaves a gap between neighbouring keys; keyAt uses the full
			// rectangle, so a tap in the gap still hits a key.
			mKeyRect.inset(2, 2);
			mPaint.setColor(getResources().getColor(key == mPressedKey ? R.color.label_color_hl0 : R.color.button_df_color));
			canvas.drawRoundRect(mKeyRect, 6, 6, mPaint);
			mPaint.setColor(getResources().getColor(R.color.label_color));
			String label = upper ? key.mLabel.toUpperCase() : key.mLabel;
			// ascent is negative, so this moves the baseline down by half the text height: with
			// ascent -20 and descent 5 it sits 7.5 below the centre, which centres the glyphs.
			canvas.drawText(label, mKeyRect.centerX(), mKeyRect.centerY() - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
		}
	}

	private void keyRect(SoftKey key) {
		mKeyRect.set(key.mBounds.left * getWidth(), key.mBounds.top * getHeight(),
				key.mBounds.right * getWidth(), key.mBounds.bottom * getHeight());
	}

	private SoftKey keyAt(float x, float y) {
		for (SoftKey key : mKeys) {
			keyRect(key);
			if (mKeyRect.contains(x, y)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * Touches go to the gesture detector first; a recognised gesture drops the pressed key.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
			mPressedKey = null;
			dismissPopups();
			invalidate();
			return true;
		}
		// ACTION_MOVE is not handled, so the key pressed on down stays highlighted while the
		// finger moves.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPressedKey = keyAt(event.getX(), event.getY());
			showBalloon();
			break;
		case MotionEvent.ACTION_UP:
			SoftKey key = mPressedKey;
			mPressedKey = null;
			dismissPopups();
			// The key fires only when released over the same key it went down on; sliding off
			// drops it.
			if (key != null && key == keyAt(event.getX(), event.getY())) {
				// A long press is judged at release, by comparing the time held with the system
				// long-press timeout, not by a timer during the hold.
				boolean isLongPress = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
				mActivity.responseSoftKeyEvent(key, isLongPress);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mPressedKey = null;
			dismissPopups();
			break;
		}
		invalidate();
		return true;
	}

	private void showBalloon() {
		// showAtLocation needs the view's window, so nothing is shown before the view is attached.
		if (!mShowBalloon || mPressedKey == null || !isAttachedToWindow()) {
			return;
		}
		if (mBalloon == null) {
			mBalloonText = new TextView(getContext());
			mBalloonText.setGravity(Gravity.CENTER);
			mBalloonText.setTextColor(getResources().getColor(R.color.label_color));
			mBalloonText.setBackgroundColor(getResources().getColor(R.color.balloon_color));
			// TextView.setTextSize takes scaled pixels, so the pixel size is divided by density;
			// at the default font scale the balloon text is twice the key text.
			mBalloonText.setTextSize(Environment.getInstance().getKeyTextSize() * 2 / getResources().getDisplayMetrics().density);
			mBalloon = new PopupWindow(mBalloonText);
		}
		boolean upper = mInputModeSwitcher.isEnglishUpperCase();
		mBalloonText.setText(upper ? mPressedKey.mLabel.toUpperCase() : mPressedKey.mLabel);
		keyRect(mPressedKey);
		int width = (int) mKeyRect.width();
		int height = (int) mKeyRect.height();
		int[] location = new int[2];
		getLocationInWindow(location);
		mBalloon.setWidth(width);
		mBalloon.setHeight(height);
		// Window coordinates of the key's top-left corner, moved up by the key height, so a
		// balloon the size of the key sits just above it.
		mBalloon.showAtLocation(this, Gravity.NO_GRAVITY, location[0] + (int) mKeyRect.left,
				location[1] + (int) mKeyRect.top - height);
	}

	/**
	 * Hides the pressed-key balloon.
	 */
	public void dismissPopups() {
		if (mBalloon != null && mBalloon.isShowing()) {
			mBalloon.dismiss();
		}
	}
}

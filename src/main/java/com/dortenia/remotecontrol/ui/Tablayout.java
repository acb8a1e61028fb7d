/*
 * Draws a selector drawable behind the tab children, slides it to a tapped tab, and then tells a
 * UI Handler which mode that tab stands for. doWork stores the target's hit rect and runs work.
 * work moves mNowRect by SPEED only after onDraw has set mSyn, so each step follows a drawn frame,
 * and postInvalidate asks for the next frame. mNowRect is shared with onDraw and locked on itself
 * in both places. ReachRect snaps to the target, sets mIsStop to end the loop and sends the
 * message.
 */
package com.dortenia.remotecontrol.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dortenia.remotecontrol.KeyboardActivity;
import com.dortenia.remotecontrol.R;

public class Tablayout extends LinearLayout {

	private volatile boolean mSyn = false;
	private Context mContext;
	private View mEndView;
	private Rect mNowRect;
	private Rect mEndRect;
	public volatile boolean mIsStop = false;
	private Drawable mSelecter;
	private int curIndex;
	/**
	 * Step size in pixels per frame, read from a dimension resource in init.
	 */
	private int SPEED;
	private Handler mUIHandler;

	public Tablayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Tablayout(Context context) {
		super(context);
		init(context);
	}

	public void setUIHandler(Handler uiHandler) {
		mUIHandler = uiHandler;
	}

	private void init(Context context) {
		curIndex = 0;
		mContext = context;
		SPEED = (int) getResources().getDimension(R.dimen.tab_speed);

		mSelecter = getResources().getDrawable(R.drawable.tab_selected_rounded);
		mNowRect = new Rect();
		mEndRect = new Rect();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Until the first doWork, each layout re-reads the selector position from the child at
		// curIndex.
		if (mEndView == null) {
			getChildAt(curIndex).getHitRect(mNowRect);
		}
	}

	/**
	 * Blocks until the selector arrives, and each step waits for onDraw on the UI thread, so this
	 * is called from another thread. For example, with SPEED 10 and right edges of 100 and 245, 15
	 * steps reach 250 and ReachRect snaps back to 245. Equal right edges start no loop and send no
	 * message.
	 */
	public void doWork(View v) {
		v.getHitRect(mEndRect);
		mEndView = v;
		if (mNowRect.right < mEndRect.right) {
			work(new RunForword() {
				@Override
				public void run() {
					mNowRect.left += SPEED;
					mNowRect.right += SPEED;
					if (mNowRect.right >= mEndRect.right) {
						ReachRect(mEndView);
					}
				}
			});
		} else if (mNowRect.right > mEndRect.right) {
			work(new RunForword() {
				@Override
				public void run() {
					mNowRect.left -= SPEED;
					mNowRect.right -= SPEED;
					if (mNowRect.right <= mEndRect.right) {
						ReachRect(mEndView);
					}
				}
			});
		}
	}

	public interface RunForword {
		void run();
	}

	// Steps the selector once per drawn frame until the target tab is reached
	private void work(RunForword forword) {
		mIsStop = false;
		while (!mIsStop) {
			if (mSyn) {
				synchronized (mNowRect) {
					forword.run();
				}
				mSyn = false;
				this.postInvalidate();
			}
		}
	}

	/**
	 * Snapping to the target drops any overshoot of up to SPEED-1 pixels. It then ends the loop
	 * and sends the tab's KeyboardActivity mode as what. Any other id sends no message.
	 */
	private void ReachRect(View v) {
		mNowRect.left = mEndRect.left;
		mNowRect.right = mEndRect.right;
		mIsStop = true;
		switch (v.getId()) {
		case R.id.tab_rc_input:
			Message m = new Message();
			m.what = KeyboardActivity.MODE_INPUT;
			mUIHandler.sendMessage(m);
			break;
		case R.id.tab_rc_ctrl:
			Message m2 = new Message();
			m2.what = KeyboardActivity.MODE_CTRL;
			mUIHandler.sendMessage(m2);
			break;
		case R.id.tab_rc_gamecontrol:
			Message m3 = new Message();
			m3.what = KeyboardActivity.MODE_GAMECONTROL;
			mUIHandler.sendMessage(m3);
			break;
		case R.id.tab_rc_exit:
			Message m4 = new Message();
			m4.what = KeyboardActivity.MODE_EXIT;
			mUIHandler.sendMessage(m4);
			break;
		case R.id.tab_rc_voice_ctrl:
			Message m5 = new Message();
			m5.what = KeyboardActivity.MODE_VOICE_CTRL;
			mUIHandler.sendMessage(m5);
			break;
		case R.id.tab_rc_app_ctrl:
			Message m6 = new Message();
			m6.what = KeyboardActivity.MODE_APP_CTRL;
			mUIHandler.sendMessage(m6);
			break;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (mNowRect) {
			mSelecter.setBounds(mNowRect);
		}
		mSelecter.draw(canvas);
		// Lets work take its next step now that this frame shows the current rect.
		mSyn = true;
	}

	/**
	 * Snaps the selector to the tab at index at once, with no animation and no message.
	 */
	public void setIndex(int index) {
		curIndex = index;
		getChildAt(curIndex).getHitRect(mNowRect);
	}
}

/*
 * Touch panel that hands every MotionEvent, with its width, height and the current mode flag, to a
 * GameControlActivity and always consumes it. SwitchToTouchMode sets the flag and rewrites five
 * tip labels and the activity message for that mode, while setTouchMode changes only the flag.
 * setActivity must run before the first touch or mode switch, and the tip views must exist in the
 * inflated layout.
 */
package com.dortenia.remotecontrol.gamecontrol.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortenia.remotecontrol.R;
import com.dortenia.remotecontrol.gamecontrol.GameControlActivity;

public class TouchZone extends RelativeLayout {
    private TextView mTip0;
    private TextView mTip1;
    private TextView mTip2;
    private TextView mTip3;
    private TextView mTip4;

    /**
     * Passed to the activity with each touch; SwitchToTouchMode picks the tip text from it.
     */
    private boolean isTouchMode = false;

    private GameControlActivity mActivity;

    public TouchZone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void LOG(String msg) {
        Log.d(TouchZone.class.getSimpleName(), msg);
    }

    public void setActivity(GameControlActivity activity) {
        mActivity = activity;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up once after inflation; a missing id leaves the field null and SwitchToTouchMode
        // then throws.
        mTip0 = (TextView) findViewById(R.id.touchzone_tip0);
        mTip1 = (TextView) findViewById(R.id.touchzone_tip1);
        mTip2 = (TextView) findViewById(R.id.touchzone_tip2);
        mTip3 = (TextView) findViewById(R.id.touchzone_tip3);
        mTip4 = (TextView) findViewById(R.id.touchzone_tip4);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		mActivity.responseMotionEvent(event, getWidth(), getHeight(), isTouchMode);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    public void SwitchToTouchMode(boolean touchmode) {
        isTouchMode = touchmode;
        if (isTouchMode) {
            mTip0.setText(R.string.finger_touch_tip);
            mTip1.setText(R.string.finger_click_tip);
            mTip2.setText(R.string.two_finger_zoom_tip);
            // Touch mode uses three tips; null empties the last two.
            mTip3.setText(null);
            mTip4.setText(null);
            mActivity.showMessage(getResources().getString(R.string.touch_screen));
        } else {
            mTip0.setText(R.string.one_finger_move_tip);
            mTip1.setText(R.string.one_finger_click_tip);
            mTip2.setText(R.string.two_finger_zoom_tip);
            mTip3.setText(R.string.one_finger_scroll_tip);
            mTip4.setText(R.string.mouse_finger_scroll_longclick_tip);
            mActivity.showMessage(getResources().getString(R.string.mouse_screen));
        }
    }

    public boolean isTouchMode() {
        return isTouchMode;
    }

    /**
     * Flag only: labels and message keep the previous mode's text.
     */
    public void setTouchMode(boolean touchmode) {
        isTouchMode = touchmode;
    }

    /**
     * Debug dump to standard output; per-event values such as precision, meta state, edge flags
     * and device id repeat for each pointer.
     */
    public void showMotionEvent(MotionEvent e) {
        System.out.println("触控动作---->" + e.getAction());
        System.out.println("取触控点的数量--->" + e.getPointerCount());
        int count = e.getPointerCount();
        for (int i = 0; i < count; ++i) {
            System.out.println("索引-->" + e.getPointerId(i));
            System.out.println("source:" + e.getSize(i));
            System.out.println("第" + i + "个触控点的x位置-->" + e.getX(i));
            System.out.println("第" + i + "个触控点的y位置-->" + e.getY(i));
            System.out.println("手指压力-->" + e.getPressure(i));
            System.out.println("xy precision:" + e.getXPrecision() + "," + e.getYPrecision());
            System.out.println("metastate:" + e.getMetaState());
            System.out.println("edgeFlags:" + e.getEdgeFlags());
            System.out.println("deviceId:" + e.getDeviceId());
        }

    }
}

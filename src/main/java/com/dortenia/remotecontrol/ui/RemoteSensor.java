/*
 * A vertical or horizontal container that finds its ball view and touch area after inflation,
 * passes sensor events on to the ball view and lets callers show or hide the ball.
 */
package com.dortenia.remotecontrol.ui;

import android.content.Context;
import android.hardware.SensorEvent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.dortenia.remotecontrol.KeyboardActivity;
import com.dortenia.remotecontrol.R;

public class RemoteSensor extends LinearLayout implements View.OnTouchListener{
	private Context context;
	private KeyboardActivity activity;
	private GsensorBallView ballView;
	private View touchScreen;
	public RemoteSensor(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}
	
	/**
	 * ballView is set only in onFinishInflate, so this method and setBallVisible need the layout
	 * to have been inflated with a child of that id.
	 */
	public void onSensorChanged(SensorEvent event){
		ballView.onSensorChanged(event);
	}
	
	public void setActivity(KeyboardActivity activity){
		this.activity=activity;
	}
	
	public void setBallVisible(boolean visible){
		ballView.setVisibility(visible?View.VISIBLE:View.GONE);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		ballView=(GsensorBallView)findViewById(R.id.gsensorBallView);
		touchScreen=findViewById(R.id.touchScreen);
		if(touchScreen!=null){
			// The listener is registered only when a child with the touchScreen id exists.
			touchScreen.setOnTouchListener(this);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}
}

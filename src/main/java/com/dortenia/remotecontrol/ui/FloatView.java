/*
 * An image view the user can drag. A press that moves more than mDragScale pixels drags the view
 * within the bounds given by setScreenSize, and a press without such a move counts as a click.
 * During a drag the view is placed directly with layout; on release, the final position is stored
 * as FrameLayout margins so the next layout pass keeps it. Call setScreenSize and set the click
 * listener before the first touch, because the bounds default to 0 and a tap calls the listener
 * without a null check.
 */
package com.dortenia.remotecontrol.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class FloatView extends ImageView {

	private int mPositionX = -1;
	private int mPositionY = -1;
	private float mLastX = 0;
	private float mLastY = 0;
	private boolean mDragging = false;
	
	private onFloatViewClickListener mFloatViewClickListener;
	
	private int mScreenX = 0;
	private int mScreenY = 0;
	private int mDensityDpi = 0;
	
	private int mDragScale = 10;
	
	private void LOG(String msg)
	{
		Log.d("FloatView", msg);
	}
	
	public FloatView(Context context) {
		super(context);
	}
	
	public FloatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FloatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnFloatViewClickListener(onFloatViewClickListener onClickListener)
	{
		mFloatViewClickListener = onClickListener;
	}
	
	public interface onFloatViewClickListener
	{
		public void onClick(View floatView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			mDragging = false;
			// The touch point is kept in the view's own coordinates and is not updated during
			// moves. The view moves with the finger, so getX minus mLastX is how far the finger
			// has travelled since the last relayout.
			mLastX = event.getX();
			mLastY = event.getY();
			mPositionX = getLeft();
			mPositionY = getTop();
			break;
			
		case MotionEvent.ACTION_MOVE:
			float offsetX = event.getX()-mLastX;
	    	float offsetY = event.getY()-mLastY;
	    	LOG("offset:"+offsetX +","+offsetY);
	    	
			// Each relayout brings the offset back near zero, so the view follows the finger in
			// steps larger than mDragScale. With the default of 10, a 6-pixel move does nothing
			// and a 12-pixel move shifts the view by 12.
			if(Math.abs(offsetX)>mDragScale||Math.abs(offsetY)>mDragScale)
			{
				mDragging = true;

				mPositionX +=(int)offsetX;
				mPositionY +=(int)offsetY;
				
				if(mPositionX<0)
				{
					mPositionX = 0;
				}
				
				// Clamps the position to the range 0 to screen size minus view size. If mScreenX
				// is still 0, this pushes the view to minus its width.
				if(mPositionX>mScreenX-getWidth())
				{
				mPositionX = mScreenX-getWidth();
				}
				
				if(mPositionY<0)
				{
					mPositionY = 0;
				}
				
				if(mPositionY>mScreenY-getHeight())
				{
					mPositionY = mScreenY-getHeight();
				}
				
				layout(mPositionX,mPositionY,mPositionX+getWidth(),mPositionY+getHeight());
				
				postInvalidate();
			}
			break;
			
		case MotionEvent.ACTION_UP:
			if(!mDragging)
			{
				mFloatViewClickListener.onClick(this);
			}
			
			// Both values stay -1 only until the first ACTION_DOWN. The cast requires the parent
			// to be a FrameLayout.
			if(mPositionX!=-1&&mPositionY!=-1)
			{
				LOG("relayout:"+ mPositionX+","+mPositionY);
				FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) getLayoutParams();
				// -1: no explicit gravity, position comes from the margins
				lp.gravity = -1;
				lp.leftMargin = mPositionX;
				lp.topMargin = mPositionY;
			}
			
			mDragging = false;
			break;
		}
		LOG("position:"+ mPositionX+","+mPositionY);
		return super.onTouchEvent(event);
	}
	
	public void setScreenSize(int x,int y)
	{
		mScreenX = x;
		mScreenY = y;
	}
	
	public void setDensity(int d)
	{
		mDensityDpi = d;
		// 10 pixels at 160 dpi, scaled to the screen: 240 dpi gives 15, 320 gives 20, 120 gives 7.
		mDragScale = 10 * mDensityDpi / 160;
		LOG("dragScale:"+ mDragScale);
	}
}

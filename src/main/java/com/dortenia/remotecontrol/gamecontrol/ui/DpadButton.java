/*
 * Draws a four-way directional pad whose image shows the direction being pressed, and lets the
 * user drag the pad around the screen in edit mode. Play touches arrive through OnTouchEvent in
 * the same coordinates as mCtrlPoint, the pad centre in view-local pixels. The distance from the
 * centre and the angle choose a direction, and diagonals fall back to no direction. The finger's
 * offset from the centre is kept for getOffsetX and getOffsetY. Edit-mode drags go through the
 * View's own onTouchEvent, which clamps the pad to the screen and stores its final place in
 * FrameLayout margins.
 */
package com.dortenia.remotecontrol.gamecontrol.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dortenia.remotecontrol.Environment;
import com.dortenia.remotecontrol.R;
import com.dortenia.remotecontrol.gamecontrol.MultiTouchView;
import com.dortenia.remotecontrol.utils.MathUtils;

import java.io.InputStream;

public class DpadButton extends View implements MultiTouchView {

	private final String TAG = "DpadButton";

	private boolean mEditable = false;

	private int mViewIndex;
	private Bitmap[] mDpadButton;
	private Bitmap mDpadButtonAlph;
	private Paint mPaint;
	
	private int mDpadRadius;
	private int mDpadMinRadius;
	private Point mCtrlPoint;
	
	
	private static final int DIRECTION_ORIGIN = 0;// 无方向
	private static final int DIRECTION_TOP = 1;// 朝上
	private static final int DIRECTION_LEFT = 2;// 朝左
	private static final int DIRECTION_BOTTOM = 3;// 朝下
	private static final int DIRECTION_RIGHT = 4;// 朝右
	/**
	 * Array length for the five direction images, including the no-direction image.
	 */
	private static final int DIRECTION_COUNT = 5;// 左右上下
	private int mDirection;
	
	private float mOffsetX;
	private float mOffsetY;

	private float mTouchStartX;// 手指按下时的坐标X
	private float mTouchStartY;// 手指按下时的坐标Y
	private int mPos_x, mPos_y;// 屏幕上的坐标
	
	private int mScreenWidth;
	private int mScreenHeight;

	private int mRemotePointerIndex;

	public DpadButton(Context context, float scaleratio) {
		super(context);
		
		int buttonSize = (int) (getResources().getDimension(R.dimen.direction_button_defsize) * scaleratio);
		
		Log.d(TAG, "scaled bitmap size:" + buttonSize);
		
		// Slots are indexed by the DIRECTION_* constants, so onDraw can pick an image with
		// mDirection directly.
		mDpadButton = new Bitmap[DIRECTION_COUNT];
		InputStream inputStream = getResources().openRawResource(R.drawable.dpad_none);
		mDpadButton[DIRECTION_ORIGIN] = BitmapFactory.decodeStream(inputStream);
		inputStream = getResources().openRawResource(R.drawable.dpad_up);
		mDpadButton[DIRECTION_TOP] = BitmapFactory.decodeStream(inputStream);
		inputStream = getResources().openRawResource(R.drawable.dpad_left);
		mDpadButton[DIRECTION_LEFT] = BitmapFactory.decodeStream(inputStream);
		inputStream = getResources().openRawResource(R.drawable.dpad_down);
		mDpadButton[DIRECTION_BOTTOM] = BitmapFactory.decodeStream(inputStream);
		inputStream = getResources().openRawResource(R.drawable.dpad_right);
		mDpadButton[DIRECTION_RIGHT] = BitmapFactory.decodeStream(inputStream);

		mDpadButtonAlph = BitmapFactory.decodeStream(getResources()
				.openRawResource(R.drawable.dpad_none_alph));

		// Every image, including the edit-mode one, is scaled to a buttonSize square so all of
		// them share one centre and radius.
		for (int i = 0; i < DIRECTION_COUNT; i++) {
			mDpadButton[i] = Bitmap.createScaledBitmap(mDpadButton[i], buttonSize,buttonSize, false);
		}
		mDpadButtonAlph = Bitmap.createScaledBitmap(mDpadButtonAlph, buttonSize,buttonSize, false);
		
		// Example: buttonSize 201 gives radius (int)(100.5 + 0.5) = 101, min radius (int)50.5 =
		// 50, and a centre of (101, 101).
		mDpadRadius = (int) (buttonSize / 2.0f + 0.5f);
		mDpadMinRadius = (int) (mDpadRadius / 2.0f);
		mDirection = DIRECTION_ORIGIN;
		
		mCtrlPoint = new Point((int) (buttonSize / 2.0f + 0.5f), (int) (buttonSize / 2.0f + 0.5f));
		Log.d(TAG, "dpadradius = " + mDpadRadius + ", dpadminradius = " + mDpadMinRadius + "\nctrlpoint = " + mCtrlPoint.x + "," + mCtrlPoint.y);
		
		mScreenWidth = Environment.getInstance().getScreenWidth();
		mScreenHeight = Environment.getInstance().getScreenHeight();

		setKeepScreenOn(true);
		mPaint = new Paint();
		mPaint.setColor(Color.GREEN);
		mPaint.setAntiAlias(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mEditable == false) {
			Bitmap image = mDpadButton[mDirection];
			// The top-left corner is the centre minus the radius, so the image fills the view from
			// its origin.
			canvas.drawBitmap(image, mCtrlPoint.x - mDpadRadius, mCtrlPoint.y - mDpadRadius, null);
		} else {
			canvas.drawBitmap(mDpadButtonAlph, mCtrlPoint.x - mDpadRadius, mCtrlPoint.y - mDpadRadius, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false outside edit mode leaves the view's own touches unconsumed.
		if (mEditable == false)
			return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The grab point inside the view is kept so the drag preserves where the finger took
			// hold.
			mTouchStartX = event.getX();
			mTouchStartY = event.getY();
			mPos_x = getLeft();
			mPos_y = getTop();
			break;

		case MotionEvent.ACTION_MOVE:
			float x = event.getRawX();
			float y = event.getRawY();

			// Screen coordinates minus the grab point give the new left and top.
			mPos_x = (int) (x - mTouchStartX);
			mPos_y = (int) (y - mTouchStartY);

			if (mPos_x < 0) {
				mPos_x = 0;
			}
			// Example: screen width 1080, view width 200 and mPos_x 950 give mPos_x = 880, keeping
			// the right edge on screen.
			if (mPos_x + getWidth() > mScreenWidth) {
				mPos_x = mScreenWidth - getWidth();
			}
			if (mPos_y < 0) {
				mPos_y = 0;
			}
			if (mPos_y + getHeight() > mScreenHeight) {
				mPos_y = mScreenHeight - getHeight();
			}

			// Moves the view at once; the new place lasts only until the margins are set on
			// release.
			layout(mPos_x, mPos_y, mPos_x + getWidth(), mPos_y + getHeight());
			break;

		case MotionEvent.ACTION_UP:
			// The cast requires the parent to give FrameLayout params; the margins keep the
			// position across later layout passes.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
			params.leftMargin = mPos_x;
			params.topMargin = mPos_y;
			break;
		}

		return true;
	}
	
	// Converts a radian value into an angle in [0, 360]
	private int getAngleConvert(float Radian)
	{
		// Rounds to whole degrees, then maps a negative R to -R and any other R to 360 - R.
		// Examples: -90 gives 90, 30 gives 330, and 0 gives 360.
		double degree = Radian / Math.PI * 180;
		int R = (int) Math.round(degree);
		return (R < 0) ? -R : 180 - R + 180;
	}
	
	private int getDirectionFromAngle(int degree)
	{
		// Each cardinal direction owns an open band about 44 degrees wide around 90, 180, 270 or
		// 0, and the four diagonal bands give no direction. Examples: 100 gives TOP, 45 gives
		// ORIGIN, and 350 or 360 give RIGHT through the final else.
		int direction;
		if(degree >= 23 && degree <= 68)
			direction = DIRECTION_ORIGIN;
		else if(degree > 68 && degree < 113)
			direction = DIRECTION_TOP;
		else if(degree >= 113 && degree <= 158)
			direction = DIRECTION_ORIGIN;
		else if(degree > 158 && degree < 203)
			direction = DIRECTION_LEFT;
		else if(degree >= 203 && degree <= 248)
			direction = DIRECTION_ORIGIN;
		else if(degree > 248 && degree < 293)
			direction = DIRECTION_BOTTOM;
		else if(degree >= 293 && degree <= 338)
			direction = DIRECTION_ORIGIN;
		else
			direction = DIRECTION_RIGHT;
		return direction;
	}

	@Override
	public void setViewIndex(int index) {
		mViewIndex = index;
	}

	@Override
	public int getViewIndex() {
		return mViewIndex;
	}

	@Override
	public void OnTouchEvent(int action, float x, float y) {
		// The distance from the pad centre decides both the dead zone and the press ring.
		float Length = MathUtils.getLength(mCtrlPoint.x, mCtrlPoint.y, x, y);

		// A press outside the ring between min radius and radius only updates the offset
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
				&& (Float.compare(Length, (float)mDpadRadius) > 0 
				|| Float.compare(Length, (float)mDpadMinRadius) < 0)) {
			// No redraw happens here and mDirection is left unchanged.
			mOffsetX = x - mCtrlPoint.x;
			mOffsetY = y - mCtrlPoint.y;
			return;
		}

		// A release always clears the direction, wherever the finger is.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
			mDirection = DIRECTION_ORIGIN;
		} else {
			// Inside the inner radius is a dead zone; a move beyond the outer radius still picks a
			// direction, because only presses check the outer bound.
			if (Float.compare(Length, (float) mDpadMinRadius) < 0) {
				mDirection = DIRECTION_ORIGIN;
			} else {
				// The touch is truncated to integer pixels before the angle is taken.
				float radian = MathUtils.getRadian(mCtrlPoint, new Point((int)x,(int) y));
				int angle = getAngleConvert(radian);
				mDirection = getDirectionFromAngle(angle);
			}
		}
			
		mOffsetX = x - mCtrlPoint.x;
		mOffsetY = y - mCtrlPoint.y;
		// postInvalidate allows this to be called from a thread other than the UI thread.
		postInvalidate();
	}

	@Override
	public float getOffsetX() {
		return mOffsetX;
	}

	@Override
	public float getOffsetY() {
		return mOffsetY;
	}

	@Override
	public void setRemotePointerIndex(int index) {
		mRemotePointerIndex = index;
	}

	@Override
	public int getRemotePointerIndex() {
		return mRemotePointerIndex;
	}

	@Override
	public void setEditable(boolean editable) {
		mEditable = editable;
		// The redraw switches between the edit-mode image and the direction image.
		this.postInvalidate();
	}

	@Override
	public boolean isEditable() {
		return mEditable;
	}

	@Override
	public void resycleBitmap() {
		// A recycled bitmap can't be drawn again, so this must come after the last draw;
		// already-recycled bitmaps are skipped, so repeated calls do nothing more.
		for (int i = 0; i< DIRECTION_COUNT; i++) {
			if(!mDpadButton[i].isRecycled()) 
				mDpadButton[i].recycle();
		}
			
		if(!mDpadButtonAlph.isRecycled())
			mDpadButtonAlph.recycle();
	}

}

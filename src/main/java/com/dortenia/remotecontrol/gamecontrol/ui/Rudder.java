/*
 * Draws an on-screen joystick: an outer wheel bitmap with an inner knob bitmap, or only the
 * mStickIconAlph bitmap while editable. In editable mode the framework touch handler drags the
 * whole view across the screen and keeps its final place as FrameLayout margins. Otherwise touches
 * arrive through the MultiTouchView method OnTouchEvent, measured against the view-local center
 * mCtrlPoint. That method moves the knob within mRudderMaxRadius of the center and records the
 * touch's displacement, which callers read through getOffsetX and getOffsetY. resycleBitmap frees
 * the three bitmaps onDraw uses.
 */
package com.dortenia.remotecontrol.gamecontrol.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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

public class Rudder extends View implements MultiTouchView {
	private final String TAG = "Rudder";
	private Bitmap mRudderIcon;
	private Bitmap mWheelIcon;
	private Bitmap mStickIconAlph;

	private Paint mPaint;

	//shadow len between wheel border and rudder
	private float mRudderShadowLen;
	private float mRudderRadius;
	private float mWheelRadius;
	/**
	 * Farthest the knob center may sit from the wheel center so the knob stays inside the wheel:
	 * wheel radius minus knob radius.
	 */
	private float mRudderMaxRadius;
	/**
	 * Current knob center in view pixels, kept as its own Point because OnTouchEvent mutates it in
	 * place with set.
	 */
	private Point mRockerPosition;
	/**
	 * Wheel center in view pixels, fixed after construction and also the knob's rest position.
	 */
	private Point mCtrlPoint;

	public final static int ACTION_RUDDER = 1;
	public final static int ACTION_ATTACK = 2;
	/**
	 * mViewIndex and mRemotePointerIndex are only stored and returned here, for the MultiTouchView
	 * caller.
	 */
	private int mViewIndex;
	private int mRemotePointerIndex;

	public final static int TYPE_ROCKER_LEFT = 0;
	public final static int TYPE_ROCKER_RIGHT = 1;
	private boolean mEditable;
	private int mScreenWidth;
	private int mScreenHeight;
	private float mTouchStartX;
	private float mTouchStartY;
	private int mPos_x;
	private int mPos_y;

	private float mRudderMinRadius;
	/**
	 * Displacement of the last reported touch from mCtrlPoint, not limited to mRudderMaxRadius.
	 */
	private float mOffsetX;
	private float mOffsetY;

	public static interface RudderListener {
		void onSteeringWheelChanged(float offsetX, float offsetY);
	}

	public Rudder(Context context, int type, float scaleratio) {
		super(context);

		// Both sizes are the dimension resources times scaleratio, truncated; 100 and 40 at a
		// ratio of 2 give 200 and 80.
		int rudder_size = (int) (getResources().getDimension(R.dimen.rudder_defsize) * scaleratio);
		int rudder_inner_size = (int) (getResources().getDimension(R.dimen.rudder_inner_defsize) * scaleratio);
		Log.d(TAG, "scaled rudder size:" + rudder_size + ", rudder inner size:" + rudder_inner_size);
		if (type == TYPE_ROCKER_LEFT) {
			mRudderIcon = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.stick_inner_left));
			mStickIconAlph = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.stick_left_alph));
		} else {
			mRudderIcon = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.stick_inner_right));
			mStickIconAlph = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.stick_right_alph));
		}
		mWheelIcon = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.stick_outer));

		// The wheel and edit-mode bitmaps share one square size, so both draw at the same spot.
		mWheelIcon = Bitmap.createScaledBitmap(mWheelIcon, rudder_size, rudder_size, false);
		mRudderIcon = Bitmap.createScaledBitmap(mRudderIcon, rudder_inner_size, rudder_inner_size, false);
		mStickIconAlph = Bitmap.createScaledBitmap(mStickIconAlph, rudder_size, rudder_size, false);

		// Sizes 200 and 80 give knob radius 40.5, wheel radius 100.5, a max knob travel of 60 and
		// a center of (100, 100).
		mRudderRadius = rudder_inner_size / 2f + 0.5f;
		mWheelRadius = rudder_size / 2f + 0.5f;
		mRudderMaxRadius = mWheelRadius - mRudderRadius;
		//set ctrl point in steeringwheel center
		mCtrlPoint = new Point((int) (rudder_size / 2f + 0.5f), (int) (rudder_size / 2f + 0.5f));

		Log.d(TAG, "rudderradius = " + mRudderRadius + ", wheelradius = " + mWheelRadius +
				"\n, ruddermaxradius = " + mRudderMaxRadius + "\nctrlpoint = " + mCtrlPoint.x + "," + mCtrlPoint.y);
		mScreenWidth = Environment.getInstance().getScreenWidth();
		mScreenHeight = Environment.getInstance().getScreenHeight();
		setKeepScreenOn(true);
		mPaint = new Paint();
		mPaint.setColor(0x00);
		mPaint.setAntiAlias(true);

		// A copy, since moving the knob with set would otherwise shift the center too.
		mRockerPosition = new Point(mCtrlPoint);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mEditable) {
			// Bitmaps are placed by their top-left corner, so center minus radius; with center 100
			// and radius 100.5 the wheel starts at -0.5.
			canvas.drawBitmap(mWheelIcon, mCtrlPoint.x - mWheelRadius,
					mCtrlPoint.y - mWheelRadius, null);
			canvas.drawBitmap(mRudderIcon, mRockerPosition.x - mRudderRadius,
					mRockerPosition.y - mRudderRadius, null);
		} else {
			canvas.drawBitmap(mStickIconAlph, mCtrlPoint.x - mWheelRadius,
					mCtrlPoint.y - mWheelRadius, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only editable views consume the framework's touches; returning false otherwise leaves
		// them to other handlers.
		if (mEditable) {
			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					// The finger's in-view position is subtracted from later raw screen positions
					// so the view keeps the same spot under the finger; an UP with no MOVE stores
					// the unchanged left and top.
					mTouchStartX = event.getX();
					mTouchStartY = event.getY();
					mPos_x = getLeft();
					mPos_y = getTop();
					break;
				case MotionEvent.ACTION_MOVE:
					float currentX = event.getRawX();
					float currentY = event.getRawY();
					/**
					 * RawX/RawY is absolute coordinate in screen
					 * getX/getY is relative coordinate in this view
					 */
					//change postion according to current motion event and screen touched point loc
					mPos_x = (int) (currentX - mTouchStartX);
					mPos_y = (int) (currentY - mTouchStartY);
					//check window boundary
					if (mPos_x < 0) {
						mPos_x = 0;
					}
					// E.g. screen width 1080, view width 200, raw x 1050 and start x 50 give 1000,
					// clamped to 880.
					if (mPos_x + getWidth() > mScreenWidth) {
						mPos_x = mScreenWidth - getWidth();
					}
					if (mPos_y < 0) {
						mPos_y = 0;
					}
					if (mPos_y + getHeight() > mScreenHeight) {
						mPos_y = mScreenHeight - getHeight();
					}
					// layout moves the view at once during the drag, without waiting for a layout
					// pass.
					this.layout(mPos_x, mPos_y, mPos_x + getWidth(), mPos_y + getHeight());
					break;
				case MotionEvent.ACTION_UP:
					// Margins make a later layout pass keep the place; the cast throws
					// ClassCastException unless the parent gives FrameLayout.LayoutParams.
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
					lp.leftMargin = mPos_x;
					lp.topMargin = mPos_y;
					break;
				default:
					break;
			}
			return true;
		}
		return false;
	}


	/**
	 * Rounds to whole degrees, keeps the absolute value of negatives and turns the rest into 360
	 * minus them: -90 gives 90, 90 gives 270, 0 gives 360, ±180 gives 180.
	 */
	private int getAngleConvert(float radian) {
		//convert get radian to degrees
		int degrees = (int) Math.round((radian / Math.PI) * 180);
		//transform upper half circle to 0--->360 counterclockwise
		return (degrees < 0) ? -degrees : 180 - degrees + 180;
	}

	/**
	 * Same mapping in radians: -PI/2 gives PI/2, PI/2 gives 3PI/2 and 0 gives 2PI.
	 */
	private float getRadianConvert(float radian) {
		//transform upper half circle to 0--->2PI counterclockwise
		return (radian < 0) ? -radian : (float) (Math.PI - radian + Math.PI);
	}

	@Override
	public void setViewIndex(int viewIndex) {
		mViewIndex = viewIndex;
	}

	@Override
	public int getViewIndex() {
		return mViewIndex;
	}

	@Override
	public void OnTouchEvent(int action, float xCoord, float yCoord) {
		float pushRadius = MathUtils.getLength(mCtrlPoint.x, mCtrlPoint.y,
				xCoord, yCoord);
		// A press outside the wheel records only the offset; the knob stays put and no redraw is
		// posted.
		if ((action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_POINTER_DOWN)
				&& Float.compare(pushRadius, mWheelRadius) > 0) {
			//touch out of steeringwheel only updates the offset
			mOffsetX = xCoord - mCtrlPoint.x;
			mOffsetY = yCoord - mCtrlPoint.y;
		} else if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_POINTER_UP) {
			//restore ruddericon to stering wheel center
			//send x y offset to model interface
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_POINTER_UP) {
				// A fresh copy returns the knob to rest without aliasing mCtrlPoint; the offsets
				// below still hold the release point, not zero.
				mRockerPosition = new Point(mCtrlPoint);
			}
			//calculate offset according to absolute x y
			mOffsetX = xCoord - mCtrlPoint.x;
			mOffsetY = yCoord - mCtrlPoint.y;

			postInvalidate();
		} else {
			// Moves and in-wheel presses: within mRudderMaxRadius the knob follows the touch,
			// beyond it the position comes from MathUtils.getBorderPoint with the center, the
			// touch and the truncated max radius. Offsets use the raw touch, so with center (100,
			// 100) a touch at (250, 100) gives offsetX 150.
			if (Float.compare(pushRadius, mRudderMaxRadius) <= 0) {
				mRockerPosition.set((int) xCoord, (int) yCoord);
			} else {
				//get current rudder border point
				mRockerPosition = MathUtils.getBorderPoint(mCtrlPoint,
						new Point((int) xCoord, (int) yCoord),
						(int) mRudderMaxRadius);
			}
			//calculate offset according to absolute x y
			mOffsetX = xCoord - mCtrlPoint.x;
			mOffsetY = yCoord - mCtrlPoint.y;
			postInvalidate();

		}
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
	/**
	 * set or get if ctrl icon could be dragged and moved
	 */
	public void setEditable(boolean editable) {
		mEditable = editable;
		// Redraw so onDraw switches between the joystick and the edit-mode bitmap.
		postInvalidate();
	}

	@Override
	public boolean isEditable() {
		return mEditable;
	}

	@Override
	public void resycleBitmap() {
		// Each bitmap is recycled only if not already, so repeated calls are harmless; drawing a
		// recycled Bitmap throws, so the view should not draw afterwards.
		if (!mWheelIcon.isRecycled()) {
			mWheelIcon.recycle();
		}
		if (!mRudderIcon.isRecycled()) {
			mRudderIcon.recycle();
		}
		if (!mStickIconAlph.isRecycled()) {
			mStickIconAlph.recycle();
		}
	}

}

/*
 * Shows one on-screen button whose image switches between normal, pressed and edit-mode bitmaps,
 * and which can be dragged and pinned while in edit mode. The bitmaps come from
 * setButtonStateIconId, which must run before OnTouchEvent, setEditable or resycleBitmap use them.
 * Forwarded touches only swap the image, and the button always reports a zero offset. Edit-mode
 * drags clamp the view to the screen size read at construction and store the final place in
 * FrameLayout margins.
 */
package com.dortenia.remotecontrol.gamecontrol.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dortenia.remotecontrol.Environment;
import com.dortenia.remotecontrol.gamecontrol.MultiTouchView;

import java.io.InputStream;

public class GameButton extends ImageView implements MultiTouchView {
	private final String TAG = "GameButton";
	private boolean mEditable = false;
	
	private float mScaleratio;
	
	private Bitmap mGameButton_normal;
	private Bitmap mGameButton_pressed;
	private Bitmap mGameButton_alph;
	
	private float mTouchStartX;// 手指按下时的坐标X
	private float mTouchStartY;// 手指按下时的坐标Y
	private int mPos_x, mPos_y;// 屏幕上的坐标
	private int mScreenWidth;
	private int mScreenHeight;
	
	private int mViewIndex;
	private int mRemotePointerIndex;

	public GameButton(Context context, float scaleratio) {
		super(context);
		mScaleratio = scaleratio;
		mScreenWidth = Environment.getInstance().getScreenWidth();
		mScreenHeight = Environment.getInstance().getScreenHeight();
	}
	
	public void setButtonStateIconId(int normalId, int pressedId, int alphId)
	{
		// The bitmaps are decoded at their native size and are not scaled; the normal image is
		// shown at once.
		InputStream inputStream = getResources().openRawResource(normalId);
		mGameButton_normal = BitmapFactory.decodeStream(inputStream);
		mGameButton_pressed = BitmapFactory.decodeStream(getResources().openRawResource(pressedId));
		mGameButton_alph = BitmapFactory.decodeStream(getResources().openRawResource(alphId));
		setImageBitmap(mGameButton_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Outside edit mode the touch is not consumed, so the view does not take its own touches.
		if(mEditable)
		{
			switch (event.getAction()) 
			{
			case MotionEvent.ACTION_DOWN:
				// The grab point inside the view is kept so the drag preserves where the finger
				// took hold.
				mTouchStartX = event.getX();
				mTouchStartY = event.getY();
				mPos_x = getLeft();
				mPos_y = getTop();
				break;

			case MotionEvent.ACTION_MOVE:
				float x = event.getRawX();
				float y = event.getRawY();
				
				// Raw screen coordinates minus the grab point give the new left and top.
				mPos_x = (int) (x - mTouchStartX);
				mPos_y = (int) (y - mTouchStartY);
				
				if (mPos_x < 0) {
					mPos_x = 0;
				}
				// Example: screen width 1080, view width 150 and mPos_x 1000 give mPos_x = 930.
				if (mPos_x + getWidth() > mScreenWidth) {
					mPos_x = mScreenWidth - getWidth();
				}
				if (mPos_y < 0) {
					mPos_y = 0;
				}
				if (mPos_y + getHeight()  > mScreenHeight) {
					mPos_y = mScreenHeight - getHeight();
				}
				
				layout(mPos_x, mPos_y, mPos_x + getWidth(), mPos_y + getHeight());
				break;
			case MotionEvent.ACTION_UP:
				// The cast requires FrameLayout params; the margins keep the dragged position
				// across later layout passes.
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
				params.leftMargin = mPos_x;
				params.topMargin = mPos_y;
				break;
			}
			return true;
		}
		else
			return false;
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
		// Any other action, such as a move, leaves the current image unchanged.
		if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
			setImageBitmap(mGameButton_pressed);
		else if(action == MotionEvent.ACTION_UP|| action == MotionEvent.ACTION_POINTER_UP)
			setImageBitmap(mGameButton_normal);
		
	}

	@Override
	public float getOffsetX() {
		// A button has no position-dependent input, so both offsets are always 0.
		return 0;
	}

	@Override
	public float getOffsetY() {
		return 0;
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
		// Edit mode shows the edit-mode image; leaving it restores the normal image, even if the
		// button was showing pressed.
		if(mEditable)
			setImageBitmap(mGameButton_alph);
		else
			setImageBitmap(mGameButton_normal);
		this.postInvalidate();
	}

	@Override
	public boolean isEditable() {
		return mEditable;
	}

	@Override
	public void resycleBitmap() {
		// Requires setButtonStateIconId to have run; already-recycled bitmaps are skipped, so
		// repeated calls do nothing more.
		if(!mGameButton_normal.isRecycled()) 
			mGameButton_normal.recycle();
		
		if(!mGameButton_pressed.isRecycled())
			mGameButton_pressed.recycle();
		
		if(!mGameButton_alph.isRecycled())
			mGameButton_alph.recycle();
	}
}

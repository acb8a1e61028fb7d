/*
 * Shows a one-line text tip in a PopupWindow placed next to an anchor view, with an arrow pointing
 * at the anchor. The constructor inflates the popup layout once and adds a single text view.
 * showMsg updates that view and, when no popup is visible, calls showPop. showPop measures the
 * content, picks a position within the screen bounds, builds a new PopupWindow and shows it.
 * showArrow places the arrow, and closeMsg dismisses the last window.
 */
package com.dortenia.remotecontrol.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortenia.remotecontrol.R;

/**
 * show a popup item
 */
public class PopupTip {
	private static final String TAG = "PopupTip";
	private final boolean DEBUG = true;
	private final Context mContext;
	private LayoutInflater mLayoutInflater;
	private LinearLayout mPopUpView;
	private PopupWindow mPopupWindow;
	private View mLocationView;
	private View mPopUpRoot;
	private TextView mMsgView;
	private ImageView mArrowUp;
	private ImageView mArrowDown;

	private int mWidth = -1;
	private boolean hasSplitLine = false;
	private String mCurrentMsg = null;

	private void LOG(String msg) {
		Log.d(TAG, msg);
	}

	public PopupTip(Context context, View view) {
		super();
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mLocationView = view;
		initView();
	}
	
	private void initView() {
		mPopUpRoot = (RelativeLayout) mLayoutInflater.inflate(
				R.layout.popupmenu, null);
		mPopUpView = (LinearLayout) mPopUpRoot
				.findViewById(R.id.popup_layout);
		mArrowUp = (ImageView) mPopUpRoot.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mPopUpRoot.findViewById(R.id.arrow_down);
		
		mMsgView = (TextView) mLayoutInflater.inflate(
				R.layout.popupmenu_item, null);
		mMsgView.setText(mCurrentMsg); // initial message text
		mPopUpView.addView(mMsgView);
	}
	
	/**
	 * A null message is ignored. While the popup is showing, a different text is written in place
	 * without moving the window, and the same text does nothing. Otherwise the text is set and
	 * showPop creates a fresh window.
	 */
	public void showMsg (String msg) {
		if (msg == null)
			return;
		if (mPopupWindow != null) {
			if (mPopupWindow.isShowing()) {
				if (!msg.equals(mCurrentMsg)) {
					mMsgView.setText(msg);
					mCurrentMsg = msg;
				}
			} else {
				mMsgView.setText(msg);
				mCurrentMsg = msg;
				showPop();
			}
		} else {
			mMsgView.setText(msg);
			mCurrentMsg = msg;
			showPop();
		}
	}
	
	public void closeMsg() {
		closePop();
	} 
	
	private void showPop () {
		if (mPopUpRoot == null) {
			return;
		}
		mPopUpRoot.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		mPopUpRoot.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		int PopUpHeight = mPopUpView.getMeasuredHeight();
		int PopUpWidth = mPopUpView.getMeasuredWidth();
		
		int maxWidth = 0;
		int maxHeight = 0;
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		maxWidth = dm.widthPixels;
		maxHeight = dm.heightPixels;
		
		int[] location = new int[2];
		mLocationView.getLocationOnScreen(location); // the location on screen 
        
		int x=location[0];
		int y=location[1];
		boolean isUpButton = false;
		
		// For example, take a screen 1080 wide, an anchor at x 1000 that is 60 wide, and a popup
		// 200 wide. Only 80 pixels remain, so x becomes 1000-(200-60)=860 and the popup's right
		// edge lines up with the anchor's at 1060. When there is room, the popup is centred on the
		// anchor instead.
		if ((maxWidth- x) < PopUpWidth) {//Taking into account the X axis
			x=x-(PopUpWidth - mLocationView.getWidth());			
		} else {
			if(mLocationView.getWidth()< PopUpWidth){
				x =x-(PopUpWidth - mLocationView.getWidth())/2;
			} else {
				x=x +(mLocationView.getWidth()- PopUpWidth)/2;
			}
		}
		// The popup goes below the anchor by default. If it would pass the screen bottom, it is
		// moved above the anchor, and isUpButton switches the arrow and the animation.
		y=y+mLocationView.getHeight();
		
		if ((maxHeight - y) < PopUpHeight) {// Considering the Y axis          
			y = y - mLocationView.getHeight() - PopUpHeight;
			isUpButton = true;
		}
		
		mPopupWindow = new PopupWindow(mPopUpRoot,
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);			
		mPopupWindow.setOutsideTouchable(true);
		
		// This is the anchor's centre measured from the popup's left edge; with the numbers above
		// it is 1000+30-860=170.
		showArrow(isUpButton, location[0] + mLocationView.getWidth() / 2 - x);
				
		mPopupWindow
				.setAnimationStyle(isUpButton ? R.style.PopMenuUpAnimation
						: R.style.PopMenuDownAnimation);
		mPopupWindow
		.setBackgroundDrawable(new BitmapDrawable());
		    // no this sentence, outside is not work
		mPopupWindow.update();
		
		mPopupWindow.showAtLocation(mLocationView, Gravity.NO_GRAVITY, x, y);
	}
	
	private void closePop() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}
	
	/**
	 * isUp means the popup sits above the anchor, so the down arrow is shown; otherwise the up
	 * arrow is shown. The left margin centres the arrow on offsetX, using the up arrow's measured
	 * width for either arrow.
	 */
	private void showArrow(boolean isUp, int offsetX) {
		int arrowWidth = mArrowUp.getMeasuredWidth();

		View showArrow = mArrowDown;
		View hideArrow = mArrowUp;

		if (isUp) {
			showArrow = mArrowDown;
			hideArrow = mArrowUp;
		} else {
			showArrow = mArrowUp;
			hideArrow = mArrowDown;
		}

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) showArrow.getLayoutParams();
		lp.leftMargin = offsetX - arrowWidth / 2;

		showArrow.setVisibility(View.VISIBLE);
		hideArrow.setVisibility(View.GONE);
	}
}

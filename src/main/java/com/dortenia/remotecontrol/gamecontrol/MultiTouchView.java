/*
 * Contract for on-screen controls that take forwarded touches, report touch offsets, hold view and
 * pointer indexes, and toggle edit mode.
 */
package com.dortenia.remotecontrol.gamecontrol;

public interface MultiTouchView {
	void setViewIndex(int index);
	int getViewIndex();
	void OnTouchEvent(int action, float x, float y);
	float getOffsetX();
	float getOffsetY();
	void setRemotePointerIndex(int index);
	int getRemotePointerIndex();
	void setEditable(boolean editable);
	boolean isEditable();
	void resycleBitmap();
}

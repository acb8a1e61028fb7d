package com.dortenia.remotecontrol.utils;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

public class DialogMeasureUtil {

	/**
	 * Layout params that give a dialog these shares of the screen's width and height.
	 */
	public static ViewGroup.LayoutParams measureDialog(Window window, double widthRatio, double heightRatio) {
		DisplayMetrics dm = window.getContext().getResources().getDisplayMetrics();
		return new ViewGroup.LayoutParams((int) (dm.widthPixels * widthRatio),
				(int) (dm.heightPixels * heightRatio));
	}
}

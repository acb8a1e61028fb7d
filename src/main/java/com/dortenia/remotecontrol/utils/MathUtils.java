package com.dortenia.remotecontrol.utils;

import android.graphics.Point;

public class MathUtils {

	public static float getLength(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}

	/**
	 * Angle of the line from one point to the other in screen coordinates (y grows downward), so
	 * a point straight above gives -PI/2.
	 */
	public static float getRadian(Point from, Point to) {
		return (float) Math.atan2(to.y - from.y, to.x - from.x);
	}

	/**
	 * The point at the given radius from the centre, toward the other point.
	 */
	public static Point getBorderPoint(Point centre, Point towards, int radius) {
		float radian = getRadian(centre, towards);
		return new Point(centre.x + (int) (radius * Math.cos(radian)),
				centre.y + (int) (radius * Math.sin(radian)));
	}
}

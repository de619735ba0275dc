/*
 * Small numeric helpers: Euclidean distance, a point-in-circle test built on it, and an int parse
 * that never throws.
 */
package com.arcsoft.show.utils;

public class MathUtils {

	public static float getPointDistance(float x0, float y0, float x1, float y1) {
		float x1_x0 = x1 - x0, y1_y0 = y1 - y0;
		return (float)Math.sqrt(x1_x0 * x1_x0 + y1_y0 * y1_y0);
	}
	
	public static double getPointDistance(double x0, double y0, double x1, double y1) {
		double x1_x0 = x1 - x0, y1_y0 = y1 - y0;
		return Math.sqrt(x1_x0 * x1_x0 + y1_y0 * y1_y0);
	}
	
	public static boolean isPointInCircle(float cx, float cy, float cr, float px, float py) {
		// The comparison is strict, so a point on the edge (distance 5, radius 5) counts as
		// outside.
		return getPointDistance(cx, cy, px, py) < cr;
	}
	
	public static boolean isPointInCircle(double cx, double cy, double cr, double px, double py) {
		return getPointDistance(cx, cy, px, py) < cr;
	}
	
	/**
	 * Also yields 0 for null, empty text or values beyond int range such as "2147483648".
	 */
	public static int parseInt(String str) {
		int res = 0;
		
		try {
			res = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			// not a number: fall back to 0
		}
		
		return res;
	}
}

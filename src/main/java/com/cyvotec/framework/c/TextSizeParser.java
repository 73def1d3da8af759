package com.cyvotec.framework.c;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Turns a text size written with a unit ("14sp", "12.0dip", "10px", also pt, in, mm) into pixels,
 * as getDimension does for a dimension resource. A bare number counts as sp.
 */
public class TextSizeParser {

	public static float parse(String value, DisplayMetrics metrics) {
		String s = value.trim().toLowerCase();
		String[] units = { "dip", "dp", "sp", "px", "pt", "in", "mm" };
		int[] types = { TypedValue.COMPLEX_UNIT_DIP, TypedValue.COMPLEX_UNIT_DIP, TypedValue.COMPLEX_UNIT_SP,
				TypedValue.COMPLEX_UNIT_PX, TypedValue.COMPLEX_UNIT_PT, TypedValue.COMPLEX_UNIT_IN, TypedValue.COMPLEX_UNIT_MM };
		for (int i = 0; i < units.length; i++) {
			if (s.endsWith(units[i])) {
				float number = Float.parseFloat(s.substring(0, s.length() - units[i].length()).trim());
				return TypedValue.applyDimension(types[i], number, metrics);
			}
		}
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(s), metrics);
	}
}

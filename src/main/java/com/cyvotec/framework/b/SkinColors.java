/*
 * Holds a fixed table of color resource ids and gives out entries from its first row by position
 * through one shared instance, which lets a caller map a swatch index to a color resource.
 */
package com.cyvotec.framework.b;

import com.cyvotec.gwoneui.R;

public class SkinColors {
	private static final SkinColors instance = new SkinColors();
	public static SkinColors getInstance() {
		return instance;
	}
	
	public int getColor(int index){
		// Valid indexes are 0 to 13. An index of 14 or more reaches throw null, which raises a
		// NullPointerException, and a negative index fails on the array access instead.
		if(index >= colors[0].length){
			throw null;
		}
		
		return colors[0][index];
		
	}
	
	int[][] colors = {
			{
				R.color.skin_color_00
				, R.color.skin_color_01
				, R.color.skin_color_02
				, R.color.skin_color_03
				, R.color.skin_color_04
				, R.color.skin_color_05
				, R.color.skin_color_06
				, R.color.skin_color_07
				, R.color.skin_color_08
				, R.color.skin_color_09
				, R.color.skin_color_10
				, R.color.skin_color_11
				, R.color.skin_color_12
				, R.color.skin_color_13				
			},
			{
				0
				, R.color.skin_color_shinsegae
				, R.color.skin_color_00
				, R.color.skin_color_00
				, R.color.skin_color_00
				, R.color.skin_color_00
				, R.color.skin_color_00
				, R.color.skin_color_00
				, R.color.skin_color_00
				, R.color.skin_color_00
				, R.color.skin_color_00
				, R.color.skin_color_00
				, R.color.skin_color_00
				, R.color.skin_color_00		
			}
	};
}

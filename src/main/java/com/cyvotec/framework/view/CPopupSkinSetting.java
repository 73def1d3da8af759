/*
 * Popup activity for choosing one of 14 skin colors. onCreate paints each swatch from SkinColors,
 * routes every selection row and both buttons to one click handler, and then highlights the index
 * received in the skincolorindex extra. Tapping a row stores its position in selectedIndex and
 * highlights it again. Save returns that index as the selectedIndex extra with RESULT_OK, while
 * close finishes without setting a result.
 */
package com.cyvotec.framework.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.cyvotec.framework.b.SkinColors;
import com.cyvotec.framework.widget.NAButton;
import com.cyvotec.gwoneui.R;

public class CPopupSkinSetting extends Activity implements View.OnClickListener {

	NAButton closeButton;
	NAButton saveButton;
	int selectedIndex;
	/**
	 * Kept parallel to skinColorLayoutIds and to the first row of SkinColors: position i is the
	 * clickable row, its swatch and its color. All three must keep the same order, and this array
	 * may hold at most 14 entries.
	 */
	final static int[] selectLayoutIds = {
		R.id.ll_skin_color_select_00
		, R.id.ll_skin_color_select_01
		, R.id.ll_skin_color_select_02
		, R.id.ll_skin_color_select_03
		, R.id.ll_skin_color_select_04
		, R.id.ll_skin_color_select_05
		, R.id.ll_skin_color_select_06
		, R.id.ll_skin_color_select_07
		, R.id.ll_skin_color_select_08
		, R.id.ll_skin_color_select_09
		, R.id.ll_skin_color_select_10
		, R.id.ll_skin_color_select_11
		, R.id.ll_skin_color_select_12
		, R.id.ll_skin_color_select_13
	};
	final static int[] skinColorLayoutIds = {
		R.id.ll_skin_color_00
		, R.id.ll_skin_color_01
		, R.id.ll_skin_color_02
		, R.id.ll_skin_color_03
		, R.id.ll_skin_color_04
		, R.id.ll_skin_color_05
		, R.id.ll_skin_color_06
		, R.id.ll_skin_color_07
		, R.id.ll_skin_color_08
		, R.id.ll_skin_color_09
		, R.id.ll_skin_color_10
		, R.id.ll_skin_color_11
		, R.id.ll_skin_color_12
		, R.id.ll_skin_color_13		
	};

	public void highlightSkin(int index)
	{
		LinearLayout ll;

		int colorindexLen = selectLayoutIds.length;
		for (int i = 0; i < colorindexLen; i++)
		{
			ll = findViewById(selectLayoutIds[i]);

			// An index outside 0 to 13 matches no row, so every row turns transparent and the
			// buttons keep their previous colors.
			if (i == index)
			{
				int close_02 = getResources().getColor(SkinColors.getInstance().getColor(i));
				int close_00 = getResources().getColor(R.color.skin_btn_unselect_color);
				
				// The save button shows the chosen skin color when idle and the unselected color
				// while pressed.
				saveButton.setPressedColor(close_00);
				saveButton.setNormalColor(close_02);
				
				int close_06 =  getResources().getColor(R.color.skin_btn_unselect_color);
				int close_02_1 =  getResources().getColor(R.color.popup_skin_unselect_color_cancel);
				
				closeButton.setPressedColor(close_06);
				closeButton.setNormalColor(close_02_1);
				closeButton.setSelected(false);
				saveButton.setSelected(false);
				
				ll.setBackgroundColor(getResources().getColor(R.color.popup_skin_select_color));
			}
			else{
				ll.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	@Override
	public void onClick(View v)
	{	
		int id = v.getId();
		if (id == R.id.btn_close)
		{
			finish();
		} 
		else if (id == R.id.btn_save)
		{
			Intent intent = new Intent();
			intent.putExtra("selectedIndex", selectedIndex);
			setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			int colorindexLen = selectLayoutIds.length;
			for (int i = 0; i < colorindexLen; i++)
			{
				if (v.getId() == selectLayoutIds[i])
				{
					selectedIndex = i;
					highlightSkin(i);
					break;
				}
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.popup_skin_setting);

		// Defaults to the first color when the caller sends no index.
		selectedIndex = getIntent().getIntExtra("skincolorindex", 0);
		
		int colorindexLen = selectLayoutIds.length;
		LinearLayout ll;
		LinearLayout ll_skin;

		for (int i = 0; i < colorindexLen; i++)
		{
			ll = findViewById(selectLayoutIds[i]);
			ll_skin = findViewById(skinColorLayoutIds[i]);

			ll.setTag(Integer.valueOf(i));
			ll.setOnClickListener(this);
			ll.setBackgroundColor(Color.TRANSPARENT);

			ll_skin.setBackgroundColor(getResources().getColor(SkinColors.getInstance().getColor(i)));
		}

		
		closeButton = findViewById(R.id.btn_close);
		saveButton = findViewById(R.id.btn_save);
		closeButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	
		// This call must come last, because highlightSkin recolors both buttons, which are
		// assigned only just above.
		highlightSkin(selectedIndex);
	}

}

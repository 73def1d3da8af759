/*
 * Top bar view that, when built from XML, inflates include_top_navigation_bar directly into
 * itself, so the title and the left and right buttons become children of this LinearLayout.
 */
package com.cyvotec.framework.view;

import android.app.Service;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvotec.gwoneui.R;

public class CTopNavigationBar extends LinearLayout{
	
	LayoutInflater inflater = null;	

	public CTopNavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = (LayoutInflater)getContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.include_top_navigation_bar, this, true);		
		
		ImageView l = findViewById(R.id.btn_top_left);
		ImageView r = findViewById(R.id.btn_top_right);
		TextView t = findViewById(R.id.txt_title);
	}
}

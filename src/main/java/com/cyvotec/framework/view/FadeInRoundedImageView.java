/*
 * ImageView that shows any bitmap passed to setImageBitmap clipped to an oval by wrapping it in
 * RoundedBitmapDrawable; a null bitmap clears the image.
 */
package com.cyvotec.framework.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FadeInRoundedImageView extends ImageView {

	public FadeInRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FadeInRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		setImageDrawable(bm == null ? null : new RoundedBitmapDrawable(bm));
	}
}

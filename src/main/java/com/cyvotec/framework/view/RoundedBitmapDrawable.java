/*
 * Draws a bitmap as an oval that fills the drawable's bounds, painting through a BitmapShader
 * rather than drawing the bitmap directly. onBoundsChange copies the bounds into the RectF that
 * draw uses, so nothing appears until bounds are set.
 */
package com.cyvotec.framework.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedBitmapDrawable extends Drawable {

	private final Bitmap bitmap;
	private final RectF bounds;
	private final Paint paint;
	private final int intrinsicWidth;
	private final int intrinsicHeight;

	public RoundedBitmapDrawable(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.bounds = new RectF();
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setDither(true);
		// The shader is not scaled, so the bitmap keeps its own pixel size. CLAMP repeats the edge
		// pixels wherever the oval reaches past the bitmap.
		this.paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The intrinsic size is the bitmap's own size. For example, square bounds of 100 by 100
		// give a circle 100 across.
		this.intrinsicWidth = bitmap.getWidth();
		this.intrinsicHeight = bitmap.getHeight();
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(bounds, paint);
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect b) {
		super.onBoundsChange(b);
		bounds.set(b);
	}

	@Override
	public void setAlpha(int alpha) {
		// Invalidates only when the alpha actually changes, which avoids needless redraws.
		if (paint.getAlpha() != alpha) {
			paint.setAlpha(alpha);
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public void setDither(boolean dither) {
		paint.setDither(dither);
		invalidateSelf();
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		paint.setFilterBitmap(filter);
		invalidateSelf();
	}
}

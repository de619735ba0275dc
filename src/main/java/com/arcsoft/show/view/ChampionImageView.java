/*
 * ImageView that draws a bitmap given to setImageBitmap cropped to the view's aspect ratio, inset
 * by a padding, with a solid color filling the border. onLayout records the view size and
 * setImageBitmap remembers the bitmap; onDraw needs both. Any other drawable falls back to normal
 * ImageView drawing.
 */
package com.arcsoft.show.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.arcsoft.show.R;

public class ChampionImageView extends ImageView {
	private int mColor = Color.WHITE;
	private int mPadding = 0;
	private int mWidth = 0, mHeight = 0;
	/**
	 * The last bitmap given to setImageBitmap; onDraw uses it only while it is still the bitmap of
	 * the displayed drawable.
	 */
	private Bitmap mBitmap;

	public ChampionImageView(Context context) {
		super(context);

		// The color resource replaces the Color.WHITE default; the padding comes from a dimension
		// resource in pixels.
		mColor = context.getResources().getColor(R.color.white);
		mPadding = (int)context.getResources().
				getDimension(R.dimen.champion_image_padding);
	}

	public ChampionImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mColor = context.getResources().getColor(R.color.white);
		mPadding = (int)context.getResources().
				getDimension(R.dimen.champion_image_padding);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Stored for onDraw, which draws the custom crop only when both values are nonzero.
		mWidth = right - left;
		mHeight = bottom - top;
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		// A zero size before the first layout would make scaleCanvas infinite or NaN. Once an
		// image is set in another way, that image is drawn instead of the bitmap.
		if (mBitmap != null && mWidth != 0 && mHeight != 0 && getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) getDrawable()).getBitmap() == mBitmap) {
			//Scale Mode : crop to fill the view
			float scaleBitmap = (float)mBitmap.getHeight() / (float)mBitmap.getWidth();
			// Both ratios are height over width, so a larger value means a taller shape.
			float scaleCanvas = (float)mHeight / (float)mWidth;
			Rect rectSrc = null;

			// Example: an 800x600 bitmap (0.75) in a 400x400 view (1.0) gives width 600 / 1.0 =
			// 600, so the source spans x 100 to 700 at full height, centred. A 600x800 bitmap
			// instead takes rows 0 to 600, so taller images are cropped from the bottom only.
			if (scaleBitmap <= scaleCanvas) {
				int width = (int)((float)mBitmap.getHeight() / scaleCanvas);

				// width > height : scale along height
				rectSrc = new Rect(
						(mBitmap.getWidth() - width) / 2, 0, 
						(mBitmap.getWidth() + width) / 2, mBitmap.getHeight());
			} else {
				// height > width : scale along width
				rectSrc = new Rect(0, 0, 
						mBitmap.getWidth(), (int)((float)mBitmap.getWidth() * scaleCanvas));
			}

			// The destination is inset by mPadding on every side; drawColor first fills the whole
			// canvas, so the inset shows as a frame in mColor.
			Rect rectDst = new Rect(0 + mPadding, 0 + mPadding, 
					mWidth - mPadding, mHeight - mPadding);

			canvas.drawColor(mColor);
			canvas.drawBitmap(mBitmap, rectSrc, rectDst, null);
		} else {
			super.onDraw(canvas);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mBitmap = bm;
		super.setImageBitmap(bm);
	}
}

/*
 * Static helpers that turn image files, resources, byte arrays and bitmaps into resized,
 * re-encoded, circular or rotated bitmaps. The three decode overloads share one two-pass scheme:
 * read only the image bounds, pick a power-of-two sample size, then decode for real. The decode,
 * crop and rotate methods catch exceptions and log the message under LOG_TAG rather than throw, so
 * callers must check for null. cropAndChamfer always recycles its input, while bmpToByteArray and
 * rotateBitmap recycle theirs only when asked.
 */
package com.arcsoft.show.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class BitmapUtils
{
	private static final String LOG_TAG = BitmapUtils.class.getSimpleName();
	
	/**
	 * Scales uniformly by the larger of the two ratios, so the result covers at least width by
	 * height and may exceed one side, keeping the aspect ratio. Example: 400x200 to 100x100 gives
	 * sx 0.25, sy 0.5, scale 0.5, output 200x100. Returns null for a null bitmap or one with a
	 * zero side, and does not recycle the input.
	 */
	public static Bitmap scaleImage(Bitmap bm, int width, int height)
	{
		Bitmap newbm = null;

		if(bm != null)
		{
			int w = bm.getWidth();
			int h = bm.getHeight();
			if(w != 0 && h != 0)
			{
				float sx = (float) width / w;
				float sy = (float) height / h;
				float scale = (sx >= sy ? sx : sy);
	
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);

				newbm = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, false);
			}
		}

		return newbm;
	}


	/**
	 * Decodes a file at a reduced size by doubling the sample factor while halving once more would
	 * still leave both sides at least the requested size. Example: 4000x3000 with target 1000x700
	 * goes 1, 2, 4 and stops because 4000/4/2 is 500, so decoding with inSampleSize 4 gives about
	 * 1000x750. Failures are logged and give null.
	 */
	public static Bitmap decodeAndScaleImage(String filepath, int width, int height)
	{
		Bitmap bm = null;
		
		try
		{
			Options jpegOption = new Options();
			// Bounds-only pass: fills outWidth and outHeight without allocating pixels, so the
			// factor can be chosen before the real decode.
			jpegOption.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, jpegOption);
			
			int factor = 1;
			while(jpegOption.outWidth / factor / 2 >= width 
				&& jpegOption.outHeight / factor / 2 >= height)
				factor *= 2;
			
			// A fresh Options is needed, because reusing jpegOption would keep inJustDecodeBounds
			// set and the decode would return no bitmap.
			Options option = new Options();
			option.inSampleSize = factor;
			bm = BitmapFactory.decodeFile(filepath, option);
		}
		catch (Exception e)
		{
			LogUtils.e(LOG_TAG, e.getMessage());
		}
		
		return bm;
	}
	
	/**
	 * Same two-pass sampling as the file overload, applied to the resource id in res.
	 */
	public static Bitmap decodeAndScaleImage(Resources res, int id, int width, int height)
	{
		Bitmap bm = null;
		
		try
		{
			Options jpegOption = new Options();
			jpegOption.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, id, jpegOption);
			
			int factor = 1;
			while(jpegOption.outWidth / factor / 2 >= width 
				&& jpegOption.outHeight / factor / 2 >= height)
				factor *= 2;
			
			Options option = new Options();
			option.inSampleSize = factor;
			bm = BitmapFactory.decodeResource(res, id, option);
		}
		catch (Exception e)
		{
			LogUtils.e(LOG_TAG, e.getMessage());
		}
		
		return bm;
	}
	
	/**
	 * Same two-pass sampling over the whole array; a null array throws on data.length, which is
	 * caught and logged, and the method gives null.
	 */
	public static Bitmap decodeAndScaleImage(byte[] data, int width, int height)
	{
		Bitmap bm = null;
		
		try
		{
			Options jpegOption = new Options();
			jpegOption.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, jpegOption);
			
			int factor = 1;
			while(jpegOption.outWidth / factor / 2 >= width 
				&& jpegOption.outHeight / factor / 2 >= height)
				factor *= 2;
			
			Options option = new Options();
			option.inSampleSize = factor;
			bm = BitmapFactory.decodeByteArray(data, 0, data.length, option);
		}
		catch (Exception e)
		{
			LogUtils.e(LOG_TAG, e.getMessage());
		}
		
		return bm;
	}

	/**
	 * Encodes bmp with the given format and quality and returns the bytes. Compression runs before
	 * the optional recycle because a recycled bitmap can no longer be encoded. bmp must not be
	 * null, and when needRecycle is true the caller must not use it afterwards.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final Bitmap.CompressFormat format, int quality, final boolean needRecycle)
	{  
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(format, quality, output);
	
		if (needRecycle)
			bmp.recycle();
		
		byte[] result = output.toByteArray();
		try
		{
			output.close();
		}
		catch (Exception e)
		{
			LogUtils.e(LOG_TAG, e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Cuts the largest centered square from src and rounds its corners with a radius of half its
	 * side, giving a circle. src is recycled on every path past the null check, failures included,
	 * so callers must not touch it afterwards; the intermediate square is recycled too.
	 */
	public static Bitmap cropAndChamfer(Bitmap src)
	{
		Bitmap result = null;

		if(src == null)
			return result;
		
		Rect cropRect = null;
		// Landscape or square keeps the full height and trims both sides equally, so 300x200 gives
		// Rect(50, 0, 250, 200); portrait trims top and bottom instead.
		if (src.getWidth() >= src.getHeight())
		{
			cropRect = new Rect((src.getWidth() - src.getHeight()) / 2, 0, (src.getWidth() + src.getHeight()) / 2, src.getHeight());
		}
		else 
		{
			cropRect = new Rect(0, (src.getHeight() - src.getWidth()) / 2, src.getWidth(), (src.getHeight() + src.getWidth()) / 2);
		}
		
		Bitmap bmpCrop = null;
		try
		{
			bmpCrop = com.arcsoft.camera.systemmgr.BitmapUtils.bitmapCrop(src, cropRect);
			if (bmpCrop == null)
				return result;

			result = com.arcsoft.camera.systemmgr.BitmapUtils.toRoundCorner(bmpCrop, bmpCrop.getWidth() / 2);
		}
		catch (Exception e)
		{
			LogUtils.e(LOG_TAG, e.getMessage());
		}
		finally
		{			
			if (src != null)
				src.recycle();
			if (bmpCrop != null)
				bmpCrop.recycle();
		}
		
		return result;
	}
	
	/**
	 * Rotates original about its center onto a new ARGB_8888 bitmap sized to the rotated bounding
	 * box, so no corner is cut off and the uncovered areas stay transparent.
	 */
	public static Bitmap rotateBitmap(Bitmap original, int orient, boolean recycle) 
	{
		Bitmap result = null;
		
		try
		{
			float degrees = 0;
			Matrix m = new Matrix();
			m.reset();
			// orient picks the angle: 3 gives 270, 2 gives 90, 5 gives 30, 6 gives 60, 7 gives
			// 120, 10 gives 240, 11 gives 300, 12 gives 330, and any other value gives 0, which
			// yields an unrotated copy.
			if(orient == 3)
				degrees= 270f;
			else if(orient == 2)
				degrees= 90f;
			else if(orient == 5){
				degrees=30f;
			}
			else if(orient == 6){
				degrees=60f;
			}
			else if(orient == 7){
				degrees=120f;
			}
			else if(orient == 10){
				degrees=240f;
			}
			else if(orient == 11){
				degrees=300f;
			}
			else if(orient == 12){
				degrees=330f;
			}
			
			// The four corners as x,y pairs; rotating them about the center and taking max minus
			// min of the x and of the y values gives the output size, so 100x50 at 90 degrees
			// needs a box 50 wide and 100 high.
			float[] srctmp ={0f,0f,original.getWidth(), original.getHeight(),0f, original.getHeight(),original.getWidth(), 0f};
			
			m.postRotate(degrees,original.getWidth() / 2, original.getHeight() / 2);	
			m.mapPoints(srctmp);
			float left = Math.max(srctmp[0], Math.max(srctmp[2], Math.max(srctmp[4],srctmp[6])));
		    left = left - Math.min(srctmp[0], Math.min(srctmp[2], Math.min(srctmp[4],srctmp[6])));
		    int MaxW=(int)left;
		    left = Math.max(srctmp[1], Math.max(srctmp[3], Math.max(srctmp[5],srctmp[7])));
		    left = left - Math.min(srctmp[1], Math.min(srctmp[3], Math.min(srctmp[5],srctmp[7])));
		    int MaxH=(int)left;

			m.reset();
			// The shift moves the image center onto the new canvas center before rotating about
			// that point; for 100x50 at 90 degrees it is (-25, 25), taking center (50, 25) to (25,
			// 50).
			m.setTranslate(-(original.getWidth()-MaxW)/2,-(original.getHeight()-MaxH)/2);
			m.postRotate(degrees,MaxW / 2, MaxH / 2);
				
			result = Bitmap.createBitmap(MaxW, MaxH, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(result);
	        canvas.drawBitmap(original, m, new Paint());
	        
	        // The original is recycled only after drawing has succeeded; an earlier exception
	        // leaves it untouched.
	        if (recycle)
			{
				original.recycle();
				System.gc();
			}
		}
		catch(Exception e)
		{
			LogUtils.e(LOG_TAG, e.getMessage());
		}
		
		return result;
	}
}

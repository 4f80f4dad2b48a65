/*
 * Drawable that draws a bitmap clipped to a rounded rectangle, keeping the bitmap's aspect ratio
 * and centring it on the bounds. The corner radius is a percentage of the average side length;
 * alpha and colour filter are stored for the next draw.
 */
package cz.dorvezo.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import cz.dorvezo.content.URL;

public class RoundedBitmapDrawable extends Drawable {
	protected Bitmap mBitmap;
	protected float mRadius;
	protected ColorFilter mColorFilter;
	protected int mAlpha = 255;
	
	public RoundedBitmapDrawable(Bitmap bitmap, float  radius) {
		this.mBitmap = bitmap;
		this.mRadius = radius;
	}
	
	public RoundedBitmapDrawable(URL url, float radius) {
		this.mBitmap = url.asBitmap();
		this.mRadius = radius;
	}
	
	/**
	 * Stretches one side so the rectangle matches the bitmap ratio, then centres it on the old
	 * bounds. E.g. bounds 100×100 and a 200×100 bitmap give width 200 offset by -50, so the result
	 * spans -50 to 150 and extends past the bounds. A zero bitmap dimension leaves the rectangle
	 * unchanged.
	 */
	private void correctAspectRatio(Rect rect, int bitmapW, int bitmapH) {
		if(! (bitmapH==0 || bitmapW==0) ){
			Rect bounds = new Rect(rect);
			if(bitmapW>bitmapH){
				float ratio = (float)bitmapW/(float)bitmapH;
				rect.right = rect.left + (int)((rect.bottom-rect.top)*ratio);
			}
			else{
				float ratio = (float)bitmapH/(float)bitmapW;
				rect.bottom = rect.top + (int)((rect.right-rect.left)*ratio);
			}
			
			rect.offset((bounds.width()-rect.width())/2, (bounds.height()-rect.height())/2);
			
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		Rect rect = copyBounds();
		Bitmap bitmap = mBitmap;
		correctAspectRatio(rect, bitmap.getWidth(), bitmap.getHeight());
	    
	    Paint targetPaint = new Paint();
	    // mRadius 10 on a 200×100 rectangle gives 10 × 300 / 200 = 15 pixels.
	    float radius =  mRadius * (rect.right - rect.left + rect.bottom - rect.top) / 200;
		targetPaint.setAntiAlias(true);
		targetPaint.setARGB(mAlpha, 0, 0, 0);
		
		// DST_OUT punches a rounded hole, as opaque as mAlpha, in what is already on the canvas;
		// DST_OVER then draws the bitmap only where the canvas is left transparent.
		targetPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	    canvas.drawRoundRect(new RectF(rect), radius, radius, targetPaint);
	    targetPaint.setColorFilter(mColorFilter);
	    targetPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
	    bitmap = Bitmap.createScaledBitmap(bitmap, rect.width(), rect.height(), true);
	    canvas.drawBitmap(bitmap, rect.left, rect.top, targetPaint);
	}

	public void setRadius(float radius) {
		mRadius = radius;
	}

	public float getRadius() {
		return mRadius;
	}
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mColorFilter = cf;
	}
}

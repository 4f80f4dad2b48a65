/*
 * A TextView that draws its text centred on a badge image. onMeasure measures the text in bold at
 * a font height scaled to the screen, adds padding, enlarges the result to at least the badge
 * bitmap's size and evens out parity. onDraw centres the text using the sizes that onMeasure
 * stored, so it relies on a measure pass having run first. setText asks for a new layout and
 * redraw whenever the text changes.
 */
package cz.dorvezo.softphone.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.Util;

public class BadgeView extends TextView {
	/**
	 * A mutable float width/height pair, reused across measure passes.
	 */
	private static class Size {
		public float mWidth;
		public float mHeight;
		
		public Size() {
			mWidth = 0.0f;
			mHeight= 0.0f;
		}

		public Size(float w, float h) {
			mWidth = w;
			mHeight = h;
		}

		public float width() {return mWidth;}
		public float height() {return mHeight;}
		public void set(float w, float h) {
			mWidth = w;
			mHeight = h;
		}
		/**
		 * Rounds half up to whole pixels for non-negative values: 12.4 becomes 12 and 12.5 becomes
		 * 13.
		 */
		public void round() {
			mWidth = (int)(mWidth + 0.5f);
			mHeight = (int)(mHeight + 0.5f);
		}
		
		@Override
		public String toString() {
			return "[" + mWidth + " x " + mHeight + "]"; 
		}
	}

	private float mFontHeight;
	private Rect mBounds = new Rect();
	
	private Size mMinSize = new Size();
	private Size mTextSize = new Size();
	private Size mTotalSize = new Size();
	private Size mPadding = new Size();
	
	public BadgeView(Context context) {
		super(context);
		setupBadgeView();
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupBadgeView();
	}
	
	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupBadgeView();
	}
	
	private void setupBadgeView() {
		// The badge bitmap sets the smallest size the view will measure to.
		Util.setBackgroundDrawable(this, Assets.Images.badge.asDrawable());
		
		Bitmap bmp = Assets.Images.badge.asBitmap();
		mMinSize = new Size(bmp.getWidth(), bmp.getHeight());
		AndroidUtil.log("setupBadgeView", "minSize = " + mMinSize.toString());
		
		// The font height is 1/42 of screen height: 1260 px gives 30, and padding of 37.5 is added
		// once to the total width and once to the total height.
		mFontHeight =  Util.getScreenHeight() / 42.0f;
		mPadding.set(mFontHeight * 1.25f,
				     mFontHeight * 1.25f);
	}
	
	private TextPaint getProperTextPaint() {
		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		// The paint takes the view's default text colour, so a colour set on the TextView still
		// applies to the custom drawing.
		paint.setColor(getTextColors().getDefaultColor());
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(mFontHeight);
		
		return paint;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint paint = getProperTextPaint();
		
		// Center the text in the badge; a lone "1" is shifted one pixel to the left
		float textX = (mTotalSize.width() - mTextSize.width()) * 0.5f;
		// drawText takes a baseline, so y is the total height minus half the vertical slack. A
		// total of 48 and text of 22 give 48 - 13 = 35.
		float textY =  mTotalSize.height() - (mTotalSize.height() - mTextSize.height()) * 0.5f;
		if (getText().toString().equals("1")) {
			textX -= 1;
		}
		canvas.drawText(getText().toString(), (int)(textX), (int)(textY), paint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		TextPaint paint = getProperTextPaint();
		String text = getText().toString();

	    // getTextBounds gives the tight ink bounds of the glyphs, not the advance width.
	    paint.getTextBounds(text, 0, text.length(), mBounds);
	    mTextSize.set(mBounds.width(), mBounds.height());
	    
	    // keep the badge at least as wide as it is tall
	    float specialPadding = Math.max(0.0f, mTextSize.height() - mTextSize.width());
	    
	    // Text measuring 15 x 22 gets specialPadding 7, so with padding 37.5 the total is 59.5 x
	    // 59.5 before it is raised to the badge minimum.
	    mTotalSize.set(mTextSize.width() + mPadding.width() + specialPadding,
	    		       mTextSize.height() + mPadding.height());
		mTotalSize.set(Math.max(mTotalSize.width(), mMinSize.width()),
					   Math.max(mTotalSize.height(), mMinSize.height()));
		mTotalSize.round();
		
		// Matching parity makes (total - text) / 2 a whole number, so the text is centred exactly.
		// A total of 60 with text 15 becomes 61, which gives 23 on each side.
		if ((int)(mTotalSize.width()) % 2 != (int)(mTextSize.width()) % 2) {
			mTotalSize.mWidth++;
		}
        
	    setMeasuredDimension((int)mTotalSize.width(), (int)mTotalSize.height());
	}

	/**
	 * Redefine setText
	 * Check if the text is the same as the previous's
	 * if we don't, onDraw won't be automatically called
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		CharSequence prev = getText();
		super.setText(text, type);
	    // Unchanged text skips the relayout. A null on either side always triggers one.
	    if (	text == null ||
	    		prev == null ||
				!text.equals(prev)) {
	    	requestLayout();
	    	invalidate();
	    }
	}
}

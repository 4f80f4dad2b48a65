/*
 * A CheckedTextView that recomputes its font size on every measure pass so the text fits the width
 * left after a square check area and a fraction of the height, bounded by minimum and maximum
 * sizes. The coefficient and minimum can come from the AutoAdjustFont styled attributes; the
 * setters only take effect on the next measure.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import cz.dorvezo.softphone.R;
import cz.dorvezo.util.TextUtil;

public class AutoAdjustFontCheckedTextView extends CheckedTextView
{
	/**
	 * The fraction of the view height that the text may use; a 50 px high view allows 30 px.
	 */
	private float mTextHeightCoefficient = 0.6f;
	private float mMinTextSize = 2;
	private float mMaxTextSize = 200;
	
	public AutoAdjustFontCheckedTextView(Context context) 
	{
		super(context);
	}
	
	public AutoAdjustFontCheckedTextView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		// Index 0 is read as a float coefficient, and index 1 as a dimension already converted to
		// pixels; the maximum is never read from XML.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoAdjustFont, defStyle, 0);
		mTextHeightCoefficient = a.getFloat(0, mTextHeightCoefficient);
		mMinTextSize = a.getDimension(1, mMinTextSize);
		a.recycle();
	}
	
	public AutoAdjustFontCheckedTextView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}
	
	public void setTextHeightCoefficient(float textHeightCoefficient) 
	{
		mTextHeightCoefficient = textHeightCoefficient;
	}

	public float getTextHeightCoefficient() 
	{
		return mTextHeightCoefficient;
	}

	public void setMinTextSize(float minTextSize) 
	{
		mMinTextSize = minTextSize;
	}

	public float getMinTextSize() 
	{
		return mMinTextSize;
	}

	public void setMaxTextSize(float maxTextSize) 
	{
		mMaxTextSize = maxTextSize;
	}

	public float getMaxTextSize() 
	{
		return mMaxTextSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// MeasureSpec sizes are taken whatever the mode; a 300×40 spec gives text a 260 px width
		// and a 24 px height.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// leave room for the check mark, which is as wide as the view is high
		TextUtil.adjustTextViewFontSize(this, width - height, (int) (height * mTextHeightCoefficient), mMinTextSize, mMaxTextSize);
		// The font is adjusted before the superclass measures, so the measurement uses the new
		// size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
    
}

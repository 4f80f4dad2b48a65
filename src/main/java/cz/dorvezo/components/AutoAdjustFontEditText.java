/*
 * An EditText that refits its font size to the full measured width and 70% of the height before
 * each measure pass, clamped between minimum and maximum sizes. The coefficient and minimum are
 * optionally read from the AutoAdjustFont styled attributes; the setters change the next measure
 * only.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import cz.dorvezo.softphone.R;
import cz.dorvezo.util.TextUtil;

public class AutoAdjustFontEditText extends EditText 
{
	private float mTextHeightCoefficient = 0.7f;
	private float mMinTextSize = 2;
	private float mMaxTextSize = 200;
	
	public AutoAdjustFontEditText(Context context) 
	{
		super(context);
	}
	
	public AutoAdjustFontEditText(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		// Attribute 0 overrides the coefficient and attribute 1 the minimum size in pixels; the
		// maximum keeps its default unless setMaxTextSize is called.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoAdjustFont, defStyle, 0);
		mTextHeightCoefficient = a.getFloat(0, mTextHeightCoefficient);
		mMinTextSize = a.getDimension(1, mMinTextSize);
		a.recycle();
	}
	
	public AutoAdjustFontEditText(Context context, AttributeSet attrs) 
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
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// With a 50 px high spec the text may use (int) (50 * 0.7) = 35 px of height; adjusting
		// before super.onMeasure makes the measurement use the fitted size.
		TextUtil.adjustTextViewFontSize(this, width, (int) (height * mTextHeightCoefficient), mMinTextSize, mMaxTextSize);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
    
}

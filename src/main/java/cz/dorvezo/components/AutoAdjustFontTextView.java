/*
 * A TextView that refits its font size to the full measured width and 60% of the height on each
 * measure pass, clamped between minimum and maximum sizes. Font padding is turned off so the
 * glyphs use the given height, and all text is stored as spannable. The coefficient and minimum
 * are optionally read from the AutoAdjustFont styled attributes.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import cz.dorvezo.softphone.R;
import cz.dorvezo.util.TextUtil;

public class AutoAdjustFontTextView extends TextView
{
	private float mTextHeightCoefficient = 0.6f;
	private float mMinTextSize = 2;
	private float mMaxTextSize = 200;
	
	public AutoAdjustFontTextView(Context context) 
	{
		super(context);
		// Without font padding, the height share given to the text is not taken up by extra space
		// above and below the glyphs.
		setIncludeFontPadding(false);
	}
	
	public AutoAdjustFontTextView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		setIncludeFontPadding(false);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoAdjustFont, defStyle, 0);
		mTextHeightCoefficient = a.getFloat(0, mTextHeightCoefficient);
		mMinTextSize = a.getDimension(1, mMinTextSize);
		a.recycle();
	}
	
	public AutoAdjustFontTextView(Context context, AttributeSet attrs) 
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

	public float getMaTextSize() 
	{
		return mMaxTextSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// For a 40 px high spec the text height limit is (int) (40 * 0.6) = 24 px, applied before
		// the superclass measures.
		TextUtil.adjustTextViewFontSize(this, width, (int) (height * mTextHeightCoefficient), mMinTextSize, mMaxTextSize);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    /**
     * Whatever buffer type the caller asks for, the text is stored as SPANNABLE.
     */
    @Override
    public void setText(CharSequence text, BufferType type)
    {
        super.setText(text, BufferType.SPANNABLE);
    }
}

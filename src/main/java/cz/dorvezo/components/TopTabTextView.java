/*
 * Sizes a tab label's font on each measure pass so that the text from the running
 * MainTabActivity's getWidestTabsText fits a scaled tab width and half the given height. The size
 * is clamped between the min and max values set here.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.TextUtil;

public class TopTabTextView extends TextView {

	private float mTextHeightCoefficient = 0.95f;
	private float mMinTextSize = 2f;
	private float mMaxTextSize = 200f;

	public TopTabTextView(Context context) {
		super(context);
	}

	public TopTabTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TopTabTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setTextHeightCoefficient(float textHeightCoefficient) {
		mTextHeightCoefficient = textHeightCoefficient;
	}

	public float getTextHeightCoefficient() {
		return mTextHeightCoefficient;
	}

	public void setMinTextSize(float minTextSize) {
		mMinTextSize = minTextSize;
	}

	public float getMinTextSize() {
		return mMinTextSize;
	}

	public void setMaxTextSize(float maxTextSize) {
		mMaxTextSize = maxTextSize;
	}

	public float getMaxTextSize() {
		return mMaxTextSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Needs a MainTabActivity in the running-activities list while measuring; the most recent
		// one supplies the tab width and text.
		MainTabActivity mainTabActivityInstance = (MainTabActivity) SoftphoneApplication.sInstance.mRunningActivities.getLastOf(MainTabActivity.class);
		// The coefficient scales the tab width, e.g. 200 px × 0.95 gives 190 px.
		final int width = (int) (mainTabActivityInstance.getTabWidth() * mTextHeightCoefficient);
		final int height = View.MeasureSpec.getSize(heightMeasureSpec);
		TextUtil.adjustTextViewFontSize(this, mainTabActivityInstance.getWidestTabsText(), width, height/2, mMinTextSize, mMaxTextSize);
		// super runs after the font is adjusted so that measuring uses the new size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

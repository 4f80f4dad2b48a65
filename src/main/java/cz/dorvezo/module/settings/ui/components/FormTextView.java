/*
 * Provides a plain text label that also acts as a form element; its value is its displayed text.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.TextUtil;

public class FormTextView extends TextView implements FormElementGuiBase {
	private String mTag;

	public FormTextView(Context context) {
		super(context);
		// A blank tag, unlike the XML constructor, which may give null if the attribute is absent.
		init("");
	}

	public FormTextView(Context context, String tag) {
		super(context);
		init(tag);
	}

	public FormTextView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		// The tag is read from the first attribute in the FormTextView styleable. The array is
		// recycled right after, as TypedArray requires.
		TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.FormTextView);
		String tag = array.getString(0);
		array.recycle();
		init(tag);
	}

	private void init(String tag) {
		mTag = tag;
		// Small text size, black text and vertical centering, the same size and color as
		// FormButton.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
		setTextColor(0xff000000);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	//------------------------FormElementGuiBase Implementation------------------
	@Override
	public void validatorError() throws FormValidatorException {
		//never happen
	}

	@Override
	public String getValueAsString() {
		return getText().toString();
	}

	@Override
	public void setValue(String value) {
		setText(value);
	}

	@Override
	public String getXmlTag() {
		return mTag;
	}

	@Override
	public View getView() {
		return this;
	}
}

/*
 * Provides a single-line text field for a form element; its value is its text, and its XML tag is
 * given at construction.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.util.TextUtil;

public class FormEditText extends EditText implements FormElementGuiBase {
	private String mTag;

	public FormEditText(Context context) {
		super(context);
	}

	public FormEditText(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public FormEditText(Context context, String tag, FormElement data) {
		super(context);

		// Only this constructor sets the tag, input type and text size. The other two leave the
		// tag null.
		mTag = tag;
		// The visible-password variation plus no-suggestions keeps the keyboard from predicting or
		// correcting input while the text stays readable.
		setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|
				InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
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

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// On back, the field drops focus. Returning false lets the input method still handle the
		// key, for example to hide the keyboard.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			clearFocus();
			return false;
		} else {
			return super.onKeyPreIme(keyCode, event);
		}
	}
}

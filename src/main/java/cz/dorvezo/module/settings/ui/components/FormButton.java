/*
 * Provides a form button that reports its form element's "Key" value as its tag, which screens use
 * to tell buttons apart.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.util.TypedValue;
import android.widget.Button;

import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.util.TextUtil;

public class FormButton extends Button {
	private FormElement mData;

	public FormButton(Context context) {
		super(context);
		mData = null;
		init();
	}

	public FormButton(Context context, FormElement data) {
		super(context);
		mData = data;
		init();
	}

	@Override
	public String getTag() {
		// Replaces the View tag with the element's "Key", for example the "reset" key that
		// UsageActivity checks. Without data the result is null.
		return (mData != null) ? mData.getStringValue("Key") : null;
	}

	public FormElement getData() {
		return mData;
	}

	private void init() {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
		setTextColor(0xff000000);
	}
}

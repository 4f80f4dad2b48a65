package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;

/**
 * This class is a wrapper for CheckBox class. Implements the FormElementGuiBase interface.
 * Class also handles the "Negate" parameter, which can be defined in the form file.
 * There are two constructors for use. The first one is designed for 1/0 (on/off) values.
 * The second one is the "complete" one and gives the possibility to change behavior for other
 * values, like ON/OFF, TRUE/FALSE and so on.
 */
public class FormCheckBox extends CheckBox implements FormElementGuiBase {
	protected boolean mSimpleBoolean;
	protected boolean mNegate;
	protected String mOnValue;
	protected String mOffValue;

	private String mTag;

	/**
	 * The first one is designed for 1/0 (on/off) values.
	 * @param context
	 * @param tag
	 * @param data
	 */
	public FormCheckBox(Context context, String tag, FormElement data) {
		super(context);
		mSimpleBoolean = true;
		init(tag, data, "1", "0");
	}
	
	/**
	 * The second one is the "complete" one and gives the possibility to change behavior for 
	 * other values, like ON/OFF, TRUE/FALSE and so on.
	 * @param context
	 * @param tag
	 * @param data
	 * @param onValue
	 * @param offValue
	 */
	public FormCheckBox(Context context, String tag, FormElement data, String onValue, String offValue)
	{
		super(context);
		mSimpleBoolean = false;
		init(tag, data, onValue, offValue);
	}

	private void init(String tag, FormElement data, String onValue, String offValue)
	{
		mTag = tag;	//element name		
		mOnValue = onValue;
		mOffValue = offValue;
		// Negate inverts the mapping both when a value is read and when it is written.
		mNegate = data.getBooleanValueDefault("Negate", false);
	}
	
	//-----------------------------FormElementGuiBase implementation------------------------
	@Override
	public void validatorError() throws FormValidatorException {
		//never happen
	}

	@Override
	public void setValue(String value) {
		// A null value always unchecks the box, even when Negate is set.
		if(value == null)
			setChecked(false);
		else if(mSimpleBoolean)
			setChecked(mNegate ^ (value.equals("1") || value.equals("on")));
		else
			setChecked(mNegate ^ value.equals(mOnValue));
	}

	@Override
	public String getValueAsString() {
		// With Negate set, a checked box yields the off value. Example: Negate with "1" unchecks
		// the box, and reading it back gives "1" again.
		return (mNegate ^ isChecked()) ? mOnValue : mOffValue;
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

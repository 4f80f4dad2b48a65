/*
 * Provides a form spinner that shows translated titles and stores the value at the same index.
 * Titles and values are parallel lists, so the selected position maps one to the other. Each title
 * change rebuilds the adapter.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.util.Translator;

import java.util.ArrayList;
import java.util.List;

public class FormSpinner extends Spinner implements FormElementGuiBase {
	private String mTag;
	private List<String> mTitles;
	private List<String> mValues;
	private FormSpinnerArrayAdapter mAdapter;

	public FormSpinner(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public FormSpinner(Context context, String tag, List<String> titles,
			List<String> values, FormElement data)
	{
		super(context);
		mTag = tag;
		mTitles = titles;
		mValues = values;

		// Without titles, the values are shown as titles
		if(mTitles == null) {
			// With neither list, both become empty. With only values, the values list is reused as
			// the titles.
			if(mValues == null) {
				mValues = new ArrayList<String>();
				mTitles = new ArrayList<String>();
			}
			else {
				JNI.log2("Warning, FormSpinner '" + mTag + "' without values");
				mTitles = mValues;
			}
		}
		
		refreshAdapter();
	}

	private void refreshAdapter() {
		// Titles are translated each time the adapter is built, including after renameTitle.
		String[] arrayTitles = new String[mTitles.size()];
		for(int i = 0; i < mTitles.size(); i ++)
			arrayTitles[i] = Translator.translate(PlistSettingsActivity.getTranslatedString( mTitles.get(i) ));
		// A new adapter replaces the old one, so enabled flags set earlier through getFormAdapter
		// must be set again.
		mAdapter = new FormSpinnerArrayAdapter(getContext(), arrayTitles);
		setAdapter(mAdapter);
	}

	public void renameTitle(int index, String title) {
		mTitles.set(index, title);
		refreshAdapter();
	}

	public FormSpinnerArrayAdapter getFormAdapter() {
		return mAdapter;
	}

	//----------------------------FormElementGuiBase Implementation----------------------------
	@Override
	public void validatorError() throws FormValidatorException {
		//never happen
	}

	@Override
	public String getValueAsString() {
		int sel = getSelectedItemPosition();
		if(sel == INVALID_POSITION)
			return "";
		// The selected position indexes values directly, so values needs at least as many entries
		// as titles. With no selection the result is the empty string.
		return mValues.get(sel);
	}

	@Override
	public void setValue(String value) {
		// Selects the first equal value. For example, with values ["udp","tcp"], "tcp" selects 1.
		// A value not in the list leaves the selection unchanged.
		int i = 0;
		for(String s : mValues) {
			if(value.equals(s)) {
				setSelection(i);
				break;
			}
			i++;
		}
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

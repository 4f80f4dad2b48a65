package cz.dorvezo.components;

import android.content.Context;

import cz.dorvezo.softphone.R;

import java.util.List;

/**
 * Asks which account to dial out with: the first option is the account the number rewriting
 * rules pick (marked as the override), the second the default account.
 */
public class SelectAccountOverrideDialog<T> extends OptionDialog<T> {

	public SelectAccountOverrideDialog(Context context, boolean multiChoice, String title, List<T> options,
			OnOptionSelectedListener<T> listener) {
		super(context, multiChoice, title, options, listener);
	}

	@Override
	protected CharSequence getLabel(int position) {
		CharSequence label = super.getLabel(position);
		return position == 0 ? label + " (" + mContext.getString(R.string.dial_out_override) + ")" : label;
	}
}

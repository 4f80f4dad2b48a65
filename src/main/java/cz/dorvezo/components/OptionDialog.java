package cz.dorvezo.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cz.dorvezo.softphone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog to choose one or several of the options, shown by their toString().
 */
public class OptionDialog<T> {
	public interface OnOptionSelectedListener<T> {
		void onSingleOptionSelected(T option);

		void onMultiOptionSelected(List<T> options);
	}

	protected final Context mContext;
	private final boolean mMultiChoice;
	private final String mTitle;
	protected final List<T> mOptions;
	private final OnOptionSelectedListener<T> mListener;

	public OptionDialog(Context context, boolean multiChoice, String title, List<T> options,
			OnOptionSelectedListener<T> listener) {
		mContext = context;
		mMultiChoice = multiChoice;
		mTitle = title;
		mOptions = options;
		mListener = listener;
	}

	/**
	 * Text shown for the option at position.
	 */
	protected CharSequence getLabel(int position) {
		return mOptions.get(position).toString();
	}

	/**
	 * Shows the dialog. A single choice is reported as soon as an option is tapped; a multiple
	 * choice when OK is pressed. Cancel reports nothing.
	 */
	public void show() {
		CharSequence[] labels = new CharSequence[mOptions.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = getLabel(i);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(mTitle);
		if (mMultiChoice) {
			final boolean[] checked = new boolean[labels.length];
			builder.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			});
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					List<T> selected = new ArrayList<T>();
					for (int i = 0; i < checked.length; i++) {
						if (checked[i]) {
							selected.add(mOptions.get(i));
						}
					}
					mListener.onMultiOptionSelected(selected);
				}
			});
		} else {
			builder.setItems(labels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mListener.onSingleOptionSelected(mOptions.get(which));
				}
			});
		}
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}

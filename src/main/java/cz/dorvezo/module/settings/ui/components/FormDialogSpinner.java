/*
 * Provides a spinner that opens an AlertDialog single-choice list, with OK and Cancel buttons,
 * instead of the usual drop-down. Items, dismissal, OK and back-key presses are passed to the
 * Observer, which chooses what to do. A fresh dialog is built on each click from the current
 * adapter items. It is held in mDialog until it is dismissed.
 */
package cz.dorvezo.module.settings.ui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.TextUtil;

import java.util.ArrayList;

public class FormDialogSpinner<I> extends Spinner implements DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener, DialogInterface.OnKeyListener {

	private AlertDialog mDialog;
	private Observer mObserver;

	public interface Observer {
		void onDialogSpinnerItemClicked(FormDialogSpinner<?> spinner, int which);
		void onDialogSpinnerDismissed(FormDialogSpinner<?> spinner);
		void onDialogOkButtonPressed();
	}

	public FormDialogSpinner(Context context) {
		super(context);
	}

	public FormDialogSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FormDialogSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setObserver(Observer o) {
		mObserver = o;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// On the first back press, not on key repeats, and unless Settings.ignoreBackKeyInForm is
		// set, closing the dialog counts as OK. The observer is called without a null check here
		// and in the OK button handler, so it must be set first.
		if(!Settings.ignoreBackKeyInForm && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			mDialog.dismiss();
			mObserver.onDialogOkButtonPressed();
			return true;
		} else
			return false;
	}

	protected AlertDialog createDialog() {
		// Create dialog.
		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setTitle(getPrompt());
		b.setNegativeButton(android.R.string.cancel, null);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				mObserver.onDialogOkButtonPressed();
			}
		});
		// The adapter's items are copied into a list for the dialog's own ArrayAdapter. The
		// current selection is the checked row.
		final ArrayList<I> mItems = new ArrayList<I>();

		for (int i = 0; i < getAdapter().getCount(); i++) {
			@SuppressWarnings("unchecked") final I item = (I)getAdapter().getItem(i);
			mItems.add(item);
		}

		b.setSingleChoiceItems(new ArrayAdapter<I>(getContext(), R.layout.spinner_item, mItems), getSelectedItemPosition(), this);
		AlertDialog dlg = b.create();
		dlg.setOnDismissListener(this);
		dlg.setOnKeyListener(this);
		return dlg;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mObserver != null) {
			// A tap only notifies the observer. It does not change this spinner's selection or
			// close the dialog.
			mObserver.onDialogSpinnerItemClicked(this, which);
		}
	}

	@Override
	public boolean performClick() {
		final boolean result;
		mDialog = createDialog();
		// If an override of createDialog returns null, the standard Spinner behavior runs instead.
		if (mDialog == null) {
			result = super.performClick();
		} else {
			mDialog.show();
			// The button text size is adjusted after show, since the buttons exist only once the
			// dialog is shown.
			TextUtil.updateTextSizeButton(mDialog);
			result = true;
		}

		return result;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mObserver != null) {
			mObserver.onDialogSpinnerDismissed(this);
		}

		mDialog = null;
	}
}

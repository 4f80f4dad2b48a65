/*
 * Adapts a list of QuickDialItem into rows for QuickDialActivity, reusing inflated rows through a
 * ViewHolder kept as the row's tag. Each bind sets the name, label and avatar, makes the row dial
 * the item's number on touch when it has one, and wires the edit control to open
 * QuickDialEditActivity with the item id as request code. When editable, a delete control asks for
 * confirmation, then removes the stored photo and clears the entry through the activity. The
 * editable flag is only read while binding, so rows change only when they are drawn again.
 */
package cz.dorvezo.module.quickdial.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.softphone.ui.EmptyOnTouchListener;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.List;

class QuickDialListAdapter extends ArrayAdapter<QuickDialItem> {
	private boolean mIsEditable = false;
	private QuickDialActivity mActivity;

	public QuickDialListAdapter(Context context, List<QuickDialItem> list) {
		super(context, R.layout.quick_dial_list_item, list);
		// The cast means the adapter can only be built with a QuickDialActivity context; any other
		// context throws ClassCastException here.
		mActivity = (QuickDialActivity) context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stays null when getItem returns null, so a missing item yields a null row view.
		View view = null;
		final QuickDialItem item = getItem(position);
		if (item != null) {
			ViewHolder holder = null;
			// Text sizes, square photo size, icons and row height are set once, when a row is
			// inflated; recycled rows keep them and only get the per-item binding below.
			if (convertView == null) {
				int heightRow = Util.getRowHeight();
				
				LayoutInflater inflater = mActivity.getLayoutInflater();
				convertView = inflater.inflate(R.layout.quick_dial_list_item,
						parent, false);

				holder = new ViewHolder();
				holder.photo = (ImageView) convertView
						.findViewById(R.id.photo);
				holder.name = (TextView) convertView
						.findViewById(R.id.name);
				holder.label = (TextView) convertView
						.findViewById(R.id.label);
				holder.edit = convertView
						.findViewById(R.id.layout_edit);
				holder.delete = convertView
						.findViewById(R.id.layout_delete);
				
				holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
				holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
				int photoSize = Util.getRowImageSize();
				holder.photo.getLayoutParams().height = holder.photo.getLayoutParams().width = photoSize;
				ImageView imgDelete = (ImageView) convertView.findViewById(R.id.delete);
				imgDelete.setImageDrawable(Assets.Images.generalDelete.asDrawable());

				ImageView imgEdit = (ImageView) convertView.findViewById(R.id.edit);
				imgEdit.setImageDrawable(Assets.Images.generalEdit.asDrawable());
				convertView.getLayoutParams().height = heightRow;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The touch listener is replaced on every bind because a recycled row may still carry
			// the dial listener of the item it showed before; an item with no number gets the
			// empty listener instead.
			if(!TextUtils.isEmpty(item.getNumber())){
				DialOnTouchListener listener = new DialOnTouchListener(mActivity, QuickdialCallEntry.createFromNumber(item.getNumber()));
				convertView.setOnTouchListener(listener);
			}
			else{
				EmptyOnTouchListener listener = new EmptyOnTouchListener();
				convertView.setOnTouchListener(listener);
			}

			holder.name.setText(item.getName());
			holder.label.setText(item.getLabel());
			if (item.getBitmapAvatar() != null) {
				holder.photo.setImageBitmap(item.getBitmapAvatar());
			} else {
				// Cleared so a recycled row does not keep showing the previous item's avatar.
				holder.photo.setImageDrawable(null);
			}
			holder.edit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mActivity,
							QuickDialEditActivity.class);
					item.putToIntent(intent);
					// The request code is the item id, so the result tells the activity which
					// entry was edited.
					mActivity.startActivityForResult(intent, item.getId());
				}
			});

			// The delete listener is only attached in editable mode; otherwise the control is
			// hidden, so a listener left from an earlier bind cannot be clicked.
			if (mIsEditable) {
				holder.delete.setVisibility(View.VISIBLE);
				holder.delete.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						showDialog(item.getId());
					}
				});
			} else {
				holder.delete.setVisibility(View.GONE);
			}
			view = convertView;
		}

		return view;
	}

	/**
	 * index is the item id from getItem, not the row position.
	 */
	private void showDialog(final int index) {

		AlertDialog dialog = Util.createAlertDialog(mActivity,
				R.string.delete, R.string.delete_quickdial, 
				R.string.cancel, null, 
				R.string.ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						
						// Runs only for OK; Cancel has a null listener and just dismisses. The
						// stored photo for the id is removed before the activity clears the entry.
						QuickDialUtil.removePhoto(mActivity, index);
						mActivity.clearEntry(index);
					}
				});
		dialog.show();
		// Runs after show(), once the dialog's buttons exist.
		TextUtil.updateTextSizeButton(dialog);
	}

	public void setEditable(boolean editable) {
		mIsEditable = editable;
	}

	private final class ViewHolder {
		public ImageView photo;
		public TextView name;
		public TextView label;
		public View edit;
		public View delete;
	}

}

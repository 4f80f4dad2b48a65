/*
 * Drives a fixed set of quick-dial button views, held as the elements of this list, each bound to
 * the QuickDialItem whose id equals the view's id. Views added through add get this object as
 * touch, focus and drop listener; updateListeners later lets filled slots dial when not editable.
 * A touch released within 150 ms opens QuickDialEditActivity for the slot, while a held touch
 * starts a drag through the DragController, and a drop swaps the two slots' items and stored
 * photos and saves the list. notifyDataSetChanged rebinds the views and sets the edit icon and
 * slot visibility from the editable flag and settings.
 */
package cz.dorvezo.module.quickdial.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.components.RoundedBitmapDrawable;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.dragdrop.DragController;
import cz.dorvezo.dragdrop.DragItem;
import cz.dorvezo.dragdrop.DragSource;
import cz.dorvezo.dragdrop.DropTarget;
import cz.dorvezo.dragdrop.OnDropItemListener;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class QuickDialTableAdapter extends ArrayList<View>
		implements View.OnFocusChangeListener, View.OnTouchListener, OnDropItemListener {
	public static final int NUMBER_LINES_OF_NAME = 2;
	private static final long serialVersionUID = 8408949192089434699L;
	/**
	 * Milliseconds a touch must be held before it turns from a tap into a drag.
	 */
	private static final int TIME_PERIOD_BEFORE_DRAG = 150;

	/**
	 * Time of the last ACTION_DOWN; reset to 0 after UP, CANCEL or a finished drag.
	 */
	private long mTimeTouched = 0;
	private boolean mIsEditable = false;

	private Activity mActivity;
	private DragController mDragController;
	/**
	 * Slots are looked up by id through QuickDialUtil.getValueWithId; setListItems keeps the
	 * caller's list reference, not a copy.
	 */
	private List<QuickDialItem> mListItems;

	public QuickDialTableAdapter(Context context) {
		super();
		mActivity = (Activity) context;
		mListItems = new ArrayList<QuickDialItem>();
		mDragController = new DragController(context);
		mDragController.setAlphaBg(128);
		mDragController.setDrawBg(false);
	}

	/**
	 * Builds the holder lazily on first use, caching it in the view tag; a new holder starts as
	 * empty with the themed placeholder photo, and later calls return the cached one.
	 */
	private ViewHolder getViewHolder(View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.photo = (ImageView) view.findViewById(R.id.photo);
			holder.label = (TextView) view.findViewById(R.id.label);
			holder.edit = (ImageView) view.findViewById(R.id.edit);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.empty = true;
			int[] sizePhoto = ThemeManager.getSilhouetteSize();
			// Theme size is only applied when it gives exactly a width and a height.
			if (sizePhoto != null && sizePhoto.length == 2) {
				holder.photo.getLayoutParams().width = sizePhoto[0];
				holder.photo.getLayoutParams().height = sizePhoto[1];
			}
			ThemeManager.applyThemeQuickDialPhoto(holder.photo, true);
			holder.edit.setImageDrawable(Assets.Images.generalEdit.asDrawable());
			view.setTag(holder);
		}
		return holder;
	}

	public void setEditable(boolean editable) {
		mIsEditable = editable;
	}

	public QuickDialItem getItemWithId(int id) {
		return QuickDialUtil.getValueWithId(mListItems, id);
	}

	/**
	 * Must be called after setEditable for the change to reach touch handling. In editable mode
	 * every slot uses this object's onTouch (tap edits, hold drags); otherwise filled slots dial,
	 * while empty slots keep onTouch so tapping one opens the editor for a new entry.
	 */
	public void updateListeners() {
		if (mIsEditable) {
			for (View view : this) {
				view.setOnFocusChangeListener(this);
				view.setOnTouchListener(this);
			}
		} else {
			for (View view : this) {
				QuickDialItem item = getItemWithId(view.getId());

				view.setOnTouchListener(item == null ? this
								: new DialOnTouchListener(mActivity, QuickdialCallEntry.createFromQuickDialItem(item)));
			}
		}
	}

	/**
	 * An index at or past size() is ignored. Only the view is reset to the placeholder and marked
	 * empty; the item list is not changed.
	 */
	public void resetViewAt(int index) {
		if (index < size()) {
			View itemView = get(index);
			ViewHolder holder = getViewHolder(itemView);

			ThemeManager.applyThemeQuickDialPhoto(holder.photo, true);
			holder.name.setText(R.string.empty);
			holder.label.setText("");
			holder.empty = true;
		}
	}

	/**
	 * Only views with a matching item are rebound; a view whose item is gone keeps its old content
	 * until resetViewAt clears it.
	 */
	private void bindViews() {
		for (View view : this) {
			QuickDialItem item = getItemWithId(view.getId());
			if (item != null) {
				bindView(view, item);
			}
		}
	}

	/**
	 * Without a bitmap the theme placeholder is applied; with one the photo becomes a rounded
	 * background sized to 90% of the quick-dial button bitmap, using integer division, e.g. a
	 * 95x80 button gives 86x72 (95-9, 80-8).
	 */
	private void setPhoto(View view, Bitmap bitmapPhoto) {
		if (bitmapPhoto == null) {
			ThemeManager.applyThemeQuickDialPhoto(view, false);
		} else {
			RoundedBitmapDrawable drawable = new RoundedBitmapDrawable(bitmapPhoto, 5.0F);
			Util.setBackgroundDrawable(view, drawable);

			Bitmap quickDialButton = ThemeManager.getQuickDialButton();
			int height = quickDialButton.getHeight() - quickDialButton.getHeight() / 10;
			int width = quickDialButton.getWidth() - quickDialButton.getWidth() / 10;
			view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}
	}

	private void bindView(View view, QuickDialItem item) {
		ViewHolder holder = getViewHolder(view);
		setPhoto(holder.photo, item.getBitmapAvatar());
		holder.name.setText(item.getName());
		TextUtil.limitTextViewLines(holder.name, NUMBER_LINES_OF_NAME);
		holder.empty = false;
		holder.label.setText(TextUtils.isEmpty(item.getLabel()) ? "" : item.getLabel());
	}

	/**
	 * An empty slot gets a fresh item carrying the view id, so the editor opens for a new entry in
	 * that slot; the view id is also the request code.
	 */
	private void handleButtonEvent(View view) {
		int idView = view.getId();
		QuickDialItem selItem = getItemWithId(idView);
		if (selItem == null) {
			selItem = new QuickDialItem(idView);
		}
		Intent intent = new Intent(mActivity, QuickDialEditActivity.class);
		selItem.putToIntent(intent);
		mActivity.startActivityForResult(intent, idView);
	}

	public void onFocusChange(View view, boolean isClicked) {
		view.setSelected(isClicked);
	}

	/**
	 * A tap and a drag are told apart by time since ACTION_DOWN: DOWN at 1000 and UP at 1100 (100
	 * ms, not over 150) opens the editor, while a MOVE at 1200 (200 ms) starts a drag. Returning
	 * false leaves the event unconsumed.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			mTimeTouched = System.currentTimeMillis();
		}

		if (action == MotionEvent.ACTION_UP) {
			if (System.currentTimeMillis() - mTimeTouched <= TIME_PERIOD_BEFORE_DRAG) {
				handleButtonEvent(view);
			}
		}

		if ((action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_MOVE)
				&& (System.currentTimeMillis() - mTimeTouched > TIME_PERIOD_BEFORE_DRAG)) {
			mDragController.startDrag(view, (DragSource) view, (DragSource) view, 2);
		}

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTimeTouched = 0;
		}
		return false;
	}

	/**
	 * Every added view must be a DragItem, else the cast throws. Click and long-click listeners
	 * are cleared so that only onTouch decides between tap and drag.
	 */
	@Override
	public boolean add(View object) {
		((DragItem) object).setOnDropItemListener(this);
		object.setOnFocusChangeListener(this);
		object.setOnTouchListener(this);
		object.setOnClickListener(null);
		object.setOnLongClickListener(null);
		return super.add(object);
	}

	/**
	 * Switches the flag only; listeners and visibility change when updateListeners and
	 * notifyDataSetChanged are called.
	 */
	public void onStopDrag() {
		this.setEditable(true);
		mTimeTouched = 0;
	}

	/**
	 * Swaps the contents of two slots. E.g. slot 3 holds item A with a photo and slot 5 is empty:
	 * A's photo moves from id 3 to id 5, id 3 is removed from the list and its view reset, and a
	 * copy of A with id 5 is bound to the target.
	 */
	public void onApplyDrag(DragSource source, DropTarget target) {
		int idSource = ((DragItem) source).getId();
		int idTarget = ((DragItem) target).getId();
		if (idSource != idTarget) {
			QuickDialItem itemSrc = getItemWithId(idSource);
			QuickDialItem itemTarget = getItemWithId(idTarget);
			// Dropping one empty slot on another changes nothing and saves nothing.
			if (itemSrc == null && itemTarget == null) {
				return;
			}

			// update bitmap
			Bitmap bitmapSrc = itemSrc == null ? null : itemSrc.getBitmapAvatar();
			Bitmap bitmapTgt = itemTarget == null ? null : itemTarget.getBitmapAvatar();
			if (bitmapSrc != null) {
				QuickDialUtil.removePhoto(mActivity, idSource);
				QuickDialUtil.savePhoto(mActivity, bitmapSrc, idTarget);
			}
			// The target's old photo is removed here only when no source photo was just saved
			// under the target id.
			if (bitmapTgt != null) {
				if (bitmapSrc == null) {
					QuickDialUtil.removePhoto(mActivity, idTarget);
				}
				QuickDialUtil.savePhoto(mActivity, bitmapTgt, idSource);
			}

			// update item
			QuickDialItem itemSrcNew = itemTarget == null ? null : itemTarget.copy(idSource);
			QuickDialItem itemTgtNew = itemSrc == null ? null : itemSrc.copy(idTarget);
			if (itemSrcNew != null) {
				QuickDialUtil.addToList(mListItems, itemSrcNew);
				bindView((DragItem) source, itemSrcNew);
			} else {
				QuickDialUtil.removeId(mListItems, idSource);
				resetViewAt(idSource);
			}
			if (itemTgtNew != null) {
				QuickDialUtil.addToList(mListItems, itemTgtNew);
				bindView((DragItem) target, itemTgtNew);
			} else {
				QuickDialUtil.removeId(mListItems, idTarget);
				resetViewAt(idTarget);
			}
			// The list is saved once, after both slots are updated.
			QuickDialUtil.save(mActivity, mListItems);
		}
	}

	public void setListItems(List<QuickDialItem> listItems) {
		mListItems = listItems;
	}

	public DragController getDragController() {
		return mDragController;
	}

	/**
	 * First pass finds whether every slot is empty; the second sets each edit icon and slot
	 * visibility from that.
	 */
	public void notifyDataSetChanged() {
		bindViews();
		boolean isAllEmpty = true;
		Iterator<View> iterator = this.iterator();
		while (iterator.hasNext()) {
			View view = iterator.next();
			ViewHolder holder = getViewHolder(view);
			if (!holder.empty) {
				isAllEmpty = false;
				break;
			}
		}
		iterator = this.iterator();
		while (iterator.hasNext()) {
			View item = iterator.next();
			ViewHolder holder = getViewHolder(item);
			int show = mIsEditable ? View.VISIBLE : View.GONE;
			// In editable mode an empty slot still hides its edit icon unless
			// Settings.quickDialShowEditWhenEmpty is set.
			if(!Settings.quickDialShowEditWhenEmpty && mIsEditable && holder.empty){
				show = View.GONE;
			}
			holder.edit.setVisibility(show);
			// An empty slot becomes INVISIBLE, keeping its space, unless empty items are shown,
			// all slots are empty, or editing is on.
			if(SoftphoneApplication.sAppContext.showEmptyQuickdialItem.get() || isAllEmpty || !holder.empty || mIsEditable) {
				item.setVisibility(View.VISIBLE);
			} else {
				item.setVisibility(View.INVISIBLE);
			}
		}
	}

	private final class ViewHolder {
		public ImageView photo;
		public TextView name;
		public TextView label;
		public ImageView edit;
		/**
		 * False once an item is bound; set back to true by resetViewAt.
		 */
		public boolean empty;
	}
}

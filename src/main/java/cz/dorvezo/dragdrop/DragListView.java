package cz.dorvezo.dragdrop;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of rows, one per item, that works in pair with another such list (enabled and disabled
 * items). In drag mode a row is dragged by its right image; dropped on a list, the item is put at
 * the place under the finger, so it is re-ordered or moved to the other list.
 *
 * The screen drives a drag through its OnDragListener: each list is asked in turn, and the
 * booleans returned say whether the item belonged to, or was taken by, that list. Then both lists
 * are rebuilt with fillData.
 */
public abstract class DragListView<T> extends LinearLayout {
	protected List<T> mListData;
	/** The right image of the row being built, set by addRowView; in drag mode it starts the drag */
	protected ImageView mRightImageView;
	protected boolean mIsDragMode = true;
	protected boolean mIsEnabledType = true;
	/** Index the dragged item had in this list, or -1 when it came from elsewhere */
	protected int mFirstIndexDrag = -1;
	/** Index the dragged item would be put at in this list, or -1 when not over this list */
	protected int mLastIndexDrag = -1;

	private boolean mBothEmpty = false;
	private DragController mDragController;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mListData = new ArrayList<T>();
	}

	public DragListView(Context context, List<T> list) {
		super(context);
		setOrientation(VERTICAL);
		mListData = list;
	}

	/**
	 * Fills the row of the item; may set mRightImageView.
	 */
	public abstract void addRowView(DragItemList rowView, T item);

	/**
	 * Rebuilds the rows from the list data and forgets any drag. An empty list gets one empty
	 * row to drop on, unless both lists are empty.
	 */
	public void fillData() {
		removeAllViews();
		Util.setBackgroundDrawable(this, null);
		mFirstIndexDrag = -1;
		mLastIndexDrag = -1;
		for (final T item : mListData) {
			final DragItemList row = new DragItemList(getContext());
			row.setTag(R.key.row_data, item);
			mRightImageView = null;
			addRowView(row, item);
			if (mIsDragMode && mRightImageView != null && mRightImageView.getVisibility() == VISIBLE) {
				mRightImageView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() != MotionEvent.ACTION_DOWN || mDragController == null) {
							return false;
						}
						mDragController.startDrag(row, row, item, 0);
						return true;
					}
				});
			}
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, Util.getRowHeight()));
		}
		if (mListData.isEmpty() && !mBothEmpty) {
			addView(new DragItemList(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, Util.getRowHeight()));
		}
	}

	public List<T> getListData() {
		return mListData;
	}

	public void setListData(List<T> list) {
		mListData = list;
	}

	public void add(int index, T item) {
		mListData.add(index, item);
	}

	public T remove(int index) {
		return mListData.remove(index);
	}

	public void setBothEmpty(boolean bothEmpty) {
		mBothEmpty = bothEmpty;
	}

	public void setDragMode(boolean dragMode) {
		mIsDragMode = dragMode;
	}

	public void setEnabledType(boolean enabledType) {
		mIsEnabledType = enabledType;
	}

	public void setDragController(DragController controller) {
		mDragController = controller;
	}

	/**
	 * Adds an image sized for a row to the row.
	 */
	protected ImageView addImageView(DragItemList row, Drawable drawable) {
		ImageView image = new ImageView(getContext());
		image.setImageDrawable(drawable);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		int size = Util.getRowImageSize();
		row.addView(image, new LayoutParams(size, size));
		return image;
	}

	/**
	 * Takes the item out of this list, if it is here, and hides its row.
	 *
	 * @return whether the item was in this list
	 */
	public boolean updateChildViewInDragStart(T item) {
		mFirstIndexDrag = mListData.indexOf(item);
		mLastIndexDrag = mFirstIndexDrag;
		if (mFirstIndexDrag == -1) {
			return false;
		}
		mListData.remove(mFirstIndexDrag);
		getChildAt(mFirstIndexDrag).setVisibility(GONE);
		return true;
	}

	/**
	 * Works out where the dragged item would go in this list, and highlights the list when the
	 * finger is over it.
	 */
	public void updateChildViewInDragging(int screenX, int screenY) {
		int[] location = new int[2];
		getLocationOnScreen(location);
		int x = screenX - location[0];
		int y = screenY - location[1];
		int index = -1;
		if (x >= 0 && x < getWidth() && y >= 0 && y < getHeight()) {
			// the item goes after every shown row whose middle is above the finger
			index = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View row = getChildAt(i);
				if (row.getVisibility() == VISIBLE && row.getTag(R.key.row_data) != null
						&& (row.getTop() + row.getBottom()) / 2 < y) {
					index++;
				}
			}
		}
		mLastIndexDrag = index;
		if (index == -1) {
			Util.setBackgroundDrawable(this, null);
		} else {
			setBackgroundResource(R.drawable.bg_item_drag_hl);
		}
	}

	/**
	 * Puts the item at the place it was dropped on, if it was dropped on this list.
	 *
	 * @return whether this list took the item
	 */
	public boolean updateChildViewInDragEnd(T item) {
		if (mLastIndexDrag == -1) {
			return false;
		}
		mListData.add(mLastIndexDrag, item);
		return true;
	}

	/**
	 * Puts the item back where it was, if the drag started in this list.
	 *
	 * @return whether the item came from this list
	 */
	public boolean undoDrag(T item) {
		if (mFirstIndexDrag == -1) {
			return false;
		}
		mListData.add(mFirstIndexDrag, item);
		return true;
	}
}

package cz.dorvezo.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A slot that can be both dragged and dropped on (quick dial buttons). Drops are handed to the
 * OnDropItemListener of the item the drag started from.
 */
public class DragItem extends LinearLayout implements DragSource, DropTarget {
	private OnDropItemListener mOnDropItemListener;

	public DragItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDropItemListener(OnDropItemListener listener) {
		mOnDropItemListener = listener;
	}

	@Override
	public void onDropCompleted(DropTarget target) {
		if (mOnDropItemListener != null) {
			if (target != null) {
				mOnDropItemListener.onApplyDrag(this, target);
			}
			mOnDropItemListener.onStopDrag();
		}
	}
}

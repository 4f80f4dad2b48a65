package cz.dorvezo.dragdrop;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * One row of a DragListView. The row is hidden while it is dragged, and shown again when the drag
 * ends without the list being rebuilt.
 */
public class DragItemList extends LinearLayout implements DragSource {

	public DragItemList(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	@Override
	public void onDropCompleted(DropTarget target) {
		setVisibility(VISIBLE);
	}
}

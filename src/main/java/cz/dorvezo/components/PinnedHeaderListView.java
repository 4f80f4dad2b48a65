package cz.dorvezo.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import cz.dorvezo.softphone.R;

/**
 * ListView that keeps the header of the section on top pinned at its top edge (layout
 * R.layout.list_section). At the end of a section the header is pushed up by the next one.
 */
public class PinnedHeaderListView extends ListView {
	/**
	 * Adapter of a list with a pinned header.
	 */
	public interface PinnedHeaderAdapter {
		int PINNED_HEADER_GONE = 0;
		int PINNED_HEADER_VISIBLE = 1;
		int PINNED_HEADER_PUSHED_UP = 2;

		/**
		 * @return PINNED_HEADER_GONE, PINNED_HEADER_VISIBLE or PINNED_HEADER_PUSHED_UP for the
		 *         first shown row
		 */
		int getPinnedHeaderVisibility(int position);

		/**
		 * Shows the section of the row in the header, with the given alpha (255 = opaque).
		 */
		void configurePinnedHeader(View header, int position, int alpha);
	}

	private PinnedHeaderAdapter mAdapter;
	private View mHeaderView;
	private boolean mHeaderVisible;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.list_section, this, false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		configureHeaderView(getFirstVisiblePosition());
		if (mHeaderVisible) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	/**
	 * Places the header for the first shown row.
	 */
	private void configureHeaderView(int position) {
		int visibility = mAdapter == null || getChildCount() == 0 ? PinnedHeaderAdapter.PINNED_HEADER_GONE
				: mAdapter.getPinnedHeaderVisibility(position);
		mHeaderVisible = visibility != PinnedHeaderAdapter.PINNED_HEADER_GONE;
		if (!mHeaderVisible) {
			return;
		}
		// the text is set before measuring, so the header gets the height it needs
		mAdapter.configurePinnedHeader(mHeaderView, position, 255);
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int headerHeight = mHeaderView.getMeasuredHeight();
		int top = 0;
		int bottom = getChildAt(0).getBottom();
		if (visibility == PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP && bottom < headerHeight) {
			// the last row of the section pushes the header up and fades it out
			top = bottom - headerHeight;
			mAdapter.configurePinnedHeader(mHeaderView, position, 255 * Math.max(bottom, 0) / headerHeight);
		}
		mHeaderView.layout(0, top, getWidth(), top + headerHeight);
	}
}

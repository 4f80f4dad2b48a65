/*
 * Arranges the visible children left to right in rows, starting a new row when the next child
 * would pass the inner width. onMeasure and onLayout apply the same wrapping rule, so the rows
 * laid out match the measured size; children that are GONE take no space.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Flow layout: children are put side by side and wrap to a new line when the width is used up
 * (recipient bubbles).
 */
public class CustomizeLayout extends ViewGroup {
	/** Space between children, in dip */
	private static final int SPACING = 4;

	private final int mSpacing;

	public CustomizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSpacing = (int) (SPACING * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With an UNSPECIFIED width there is no limit, so every child stays on one row.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int lineHeight = 0;
		int height = 0;
		int width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int childWidth = child.getMeasuredWidth();
			// The x > 0 test puts a child wider than the row on a row of its own instead of
			// leaving an empty row before it.
			if (x > 0 && x + childWidth > maxWidth) {
				height += lineHeight + mSpacing;
				x = 0;
				lineHeight = 0;
			}
			x += childWidth + mSpacing;
			// x includes the spacing after each child, which is taken off again here; for example,
			// children 50 and 30 wide with 4 spacing give x = 88 and a width of 84.
			width = Math.max(width, x - mSpacing);
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
		height += lineHeight + getPaddingTop() + getPaddingBottom();
		width += getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int childWidth = child.getMeasuredWidth();
			// This must stay the same as the wrapping test in onMeasure.
			if (x > 0 && x + childWidth > maxWidth) {
				y += lineHeight + mSpacing;
				x = 0;
				lineHeight = 0;
			}
			int left = getPaddingLeft() + x;
			child.layout(left, y, left + childWidth, y + child.getMeasuredHeight());
			x += childWidth + mSpacing;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
		}
	}
}

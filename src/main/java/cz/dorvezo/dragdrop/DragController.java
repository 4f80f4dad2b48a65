package cz.dorvezo.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.softphone.R;

/**
 * Runs a drag: takes a picture of the dragged view, lets the DragLayer draw it under the finger,
 * tells the OnDragListener where the drag is and hands the drop to the source.
 */
public class DragController {
	private Context mContext;
	private DragLayer mDragLayer;
	private OnDragListener mListener;

	/** Alpha the picture of the dragged view is drawn with */
	private int mAlphaBg = 255;
	/** Whether the picture gets the drag highlight background */
	private boolean mDrawBg = true;

	private boolean mDragging = false;
	private DragSource mSource;
	private Object mDragInfo;
	private Bitmap mDragBitmap;
	private final Paint mPaint = new Paint();

	/** Last finger position on the screen */
	private int mLastX;
	private int mLastY;
	/** Finger position inside the dragged view when the drag started */
	private int mOffsetX;
	private int mOffsetY;

	public DragController(Context context) {
		mContext = context;
	}

	public void setAlphaBg(int alpha) {
		mAlphaBg = alpha;
	}

	public void setDrawBg(boolean drawBg) {
		mDrawBg = drawBg;
	}

	public void setDragListener(OnDragListener listener) {
		mListener = listener;
	}

	void setDragLayer(DragLayer dragLayer) {
		mDragLayer = dragLayer;
	}

	/**
	 * Starts dragging v from the last touch position; ignored while a drag runs.
	 *
	 * @param dragInfo what is dragged, passed back to the listener
	 * @param dragAction passed to the listener as it is
	 */
	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		if (mDragging) {
			return;
		}
		mDragging = true;
		mSource = source;
		mDragInfo = dragInfo;

		int[] location = new int[2];
		v.getLocationOnScreen(location);
		mOffsetX = mLastX - location[0];
		mOffsetY = mLastY - location[1];

		mDragBitmap = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mDragBitmap);
		if (mDrawBg) {
			Drawable bg = mContext.getResources().getDrawable(R.drawable.bg_item_drag_hl);
			bg.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			bg.draw(canvas);
		}
		v.draw(canvas);
		mPaint.setAlpha(mAlphaBg);

		if (mListener != null) {
			mListener.setScrollableRootView(false);
			mListener.onDragStart(source, dragInfo, dragAction);
		}
		invalidateLayer();
	}

	/**
	 * Keeps the finger position; once a drag runs, the DragLayer takes all further events.
	 */
	boolean onInterceptTouchEvent(MotionEvent ev) {
		mLastX = (int) ev.getRawX();
		mLastY = (int) ev.getRawY();
		return mDragging;
	}

	boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		mLastX = (int) ev.getRawX();
		mLastY = (int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mListener != null) {
				mListener.onDragging(mLastX, mLastY);
			}
			invalidateLayer();
			break;
		case MotionEvent.ACTION_UP:
			endDrag(mDragLayer == null ? null : mDragLayer.findDropTarget(mLastX, mLastY));
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag(null);
			break;
		}
		return true;
	}

	private void endDrag(DropTarget target) {
		mDragging = false;
		mDragBitmap = null;
		mSource.onDropCompleted(target);
		if (mListener != null) {
			mListener.onDragEnd(mDragInfo);
		}
		mSource = null;
		mDragInfo = null;
		invalidateLayer();
	}

	/**
	 * Draws the picture of the dragged view under the finger.
	 *
	 * @param layerX screen position of the canvas' left edge
	 * @param layerY screen position of the canvas' top edge
	 */
	void drawDragView(Canvas canvas, int layerX, int layerY) {
		if (mDragging) {
			canvas.drawBitmap(mDragBitmap, mLastX - mOffsetX - layerX, mLastY - mOffsetY - layerY, mPaint);
		}
	}

	private void invalidateLayer() {
		if (mDragLayer != null) {
			mDragLayer.invalidate();
		}
	}
}

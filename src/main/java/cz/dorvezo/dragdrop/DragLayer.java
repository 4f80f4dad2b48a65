package cz.dorvezo.dragdrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Top layer of a screen with drag and drop: takes the touch events while a drag runs, draws the
 * dragged view and finds the DropTarget under the finger.
 */
public class DragLayer extends FrameLayout {
	private DragController mDragController;
	/** The view whose DropTarget descendants take drops */
	private View mDropRoot;

	public DragLayer(Context context) {
		super(context);
	}

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(DragController controller) {
		mDragController = controller;
		controller.setDragLayer(this);
	}

	/**
	 * Sets the view whose DropTarget descendants drops can land on.
	 */
	public void applyDragView(View root) {
		mDropRoot = root;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragController != null) {
			int[] location = new int[2];
			getLocationOnScreen(location);
			mDragController.drawDragView(canvas, location[0], location[1]);
		}
	}

	/**
	 * @return the shown DropTarget under the screen point, or null
	 */
	DropTarget findDropTarget(int screenX, int screenY) {
		return mDropRoot == null ? null : findDropTarget(mDropRoot, screenX, screenY);
	}

	private DropTarget findDropTarget(View view, int screenX, int screenY) {
		if (view.getVisibility() != VISIBLE) {
			return null;
		}
		if (view instanceof DropTarget) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
			if (rect.contains(screenX, screenY)) {
				return (DropTarget) view;
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				DropTarget target = findDropTarget(group.getChildAt(i), screenX, screenY);
				if (target != null) {
					return target;
				}
			}
		}
		return null;
	}
}

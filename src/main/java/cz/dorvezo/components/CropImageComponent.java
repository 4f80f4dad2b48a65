package cz.dorvezo.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Square crop frame drawn over a ScaledImageView. The frame is moved by dragging it and resized
 * by dragging its bottom right corner; it stays within the shown picture.
 */
public class CropImageComponent extends View {
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_MOVE = 1;
	private static final int TOUCH_RESIZE = 2;

	private ScaledImageView mScaledImageView;
	/** The frame, in this view's coordinates */
	private final Rect mFrame = new Rect();
	private final Paint mFramePaint = new Paint();
	private final Paint mShadePaint = new Paint();
	/** Size of the corner handle and smallest frame size */
	private final int mHandleSize;

	private int mTouchMode = TOUCH_NONE;
	private int mLastX;
	private int mLastY;

	public CropImageComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandleSize = (int) (24 * getResources().getDisplayMetrics().density);
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		mShadePaint.setColor(0x80000000);
	}

	public void setScaledImageView(ScaledImageView scaledImageView) {
		mScaledImageView = scaledImageView;
		mFrame.setEmpty();
		invalidate();
	}

	/**
	 * @return where the picture is shown, in this view's coordinates
	 */
	private Rect getImageBounds() {
		RectF rect = mScaledImageView.getImageScreenRect();
		int[] location = new int[2];
		getLocationOnScreen(location);
		rect.offset(-location[0], -location[1]);
		Rect bounds = new Rect();
		rect.round(bounds);
		return bounds;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mScaledImageView == null) {
			return;
		}
		Rect bounds = getImageBounds();
		if (mFrame.isEmpty()) {
			// start with a centred square of three quarters of the shorter side
			int size = Math.min(bounds.width(), bounds.height()) * 3 / 4;
			int left = bounds.centerX() - size / 2;
			int top = bounds.centerY() - size / 2;
			mFrame.set(left, top, left + size, top + size);
		}
		canvas.drawRect(0, 0, getWidth(), mFrame.top, mShadePaint);
		canvas.drawRect(0, mFrame.bottom, getWidth(), getHeight(), mShadePaint);
		canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShadePaint);
		canvas.drawRect(mFrame.right, mFrame.top, getWidth(), mFrame.bottom, mShadePaint);
		canvas.drawRect(mFrame, mFramePaint);
		canvas.drawRect(mFrame.right - mHandleSize / 2, mFrame.bottom - mHandleSize / 2, mFrame.right, mFrame.bottom,
				mFramePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (Math.abs(x - mFrame.right) < mHandleSize && Math.abs(y - mFrame.bottom) < mHandleSize) {
				mTouchMode = TOUCH_RESIZE;
			} else if (mFrame.contains(x, y)) {
				mTouchMode = TOUCH_MOVE;
			} else {
				return false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			Rect bounds = getImageBounds();
			if (mTouchMode == TOUCH_MOVE) {
				int dx = Math.max(bounds.left - mFrame.left, Math.min(x - mLastX, bounds.right - mFrame.right));
				int dy = Math.max(bounds.top - mFrame.top, Math.min(y - mLastY, bounds.bottom - mFrame.bottom));
				mFrame.offset(dx, dy);
			} else if (mTouchMode == TOUCH_RESIZE) {
				int size = mFrame.width() + Math.max(x - mLastX, y - mLastY);
				size = Math.min(size, Math.min(bounds.right - mFrame.left, bounds.bottom - mFrame.top));
				size = Math.max(size, mHandleSize);
				mFrame.right = mFrame.left + size;
				mFrame.bottom = mFrame.top + size;
			}
			invalidate();
			break;
		default:
			mTouchMode = TOUCH_NONE;
			break;
		}
		mLastX = x;
		mLastY = y;
		return true;
	}

	/**
	 * @return left edge of the frame on the screen
	 */
	public int getCropX() {
		int[] location = new int[2];
		getLocationOnScreen(location);
		return location[0] + mFrame.left;
	}

	/**
	 * @return top edge of the frame on the screen
	 */
	public int getCropY() {
		int[] location = new int[2];
		getLocationOnScreen(location);
		return location[1] + mFrame.top;
	}

	public int getCropWidth() {
		return mFrame.width();
	}
}

package cz.dorvezo.components;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a picture down-sampled to about the screen size and fitted into the view, and maps screen
 * points back to pixels of the down-sampled picture.
 */
public class ScaledImageView extends ImageView {
	private static final String TAG = "ScaledImageView";

	/** Sample size the shown picture was decoded with (1, 2, 4, ...) */
	private int mLastImageScale = 1;

	public ScaledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void setBitmapUri(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = getContext().getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			setSampleSize(options);
			in = getContext().getContentResolver().openInputStream(uri);
			setImageBitmap(BitmapFactory.decodeStream(in, null, options));
			in.close();
		} catch (IOException e) {
			Log.w(TAG, "Cannot read picture " + uri, e);
		}
	}

	public void setBitmapFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		setSampleSize(options);
		setImageBitmap(BitmapFactory.decodeFile(path, options));
	}

	/**
	 * Picks the smallest power of two that brings both sides of the picture within the larger
	 * side of the screen, and readies options for decoding.
	 */
	private void setSampleSize(BitmapFactory.Options options) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
		int scale = 1;
		while (options.outWidth / scale > maxSize || options.outHeight / scale > maxSize) {
			scale *= 2;
		}
		mLastImageScale = scale;
		options.inSampleSize = scale;
		options.inJustDecodeBounds = false;
	}

	public int getLastImageScale() {
		return mLastImageScale;
	}

	/**
	 * Changes p from screen coordinates to pixel coordinates of the shown picture.
	 */
	public void transformScreenToScaledImage(Point p) {
		int[] location = new int[2];
		getLocationOnScreen(location);
		float[] point = { p.x - location[0] - getPaddingLeft(), p.y - location[1] - getPaddingTop() };
		Matrix inverse = new Matrix();
		getImageMatrix().invert(inverse);
		inverse.mapPoints(point);
		p.x = Math.round(point[0]);
		p.y = Math.round(point[1]);
	}

	/**
	 * @return where the picture is shown, in screen coordinates; empty without a picture
	 */
	RectF getImageScreenRect() {
		RectF rect = new RectF();
		Drawable drawable = getDrawable();
		if (drawable != null) {
			rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			getImageMatrix().mapRect(rect);
			int[] location = new int[2];
			getLocationOnScreen(location);
			rect.offset(location[0] + getPaddingLeft(), location[1] + getPaddingTop());
		}
		return rect;
	}
}

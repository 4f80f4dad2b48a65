package cz.dorvezo.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface showing the camera preview. Once the surface is there the preview starts, frames go to
 * the preview callback and autofocus runs with the autofocus callback.
 */
public class QRCodePreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "QRCodePreview";

	private final Camera mCamera;
	private final Camera.PreviewCallback mPreviewCallback;
	private final Camera.AutoFocusCallback mAutoFocusCallback;

	public QRCodePreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
			Camera.AutoFocusCallback autoFocusCallback) {
		super(context);
		mCamera = camera;
		mPreviewCallback = previewCallback;
		mAutoFocusCallback = autoFocusCallback;
		getHolder().addCallback(this);
	}

	/**
	 * The preview starts in surfaceChanged, which always follows.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * (Re)starts the preview on the surface, upright in portrait.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.stopPreview();
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(mAutoFocusCallback);
		} catch (Exception e) {
			// the camera may have been released by the activity meanwhile
			Log.w(TAG, "Cannot start camera preview", e);
		}
	}

	/**
	 * The activity stops the preview and releases the camera on pause.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}

/*
 * Scans barcodes from the camera preview with the zbar ImageScanner and asks the rest of the app
 * to validate what it finds. onCreate registers the validation receiver, opens a camera
 * (preferring a back-facing one) and attaches the preview. Each preview frame is decoded. A new
 * set of decoded strings, reported at least two seconds after the last one, goes out as an ordered
 * broadcast limited to this package. When a QRCODE_RESULT intent carries true, the mPreviewing
 * flag is cleared, and the next frame stops the preview, returns mText under QRCODE_RESULT and
 * finishes the activity.
 */
package cz.dorvezo.qrcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.R;

import java.util.ArrayList;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRCodeActivity extends Activity {
	public static final String QR_VERIFICATION_PERMISSION = "QR_VERIFICATION";
	public static final String SCANNED_QR_CODE = "SCANNED_QR_CODE";
	/**
	 * One string serves as the action the receiver listens for, the key of its boolean flag and
	 * the key of the result extra.
	 */
	public static final String QRCODE_RESULT = "qrcode";
	public static final String QR_CODES = "qrcodes";

	private Camera mCamera;
	private QRCodePreview mPreview;
	private String mText;
	private ImageScanner mScanner;
	private Context mContext;
	/**
	 * Together with mTimeOfLastReportedCode, this stops the same code set from being broadcast on
	 * every frame.
	 */
	private String mLastLoadedQrString = null;
	private long mTimeOfLastReportedCode = 0L;
	public static final long MIN_DELAY_BETWEEN_CODES_IN_MS = 2000L;

	private QRValidationResultReceiver mValidationReceiver = new QRValidationResultReceiver();

	static {
		System.loadLibrary("iconv");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrscanner);
		mContext = this;

		// This registration is paired with the unconditional unregisterReceiver in onDestroy.
		registerQRReceiver();

		mCamera = getCameraInstance();
		mPreview = new QRCodePreview(this, mCamera, previewCb, autoFocusCB);
		AndroidUtil.runWithThrobber(R.string.loading, new Runnable()
		{
			@Override
			public void run()
			{
				mScanner = new ImageScanner();
				// zbar scans every third pixel column and row.
				mScanner.setConfig(0, Config.X_DENSITY, 3);
				mScanner.setConfig(0, Config.Y_DENSITY, 3);

				FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
				preview.addView(mPreview);

			}
		});
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mValidationReceiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Finishing in onStop means the activity never resumes after leaving the screen, so a scan
		// always starts from a fresh launch.
		finish();
	}

	/**
	 * This briefly opens the camera and releases it at once, so it reports false when another user
	 * holds the camera.
	 */
	public static boolean isCameraAvailable() {
		Camera cam = getCameraInstance();
		boolean isAvailable = false;
		if (cam != null) {
			isAvailable = true;
			cam.release();
		}
		return isAvailable;
	}

	/** A safe way to get an instance of the Camera object. */
	@SuppressLint("NewApi")
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				int numCameras = Camera.getNumberOfCameras();
				for (int i = 0; i < numCameras; i++) {
					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(i, cameraInfo);
					// The first camera that faces back and opens is used; otherwise camera 0 is
					// used. For example, a device with only one front camera gets camera 0.
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						c = Camera.open(i);
						if (c != null)
							break;
					}
				}
				if (c == null && numCameras > 0)
					c = Camera.open(0);
			} else
				c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available or it is currently in use
		}
		return c; // returns null if camera is unavailable
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mText = "";
			// Clearing the callback before release keeps frames from reaching this activity after
			// the camera is gone.
			mCamera.setPreviewCallback(null);
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	/**
	 * Together with autoFocusCB, this forms a refocus loop that stops once previewing ends or the
	 * camera is released.
	 */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (mPreviewing && mCamera != null)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	private volatile boolean mPreviewing = true;

	public void setPreviewing(boolean previewing) {
		mPreviewing = previewing;
	}

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {

		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();

			// Y800 makes zbar treat the buffer as 8-bit greyscale, reading width*height bytes from
			// the start of data.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			if (mScanner.scanImage(barcode) > 0) {
				SymbolSet syms = mScanner.getResults();
				ArrayList<String> symbolList = new ArrayList<String>();
				for (Symbol sym : syms)
					symbolList.add(sym.getData());
				// The joined list, such as "[A, B]" for codes A and B, is the key compared between
				// frames.
				String qrString = symbolList.toString();

				if (mLastLoadedQrString == null || !mLastLoadedQrString.equals(qrString))
				{
					long now = System.currentTimeMillis();
					// Example: with the last report at 3500 and now at 5000, the gap is 1500,
					// which is not over 2000, so the frame is skipped and not remembered.
					if (now - mTimeOfLastReportedCode > MIN_DELAY_BETWEEN_CODES_IN_MS)
					{
						mTimeOfLastReportedCode = now;
						mLastLoadedQrString = new String(qrString);
						Bundle symbolBundle = new Bundle();
						symbolBundle.putStringArrayList(QR_CODES, symbolList);
						sendIntent(SCANNED_QR_CODE, symbolBundle, mValidationReceiver);
					}
				}
			}

			// This check runs on every frame, including frames with no symbols.
			if (!mPreviewing) {
				mCamera.stopPreview();
				Intent resultData = new Intent();
				resultData.putExtra(QRCODE_RESULT, mText);
				setResult(RESULT_OK, resultData);
				finish();
			}
		}
	};

	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Autofocus is re-armed one second after each attempt, whether it succeeded or failed.
			AndroidUtil.handler.postDelayed(doAutoFocus, 1000);
		}
	};

	private void registerQRReceiver() {
		registerReceiver(mValidationReceiver, new IntentFilter(QRCODE_RESULT));
	}

	private void sendIntent(String action, Bundle symbols, BroadcastReceiver receiver) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(action);
		// The extra key equals the action, so receivers read the bundle under SCANNED_QR_CODE.
		resultIntent.putExtra(action, symbols);
		// Only this app's receivers get the scanned codes.
		resultIntent.setPackage(mContext.getPackageName());
		// The call passes no permission, an initial code of -1 and no initial data or extras; the
		// given receiver runs last.
		mContext.sendOrderedBroadcast(resultIntent, null, receiver, null, -1, null, null);
	}

	private class QRValidationResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(QRCODE_RESULT)) {
				Bundle bundle = intent.getExtras();
				// A missing flag reads as false, so only an explicit true stops scanning.
				boolean isQrVerified = bundle.getBoolean(action);
				if (isQrVerified) {
					setPreviewing(false);
				}
			}
		}
	}
}

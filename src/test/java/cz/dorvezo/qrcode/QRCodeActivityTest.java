package cz.dorvezo.qrcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cz.dorvezo.module.settings.ui.Screens;
import cz.dorvezo.softphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning a provisioning QR code: each new code goes out to the validator, whose answer ends the
 * scan. The test plays the camera and the validator (neither is part of the app).
 */
@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {
	private static final String CODE = "https://provisioning.provider.example/qr?code=7Q2K";
	private static final int SIZE = 240;

	private final List<ArrayList<String>> validated = new ArrayList<>();

	@Before
	public void backCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
	}

	/** The validator: it gets every new code and, once it has checked it, answers whether it is a good one. */
	private void validator(final boolean good) {
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
				validated.add(intent.getBundleExtra(QRCodeActivity.SCANNED_QR_CODE).getStringArrayList(QRCodeActivity.QR_CODES));
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						context.sendBroadcast(new Intent(QRCodeActivity.QRCODE_RESULT).putExtra(QRCodeActivity.QRCODE_RESULT, good));
					}
				});
			}
		}, new IntentFilter(QRCodeActivity.SCANNED_QR_CODE));
	}

	/** Settings → Scan QR code, with the camera's preview running on the scanner's surface. */
	private static Activity scanner() {
		Activity scanner = Screens.open(Screens.settings(), "Scan QR code");
		SurfaceView preview = (SurfaceView) ((FrameLayout) scanner.findViewById(R.id.cameraPreview)).getChildAt(0);
		Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(SIZE, SIZE);
		camera.setParameters(parameters);
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, SIZE, SIZE);
		assertTrue(shadowOf(camera).isPreviewing());
		// the user takes a few seconds to point the camera (the device clock starts near 0 here)
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		return scanner;
	}

	/** A camera frame (Y800, one byte of luminance per pixel) showing the code. */
	private static byte[] frame(String code) throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, SIZE, SIZE);
		byte[] frame = new byte[SIZE * SIZE];
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				frame[y * SIZE + x] = (byte) (matrix.get(x, y) ? 0 : 255);
		return frame;
	}

	private static void show(Activity scanner, byte[] frame) {
		shadowOf((Camera) ReflectionHelpers.getField(scanner, "mCamera")).invokePreviewCallback(frame);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	@Test
	public void acceptedCodeEndsTheScan() throws WriterException {
		validator(true);
		Activity scanner = scanner();

		show(scanner, frame(CODE));
		assertEquals(CODE, validated.get(0).get(0));
		show(scanner, frame(CODE));

		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
	}

	@Test
	public void refusedCodeIsNotSentAgainAndScanningGoesOn() throws WriterException {
		validator(false);
		Activity scanner = scanner();

		show(scanner, frame(CODE));
		show(scanner, frame(CODE));
		show(scanner, frame("not a provisioning code"));

		assertEquals(2, validated.size());
		assertEquals("not a provisioning code", validated.get(1).get(0));
		assertFalse(scanner.isFinishing());
	}
}

package cz.dorvezo.qrcode;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.Engine;
import cz.dorvezo.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanning a provisioning QR code: each new code goes out to the app's validator, which
 * provisions the account a code holds and so ends the scan. The test plays the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {
	private static final String CODE = "https://provisioning.provider.example/qr?code=7Q2K";
	private static final String ACCOUNT = "<account><username>bob</username><password>pw-bob</password><host>sip.example.org</host></account>";
	private static final int SIZE = 240;

	@Before
	public void backCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
	}

	/** Settings → Scan QR code, with the camera's preview running on the scanner's surface. */
	private static Activity scanner() {
		Activity scanner = Steps.open(Steps.settings(), "Scan QR code");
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
	public void accountCodeProvisionsTheAccountAndEndsTheScan() throws WriterException {
		Activity scanner = scanner();
		String id = Steps.saveAccount(Steps.account("alice", "sip.example.net"));

		show(scanner, frame(ACCOUNT));
		show(scanner, frame(ACCOUNT));

		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		// the scanned account took the place of the one account (beside the phone's own gsm line)
		assertEquals(2, Util.getAccounts().length);
		assertEquals("bob", Engine.accountById(id).getChildValue("username"));
		assertEquals(RegistrationState.Registered, Engine.registrationState(id));
	}

	@Test
	public void otherCodesKeepTheScannerOpenAndAddNothing() throws WriterException {
		Activity scanner = scanner();

		show(scanner, frame(CODE));
		show(scanner, frame(ACCOUNT.replace("<password>pw-bob</password>", "")));

		assertFalse(scanner.isFinishing());
		assertEquals(1, Util.getAccounts().length);
	}
}

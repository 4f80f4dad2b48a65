/*
 * Tests the screen that edits one Quick dial slot: filling an empty slot, refusing an entry
 * without a number, cropping a gallery picture into the photo, deleting an entry, and keeping the
 * old photo when a picture cannot be read. Each test goes through editFirst, which opens the real
 * Quick dial tab and captures the edit intent the tab starts. back then checks that the edit
 * screen has finished and passes its result to the tab, so the tab's buttons and QuickDialUtil
 * storage can be checked afterwards. Child screens such as the gallery and the crop are answered
 * by hand through receiveResult.
 */
package cz.dorvezo.module.quickdial.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.util.QuickDialUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickDialEditActivityTest {
	private Application mApp;
	/**
	 * Set by editFirst and read by back, so back may only run after editFirst in the same test.
	 */
	private QuickDialActivity mQuickDial;
	private ShadowActivity mShadowQuickDial;
	/**
	 * The exact intent the tab started; receiveResult needs it to deliver the edit screen's result
	 * to the right request.
	 */
	private Intent mEditIntent;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
	}

	/** Starts the app with the entries stored, opens the Quick dial tab and taps the first button. */
	private QuickDialEditActivity editFirst(boolean editMode, String... namesAndNumbers) {
		// Entries are stored before the app starts, so the tab loads them when it opens.
		QuickDialActivityTest.store(namesAndNumbers);
		MainTabActivity main = Steps.agreed();
		mQuickDial = QuickDialActivityTest.openTab(main);
		mShadowQuickDial = Shadow.extract(mQuickDial);
		// Outside edit mode a tap on a filled slot places a call (see QuickDialActivityTest), so
		// tests with stored entries pass true.
		if (editMode)
			mShadowQuickDial.clickMenuItem(R.id.menu_edit);
		QuickDialActivityTest.tap(QuickDialActivityTest.tile(mQuickDial, 0));
		// The tap must have started the edit screen for a result; its intent is kept for back.
		mEditIntent = mShadowQuickDial.getNextStartedActivityForResult().intent;
		// The edit screen is built from that intent by the test rather than launched by the tab,
		// so the test drives it directly.
		return Robolectric.buildActivity(QuickDialEditActivity.class, mEditIntent).setup().get();
	}

	/** The edit screen closes and the Quick dial screen gets its result. */
	private void back(QuickDialEditActivity edit) {
		assertTrue(edit.isFinishing());
		// Passes the edit screen's result code and intent to the tab, then idles so the tab can
		// refresh its buttons.
		mShadowQuickDial.receiveResult(mEditIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void anEmptyButtonTakesANewEntry() {
		QuickDialEditActivity edit = editFirst(false);
		((EditText) edit.findViewById(R.id.name_edit)).setText("Alice");
		((EditText) edit.findViewById(R.id.number_edit)).setText("777");

		// Saving finishes the screen; back then passes the new entry to the tab.
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		back(edit);

		assertEquals("Alice", QuickDialActivityTest.name(QuickDialActivityTest.tile(mQuickDial, 0)));
		// The entry can also be found in storage by its number.
		assertEquals("777", QuickDialUtil.queryByNumber("777").getNumber());
	}

	@Test
	public void anEntryWithoutANumberIsNotSaved() {
		QuickDialEditActivity edit = editFirst(false);
		((EditText) edit.findViewById(R.id.name_edit)).setText("Alice");

		shadowOf(edit).clickMenuItem(R.id.menu_save);

		// Without a number the screen stays open and puts the invalid_number error on the number
		// field.
		assertFalse(edit.isFinishing());
		assertEquals(edit.getString(R.string.invalid_number), ((EditText) edit.findViewById(R.id.number_edit)).getError());
	}

	/** Taps the photo and chooses the picture in the gallery; returns the crop the screen starts then. */
	private static ShadowActivity.IntentForResult pickFromGallery(QuickDialEditActivity edit, File picture) {
		edit.findViewById(R.id.photo).performClick();
		// The photo tap must ask for content, which the test answers with the picture's file URI
		// as if it had been chosen in a gallery.
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(edit).receiveResult(pick.intent, QuickDialEditActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Receiving the picture makes the screen start its crop for a result, which is returned
		// here.
		return shadowOf(edit).getNextStartedActivityForResult();
	}

	@Test
	public void aPictureFromTheGalleryIsCroppedIntoTheEntrysPhoto() throws IOException {
		QuickDialEditActivity edit = editFirst(true, "Alice", "777");
		File picture = new File(mApp.getFilesDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A 300 × 200 picture is wider than it is tall, so a square photo afterwards shows
			// that it was cropped.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		ShadowActivity.IntentForResult crop = pickFromGallery(edit, picture);
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		View screen = cropper.getWindow().getDecorView();
		// Draws the crop screen once into an off-screen bitmap of the screen's size, as a real
		// display would before OK can be tapped.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		cropper.findViewById(R.id.crop_image_ok).performClick();
		// The crop's result is handed back to the edit screen by hand.
		shadowOf(edit).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// The remove icon shows once the entry has a photo.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.remove_icon).getVisibility());

		shadowOf(edit).clickMenuItem(R.id.menu_save);
		back(edit);

		Bitmap photo = QuickDialUtil.loadPhoto(mApp, 0);
		assertNotNull(photo);
		// The saved photo's width equals its height, although the source was 300 × 200.
		assertEquals(photo.getWidth(), photo.getHeight());
	}

	@Test
	public void deletingAnEntryEmptiesItsButton() {
		QuickDialEditActivity edit = editFirst(true, "Alice", "777");

		// Delete asks for confirmation; the positive button deletes, and idling runs what follows
		// before back.
		edit.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		back(edit);

		assertEquals(mApp.getString(R.string.empty), QuickDialActivityTest.name(QuickDialActivityTest.tile(mQuickDial, 0)));
		// The slot's button shows the empty label and storage holds no entries at all.
		assertTrue(QuickDialUtil.load(mApp).isEmpty());
	}

	@Test
	public void aPictureThatCannotBeReadKeepsTheEntrysPhoto() throws IOException {
		// A 50 × 50 photo is stored in slot 0 first, so there is an old photo to keep.
		QuickDialUtil.savePhoto(mApp, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888), 0);
		QuickDialEditActivity edit = editFirst(true, "Alice", "777");
		File picture = new File(mApp.getFilesDir(), "broken.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// Plain text bytes in a .png file, so the picture cannot be decoded.
			out.write("not a picture".getBytes());
		}

		ShadowActivity.IntentForResult crop = pickFromGallery(edit, picture);
		// The crop result is faked: RESULT_OK with only a crop width of 10 and no image data.
		shadowOf(edit).receiveResult(crop.intent, QuickDialEditActivity.RESULT_OK, new Intent().putExtra("INTENT_EXTRA_CROP_WIDTH", 10));
		// The old photo still counts, so the remove icon stays visible.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.remove_icon).getVisibility());

		shadowOf(edit).clickMenuItem(R.id.menu_save);
		back(edit);
		// After saving, slot 0 still has a photo.
		assertNotNull(QuickDialUtil.loadPhoto(mApp, 0));
	}
}

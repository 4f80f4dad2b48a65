/*
 * Drives the appearance screens end to end through the shared Steps helpers. oceanThemeOnSdCard
 * writes a theme file to the mocked external storage, and addOceanTheme walks from the settings
 * page through the file explorer to the apply dialog. Each test then checks what the install left
 * behind. Theme state is held both in ThemeManager and in the engine option currentTheme, so the
 * assertions read both alongside the visible name. Every helper that clicks idles the main looper
 * afterwards, so work the screens post has run before the next step looks at the views.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Appearance: the theme list, adding a theme from a file, deleting it, and the re-skinned screens. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceActivityTest {
	/**
	 * Same ARGB value as the theme's bgColor, so a dialer pixel equal to it can only have come
	 * from the installed theme.
	 */
	private static final int OCEAN_BLUE = 0xFF0000FF;

	/** A theme file on the SD card: a blue background colour behind an image with see-through corners. */
	private static void oceanThemeOnSdCard() throws IOException {
		// Storage must read as mounted before the file is written, or the explorer has no storage
		// folder to list.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), "ocean.xml"));
		out.write("<theme name=\"Ocean\" description=\"Deep blue\"><colors bgColor=\"#FF0000FF\"/>"
				+ "<images background=\"asset:theme/silhouette.png\"/></theme>");
		out.close();
	}

	/** Picks the file (or folder) of that name in the file explorer. */
	private static void pick(Activity request, String name) {
		// The explorer's adapter items are File objects, and the match is on the bare name, so a
		// folder and a file are picked in the same way.
		ListView list = (ListView) request.findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
				// No row view exists for the click, so null and id 0 are passed and only the
				// position selects the entry.
				list.performItemClick(null, i, 0);
				shadowOf(getMainLooper()).idle();
				return;
			}
		// Reached only when no entry has that name; the failure names it.
		throw new AssertionError("No " + name + " in the file explorer");
	}

	/** Appearance → Theme → + → Browse → the theme file, then OK in the "apply" dialog; returns the appearance screen. */
	private static Activity addOceanTheme() throws IOException {
		oceanThemeOnSdCard();
		Activity appearance = Steps.open(Steps.settings(), "Appearance");
		// Checks the starting state, so a theme left over from elsewhere fails here rather than
		// later in the test.
		assertEquals("Default", ((TextView) appearance.findViewById(R.id.theme_name)).getText().toString());
		Activity list = Steps.open(appearance, "Theme");
		assertNotNull(Steps.find(list.getWindow().getDecorView(), "Default"));
		Activity request = Steps.open(list, "+");
		Steps.tap(request, request.getString(R.string.browse));
		// The explorer opens above the storage folder, so the folder is entered first and
		// ocean.xml is then picked inside it.
		pick(request, Environment.getExternalStorageDirectory().getName());
		pick(request, "ocean.xml");
		// Returning to the list raises the apply prompt, which is why the latest dialog is read
		// only after this step.
		Steps.back(list, request);
		AlertDialog apply = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(Steps.find(apply.getWindow().getDecorView(), list.getString(R.string.apply_new_theme)));
		apply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Steps.back(appearance, list);
		return appearance;
	}

	/** The background colour the theme gives the dialer where its image lets it through. */
	private static int dialerBackground() {
		Activity dialer = Steps.main().getLocalActivityManager().getCurrentActivity();
		View background = dialer.findViewById(R.id.dial_layout);
		return ((BitmapDrawable) background.getBackground()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void themeAddedFromAFileIsAppliedAndNamed() throws IOException {
		Activity appearance = addOceanTheme();

		assertEquals("Ocean", ((TextView) appearance.findViewById(R.id.theme_name)).getText().toString());
		assertEquals("Ocean", ThemeManager.theme.themeName);
		// Ocean is the only installed theme, so its id sits at index 0.
		assertEquals(ThemeManager.getThemeId(0), Instance2.Settings.getOptionValue("currentTheme"));
	}

	@Test
	public void installedThemeIsChosenFromTheList() throws IOException {
		Activity appearance = addOceanTheme();
		// The same TextView is read after each return to the screen, so it must be updated in
		// place.
		TextView name = (TextView) appearance.findViewById(R.id.theme_name);

		Activity list = Steps.open(appearance, "Theme");
		Steps.tap(list, "Default");
		Steps.back(appearance, list);
		assertEquals("Default", name.getText().toString());
		assertEquals("Default", ThemeManager.theme.themeName);

		list = Steps.open(appearance, "Theme");
		Steps.tap(list, "Ocean");
		Steps.back(appearance, list);
		assertEquals("Ocean", name.getText().toString());
		assertEquals("Ocean", ThemeManager.theme.themeName);
	}

	@Test
	public void screensComingBackAreReskinned() throws IOException {
		addOceanTheme();

		// Pausing and then resuming the embedded tab activities mimics leaving and coming back,
		// which is when screens pick up the current theme.
		Steps.main().getLocalActivityManager().dispatchPause(false);
		Steps.main().getLocalActivityManager().dispatchResume();

		assertEquals(OCEAN_BLUE, dialerBackground());
	}

	@Test
	public void deletedThemeGivesWayToTheDefault() throws IOException {
		Activity appearance = addOceanTheme();
		Activity list = Steps.open(appearance, "Theme");

		// Delete is a context-menu item on the theme's row, reached by long-pressing the row.
		Steps.contextItem(Steps.find(list.getWindow().getDecorView(), "Ocean"), list.getString(R.string.delete));
		Steps.back(appearance, list);

		assertEquals(0, ThemeManager.getThemeCount());
		assertEquals("Default", ((TextView) appearance.findViewById(R.id.theme_name)).getText().toString());
		// With no theme chosen, the option is emptied rather than left holding the deleted theme's
		// id.
		assertEquals("", Instance2.Settings.getOptionValue("currentTheme"));
	}
}

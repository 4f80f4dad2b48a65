package cz.dorvezo.softphone.ui;

import android.app.Application;
import android.content.Intent;

import cz.dorvezo.components.EulaWebActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.standin.host.ContactsProviderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app from the launcher as Android does; tests of later screens begin behind the EULA. */
public final class AppStart {
	private AppStart() {
	}

	/** The launcher activity, started from the manifest's launcher intent. */
	public static MainTabActivity launch() {
		ContactsProviderStandIn.register();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainTabActivity main = (MainTabActivity) Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return main;
	}

	/** Launches the app and agrees to the EULA it shows, as a user would. */
	public static MainTabActivity agreed() {
		MainTabActivity main = launch();
		ShadowActivity shadowMain = Shadow.extract(main);
		ShadowActivity.IntentForResult eula = shadowMain.getNextStartedActivityForResult();
		ActivityController<EulaWebActivity> shown = Robolectric.buildActivity(EulaWebActivity.class, eula.intent).setup();
		EulaWebActivity page = shown.get();
		page.findViewById(R.id.eula_ok).performClick();
		shown.pause().stop().destroy(); // the finished page goes, as on a device
		shadowMain.receiveResult(eula.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		shadowOf(getMainLooper()).idle();
		return main;
	}
}

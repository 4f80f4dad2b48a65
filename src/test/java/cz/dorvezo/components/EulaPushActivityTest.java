/*
 * Builds the push EULA activity from the intent PushEulaManagement supplies and checks that the
 * text loaded into its web view mentions push. It then checks that agreeing stores the push option
 * and the agreement flag and finishes the page.
 */
package cz.dorvezo.components;

import cz.dorvezo.appcontext.PushEulaManagement;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EulaPushActivityTest {
	@Test
	public void pushEulaShowsItsPageAndAgreeingTurnsPushOn() {
		Steps.launch();
		EulaPushActivity page = Robolectric.buildActivity(EulaPushActivity.class,
				new PushEulaManagement().getEulaActivityIntent(RuntimeEnvironment.getApplication())).setup().get();
		assertTrue(shadowOf(page.mWebView).getLastLoadData().data.contains("push"));

		// The OK click is what writes both engine settings, so they are read only after it.
		page.findViewById(R.id.eula_ok).performClick();
		assertEquals("push", Instance2.Settings.getOptionValue("icm"));
		assertEquals("1", Instance2.Settings.getOptionValue("eulaAgreed"));
		assertTrue(page.isFinishing());
	}
}

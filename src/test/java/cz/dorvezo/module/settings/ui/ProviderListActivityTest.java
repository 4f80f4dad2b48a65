/*
 * Covers the two ways the provider list leads to an account form. The first test starts
 * ProviderListActivity and waits until its background download fails with a toast. It then taps
 * the first row and inspects the started intent. The second test opens FleaAccountFormActivity
 * with the extras the list passes for a chosen provider, fills in the credentials, saves, and
 * reads the stored account back from Engine.
 */
package cz.dorvezo.module.settings.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.module.settings.account.ui.FleaAccountFormActivity;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static cz.dorvezo.softphone.ui.Steps.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The provider list of editions with more than one account: a generic SIP account from
 * its first row, or a provider's account template from the downloaded list.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderListActivityTest {
	@Test
	public void firstRowOpensAGenericAccountForm() throws InterruptedException {
		Steps.agreed();
		// setup() runs create, start and resume, so the download of the provider list begins here.
		ProviderListActivity providers = Robolectric.buildActivity(ProviderListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProviderListActivity.class)).setup().get();
		// the provider server's name leads to this machine (src/test/hosts), where it does not answer
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals("The list of providers could not be read.", ShadowToast.getTextOfLatestToast());

		ListView list = providers.getListView();
		// Row 0 is there even though the download failed, so the generic entry does not depend on
		// the list.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FleaAccountFormActivity.class.getName(), form.getComponent().getClassName());
		// The "newaccount" tag with no template extra is what marks the generic form. The list
		// then finishes, as isFinishing shows.
		assertEquals("newaccount", form.getStringExtra("INTENT_EXTRA_PLIST_TAG"));
		assertNull(form.getStringExtra("INTENT_EXTRA_INCOMPLETE_TEMPLATE_DATA"));
		assertTrue(providers.isFinishing());
	}

	@Test
	public void providersTemplateFillsTheAccountAndIsKept() {
		Steps.agreed();
		// A provider template in which every field but icon is expected to appear in the saved
		// account.
		String provider = "<account><title>Example Voice</title><icon>https://providers.vendor.example/ev.png</icon>"
				+ "<transport>tcp</transport><voiceMailNumber>*98</voiceMailNumber></account>";
		// the form as the provider list opens it for the chosen provider
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FleaAccountFormActivity.class)
				.putExtra("INTENT_EXTRA_PLIST_TAG", "newaccount").putExtra("INTENT_EXTRA_INCOMPLETE_TEMPLATE_DATA", provider);
		Activity form = Robolectric.buildActivity(FleaAccountFormActivity.class, intent).setup().get();
		((android.widget.EditText) field(form, "username")).setText("carol");
		((android.widget.EditText) field(form, "password")).setText("secret");
		Steps.tap(form, "OK");

		XMLTree account = Engine.accountById(Engine.defaultAccountId());
		assertEquals("Example Voice", account.getChildValue("title"));
		assertEquals("tcp", account.getChildValue("transport"));
		assertEquals("*98", account.getChildValue("voiceMailNumber"));
		// The icon is not stored as an account field. The full template string is kept
		// Base64-encoded under "template" and decodes back unchanged.
		assertNull(account.getChild("icon"));
		assertEquals(provider, new String(Base64.decode(account.getChildValue("template"), Base64.DEFAULT)));
	}
}

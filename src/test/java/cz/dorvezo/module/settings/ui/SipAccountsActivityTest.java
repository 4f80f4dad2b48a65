/*
 * Reaches the account list the way the first start does in editions with many accounts. The
 * settings page opens with the "CreateProvidersActivity" extra and starts SipAccountsActivity,
 * which accountList picks up. Accounts are saved beforehand through Steps and read back through
 * Engine and InstanceEx.Registration. The tests cover the account-limit dialog, choosing the
 * default account, dragging an account between the enabled and disabled lists, and keeping
 * disabled accounts after enabled ones.
 */
package cz.dorvezo.module.settings.ui;

import android.app.Activity;
import android.content.Intent;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.settings.account.ui.FleaAccountFormActivity;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.module.settings.ui.components.SipAccountListView;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import cz.dorvezo.util.Util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account list. Editions with more than one account reach it from the first start or the
 * dialer's top bar, through the settings page opened to create an account; this edition's own
 * account is made in the account form instead.
 */
@RunWith(RobolectricTestRunner.class)
public class SipAccountsActivityTest {
	/** The settings page as the first start opens it in editions with many accounts, and the list it opens. */
	private static SipAccountsActivity accountList() {
		// The extra makes the settings page go on to the account list, and settings.plist is the
		// asset it is built from.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsFormActivity.class)
				.putExtra("CreateProvidersActivity", true).putExtra("INTENT_EXTRA_PLIST_ASSETS", "settings.plist");
		Robolectric.buildActivity(SettingsFormActivity.class, intent).setup();
		// Steps.next returns the activity the settings page started, typed as the account list.
		return Steps.next(SipAccountsActivity.class);
	}

	@Test
	public void newAccountOpensTheAccountFormWhileNoneExists() {
		Steps.agreed();
		SipAccountsActivity list = accountList();
		// The list starts the form for a result while no account exists.
		Activity form = Steps.nextForResult(list);
		assertEquals(FleaAccountFormActivity.class, form.getClass());
		assertEquals("newaccount", form.getIntent().getStringExtra("INTENT_EXTRA_PLIST_TAG"));
	}

	@Test
	public void rowTapSetsTheDefaultAndDraggingDisables() {
		Steps.agreed();
		Steps.saveAccount(Steps.account("alice", "sip.example.net"));
		// With one account saved, opening the list shows the limit dialog, which the next line
		// finds.
		accountList();
		// one account at most in this edition (besides the phone's own gsm line): no room for another one
		assertNotNull(Steps.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "No more accounts can be created."));
		Steps.saveAccount(Steps.account("bob", "sip.example.org"));
		SipAccountsActivity list = accountList();

		Steps.tap(list, "bob@sip.example.org");
		// The second saved account gets the id acc2, and tapping its row makes it the default.
		assertEquals("acc2", Engine.defaultAccountId());

		// Dragging is off until this button is clicked.
		list.findViewById(R.id.sip_account_button_drag_enable).performClick();
		SipAccountListView enabled = list.findViewById(R.id.sip_accounts_enabled);
		SipAccountListView disabled = list.findViewById(R.id.sip_accounts_disabled);
		ListData alice = enabled.getListData().get(0);
		// Drag start with alice's row. Idling lets the start finish before moving to a point 1 px
		// inside the disabled list's top-left corner, where the drop happens.
		list.onDragStart(null, alice, 0);
		shadowOf(getMainLooper()).idle();
		int[] at = new int[2];
		disabled.getLocationOnScreen(at);
		list.onDragging(at[0] + 1, at[1] + 1);
		list.onDragEnd(alice);

		// The disabled state is stored as the attribute "1" on the account, and the row moves from
		// the enabled list to the disabled one.
		assertEquals("1", Engine.accountById("acc1").getAttribute("disabled"));
		assertEquals(1, enabled.getListData().size());
		assertEquals("alice@sip.example.net", disabled.getListData().get(0).mTitle);
	}

	@Test
	public void disabledAccountsAreSortedBehindEnabledOnes() {
		Steps.agreed();
		String alice = Steps.saveAccount(Steps.account("alice", "sip.example.net"));
		String bob = Steps.saveAccount(Steps.account("bob", "sip.example.org"));
		XMLTree a = Engine.accountById(alice);
		// The attribute is set on alice's stored tree and saved with Util.saveAccount. Opening the
		// list then sorts bob first in the registration order.
		a.setAttribute("disabled", "1");
		Util.saveAccount(a);
		accountList();
		assertEquals(bob, InstanceEx.Registration.getAccountId(0));
	}

	@Test
	public void dropOutsideBothListsKeepsTheOrder() {
		Steps.agreed();
		Steps.saveAccount(Steps.account("alice", "sip.example.net"));
		Steps.saveAccount(Steps.account("bob", "sip.example.org"));
		SipAccountsActivity list = accountList();
		SipAccountListView enabled = list.findViewById(R.id.sip_accounts_enabled);
		// Index 1 is the second row of the enabled list.
		ListData first = enabled.getListData().get(1);
		String firstId = InstanceEx.Registration.getAccountId(0);
		list.onDragStart(null, first, 0);
		// (-1000, -1000) is outside both lists, so the drop leaves the registration order
		// unchanged.
		list.onDragging(-1000, -1000);
		list.onDragEnd(first);
		assertEquals(firstId, InstanceEx.Registration.getAccountId(0));
	}
}

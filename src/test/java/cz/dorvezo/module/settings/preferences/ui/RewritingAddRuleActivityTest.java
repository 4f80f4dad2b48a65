/*
 * Runs the rule editor on its own, started with the extras the rules screen sends, and checks the
 * rules XML it hands back as its result. open builds the activity through its full start-up with
 * RULES, adding an edit index when an existing rule is to be changed. add drives the same
 * add-condition and add-action dialogs a user would. close presses Back and reads the result. Each
 * expected string shows where the new or edited rule lands in the whole list.
 */
package cz.dorvezo.module.settings.preferences.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.ui.Steps;

/**
 * What the rule editor returns to RewritingActivity for an added, an edited and a deleted rule.
 */
@RunWith(RobolectricTestRunner.class)
public class RewritingAddRuleActivityTest {

	/**
	 * One rule with two conditions, type 1 on 00 and type 4 on 9, and one replace action giving +.
	 */
	private static final String RULES = "<rewriting><rule><conditions><condition type=\"1\" param=\"00\"/>"
			+ "<condition type=\"4\" param=\"9\"/></conditions><actions><action type=\"1\" param=\"+\"/></actions></rule></rewriting>";

	/** Opens the editor with the extras RewritingActivity sends for an account's rules. */
	private static Activity open(Integer editRule) {
		Steps.agreed();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewritingAddRuleActivity.class)
				.putExtra(RewritingActivity.INTENT_EXTRA_REWRITING_DATA, RULES)
				.putExtra(RewritingActivity.INTENT_EXTRA_IS_NUMBER_REWRITING, true)
				.putExtra(RewritingActivity.INTENT_EXTRA_GLOBAL_SETTING, false)
				.putExtra("INTENT_EXTRA_TITLE", "Rules");
		// Without edit_rule the editor starts a new rule; the value is the index of the rule to
		// edit, so 0 picks the only rule in RULES.
		if (editRule != null) {
			intent.putExtra("edit_rule", editRule.intValue());
		}
		// setup takes the activity through create, start and resume, so its views and menu exist
		// before the test uses them.
		return Robolectric.buildActivity(RewritingAddRuleActivity.class, intent).setup().get();
	}

	/** Taps the add button, picks the type, types the value and confirms the dialog. */
	private static void add(Activity activity, int addButton, int type, int field, String value) {
		activity.findViewById(addButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(type)).setChecked(true);
		// Types with no parameter, such as try others and the dial-out override, pass 0 and no
		// value.
		if (field != 0) {
			((EditText) dialog.findViewById(field)).setText(value);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Leaves the editor with Back and returns the rules it hands back. */
	private static String close(Activity activity) {
		activity.onBackPressed();
		// Back ends the editor with RESULT_OK and the full rule list, not just the rule being
		// edited.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getStringExtra(RewritingActivity.INTENT_EXTRA_REWRITING_DATA);
	}

	@Test
	public void addedRuleIsAppended() {
		Activity activity = open(null);
		add(activity, R.id.add_conditions, R.id.longer_than, R.id.condition_length, "6");
		add(activity, R.id.add_actions, R.id.prepend, R.id.param, "0");
		add(activity, R.id.add_actions, R.id.override_dial_out_account, 0, null);

		// The new rule is appended after the existing one. Longer than 6 becomes type 6 with 6,
		// prepend becomes type 2, and the override becomes type 5 with an empty param.
		assertEquals("<rewriting><rule><conditions><condition type=\"1\" param=\"00\"/><condition type=\"4\" param=\"9\"/></conditions>"
				+ "<actions><action type=\"1\" param=\"+\"/></actions></rule>"
				+ "<rule><conditions><condition type=\"6\" param=\"6\"/></conditions>"
				+ "<actions><action type=\"2\" param=\"0\"/><action type=\"5\" param=\"\"/></actions></rule></rewriting>", close(activity));
	}

	@Test
	public void editedRuleKeepsItsPlace() {
		Activity activity = open(0);
		// the delete button of the first condition row
		((ViewGroup) activity.findViewById(R.id.list_conditions)).getChildAt(0).findViewById(R.id.delete).performClick();
		add(activity, R.id.add_actions, R.id.try_others, 0, null);

		// The edited rule stays at index 0, and try others is added after the existing action as
		// type 4.
		assertEquals("<rewriting><rule><conditions><condition type=\"4\" param=\"9\"/></conditions>"
				+ "<actions><action type=\"1\" param=\"+\"/><action type=\"4\" param=\"\"/></actions></rule></rewriting>", close(activity));
	}

	@Test
	public void deletedRuleIsRemoved() {
		Activity activity = open(0);
		// The delete menu item returns the result by itself, without Back, leaving an empty
		// rewriting element.
		shadowOf(activity).clickMenuItem(R.id.menu_nrewrite_delete);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("<rewriting></rewriting>",
				shadowOf(activity).getResultIntent().getStringExtra(RewritingActivity.INTENT_EXTRA_REWRITING_DATA));
	}
}

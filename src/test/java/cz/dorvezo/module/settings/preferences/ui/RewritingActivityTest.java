/*
 * Covers the number rewriting and address book matching screens, both of which open
 * RewritingActivity. Rules are stored either through InstanceEx.NumberRewriting or through the
 * rule editor, then read back both as stored XML and as short forms on screen. The stored rules
 * are a rewriting element of rule elements, each with conditions and actions whose type numbers
 * pick the kind. The tests fix the short form and the effect of each type. Account rules are
 * stored with the account and applied after the global ones when a number is tested. The test
 * screen updates on choreographer frames, so that test pauses the choreographer and steps one
 * frame at a time.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Number rewriting: the global rules, the rewriting test, the help, the dial-out override alert, address book matching. */
@RunWith(RobolectricTestRunner.class)
public class RewritingActivityTest {
	/**
	 * Stored form of the single rule that addPlusRule enters: condition type 1 (starts with) on
	 * 00, and action type 1 (replace with) giving +.
	 */
	private static final String PLUS = "<rewriting><rule><conditions><condition type=\"1\" param=\"00\"/></conditions>"
			+ "<actions><action type=\"1\" param=\"+\"/></actions></rule></rewriting>";

	/**
	 * Wraps condition and action elements into one rule. An empty conditions string gives a rule
	 * that applies to any number, as the test trace below shows.
	 */
	private static String rule(String conditions, String actions) {
		return "<rule><conditions>" + conditions + "</conditions><actions>" + actions + "</actions></rule>";
	}

	/** An enabled account, saved as the account form saves it, with its own rules. */
	private static void account(String title, String rules) {
		// The rules go inside the account's own rewriting element, so they apply only through that
		// account.
		XMLTree account = XMLTree.parse("<account><title>" + title + "</title><username>u</username><host>h</host>"
				+ "<rewriting>" + rules + "</rewriting></account>");
		Util.saveAccount(account);
	}

	/** Adds a condition or an action in the rule editor's dialog. */
	private static void add(Activity editor, int button, int type, int field, String value) {
		// The dialog is the latest one shown after the button click; the radio picks the type and
		// the text field takes its parameter.
		editor.findViewById(button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(type)).setChecked(true);
		((EditText) dialog.findViewById(field)).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Adds the rule "starts with 00: replace with +" on the rules screen through the rule editor. */
	private static void addPlusRule(Activity rules) {
		Activity editor = Steps.open(rules, "+");
		add(editor, R.id.add_conditions, R.id.start_with, R.id.condition_prefix, "00");
		add(editor, R.id.add_actions, R.id.replace_with, R.id.param, "+");
		// Back on the editor returns the finished rule; Steps.back then brings the rules screen
		// forward again.
		editor.onBackPressed();
		Steps.back(rules, editor);
	}

	private static void frame() {
		// Advances the main looper by one frame's delay, so exactly one paused frame runs.
		shadowOf(getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
	}

	/**
	 * Collects text fields in depth-first order; on the test screen the input, result and account
	 * fields come out as entries 0, 1 and 2.
	 */
	private static List<EditText> fields(View view, List<EditText> found) {
		if (view instanceof EditText)
			found.add((EditText) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				fields(((ViewGroup) view).getChildAt(i), found);
		return found;
	}

	@Test
	public void globalRuleIsAddedShownSavedAndDeletedByLongPress() {
		Activity rules = Steps.open(Steps.settings(), "Number rewriting");
		assertNotNull(Steps.find(rules.getWindow().getDecorView(), "No rules yet."));

		addPlusRule(rules);

		// With null the global rules are read, not an account's.
		assertEquals(PLUS, InstanceEx.NumberRewriting.getRewriterRules(null));
		// In short form, ^ marks a starts-with condition and ~ a replacement.
		TextView condition = Steps.find(rules.getWindow().getDecorView(), "^00");
		assertNotNull(Steps.find(rules.getWindow().getDecorView(), "~+"));

		// Long-pressing a rule's condition text and choosing Delete removes the whole rule.
		Steps.contextItem(condition, rules.getString(R.string.delete));

		// Parsing the stored XML with NRewriting checks that no rule is left, rather than
		// comparing strings.
		assertEquals(0, new NRewriting(InstanceEx.NumberRewriting.getRewriterRules(null)).getRuleCount());
		assertNull(Steps.find(rules.getWindow().getDecorView(), "^00"));
		assertNotNull(Steps.find(rules.getWindow().getDecorView(), "No rules yet."));
	}

	@Test
	public void everyConditionAndActionTypeIsShownInShortForm() {
		Activity settings = Steps.settings();
		// stored as the rules screen stores them
		InstanceEx.NumberRewriting.setRewriterRules(null, "<rewriting>" + rule(
				"<condition type=\"1\" param=\"1\"/><condition type=\"2\" param=\"2\"/><condition type=\"3\" param=\"3\"/>"
						+ "<condition type=\"4\" param=\"4\"/><condition type=\"5\" param=\"5\"/><condition type=\"6\" param=\"6\"/>",
				"<action type=\"1\" param=\"a\"/><action type=\"2\" param=\"b\"/><action type=\"3\" param=\"c\"/>"
						+ "<action type=\"4\" param=\"\"/><action type=\"5\" param=\"\"/>") + rule("", "") + "</rewriting>");

		View screen = Steps.open(settings, "Number rewriting").getWindow().getDecorView();

		// Condition types 1 to 6 show as ^, !^, =, ==, < and >, joined by AND.
		assertNotNull(Steps.find(screen, "^1 AND !^2 AND =3 AND ==4 AND <5 AND >6"));
		// Action types 1 to 5 show as ~param, param_, _param, next and dial-out, separated by
		// commas; a rule with no conditions and no actions shows as empty.
		assertNotNull(Steps.find(screen, "~a,b_,_c,next,dial-out"));
		assertNotNull(Steps.find(screen, "empty"));
	}

	@Test
	public void testedNumberGetsGlobalRulesThenTheFirstAccountThatChangesIt() {
		Activity settings = Steps.settings();
		// global: 00 becomes +, and the next rule is tried: numbers longer than 6 get "#";
		// the last rule is reached only by numbers no rule before applies to
		InstanceEx.NumberRewriting.setRewriterRules(null, "<rewriting>"
				+ rule("<condition type=\"1\" param=\"00\"/>", "<action type=\"1\" param=\"+\"/><action type=\"4\" param=\"\"/>")
				+ rule("<condition type=\"6\" param=\"6\"/>", "<action type=\"3\" param=\"#\"/>")
				+ rule("", "<action type=\"2\" param=\"0\"/>") + "</rewriting>");
		// Accounts are listed in the order saved. Home matches numbers starting +1, Work matches
		// those starting +44 and also overrides the dial-out account, and Other matches any
		// number.
		account("Home", rule("<condition type=\"1\" param=\"+1\"/>", "<action type=\"2\" param=\"8\"/>"));
		account("Work", rule("<condition type=\"1\" param=\"+44\"/>", "<action type=\"2\" param=\"9\"/><action type=\"5\" param=\"\"/>"));
		account("Other", rule("", "<action type=\"2\" param=\"7\"/>"));

		Activity rules = Steps.open(settings, "Number rewriting");
		// the screen hides and shows its results on every layout pass, which asks for the next pass:
		// here a pass runs on each frame the test lets pass
		ShadowChoreographer.setPaused(true);
		Activity test = Steps.open(rules, "Test a number");
		List<EditText> fields = fields(test.getWindow().getDecorView(), new ArrayList<EditText>());
		// For 0044123456, the first global rule turns 00 into + and, through its next action, goes
		// on to the second rule. That rule appends # because the number is longer than 6, and the
		// third rule is not reached. Home does not match +44123456#, so Work prepends 9, giving
		// 9+44123456#.
		fields.get(0).setText("0044123456");
		frame();

		assertEquals("9+44123456#", fields.get(1).getText().toString());
		assertEquals("Work", fields.get(2).getText().toString());
		// The account field is shown only because Work's rule overrides the dial-out account.
		assertTrue(Steps.shown(fields.get(2)));

		// only the last global rule and the last account apply, without an override
		fields.get(0).setText("123");
		frame();
		// 123 has no 00 and is too short for the second rule, so the third global rule gives 0123.
		// Neither Home nor Work matches 0123, and Other prepends 7.
		assertEquals("70123", fields.get(1).getText().toString());
		// Other has no override, so the account field is hidden.
		assertFalse(Steps.shown(fields.get(2)));
	}

	@Test
	public void helpExplainsNumberRewritingOrAddressBookMatching() {
		Activity settings = Steps.settings();
		Activity help = Steps.open(Steps.open(settings, "Number rewriting"), "Help");
		// The help string holds b tags that the screen renders as formatting, so they are stripped
		// before matching the shown text.
		assertNotNull(Steps.find(help.getWindow().getDecorView(), help.getString(R.string.number_rewriting_help_content).replace("<b>", "").replace("</b>", "")));

		help = Steps.open(Steps.open(settings, "Address book matching"), "Help");
		// This text is compared as stored.
		assertNotNull(Steps.find(help.getWindow().getDecorView(), help.getString(R.string.address_book_help_content)));
	}

	@Test
	public void overrideAlertShowsWhenAnAccountDialsOutAndIsKept() {
		Activity settings = Steps.settings();
		Activity rules = Steps.open(settings, "Number rewriting");
		// With no account rule overriding the dial-out account, the alert is absent.
		assertNull(Steps.find(rules.getWindow().getDecorView(), "Confirm dial-out account override"));
		Steps.close(rules);

		account("Work", rule("", "<action type=\"5\" param=\"\"/>"));
		rules = Steps.open(settings, "Number rewriting");
		TextView alert = Steps.find(rules.getWindow().getDecorView(), "Confirm dial-out account override");
		// The checkbox is the next sibling of the alert text in the same parent.
		CheckBox box = (CheckBox) ((ViewGroup) alert.getParent()).getChildAt(1);
		boolean before = SoftphoneApplication.sAppContext.confirmRewriterOverride.get();
		box.performClick();
		// Each click flips the stored confirmation setting, whatever its previous value.
		assertEquals(!before, SoftphoneApplication.sAppContext.confirmRewriterOverride.get());
	}

	@Test
	public void addressBookMatchingRulesGiveOtherFormsOfANumber() {
		Activity rules = Steps.open(Steps.settings(), "Address book matching");
		// The matching screen has no number test row.
		assertNull(Steps.find(rules.getWindow().getDecorView(), "Test a number"));

		addPlusRule(rules);

		assertEquals(PLUS, InstanceEx.NumberRewriting.getABMatchingRules());
		// A number starting with 00 comes back with + in place of the 00 as its first alternative
		// form.
		assertEquals("+420123", InstanceEx.NumberRewriting.getABMatchingNumbersFor("00420123")[0]);
		// Rules added on the matching screen leave the global rewriting rules untouched.
		assertEquals(0, new NRewriting(InstanceEx.NumberRewriting.getRewriterRules(null)).getRuleCount());
	}
}

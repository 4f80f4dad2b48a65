/*
 * Evaluates plist rows' Condition dictionaries on an opened Advanced settings page. Each condition
 * is written as plist XML, parsed with XMLTree.parse, converted by Tree2FormElement.convertPlist,
 * and passed to the page's evaluateCondition. The Engine options set at the start of the test are
 * what the Key/Value conditions compare against. That is why they must be set before holds is
 * called.
 */
package cz.dorvezo.module.settings.ui;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.Tree2FormElement;
import cz.dorvezo.softphone.ui.Steps;
import cz.dorvezo.standin.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The plist rows' conditions: a stored option, a selector, and their negation and combinations. */
@RunWith(RobolectricTestRunner.class)
public class PlistSettingsActivityTest {
	/**
	 * Assigned when the Advanced page opens. holds calls through this field, so the page must be
	 * open before any condition is evaluated.
	 */
	private PlistSettingsActivity mPage;

	/**
	 * Places the condition inside a dict under the key Condition, in a plist root, so the
	 * converted row's "Condition" value is the FormElement that evaluateCondition expects.
	 */
	private boolean holds(String condition) {
		FormElement row = Tree2FormElement.convertPlist(XMLTree.parse(
				"<plist><dict><key>Condition</key><dict>" + condition + "</dict></dict></plist>"));
		return mPage.evaluateCondition((FormElement) row.getValue("Condition"));
	}

	private static String option(String key, String value) {
		// The value is raw plist XML, so the caller picks its type: <string>, <true/> or
		// <integer>.
		return "<key>Key</key><string>" + key + "</string><key>Value</key>" + value;
	}

	/**
	 * Wraps each sub-condition in its own dict under Condition, in an array named by the operator;
	 * for example, list("Or", a, b) gives
	 * <key>Or</key><array><dict><key>Condition</key><dict>a</dict></dict>…</array>.
	 */
	private static String list(String operator, String... conditions) {
		StringBuilder s = new StringBuilder("<key>" + operator + "</key><array>");
		for (String c : conditions)
			s.append("<dict><key>Condition</key><dict>").append(c).append("</dict></dict>");
		return s.append("</array>").toString();
	}

	@Test
	public void conditionsFollowTheOptionsAndSelectors() {
		mPage = (PlistSettingsActivity) Steps.open(Steps.settings(), "Advanced");
		Engine.setOption("icm", "push");
		Engine.setOption("hardwareLock", "on");
		Engine.setOption("maxNumberOfConcurrentCalls", "2");
		final String negate = "<key>Negate</key><true/>";

		assertTrue(holds(option("icm", "<string>push</string>")));
		assertFalse(holds(option("icm", "<string>push</string>") + negate));
		assertTrue(holds(option("hardwareLock", "<true/>")));
		assertTrue(holds(option("maxNumberOfConcurrentCalls", "<integer>2</integer>")));
		// an option that is not a number fails the comparison, and Negate then makes it hold
		assertTrue(holds(option("icm", "<integer>2</integer>") + negate));
		// The selector holds both with the trailing colon here and without it in the lists below.
		assertTrue(holds("<key>Selector</key><string>isAndroid:</string>"));
		// an unknown selector fails, Negate or not
		assertFalse(holds("<key>Selector</key><string>isNothing</string>" + negate));
		// Or holds because the selector holds, even though icm is push and not fg; And fails on
		// the same pair.
		assertTrue(holds(list("Or", option("icm", "<string>fg</string>"), "<key>Selector</key><string>isAndroid</string>")));
		assertFalse(holds(list("And", option("icm", "<string>fg</string>"), "<key>Selector</key><string>isAndroid</string>")));
	}
}

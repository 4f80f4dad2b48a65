/*
 * Round-trips rewriting rules between XML and the NRewriting model: parsing into rules, conditions
 * and actions, unescaping attribute values, editing the rule list and writing back exactly the
 * same text.
 */
package cz.dorvezo.data.nrewrite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NRewritingTest {
	/**
	 * One rule with two conditions and two actions; the test expects condition type 6 to parse as
	 * LONGER_THAN, and the second action's param holds an escaped less-than sign and quote.
	 */
	private static final String RULES = "<rewriting><rule><conditions>"
			+ "<condition type=\"1\" param=\"00\"/><condition type=\"6\" param=\"8\"/></conditions>"
			+ "<actions><action type=\"1\" param=\"+\"/><action type=\"5\" param=\"a&lt;&quot;b\"/></actions>"
			+ "</rule></rewriting>";

	@Test
	public void rulesXmlParsesAndWritesBack() {
		NRewriting rewriting = new NRewriting(RULES);
		assertEquals(1, rewriting.getRuleCount());
		Rule rule = rewriting.getRuleAt(0);
		assertEquals(RuleCondition.LONGER_THAN, rule.getConditions().get(1).getType());
		assertEquals("a<\"b", rule.getActions().get(1).getParam());
		// isOverrideDial is expected to be true while this rule exists and false once the list is
		// empty.
		assertTrue(rewriting.isOverrideDial());
		// Writing back must escape the param again, so the output matches the input character for
		// character, and parsing that output gives the same text once more.
		assertEquals(RULES, rewriting.getRulesXml());
		assertEquals(RULES, new NRewriting(rewriting.getRulesXml()).getRulesXml());
	}

	@Test
	public void editingTheRuleList() {
		NRewriting rewriting = new NRewriting(RULES);
		// Removing at an index past the end is expected to leave the list as it was.
		rewriting.removeRuleAt(5);
		assertEquals(1, rewriting.getRuleCount());
		rewriting.removeRuleAt(0);
		assertFalse(rewriting.isOverrideDial());
		assertEquals("<rewriting></rewriting>", rewriting.getRulesXml());
		// Text with no rewriting element yields zero rules, while a condition without a type
		// attribute throws.
		assertEquals(0, new NRewriting("</>").getRuleCount());
	}

	@Test(expected = RuntimeException.class)
	public void aRuleWithoutTypeIsAnError() {
		new NRewriting("<rewriting><rule><conditions><condition param=\"1\"/></conditions></rule></rewriting>");
	}
}

/*
 * Tests XMLTree under Robolectric: a round trip through parse and toString with entity escaping,
 * edits made to a clone, first-match lookups by path and by attribute, and building a tree from a
 * Bundle.
 */
package cz.dorvezo.ali;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class XMLTreeTest {
	/**
	 * The entities, the quotes, the empty host element and the nested attributes make the round
	 * trip cover escaping and empty values.
	 */
	private static final String ACCOUNT = "<?xml version=\"1.0\"?>\n<account id=\"7\" disabled=\"0\">\n"
			+ "  <title>Work &amp; \"home\"</title>\n  <host/>\n"
			+ "  <rewriting><rule note=\"a&lt;b&#10;c\"><action type=\"1\" param=\"+\"/></rule></rewriting>\n"
			+ "</account>";

	@Test
	public void toStringParsesBackToTheSameTree() {
		XMLTree account = XMLTree.parse(ACCOUNT);
		String written = account.toString();
		XMLTree again = XMLTree.parse(written);
		// Compared with its own second parse rather than with ACCOUNT, because the declaration and
		// indentation are not written back, as the expected string in the next test shows.
		assertEquals(written, again.toString());
		assertEquals("account", again.getName());
		assertEquals("7", again.getAttribute("id"));
		assertEquals("Work & \"home\"", again.getChildValue("title"));
		assertEquals("", again.getChildValue("host"));
		// Three counts title, host and rewriting; the whitespace between them is not a child.
		assertEquals(3, again.getChildren().size());
		XMLTree rule = again.getChild("rewriting").getChildren().get(0);
		assertEquals("a<b\nc", rule.getAttribute("note"));
		assertEquals("+", rule.getChild("action").getAttribute("param"));
		assertEquals("", new XMLTree(null).toString());
		// A mismatched closing tag makes parse return null rather than throw.
		assertNull(XMLTree.parse("<account><title></account>"));
	}

	@Test
	public void editsOfACloneKeepTheOrderAndLeaveTheOriginal() {
		XMLTree account = XMLTree.parse(ACCOUNT);
		XMLTree copy = account.clone();
		copy.addOrReplaceChild("title", "Private");
		copy.addOrReplaceChild(XMLTree.parse("<rewriting/>"));
		copy.addOrReplaceChild("username", "bob");
		// Replaced children keep their places, and the new username is appended last.
		assertEquals("<account id=\"7\" disabled=\"0\"><title>Private</title><host/><rewriting/>"
				+ "<username>bob</username></account>", copy.toString());
		assertEquals("Work & \"home\"", account.getChildValue("title"));
		// The original still has its one rule, so replacing rewriting in the copy left it alone.
		assertEquals(1, account.getChild("rewriting").getChildren().size());
	}

	@Test
	public void lookupsFindTheFirstMatch() {
		XMLTree tree = XMLTree.parse("<theme><colors/><colors><dial>#fff</dial></colors>"
				+ "<plist tag=\"a\"/><plist tag=\"b\"><dict/></plist></theme>");
		// The first colors element has no dial, so the lookup goes on to the second one to find
		// #fff.
		assertEquals("#fff", tree.getFirstValueAtPath("colors/dial"));
		assertNull(tree.getFirstValueAtPath("colors/tab"));
		assertEquals("dict", tree.getFirstChildWithAttribute("plist", "tag", "b").getChildren().get(0).getName());
	}

	@Test
	public void bundleBecomesOneChildPerEntry() {
		Bundle push = new Bundle();
		push.putString("callId", "c1");
		push.putInt("count", 3);
		XMLTree tree = XMLTree.fromBundle("pushMessage", push);
		assertEquals("pushMessage", tree.getName());
		assertEquals(2, tree.getChildren().size());
		assertEquals("c1", tree.getChildValue("callId"));
		// The int 3 comes back as the text "3" after writing and parsing.
		assertEquals("3", XMLTree.parse(tree.toString()).getChildValue("count"));
	}
}

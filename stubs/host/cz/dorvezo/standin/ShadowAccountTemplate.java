package cz.dorvezo.standin;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone2.AccountTemplate;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stands in for the native engine: account templates (AccountTemplate). A template is
 * &lt;template&gt; with &lt;validation error="…"&gt;&lt;required&gt;field&lt;/required&gt;…&lt;/validation&gt;, the
 * account forms as &lt;plist tag="newaccount|editaccount"&gt; and optionally &lt;account&gt; values that
 * applyTemplate writes into an account (R.raw.account_template is the default one). Any other XML,
 * such as a provider's &lt;account&gt;, is an incomplete template: its values over the default one.
 */
@Implements(AccountTemplate.class)
public class ShadowAccountTemplate {
	private String source;
	private XMLTree template;
	private XMLTree values;

	static AccountTemplate defaultTemplate() {
		return fromString(defaultSource());
	}

	static XMLTree defaultTree() {
		return XMLTree.parse(defaultSource());
	}

	private static String defaultSource() {
		return Util.convertStreamToString(Engine.context().getResources().openRawResource(R.raw.account_template));
	}

	/** The template the text holds, or null when it is no XML. */
	static AccountTemplate fromString(String text) {
		XMLTree tree = text == null ? null : XMLTree.parse(text);
		if (tree == null)
			return null;
		AccountTemplate result = new AccountTemplate();
		ShadowAccountTemplate shadow = Shadow.extract(result);
		shadow.source = text;
		if (tree.getName().equals("template")) {
			shadow.template = tree;
			shadow.values = tree.getChild("account");
		} else {
			shadow.template = defaultTree();
			shadow.values = tree;
		}
		return result;
	}

	/** null when every required field of the template has a value, else the template's error. */
	static String check(XMLTree template, XMLTree account) {
		XMLTree validation = template.getChild("validation");
		if (validation == null)
			return null;
		for (XMLTree required : validation.getChildren())
			if (Engine.empty(account.getChildValue(required.getValue().trim())))
				return validation.getAttribute("error");
		return null;
	}

	@Implementation
	protected String base64EncodedTemplateSource() {
		return Base64.getEncoder().encodeToString(source.getBytes(StandardCharsets.UTF_8));
	}

	@Implementation
	protected XMLTree getNode(String name) {
		XMLTree node = name.equals("account") ? values : template.getChild(name);
		return node == null ? null : node.clone();
	}

	@Implementation
	protected XMLTree getNodeWithTag(String parent, String tag) {
		XMLTree node = template.getFirstChildWithAttribute(parent, "tag", tag);
		return node == null ? null : node.clone();
	}

	/** Writes the template's account values (all but the provider's icon) into the account. */
	@Implementation
	protected void applyTemplate(XMLTree plistAccount) {
		if (values == null)
			return;
		for (XMLTree value : values.getChildren())
			if (!value.getName().equals("icon"))
				plistAccount.addOrReplaceChild(value.clone());
	}

	@Implementation
	protected String validate(XMLTree plistAccount) {
		return check(template, plistAccount);
	}

	/** Trims the white space around the account's field values. */
	@Implementation
	protected void canonizeValues(XMLTree account) {
		for (XMLTree field : account.getChildren().toArray(new XMLTree[0]))
			if (field.getChildren().isEmpty() && !field.getValue().equals(field.getValue().trim()))
				account.addOrReplaceChild(field.getName(), field.getValue().trim());
	}

	/** Nothing is held natively. */
	@Implementation
	protected void release() {
	}
}

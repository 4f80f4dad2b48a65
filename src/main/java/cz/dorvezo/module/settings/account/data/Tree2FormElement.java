/*
 * Converts a parsed plist XML tree into the Value model. Dictionaries become FormElements of
 * key/value pairs, arrays become ArrayString or ArrayFormElement, and string, integer, true and
 * false leaves become wrapper values. convertAccount picks the plist whose tag attribute matches
 * the provider. convertPlist then walks the tree through convertRecursive. Failures are logged and
 * give null or are skipped.
 */
package cz.dorvezo.module.settings.account.data;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.jni.JNI;

import java.util.Iterator;
import java.util.List;

public class Tree2FormElement {

	public static final String PLIST = "plist";
	public static final String ARRAY = "array";
	public static final String DICT = "dict";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String KEY = "key";
	public static final String STRING = "string";
	public static final String INTEGER = "integer";
	public static final String TAG = "tag";

	public static FormElement convertPlist(XMLTree tree) {
		FormElement formTree = null;
		try {
			// A leaf or array root fails this cast and is logged, leaving null.
			formTree = (FormElement) convertRecursive(tree);
		} catch (ClassCastException e) {
			JNI.log2("Tree2FormElement "+e.toString());
		}
		return formTree;
	}

	public static FormElement convertAccount(XMLTree tree, String providerTag) {
		FormElement result = null;
		if (tree != null) {
			XMLTree plistTree = tree.getFirstChildWithAttribute(PLIST, TAG, providerTag);
			result = (plistTree !=null ? convertPlist(plistTree) : null);
		}
		return result;
	}
	
	private static Value convertRecursive(XMLTree tree) {
		String tagName = tree.getName();
		// Tags outside the handled set give null.
		Value result = null;
		if (tagName.equals(PLIST)) {
			result = convertRecursivePlist(tree);
		} else if (tagName.equals(ARRAY)) {
			result = convertRecursiveArray(tree);
		} else if (tagName.equals(DICT)) {
			result = convertRecursiveDict(tree);
		} else if (tagName.equals(STRING)) {
			result = new StringValue(tree.getValue());
		} else if (tagName.equals(TRUE)) {
			result = new TrueValue();
		} else if (tagName.equals(FALSE)) {
			result = new FalseValue();
		} else if (tagName.equals(INTEGER)) {
			// Unparsable integer text is logged and the entry's value stays null.
			try {
				result = new IntValue(tree.getValue());
			} catch (NumberFormatException e) {
				JNI.log2("Tree2FormElement "+e.toString());
			}
		}

		return result;
	}

	private static FormElement convertRecursiveDict(XMLTree tree) {
		FormElement formElement = new FormElement();

		// Children are read as key/value pairs. A non-key child is skipped, and a last child with
		// no successor ends the loop. For example, key, string, key keeps only the first pair.
		Iterator<XMLTree> iter = tree.getChildren().iterator();
		while (iter.hasNext()) {
			XMLTree keyTree = iter.next();
			if (iter.hasNext() == false) break;
			if (keyTree.getName().equals(KEY)) {
				String key = keyTree.getValue();
				Value value = convertRecursive(iter.next());
				// addKey must come first, because setValue fills the most recently added pair.
				formElement.addKey(key);
				formElement.setValue(value);
			}
		}
		return formElement;
	}

	private static Value convertRecursiveArray(XMLTree tree) {
		List<XMLTree> children = tree.getChildren();
		Value result = null;
		Iterator<XMLTree> iter = children.iterator();
		// Only the first child decides the kind. In a string array, every child's text is taken
		// whatever its tag.
		if (children.isEmpty() == false && children.get(0).getName().equals(STRING)) {
			// array of strings
			ArrayString formElement = new ArrayString();
			result = formElement;

			while (iter.hasNext()) {
				XMLTree tr = iter.next();
				String code = tr.getValue();
				formElement.add(code);
			}
		} else  {
			// array of element
			ArrayFormElement formElement = new ArrayFormElement();
			result = formElement;

			while (iter.hasNext()) {
				XMLTree tr = iter.next();
				try {
					// A non-dictionary child fails the cast, is logged and skipped; a null result
					// is added as null.
					FormElement formElementTmp = (FormElement) convertRecursive(tr);
					formElement.add(formElementTmp);
				} catch (ClassCastException e) {
					JNI.log2(e.toString());
				}
			}

		}	    	
		return result;
	}

	private static FormElement convertRecursivePlist(XMLTree tree) {
		FormElement formElement = null;
		// Only the dict child is converted; other children are ignored.
		formElement = convertRecursiveDict(tree.getChild(DICT));
		return formElement;
	}
}

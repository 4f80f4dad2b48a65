/*
 * Collects, in insertion order, the form elements converted from a plist array.
 */
package cz.dorvezo.module.settings.account.data;

import java.util.ArrayList;
import java.util.List;

public class ArrayFormElement extends Value {

	public List<FormElement> mElements = new ArrayList<FormElement>();
	
	public void add(FormElement element) {
		mElements.add(element);
	}
}

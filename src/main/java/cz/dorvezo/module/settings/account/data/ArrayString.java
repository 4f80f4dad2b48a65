/*
 * Holds the text of each child of a plist string array, in order.
 */
package cz.dorvezo.module.settings.account.data;

import java.util.ArrayList;
import java.util.List;

public class ArrayString extends Value {

	public List<String> mElements = new ArrayList<String>();
	
	public void add(String value) {
		mElements.add(value);
	}
}

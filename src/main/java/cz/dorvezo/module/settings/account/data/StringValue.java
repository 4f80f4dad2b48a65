/*
 * Wraps the text of a plist string entry; the setter replaces it.
 */
package cz.dorvezo.module.settings.account.data;

public class StringValue extends Value {

	private String mString;
	
	public StringValue(String string) {
		mString = string;
	}

	public String getString() {
		return mString;
	}

	public void setString(String mString) {
		this.mString = mString;
	}
}

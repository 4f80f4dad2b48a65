/*
 * Wraps one int from a plist integer entry; the text constructor throws NumberFormatException on
 * unparsable text.
 */
package cz.dorvezo.module.settings.account.data;

public class IntValue extends Value {

	private int mInt;
	
	public IntValue(int value) {
		mInt = value;
	}

	public IntValue(String value) throws NumberFormatException {
		mInt = Integer.valueOf(value);
	}

	public int getInt() {
		return mInt;
	}

	public void setInt(int mInt) {
		this.mInt = mInt;
	}
}

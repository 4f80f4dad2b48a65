// Stand-in for the ZBar barcode reader's Java binding (net.sourceforge.zbar, a native JNI library):
// one decoded code.
package net.sourceforge.zbar;

public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	/** The decoded text. */
	public String getData() {
		return data;
	}
}

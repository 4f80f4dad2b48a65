// Stand-in for the ZBar barcode reader's Java binding (net.sourceforge.zbar, a native JNI library):
// an image to scan, here luminance bytes ("Y800") of a camera preview frame.
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	final String format;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}

// Stand-in for the ZBar barcode reader's Java binding (net.sourceforge.zbar, a native JNI library):
// the scanner configuration constants QRCodeActivity sets.
package net.sourceforge.zbar;

public class Config {
	/** Scanner density along x (ZBar's ZBAR_CFG_X_DENSITY). */
	public static final int X_DENSITY = 0x100;
	/** Scanner density along y (ZBar's ZBAR_CFG_Y_DENSITY). */
	public static final int Y_DENSITY = 0x101;
}

// Stand-in for the ZBar barcode reader's Java binding (net.sourceforge.zbar, a native JNI library):
// the scanner. Decoding is handed on to ZXing (com.google.zxing:core), which reads QR codes from
// the luminance plane of the frame.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {
	private final QRCodeReader reader = new QRCodeReader();
	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	/**
	 * ZXing always reads every row and column of the image, so the density settings ZBar uses to
	 * skip scan lines have nothing to change here.
	 */
	public void setConfig(int symbology, int config, int value) {
	}

	/**
	 * Scans the image and returns the number of codes found (0 or 1), which getResults() then
	 * holds.
	 */
	public int scanImage(Image image) {
		List<Symbol> found = new ArrayList<Symbol>();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				0, 0, image.width, image.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			found.add(new Symbol(result.getText()));
		} catch (ReaderException e) {
			// no readable code in this frame
		}
		results = new SymbolSet(found);
		return found.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}

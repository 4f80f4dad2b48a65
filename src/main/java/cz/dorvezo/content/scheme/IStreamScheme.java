/*
 * Subclasses get every conversion once they supply open. Each getter opens a fresh stream and
 * hands it to the matching ConversionUtil method, which turns a null stream into a null result.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.content.URL;

/**
 * Preimplements all conversions from an InputStream
 */
public abstract class IStreamScheme implements IScheme {
	/**
	 * Every getter call opens its own stream, so nothing is shared or cached between conversions.
	 */
	public Bitmap getBitmap(URL url) {
		return ConversionUtil.toBitmap(open(url));
	}

	public Integer getColor(URL url) {
		return ConversionUtil.toColor(open(url));
	}

	public Drawable getDrawable(URL url) {
		return ConversionUtil.toDrawable(open(url));
	}

	public String getString(URL url) {
		return ConversionUtil.toString(open(url));
	}

	public XMLTree getXML(URL url) {
		return ConversionUtil.toXML(open(url));
	}
}

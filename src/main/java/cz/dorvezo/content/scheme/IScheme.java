package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.content.URL;

import java.io.InputStream;

/**
 * Defines for a URL scheme the conversions to various kinds
 * of objects.
 */
public interface IScheme {
	/**
	 * Every method returns null when the content is missing or cannot be converted.
	 */
	InputStream open(URL url);
	Bitmap getBitmap(URL url);
	Integer getColor(URL url);
	Drawable getDrawable(URL url);
	String getString(URL url);
	XMLTree getXML(URL url);
}

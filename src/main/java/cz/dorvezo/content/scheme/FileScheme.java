/*
 * Reads local files by joining a directory prefix with the URL path. getBitmap and getDrawable
 * decode the file directly by name; the other getters go through open and ConversionUtil.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.content.URL;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Handles file:// scheme.
 */
public class FileScheme implements IScheme {
	/**
	 * Either empty or ending in '/', so plain concatenation with the path works: the prefix
	 * /sdcard is stored as /sdcard/.
	 */
	protected String _prefix;

	public FileScheme() { this._prefix = ""; }
	public FileScheme(String prefix) {
		this._prefix = prefix;
		if (!this._prefix.endsWith("/")) this._prefix += "/";
	}

	public InputStream open(URL url) {
		try {
			return new FileInputStream(this._prefix + url.path);
		} catch (FileNotFoundException e) {
			// A missing file gives null, and the conversion methods pass that null on.
			return null;
		}
	}

	public Bitmap getBitmap(URL url) {
		return BitmapFactory.decodeFile(this._prefix + url.path);
	}

	public Integer getColor(URL url) {
		return ConversionUtil.toColor(open(url));
	}

	public Drawable getDrawable(URL url) {
		return ConversionUtil.toDrawable(getBitmap(url));
	}

	public String getString(URL url) {
		return ConversionUtil.toString(open(url));
	}

	public XMLTree getXML(URL url) {
		return ConversionUtil.toXML(open(url));
	}
}

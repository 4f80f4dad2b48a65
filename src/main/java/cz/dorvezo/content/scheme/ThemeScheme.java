/*
 * Serves theme: URLs by rewriting each one to an asset: URL under theme/ and resolving it through
 * URL's own conversion methods. Each getter walks the candidate list and returns the first
 * non-null result.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.content.URL;

import java.io.InputStream;

/**
 * Handles "theme:" scheme for Android. Looks for resources under /assets/theme/
 */

public class ThemeScheme implements IScheme {
	/**
	 * There is only one candidate, so theme:colors.txt becomes asset:theme/colors.txt. Adding
	 * entries here extends the fallback order for every getter.
	 */
	protected String[] allCombinations(URL url) {
		return new String[] {
			"asset:theme/" + url.path
		};
	}

	public InputStream open(URL url) {
		for (String str : allCombinations(url)) {
			// Opening is delegated to the rewritten URL, so that URL's scheme decides how the
			// content is found.
			InputStream is = new URL(str).open();
			if (is != null) return is;
		}
		// Null when no candidate produced a stream, and the same holds for each getter below.
		return null;
	}

	public Bitmap getBitmap(URL url) {
		for (String str : allCombinations(url)) {
			Bitmap bitmap = new URL(str).asBitmap();
			if (bitmap != null) return bitmap;
		}
		return null;
	}

	public Integer getColor(URL url) {
		for (String str : allCombinations(url)) {
			Integer color = new URL(str).asColor();
			if (color != null) return color;
		}
		return null;
	}

	public Drawable getDrawable(URL url) {
		for (String str : allCombinations(url)) {
			Drawable d = new URL(str).asDrawable();
			if (d != null) return d;
		}
		return null;
	}

	public String getString(URL url) {
		for (String str : allCombinations(url)) {
			String s = new URL(str).asString();
			if (s != null) return s;
		}
		return null;
	}

	public XMLTree getXML(URL url) {
		for (String str : allCombinations(url)) {
			XMLTree x = new URL(str).asXML();
			if (x != null) return x;
		}
		return null;
	}
}

package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.content.URL;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Tries several URLs and returns the first one that has a value.
 *
 * The path is a ':' separated list of URL-encoded "scheme=prefix"
 * items (the prefix is optional), the query is a '?' separated
 * list of suffices. Every item is combined with every suffix,
 * joined by '/' where needed, and the first combination that
 * returns non-null content is used.
 */
public class FindFirstScheme implements IScheme {
	protected String[] allCombinations(URL url) {
		List<String> list = new ArrayList<String>();
		// An empty query yields one empty suffix, so each item is tried once with its bare prefix.
		String[] suffices = url.query.split("\\?");
		for (String _item : url.path.split(":")) {
			// Splits on the first '=' only, so the prefix part may itself contain '='.
			String[] item = _item.split("=", 2);
			String scheme = URL.decode(item[0]) + ":";
			String prefix = "";
			if (item.length == 2) prefix = URL.decode(item[1]);

			// Example: path "asset=img:file=/data" with query "a.png?b.png" gives
			// "asset:img/a.png", "asset:img/b.png", "file:/data/a.png", "file:/data/b.png", in
			// that order.
			for (String suffix : suffices)
				list.add(scheme + prefix + ((prefix.length() > 0 && suffix.length() > 0 && !prefix.endsWith("/") && !suffix.startsWith("/")) ? "/" : "") + suffix);
		}

		return list.toArray(new String[list.size()]);
	}

	public InputStream open(URL url) {
		// Items are tried first in path order, then by suffix, and the first non-null result wins.
		for (String str : allCombinations(url)) {
			InputStream is = new URL(str).open();
			if (is != null) return is;
		}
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

/*
 * Resolves resource URLs to an id, either parsed as a number or looked up by reflection in the
 * generated R inner classes, then reads the resource through the context's Resources. A failed
 * lookup yields -1, which makes Resources throw, and the getters then return null.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.content.URL;

import java.io.InputStream;

/**
 * Handles Android resource URLs, given as a numeric id
 * or as "type:name" (a bare name means a string resource).
 */
public class ResourceScheme implements IScheme {
	private int _getID(URL url) {
		int id = -1;
		try {
			// Integer.decode accepts decimal, 0x hexadecimal and leading-zero octal, e.g.
			// 0x7f020001.
			id = Integer.decode(url.path);
		} catch (NumberFormatException e) {
			try {
				int splitPos = url.path.lastIndexOf(':');
				if (splitPos == -1) {
					// This changes the caller's URL object, so later reads of url.path see the
					// string: prefix.
					url.path = "string:" + url.path;
					splitPos = url.path.lastIndexOf(':');
				}
				// Each colon before the last becomes a nested-class separator: drawable:icon loads
				// R$drawable and reads its field icon, and a:b:c loads R$a$b and reads field c.
				Class<?> c = Class.forName(
							"cz.dorvezo.softphone.R$" +
								url.path.substring(0, splitPos)
									.replace(":", "$"));
				String fieldName = url.path.substring(splitPos + 1);
				id = c.getField(fieldName).getInt(null);
			} catch (Throwable t) {
				String errorMsg = t.getMessage();
				if (errorMsg == null)
					errorMsg = "";
				else
					errorMsg = ": " + errorMsg;
				AndroidUtil.log("Resource URL",
				                "Failed to find resource: "+url.toString()+errorMsg);
				// -1 is not a valid resource id, so the Resources call that follows throws, and
				// the public getter catches it and returns null.
				id = -1;
			}
		}
		return id;
	}

	public InputStream open(URL url) {
		try {
			return AndroidUtil.getContext().getResources().openRawResource(_getID(url));
		} catch (Exception e) {
			return null;
		}
	}

	public Bitmap getBitmap(URL url) {
		return ConversionUtil.toBitmap(open(url));
	}

	public Integer getColor(URL url) {
		try {
			return AndroidUtil.getContext().getResources().getColor(_getID(url));
		} catch (Exception e) {
			return null;
		}
	}

	public Drawable getDrawable(URL url) {
		try {
			return AndroidUtil.getContext().getResources().getDrawable(_getID(url));
		} catch (Exception e) {
			return null;
		}
	}

	public String getString(URL url) {
		try {
			return AndroidUtil.getContext().getResources().getString(_getID(url));
		} catch (Exception e) {
			return null;
		}
	}

	public XMLTree getXML(URL url) {
		return ConversionUtil.toXML(open(url));
	}
}

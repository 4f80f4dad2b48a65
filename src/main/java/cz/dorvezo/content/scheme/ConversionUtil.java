/*
 * Turns an InputStream, as returned by a scheme's open, into a bitmap, color, drawable, string or
 * parsed XML tree. Every converter returns null for a null stream, so callers can chain them
 * without null checks. toDrawable builds on toBitmap, toXML builds on toString, and toColor parses
 * toString's result.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XMLTree;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility class that uses AndroidUtils to convert
 * from an InputStream to other kinds of objects.
 */
public class ConversionUtil {
	public static Bitmap toBitmap(InputStream is) {
		// BitmapFactory also returns null when the bytes cannot be decoded. This method does not
		// close the stream.
		return is == null ? null : BitmapFactory.decodeStream(is);
	}

	public static Integer toColor(InputStream is) {
		// The whole text is parsed as one value, so "#FF0000" must be the only content. An
		// unparsable value gives null instead of an exception.
		String hex = toString(is);
		if (!TextUtils.isEmpty(hex))
			try {
				return Color.parseColor(hex);
			} catch (IllegalArgumentException e) {}
		return null;
	}

	public static Drawable toDrawable(InputStream is) {
		return toDrawable(toBitmap(is));
	}

	public static Drawable toDrawable(Bitmap b) {
		if (b == null)
			return null;

		// A non-null chunk marks a compiled nine-patch image, which needs NinePatchDrawable to
		// stretch. The empty Rect means no padding.
		byte[] chunk = b.getNinePatchChunk();
		return chunk != null
		        ? new NinePatchDrawable(
		    		    AndroidUtil.getResources(), b, chunk, new Rect(), null)
		        : new BitmapDrawable(
		        		AndroidUtil.getResources(), b);
	}

	public static String toString(InputStream is) {
		if (is != null) {
			StringBuffer str = new StringBuffer();
			// A read error is swallowed, and whatever was appended before it is returned.
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				String line = in.readLine();
				// An empty stream gives null rather than an empty string, and the finally block
				// still closes it.
				if (line == null)
					return null;
				str.append(line);
				// Lines are rejoined with '\n', so CRLF endings become LF and a final newline is
				// dropped: a\nb\n yields a\nb.
				while ((line = in.readLine()) != null) {
					str.append('\n');
					str.append(line);
				}
				in.close();
			} catch (IOException e) {
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			return str.toString();
		}

		return null;
	}

	public static XMLTree toXML(InputStream is) {
		return toXML(toString(is));
	}

	public static XMLTree toXML(String str) {
		return str == null ? null : XMLTree.parse(str);
	}
}

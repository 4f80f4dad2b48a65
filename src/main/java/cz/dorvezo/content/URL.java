package cz.dorvezo.content;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.content.scheme.AssetScheme;
import cz.dorvezo.content.scheme.DataScheme;
import cz.dorvezo.content.scheme.FileScheme;
import cz.dorvezo.content.scheme.FindFirstScheme;
import cz.dorvezo.content.scheme.HTTPScheme;
import cz.dorvezo.content.scheme.IScheme;
import cz.dorvezo.content.scheme.IStreamScheme;
import cz.dorvezo.content.scheme.ResourceScheme;
import cz.dorvezo.content.scheme.ThemeScheme;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents URL. Information included in the URL can be accessed via public
 * fields and the contents can be obtained as bitmaps, colors, strings or xml
 * trees by various methods.
 */
public class URL {
	/**
	 * Scheme identifier.
	 */
	public String scheme;
	/**
	 * Host name.
	 */
	public String host;
	/**
	 * Server port.
	 */
	public int port;
	/**
	 * User name for authentication.
	 */
	public String user;
	/**
	 * Password for authentication.
	 */
	public String password;
	/**
	 * Path.
	 */
	public String path;
	/**
	 * Query string.
	 */
	public String query;
	/**
	 * Fragment string.
	 */
	public String fragment;

	/**
	 * A null spec leaves the fields unset and binds the fallback scheme.
	 */
	public URL(final String spec) {
		set(spec);
	}

	public InputStream open() {
		return _scheme.open(this);
	}

	public Bitmap asBitmap() {
		return _scheme.getBitmap(this);
	}

	/**
	 * Returns the URL content as color.
	 * 
	 * @return color or null if not a valid color.
	 */
	public Integer asColor() {
		return _scheme.getColor(this);
	}

	/***************************************************************************
	 * Returns the URL content as color. See {@link #asColor()}.
	 * 
	 * @param def
	 *            default value if URL is not a valid color
	 */
	public int asColor(final int def) {
		final Integer col = asColor();
		return (col != null) ? (int) col : def;
	}

	/**
	 * Returns the URL content as drawable.
	 * 
	 * @return drawable or null if not an image.
	 */
	public Drawable asDrawable() {
		return _scheme.getDrawable(this);
	}

	/**
	 * Returns the URL content as string. If fragment is not empty, XML will be
	 * parsed and the value of node at the position given by fragment will be
	 * returned (similarly to XMLTree.getFirstValueAtPath)
	 * 
	 * @return string or null if not a valid string
	 */
	public String asString() {
		// A null or empty fragment returns the whole content instead of an XML node value.
		if (TextUtils.isEmpty(fragment)) {
			return _scheme.getString(this);
		} else {
			final XMLTree xml = _scheme.getXML(this);
			return (xml == null) ? null : xml.getFirstValueAtPath(fragment);
		}
	}

	/**
	 * Returns the content as XML, if it can be parsed as one.
	 * 
	 * @return the parsed XML or null if not XML.
	 */
	public XMLTree asXML() {
		return _scheme.getXML(this);
	}

	public void set(final String spec) {
		// The scheme map must be filled before the lookup below.
		fillSchemes();
		// When spec is null, parsing is skipped and the current scheme field decides the handler.
		if (spec != null && !(parse(spec))) {
			throw new IllegalArgumentException("Invalid URL " + spec);
		}
		_scheme = _schemes.get(scheme);
		// Unknown or null schemes fall back to _null, so _scheme is never null after set.
		// HashMap.get(null) returns null, which also falls back.
		if (_scheme == null)
			_scheme = _null;
	}

	public static void fillSchemes() {
		// Filled only once, so later calls do nothing.
		if (_schemes.isEmpty()) {
			_schemes.put("asset", new AssetScheme());
			_schemes.put("data", new DataScheme());
			_schemes.put("file", new FileScheme());
			// The file.* variants are FileSchemes rooted at the data directory, external storage
			// and shared path.
			_schemes.put("file.data", new FileScheme(getDataPath()));
			_schemes.put("file.sdcard", new FileScheme(Environment.getExternalStorageDirectory().getPath()));
			_schemes.put("file.shared", new FileScheme(getSharedPath()));
			_schemes.put("find-first", new FindFirstScheme());
			_schemes.put("http", new HTTPScheme());
			_schemes.put("resource", new ResourceScheme());
			_schemes.put("theme", new ThemeScheme());
		}
	}

	@Override
	public native String toString();

	protected static native String getDataPath();

	protected static native String getSharedPath();

	/**
	 * Returns false for an invalid spec, which set turns into IllegalArgumentException.
	 */
	protected native boolean parse(String spec);

	public static native String encode(String utf8);

	public static native String decode(String encoded);

	protected static Map<String, IScheme> _schemes = new HashMap<String, IScheme>();

	protected IScheme _scheme;

	/**
	 * Shared fallback handler whose open always returns null.
	 */
	protected static IScheme _null = new IStreamScheme() {
		@Override
		public InputStream open(URL url) {
			return null;
		}
	};
}

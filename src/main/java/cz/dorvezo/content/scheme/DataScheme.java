package cz.dorvezo.content.scheme;

import android.net.Uri;
import android.util.Base64;

import cz.dorvezo.content.URL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Handles data: URLs (RFC 2397), whose content is in the URL itself:
 * "data:[media type][;base64],data", e.g. "data:text/plain;base64,SGk=" or "data:,Hi%21".
 */
public class DataScheme extends IStreamScheme {
	/**
	 * The path holds everything after "data:". Base64 data is decoded as such, other data is
	 * percent-decoded as UTF-8. Without a ',' or with bad base64 the result is null.
	 */
	public InputStream open(URL url) {
		final int comma = url.path.indexOf(',');
		if (comma < 0)
			return null;
		final String data = url.path.substring(comma + 1);
		try {
			final byte[] bytes = url.path.substring(0, comma).endsWith(";base64")
					? Base64.decode(data, Base64.DEFAULT)
					: Uri.decode(data).getBytes(Charset.forName("UTF-8"));
			return new ByteArrayInputStream(bytes);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

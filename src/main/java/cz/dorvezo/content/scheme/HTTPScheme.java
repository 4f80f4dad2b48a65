/*
 * Fetches http and https URLs through java.net.URLConnection and inherits every conversion from
 * IStreamScheme.
 */
package cz.dorvezo.content.scheme;

import cz.dorvezo.content.URL;

import java.io.InputStream;
import java.net.URLConnection;

/**
 * The http:// and https:// scheme
 */
public class HTTPScheme extends IStreamScheme {
	public InputStream open(URL url) {
		try {
			java.net.URL goto_url = new java.net.URL( url.toString() );
			URLConnection connection = goto_url.openConnection();
			connection.setReadTimeout(10000 /* milliseconds */);
			connection.setConnectTimeout(15000 /* milliseconds */);

			// Any failure, such as a timeout, a malformed URL or an HTTP error status, is
			// swallowed and reported as null.
			return connection.getInputStream();
		} catch (Exception e) {}
		return null;
	}
}

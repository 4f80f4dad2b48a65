/*
 * Parses and writes URLs in plain Java: parse splits off the scheme, then the fragment, then the
 * query, before reading any //authority; toString writes the authority only when host is
 * non-empty, and the port only when above zero. encode turns spaces into %20, and decode keeps '+'
 * by escaping it before URLDecoder runs.
 */
package cz.dorvezo.standin;

import cz.dorvezo.content.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Stands in for the native engine: URL parsing and writing (cz.dorvezo.content.URL).
 * "scheme:[//[user[:password]@]host[:port]]path[?query][#fragment]"; the app's own forms keep
 * everything after the scheme in the path ("find-first:asset=a:file.data=b", "file.data:x",
 * "resource:string:name"), and a data: URL keeps all of it there. Absent parts are "" (port 0).
 */
@Implements(URL.class)
public class ShadowURL {
	@RealObject
	private URL url;

	@Implementation
	protected boolean parse(String spec) {
		int colon = spec.indexOf(':');
		if (colon <= 0 || !spec.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*"))
			return false;
		String rest = spec.substring(colon + 1);
		url.scheme = spec.substring(0, colon);
		url.user = url.password = url.host = url.query = url.fragment = "";
		url.port = 0;
		if (url.scheme.equals("data")) {
			url.path = rest;
			return true;
		}
		int hash = rest.indexOf('#');
		if (hash >= 0) {
			url.fragment = rest.substring(hash + 1);
			rest = rest.substring(0, hash);
		}
		int question = rest.indexOf('?');
		if (question >= 0) {
			url.query = rest.substring(question + 1);
			rest = rest.substring(0, question);
		}
		if (!rest.startsWith("//")) {
			url.path = rest;
			return true;
		}
		int slash = rest.indexOf('/', 2);
		String authority = slash < 0 ? rest.substring(2) : rest.substring(2, slash);
		url.path = slash < 0 ? "" : rest.substring(slash);
		int at = authority.lastIndexOf('@');
		if (at >= 0) {
			String userInfo = authority.substring(0, at);
			authority = authority.substring(at + 1);
			int c = userInfo.indexOf(':');
			url.user = c < 0 ? userInfo : userInfo.substring(0, c);
			url.password = c < 0 ? "" : userInfo.substring(c + 1);
		}
		int portColon = authority.lastIndexOf(':');
		if (portColon >= 0 && portColon > authority.lastIndexOf(']')) {
			String port = authority.substring(portColon + 1);
			authority = authority.substring(0, portColon);
			if (port.length() > 0) {
				if (!port.matches("[0-9]{1,5}"))
					return false;
				url.port = Integer.parseInt(port);
			}
		}
		url.host = authority;
		return true;
	}

	@Implementation
	public String toString() {
		if (url.scheme == null)
			return "";
		StringBuilder sb = new StringBuilder(url.scheme).append(':');
		if (!empty(url.host)) {
			sb.append("//");
			if (!empty(url.user)) {
				sb.append(url.user);
				if (!empty(url.password))
					sb.append(':').append(url.password);
				sb.append('@');
			}
			sb.append(url.host);
			if (url.port > 0)
				sb.append(':').append(url.port);
		}
		if (url.path != null)
			sb.append(url.path);
		if (!empty(url.query))
			sb.append('?').append(url.query);
		if (!empty(url.fragment))
			sb.append('#').append(url.fragment);
		return sb.toString();
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	@Implementation
	protected static String getDataPath() {
		return Engine.context().getFilesDir().getPath();
	}

	@Implementation
	protected static String getSharedPath() {
		return Engine.context().getExternalFilesDir(null).getPath();
	}

	/** Percent-encoding as UTF-8 (a space is %20). */
	@Implementation
	protected static String encode(String utf8) {
		try {
			return URLEncoder.encode(utf8, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Percent-decoding as UTF-8 ('+' stays). */
	@Implementation
	protected static String decode(String encoded) {
		try {
			return URLDecoder.decode(encoded.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

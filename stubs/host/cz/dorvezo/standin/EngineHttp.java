package cz.dorvezo.standin;

import cz.dorvezo.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the native engine's HTTP client (JNI.getHttps/postHttps/postSipLog and the
 * account provisioning request): a real HttpURLConnection request; the status and body are handed
 * back on the main looper. Tests route the app's server names to their loopback stand-ins.
 */
public final class EngineHttp {
	/** Answer of a request: the HTTP status (-1 when no answer came) and the body (or the error). */
	public interface Answer {
		void onAnswer(int status, String body);
	}

	private static final Map<String, String> routes = new LinkedHashMap<String, String>();

	private EngineHttp() {
	}

	/** Requests to URLs starting with fromPrefix go to toPrefix instead (e.g. a loopback server). */
	public static void route(String fromPrefix, String toPrefix) {
		routes.put(fromPrefix, toPrefix);
	}

	static void reset() {
		routes.clear();
	}

	/**
	 * Makes the request (body null for GET) and queues the answer; false when the URL is not an
	 * http(s) URL, so no answer will come.
	 */
	static boolean request(String method, String url, String body, String contentType, final Answer answer) {
		for (Map.Entry<String, String> route : routes.entrySet())
			if (url.startsWith(route.getKey())) {
				url = route.getValue() + url.substring(route.getKey().length());
				break;
			}
		final URL target;
		try {
			target = new URL(url);
		} catch (MalformedURLException e) {
			Engine.log("HTTP: bad URL " + url);
			return false;
		}
		if (!target.getProtocol().equals("http") && !target.getProtocol().equals("https"))
			return false;
		int status;
		String text;
		try {
			HttpURLConnection c = (HttpURLConnection) target.openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(10000);
			c.setRequestMethod(method);
			c.setRequestProperty("User-Agent", Engine.option("sipUserAgent"));
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", contentType);
				OutputStream out = c.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			status = c.getResponseCode();
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			text = in == null ? "" : Util.convertStreamToString(in);
			c.disconnect();
		} catch (IOException e) {
			status = -1;
			text = e.toString();
		}
		Engine.log("HTTP " + method + " " + url + " -> " + status);
		final int code = status;
		final String response = text;
		Engine.post(new Runnable() {
			public void run() {
				answer.onAnswer(code, response);
			}
		});
		return true;
	}
}

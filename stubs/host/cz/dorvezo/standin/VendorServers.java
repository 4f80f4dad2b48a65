package cz.dorvezo.standin;

import cz.dorvezo.util.Util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in, for tests, for the vendor's servers the app names, on a loopback HTTP server reached
 * through EngineHttp.route: the shop (purchase records; it answers "unpaid" unless a test's own
 * call sets an item paid), the licence server that checks coupon codes (it always refuses the
 * code) and the SIP log upload (it keeps what it got).
 */
public final class VendorServers {
	private static HttpServer server;
	private static final Set<String> paid = new HashSet<String>();
	private static final List<String> requests = new ArrayList<String>();
	private static String sipLog;

	private VendorServers() {
	}

	/** Starts the servers (once) with nothing paid and nothing received, and routes the app's server names to them. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					answer(exchange);
				}
			});
			server.start();
		}
		paid.clear();
		requests.clear();
		sipLog = null;
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		EngineHttp.route("https://shop.vendor.example/", base + "/shop/");
		EngineHttp.route("https://licensing.example/", base + "/licensing/");
		EngineHttp.route("http://www.vendor.example/SIPLog/", base + "/siplog/");
	}

	/** The shop's record that this item (an app id, or app id "." add-on id) was bought. */
	public static synchronized void setPaid(String item) {
		paid.add(item);
	}

	/** Method and path with query of every request so far. */
	public static synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/** The last SIP log uploaded, or null. */
	public static synchronized String sipLog() {
		return sipLog;
	}

	private static synchronized void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = Util.convertStreamToString(exchange.getRequestBody());
		requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
		int status = 200;
		String text;
		if (path.equals("/shop/api/apps")) {
			// one purchase record per line: SHA-1 of "<customer>:<salt>:<item>", as the app checks them
			String customer = parameter(query, "customer");
			StringBuilder records = new StringBuilder();
			for (String item : paid)
				records.append(ShadowJNI.sha1HexaString((customer + ":SHOP_SALT_PLACEHOLDER:" + item).getBytes(StandardCharsets.UTF_8))).append('\n');
			text = records.toString();
		} else if (path.equals("/licensing/api/code/check")) {
			text = "404 invalid code";
		} else if (path.equals("/siplog/upload.php")) {
			sipLog = body;
			text = "OK";
		} else {
			status = 404;
			text = "";
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String parameter(String query, String name) {
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return "";
	}
}

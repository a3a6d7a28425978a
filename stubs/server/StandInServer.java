// Stand-in server (not the app's code): replaces the app's web site and JSON API, which can't be had here.
// It binds 127.0.0.1 only, answers from the data files beside it (store.json, radio.json) and from what earlier
// requests stored in memory. Start it with main() or, from tests, with start(DEFAULT_PORT).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {
	/** The port that res/values names in root_domain and the API roots. */
	public static final int DEFAULT_PORT = 8642;

	private static StandInServer running;

	private final HttpServer http;
	private final int port;
	public final Map<String, Object> store;
	public final Map<String, Object> radio;

	@SuppressWarnings("unchecked")
	private StandInServer(HttpServer http, int port) throws IOException {
		this.http = http;
		this.port = port;
		String dir = System.getProperty("standin.data", "stubs/server");
		store = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(dir, "store.json")), StandardCharsets.UTF_8));
		radio = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(dir, "radio.json")), StandardCharsets.UTF_8));
	}

	/**
	 * Starts the server once per class loader. When the port is taken (another test sandbox of the same JVM started
	 * it already), the instance returned serves nothing itself and the one that holds the port answers.
	 */
	public static synchronized StandInServer start(int port) throws IOException {
		if (running != null) return running;
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			return running = new StandInServer(null, port);
		}
		StandInServer s = new StandInServer(http, http.getAddress().getPort());
		StoreHandler storeHandler = new StoreHandler(s);
		ApiHandler apiHandler = new ApiHandler(s);
		http.createContext("/", storeHandler);
		http.createContext("/solr/store/", storeHandler);
		http.createContext("/api/", apiHandler);
		http.createContext("/solr/tones/", apiHandler);
		http.createContext("/oauth/", apiHandler);
		http.createContext("/media/", apiHandler);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		return running = s;
	}

	public int port() { return port; }

	/** http://127.0.0.1:port, no trailing slash. */
	public String root() { return "http://127.0.0.1:" + port; }

	public static void main(String[] args) throws Exception {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("stand-in server on " + s.root());
	}

	// ---- helpers shared by the handlers ----

	/** Query string and, for a form POST, the body's fields; each name may repeat. */
	public static Map<String, List<String>> params(HttpExchange ex) throws IOException {
		Map<String, List<String>> m = new LinkedHashMap<>();
		addParams(m, ex.getRequestURI().getRawQuery());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(ex.getRequestMethod()) && type != null && type.startsWith("application/x-www-form-urlencoded"))
			addParams(m, new String(body(ex), StandardCharsets.UTF_8));
		return m;
	}

	private static void addParams(Map<String, List<String>> m, String q) {
		if (q == null || q.isEmpty()) return;
		for (String pair : q.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
	}

	public static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** The first value of a parameter, or null. */
	public static String first(Map<String, List<String>> p, String name) {
		List<String> l = p.get(name);
		return l == null || l.isEmpty() ? null : l.get(0);
	}

	public static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	public static void send(HttpExchange ex, int code, String contentType, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream o = ex.getResponseBody()) { o.write(data); }
	}

	public static void send(HttpExchange ex, int code, String contentType, String text) throws IOException {
		send(ex, code, contentType, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void json(HttpExchange ex, int code, Object value) throws IOException {
		send(ex, code, "application/json; charset=utf-8", Json.write(value));
	}

	public static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	/**
	 * A playable MP3 of silence: MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, stereo, whose side information is all
	 * zero (no audio data). About 38 frames a second, 417 bytes each.
	 */
	public static byte[] mp3(double seconds) {
		int frames = Math.max(1, (int) Math.round(seconds * 44100 / 1152));
		byte[] out = new byte[frames * 417];
		for (int f = 0; f < frames; f++) {
			out[f * 417] = (byte) 0xFF;
			out[f * 417 + 1] = (byte) 0xFB;
			out[f * 417 + 2] = (byte) 0x90;
			out[f * 417 + 3] = (byte) 0x00;
		}
		return out;
	}

	public void stop() {
		if (http != null) http.stop(0);
		running = null; // start() serves again
	}
}

// Shared base of the server stand-ins: a JDK HttpServer bound to 127.0.0.1, data files read from
// the folder named by the system property "stubs.data" (default stubs/data/server), and small
// helpers for query strings, form bodies and JSON answers.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Subclasses call listen first, which starts the server on daemon threads and routes every request
 * to handle; url and stop need that server to exist. handle strips one trailing slash from any
 * path but "/", decodes the query with params and passes both to serve. It turns any exception
 * into a plain-text 500 reply and closes the exchange after each request.
 */
public abstract class StubServer implements HttpHandler {
	protected static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final SecureRandom RANDOM = new SecureRandom();

	private HttpServer mServer;
	private ExecutorService mExecutor;

	protected void listen(int port) {
		try {
			mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, getClass().getSimpleName());
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	@Override
	public void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.length() > 1 && path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			serve(ex, ex.getRequestMethod(), path, params(ex.getRequestURI().getRawQuery()));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", "server error");
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	// path comes without its trailing slash.
	protected abstract void serve(HttpExchange ex, String method, String path, Map<String, String> query) throws IOException;

	protected static Path dataFile(String name) {
		return Paths.get(System.getProperty("stubs.data", "stubs/data/server"), name);
	}

	protected static JsonElement readJson(String name) {
		try (Reader r = new InputStreamReader(Files.newInputStream(dataFile(name)), StandardCharsets.UTF_8)) {
			return new JsonParser().parse(r);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected static String readText(String name) {
		try {
			return new String(Files.readAllBytes(dataFile(name)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// Decodes "a=1&b=x%20y" (query string or form body); null gives an empty map.
	protected static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null) {
			return map;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	protected static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	protected static String randomToken() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	protected static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
	}

	protected static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
		send(ex, code, "application/json", GSON.toJson(json));
	}
}

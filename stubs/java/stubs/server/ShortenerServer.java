// Stand-in for the URL shortener (www.googleapis.com /urlshortener/v1/url): POST {"longUrl": ...}
// gives {"kind", "id", "longUrl"} with id = <server url>/s/<code> (the same long URL keeps its
// code). Links live in memory per instance.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class ShortenerServer extends StubServer {
	private final Map<String, String> mCodes = new HashMap<>();	// long URL -> code
	private final Map<String, String> mLinks = new HashMap<>();	// code -> long URL

	public static ShortenerServer start(int port) {
		ShortenerServer server = new ShortenerServer();
		server.listen(port);
		return server;
	}

	@Override
	protected void serve(HttpExchange ex, String method, String path, Map<String, String> query) throws IOException {
		if ("POST".equals(method) && "/urlshortener/v1/url".equals(path)) {
			String longUrl = null;
			try {
				JsonElement body = new JsonParser().parse(body(ex));
				JsonElement value = body.isJsonObject() ? body.getAsJsonObject().get("longUrl") : null;
				longUrl = value != null && value.isJsonPrimitive() ? value.getAsString().trim() : null;
			} catch (JsonParseException e) {
				// answered as a missing longUrl below
			}
			if (longUrl == null || longUrl.isEmpty()) {
				JsonObject error = new JsonObject();
				error.addProperty("code", 400);
				error.addProperty("message", "Required: longUrl");
				JsonObject res = new JsonObject();
				res.add("error", error);
				sendJson(ex, 400, res);
				return;
			}
			JsonObject res = new JsonObject();
			res.addProperty("kind", "urlshortener#url");
			res.addProperty("id", url() + "/s/" + shorten(longUrl));
			res.addProperty("longUrl", longUrl);
			sendJson(ex, 200, res);
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	// The code is derived from a hash of the URL, so it is also stable across restarts.
	private synchronized String shorten(String longUrl) {
		String code = mCodes.get(longUrl);
		for (int salt = 0; code == null; salt++) {
			String candidate = hash(salt == 0 ? longUrl : longUrl + "#" + salt);
			if (!mLinks.containsKey(candidate)) {
				code = candidate;
				mCodes.put(longUrl, code);
				mLinks.put(code, longUrl);
			}
		}
		return code;
	}

	private static String hash(String text) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			long n = 0;
			for (int i = 0; i < 5; i++) {
				n = (n << 8) | (d[i] & 0xff);
			}
			return Long.toString(n, 36);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

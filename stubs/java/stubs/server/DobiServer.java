// Stand-in for the app's server (dobi.tv): every call of DobiRestClient.Dobi. Version, popup
// notice, paged home/cf/event lists, the logged-in user's history, sign-up, login and logout with
// a session cookie, and the terms texts. Content comes from the data files (version.json,
// popup.json, home.json, cf.json, event.json, history.json, users.json, agreement.txt,
// privacy_policy.txt); users and sessions live in memory per instance.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DobiServer extends StubServer {
	public static final String COOKIE = "dobi_session";

	private final JsonObject mVersion = readJson("version.json").getAsJsonObject();
	private final JsonObject mPopup = readJson("popup.json").getAsJsonObject();
	private final JsonObject mHome = readJson("home.json").getAsJsonObject();
	private final JsonObject mCf = readJson("cf.json").getAsJsonObject();
	private final JsonObject mEvent = readJson("event.json").getAsJsonObject();
	private final JsonObject mHistory = readJson("history.json").getAsJsonObject();
	private final String mAgreement = readText("agreement.txt");
	private final String mPrivacyPolicy = readText("privacy_policy.txt");
	// email -> user object {id, email, name, password}
	private final Map<String, JsonObject> mUsers = new ConcurrentHashMap<>();
	// session id -> email
	private final Map<String, String> mSessions = new ConcurrentHashMap<>();

	public static DobiServer start(int port) {
		DobiServer server = new DobiServer();
		for (JsonElement user : readJson("users.json").getAsJsonArray()) {
			JsonObject u = user.getAsJsonObject();
			server.mUsers.put(u.get("email").getAsString().toLowerCase(), u);
		}
		server.listen(port);
		return server;
	}

	@Override
	protected void serve(HttpExchange ex, String method, String path, Map<String, String> query) throws IOException {
		String route = method + " " + path;
		switch (route) {
		case "GET /board/version": sendJson(ex, 200, mVersion); break;
		case "GET /board/popup": sendJson(ex, 200, mPopup); break;
		case "GET /home": sendJson(ex, 200, page(mHome.getAsJsonArray("items"), mHome, query)); break;
		case "GET /event": sendJson(ex, 200, page(mEvent.getAsJsonArray("items"), mEvent, query)); break;
		case "GET /cf": sendJson(ex, 200, page(mCf.getAsJsonArray("items"), mCf, query)); break;
		case "GET /user/history": history(ex, query); break;
		case "POST /user/+signup": signup(ex, params(body(ex))); break;
		case "POST /user/login": login(ex, params(body(ex))); break;
		case "GET /user/logout": logout(ex); break;
		case "GET /user/agreement": send(ex, 200, "text/plain", mAgreement); break;
		case "GET /user/privacy_policy": send(ex, 200, "text/plain", mPrivacyPolicy); break;
		default: send(ex, 404, "text/plain", "not found");
		}
	}

	// One page of items (page size from the data file's "page_size"); q[has_event]=1 keeps only
	// items with has_event true.
	private static JsonObject page(JsonArray all, JsonObject settings, Map<String, String> query) {
		JsonArray items = all;
		if ("1".equals(query.get("q[has_event]"))) {
			items = new JsonArray();
			for (JsonElement e : all) {
				JsonElement hasEvent = e.getAsJsonObject().get("has_event");
				if (hasEvent != null && hasEvent.getAsBoolean()) {
					items.add(e);
				}
			}
		}
		int size = settings.get("page_size").getAsInt();
		int page = 1;
		try {
			page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
		} catch (NumberFormatException ignored) {
		}
		JsonArray collection = new JsonArray();
		long from = (long) (page - 1) * size;
		for (long i = from; i < Math.min(from + size, items.size()); i++) {
			collection.add(items.get((int) i));
		}
		JsonObject res = new JsonObject();
		res.addProperty("page", page);
		res.addProperty("has_more", from + size < items.size());
		res.add("collection", collection);
		res.addProperty("success", true);
		return res;
	}

	private void history(HttpExchange ex, Map<String, String> query) throws IOException {
		String session = sessionId(ex);
		String email = session == null ? null : mSessions.get(session);
		if (email == null) {
			JsonObject res = new JsonObject();
			res.addProperty("page", 0);
			res.addProperty("has_more", false);
			res.add("collection", new JsonArray());
			res.addProperty("success", false);
			sendJson(ex, 401, res);
			return;
		}
		JsonArray items = mHistory.getAsJsonObject("users").getAsJsonArray(email);
		sendJson(ex, 200, page(items == null ? new JsonArray() : items, mHistory, query));
	}

	private void signup(HttpExchange ex, Map<String, String> form) throws IOException {
		String email = form.getOrDefault("email", "").trim();
		String password = form.getOrDefault("password", "");
		JsonObject res = new JsonObject();
		res.add("user", null);
		res.addProperty("success", false);
		if (email.isEmpty() || password.isEmpty()) {
			res.addProperty("message", "Please enter your email and password.");
		} else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			res.addProperty("message", "The email address is not valid.");
		} else {
			JsonObject user = new JsonObject();
			synchronized (mUsers) {
				if (mUsers.containsKey(email.toLowerCase())) {
					res.addProperty("message", "This email is already registered.");
					sendJson(ex, 200, res);
					return;
				}
				user.addProperty("id", String.valueOf(1000 + mUsers.size()));
				user.addProperty("email", email);
				user.addProperty("name", email.substring(0, email.indexOf('@')));
				user.addProperty("password", password);
				mUsers.put(email.toLowerCase(), user);
			}
			res.addProperty("success", true);
			res.addProperty("message", "Welcome to dobi.tv, " + user.get("name").getAsString() + "!");
			res.add("user", publicUser(user, null));
		}
		sendJson(ex, 200, res);
	}

	private void login(HttpExchange ex, Map<String, String> form) throws IOException {
		String email = form.getOrDefault("email", "").trim();
		JsonObject user = mUsers.get(email.toLowerCase());
		JsonObject res = new JsonObject();
		res.add("redirect", null);
		res.add("user", null);
		if (email.isEmpty() || form.getOrDefault("password", "").isEmpty()) {
			res.addProperty("message", "Please enter your email and password.");
		} else if (user == null) {
			res.addProperty("message", "There is no account with this email.");
		} else if (!user.get("password").getAsString().equals(form.get("password"))) {
			res.addProperty("message", "The password is incorrect.");
		} else {
			String session = randomToken();
			mSessions.put(session, user.get("email").getAsString().toLowerCase());
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
			res.addProperty("message", "Logged in.");
			res.add("user", publicUser(user, randomToken()));
		}
		sendJson(ex, 200, res);
	}

	private void logout(HttpExchange ex) throws IOException {
		String session = sessionId(ex);
		if (session != null) {
			mSessions.remove(session);
		}
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
		JsonObject res = new JsonObject();
		res.addProperty("message", "Logged out.");
		res.add("redirect", null);
		res.add("user", null);
		sendJson(ex, 200, res);
	}

	private static JsonObject publicUser(JsonObject user, String token) {
		JsonObject u = new JsonObject();
		u.add("id", user.get("id"));
		u.add("email", user.get("email"));
		u.add("name", user.get("name"));
		u.addProperty("token", token);
		return u;
	}

	private static String sessionId(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers == null) {
			return null;
		}
		for (String header : headers) {
			for (String cookie : header.split(";")) {
				String c = cookie.trim();
				if (c.startsWith(COOKIE + "=") && c.length() > COOKIE.length() + 1) {
					return c.substring(COOKIE.length() + 1);
				}
			}
		}
		return null;
	}
}

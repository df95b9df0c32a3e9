// Stand-in for the places search (maps.googleapis.com /maps/api/place/search/json): the places of
// the data file places.json whose name contains the keyword and that lie within the radius of the
// given location, nearest first, in the Places answer shape.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers place searches from places.json; unlike the Places web service, it ignores any key
 * parameter, never pages results, and sorts them nearest first rather than by prominence.
 */
public class PlacesServer extends StubServer {
	private static final double EARTH_RADIUS_M = 6371000;

	private final JsonArray mPlaces = readJson("places.json").getAsJsonArray();

	public static PlacesServer start(int port) {
		PlacesServer server = new PlacesServer();
		server.listen(port);
		return server;
	}

	@Override
	protected void serve(HttpExchange ex, String method, String path, Map<String, String> query) throws IOException {
		if (!"GET".equals(method) || !"/maps/api/place/search/json".equals(path)) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		JsonObject res = new JsonObject();
		JsonArray results = new JsonArray();
		double lat, lng, radius;
		try {
			String[] loc = query.getOrDefault("location", "").split(",");
			lat = Double.parseDouble(loc[0].trim());
			lng = Double.parseDouble(loc[1].trim());
			// A missing radius defaults to 50000 metres here, where the Places service instead
			// answers INVALID_REQUEST unless the request ranks by distance.
			radius = Double.parseDouble(query.getOrDefault("radius", "50000"));
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			res.addProperty("status", "INVALID_REQUEST");
			res.add("results", results);
			sendJson(ex, 200, res);
			return;
		}
		String name = query.getOrDefault("name", "").trim().toLowerCase(Locale.ROOT);
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : mPlaces) {
			JsonObject p = e.getAsJsonObject();
			if (p.get("name").getAsString().toLowerCase(Locale.ROOT).contains(name)
					&& distance(lat, lng, p) <= radius) {
				found.add(p);
			}
		}
		found.sort(Comparator.comparingDouble(p -> distance(lat, lng, p)));
		for (JsonObject p : found) {
			JsonObject location = new JsonObject();
			location.add("lat", p.get("lat"));
			location.add("lng", p.get("lng"));
			JsonObject geometry = new JsonObject();
			geometry.add("location", location);
			JsonObject r = new JsonObject();
			r.add("id", p.get("id"));
			r.add("name", p.get("name"));
			r.addProperty("reference", "ref-" + p.get("id").getAsString());
			r.add("geometry", geometry);
			results.add(r);
		}
		res.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
		res.add("results", results);
		sendJson(ex, 200, res);
	}

	// Great-circle distance in metres (haversine).
	private static double distance(double lat, double lng, JsonObject p) {
		double dLat = Math.toRadians(p.get("lat").getAsDouble() - lat);
		double dLng = Math.toRadians(p.get("lng").getAsDouble() - lng);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(p.get("lat").getAsDouble())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}

// Stand-in for the map service's reverse geocoding that Utils.getAdressMap asks: answers
// GET /maps/api/geocode/json?latlng=LAT,LON&language=LANG on localhost:8088 with the nearest city of
// its own table within 100 km, in the map service's JSON form, else ZERO_RESULTS. Names are in English.
// Run: java stubs/geocoder/GeocodeServer.java
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GeocodeServer {
	static final Object[][] CITIES = {
			{ "Rabat", "Morocco", 34.0209, -6.8416 }, { "Casablanca", "Morocco", 33.5731, -7.5898 },
			{ "Marrakesh", "Morocco", 31.6295, -7.9811 }, { "Fez", "Morocco", 34.0181, -5.0078 },
			{ "Paris", "France", 48.8566, 2.3522 }, { "London", "United Kingdom", 51.5072, -0.1276 },
			{ "New York", "United States", 40.7128, -74.006 }, { "Cairo", "Egypt", 30.0444, 31.2357 },
			{ "Istanbul", "Turkey", 41.0082, 28.9784 }, { "Jakarta", "Indonesia", -6.2088, 106.8456 },
			{ "Mecca", "Saudi Arabia", 21.4225, 39.8262 }, { "Dubai", "United Arab Emirates", 25.2048, 55.2708 } };

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8088), 0);
		server.createContext("/maps/api/geocode/json", exchange -> {
			// Only latlng is read and the language parameter is ignored, so names are the same in
			// every language, whereas the map service answers in the language asked for.
			String[] latlng = exchange.getRequestURI().getQuery().replaceAll(".*latlng=([^&]*).*", "$1").split(",");
			byte[] body = answer(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]))
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	static String answer(double lat, double lon) {
		Object[] nearest = null;
		double nearestKm = 100;
		for (Object[] city : CITIES) {
			// Equirectangular distance: close enough within 100 km.
			double dLat = lat - (Double) city[2], dLon = (lon - (Double) city[3]) * Math.cos(Math.toRadians(lat));
			double km = Math.hypot(dLat, dLon) * 111.195;
			if (km <= nearestKm) {
				nearestKm = km;
				nearest = city;
			}
		}
		if (nearest == null) {
			return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
		}
		return String.format("{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"%s, %s\",\"address_components\":["
				+ "{\"long_name\":\"%1$s\",\"types\":[\"locality\",\"political\"]},"
				+ "{\"long_name\":\"%2$s\",\"types\":[\"country\",\"political\"]}]}]}", nearest);
	}
}

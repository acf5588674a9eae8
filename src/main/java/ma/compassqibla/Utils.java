package ma.compassqibla;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public class Utils {
	public static String getString(int resId) {
		return App.context.getString(resId);
	}

	// For example 34.02 gives 34°1'12" N.
	public static String getLatitudeInDMS(double latitude) {
		return toDMS(latitude) + (latitude < 0 ? " S" : " N");
	}

	// For example -6.84 gives 6°50'24" W.
	public static String getLongitudeInDMS(double longitude) {
		return toDMS(longitude) + (longitude < 0 ? " W" : " E");
	}

	private static String toDMS(double degrees) {
		long seconds = Math.round(Math.abs(degrees) * 3600);
		return seconds / 3600 + "°" + seconds / 60 % 60 + "'" + seconds % 60 + "\"";
	}

	// The map service's reverse geocoding (its URL is the string geocode_url): the first result's
	// locality, address line and country, or null when there is none or the service can't be reached.
	public static Address getAdressMap(double lat, double lon, String lang) {
		try (InputStream in = new URL(getString(R.string.geocode_url) + "?latlng=" + lat + "," + lon
				+ "&language=" + lang).openStream()) {
			JSONObject answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			JSONArray results = answer.optJSONArray("results");
			if (!"OK".equals(answer.optString("status")) || results == null || results.length() == 0) {
				return null;
			}
			JSONObject first = results.getJSONObject(0);
			Address address = new Address(new Locale(lang));
			address.setAddressLine(0, first.optString("formatted_address"));
			JSONArray components = first.getJSONArray("address_components");
			for (int i = 0; i < components.length(); i++) {
				String type = components.getJSONObject(i).getJSONArray("types").optString(0);
				String name = components.getJSONObject(i).getString("long_name");
				if (type.equals("locality")) {
					address.setLocality(name);
				} else if (type.equals("country")) {
					address.setCountryName(name);
				}
			}
			return address;
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	// The platform's Geocoder in that language: its first result, or null.
	public static Address getAdressGeoCoder(double lat, double lon, String lang) {
		try {
			List<Address> addresses = new Geocoder(App.context, new Locale(lang)).getFromLocation(lat, lon, 1);
			return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
		} catch (IOException e) {
			return null;
		}
	}
}

/*
 * Builds an osmdroid map in code from the user_latitude and user_longitude extras, which fall back
 * to 0 when missing, centred on the user at zoom 4. The line is added before the two markers, so
 * the overlays are line, user, Kaaba in that order, which the map test reads by index.
 */
package ma.compassqibla;

import android.app.Activity;
import android.os.Bundle;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

import java.util.Arrays;

// The map that Compass's map button opens: the user and the Kaaba, and the line between them.
public class QiblaOnMap extends Activity {
	MapView map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the MapView is built so that its tile requests carry the app's package name.
		Configuration.getInstance().setUserAgentValue(getPackageName());
		GeoPoint user = new GeoPoint(getIntent().getDoubleExtra("user_latitude", 0),
				getIntent().getDoubleExtra("user_longitude", 0));
		GeoPoint kaaba = new GeoPoint(QiblaDirectionCalculator.KAABA_LATITUDE, QiblaDirectionCalculator.KAABA_LONGITUDE);
		map = new MapView(this);
		map.getController().setZoom(4.0);
		map.getController().setCenter(user);
		Polyline line = new Polyline(map);
		line.setPoints(Arrays.asList(user, kaaba));
		map.getOverlays().add(line);
		for (GeoPoint point : new GeoPoint[] { user, kaaba }) {
			Marker marker = new Marker(map);
			marker.setPosition(point);
			map.getOverlays().add(marker);
		}
		setContentView(map);
	}
}

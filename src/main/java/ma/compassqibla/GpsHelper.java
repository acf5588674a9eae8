/*
 * Turns LocationManager callbacks into calls on one LocationChangedListener: start() registers
 * this object for GPS updates, stop() removes it, and each update is kept as the best fix when it
 * is the newest by time before being passed on. getCurrentBestLocation() also folds in the last
 * known GPS and network fixes, so it can answer before any update has come. The listener must be
 * set before start(), since every callback calls it with no null check.
 */
package ma.compassqibla;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

// GPS updates for Compass, which checks the location permission before start().
public class GpsHelper implements LocationListener {
	public interface LocationChangedListener {
		void onDisable();

		void onEnable();

		void onLocationChanged(Location location);
	}

	private final LocationManager locationManager;
	private LocationChangedListener mLocationListener;
	private Location currentBestLocation;

	public GpsHelper(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setmLocationListener(LocationChangedListener listener) {
		mLocationListener = listener;
	}

	public void start() {
		// A minimum interval of 1000 ms and a minimum distance of 0, so updates come without the
		// device having to move.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
	}

	public void stop() {
		locationManager.removeUpdates(this);
	}

	public boolean isGpsEnable() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	// The freshest of the last known GPS and network fixes and the fixes received since, or null.
	public Location getCurrentBestLocation() {
		keepIfFresher(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		keepIfFresher(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		return currentBestLocation;
	}

	private void keepIfFresher(Location location) {
		// Ties keep the fix already held: a fix stamped 5000 ms replaces one at 4000 ms but not
		// one at 5000 ms.
		if (location != null && (currentBestLocation == null || location.getTime() > currentBestLocation.getTime())) {
			currentBestLocation = location;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		keepIfFresher(location);
		mLocationListener.onLocationChanged(location);
	}

	@Override
	public void onProviderEnabled(String provider) {
		mLocationListener.onEnable();
	}

	@Override
	public void onProviderDisabled(String provider) {
		mLocationListener.onDisable();
	}
}

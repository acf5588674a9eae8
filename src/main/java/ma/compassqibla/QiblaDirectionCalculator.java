package ma.compassqibla;

public class QiblaDirectionCalculator {
	static final double KAABA_LATITUDE = 21.422535, KAABA_LONGITUDE = 39.826175;

	// Initial great-circle bearing from the position to the Kaaba, in degrees clockwise from true
	// north, in [0, 360).
	public static double getQiblaDirectionFromNorth(double latitude, double longitude) {
		double lat = Math.toRadians(latitude), kaabaLat = Math.toRadians(KAABA_LATITUDE);
		double deltaLon = Math.toRadians(KAABA_LONGITUDE - longitude);
		double bearing = Math.toDegrees(Math.atan2(Math.sin(deltaLon) * Math.cos(kaabaLat),
				Math.cos(lat) * Math.sin(kaabaLat) - Math.sin(lat) * Math.cos(kaabaLat) * Math.cos(deltaLon)));
		return (bearing + 360) % 360;
	}
}

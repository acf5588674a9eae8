/*
 * Makes Robolectric the device Compass runs on, for CompassTest and for run(): device() adds both
 * sensors, makes each media source 100 ms long, holds AsyncTask work in a paused executor and
 * turns GPS on with a last fix. start() grants the location permission before building Compass;
 * lookUpAddress() and run() then drive and record the running screen.
 */
package ma.compassqibla;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.time.Duration;

// The start: Robolectric hosts the app here and plays the device's part.
// Run: mvn -q test -Dtest=RunCompass -Dlat=34.02 -Dlon=-6.84
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunCompass {
	/**
	 * Replaced by each device() call, so it holds the executor of the current test's device.
	 */
	static PausedExecutorService background;

	// The device: both sensors, the media player, GPS on with its last fix, the address lookup's thread.
	static void device(double lat, double lon) {
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowPausedAsyncTask.overrideExecutor(background = new PausedExecutorService());
		LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lon));
	}

	static Location fix(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// Stamped by the paused clock, so a fix made after idling is the fresher one.
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	// Launches Compass from the manifest with the location permission granted.
	static ActivityController<Compass> start(double lat, double lon) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		device(lat, lon);
		// setup() takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(Compass.class).setup();
	}

	// The first address lookup runs 2 s after resume.
	static void lookUpAddress() {
		// Order matters: the 2 s step lets the lookup reach the executor, runAll runs it, and the
		// last idle delivers what it posts back to the main thread, which is when the address view
		// changes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		Compass compass = start(Double.parseDouble(System.getProperty("lat", "34.02")),
				Double.parseDouble(System.getProperty("lon", "-6.84"))).get();
		lookUpAddress();
		for (int id : new int[] { R.id.tv_address, R.id.tv_qibla_deg_ville, R.id.tv_qibla_lat, R.id.tv_qibla_long,
				R.id.txtv_degree }) {
			System.out.println(((TextView) compass.findViewById(id)).getText());
		}
		View screen = compass.getWindow().getDecorView();
		// NATIVE graphics mode draws real pixels, so a bitmap at the decor view's laid-out size
		// shows the screen as rendered; it is written to target/compass.png.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/compass.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

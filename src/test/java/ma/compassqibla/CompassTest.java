/*
 * Robolectric tests of the Compass screen on the device that RunCompass fakes: the permission and
 * GPS prompts, the Qibla lines from the freshest fix, sensor readings turning the dial, the
 * feedback when facing the Qibla, the info and map screens, and the address lookup. Time moves
 * only when a test idles the paused main looper, and background lookups run only when a test calls
 * runAll on RunCompass.background, so every wait is explicit.
 */
package ma.compassqibla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// Instrumented, the app's System.currentTimeMillis() follows Robolectric's paused clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ma.compassqibla")
public class CompassTest {
	static final double RABAT_LAT = 34.0209, RABAT_LON = -6.8416;
	/**
	 * Robolectric gives each test a fresh application, so these services and their shadows start
	 * unconfigured until RunCompass.device sets them.
	 */
	Context app = RuntimeEnvironment.getApplication();
	LocationManager locations = app.getSystemService(LocationManager.class);
	SensorManager sensors = app.getSystemService(SensorManager.class);

	// The platform's Geocoder: its answer is the test's to set, as a device's would be.
	@Implements(Geocoder.class)
	public static class PlatformGeocoder {
		static Address answer;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Null gives an empty list, which Utils.getAdressGeoCoder turns into null; only the
			// address test sets an answer.
			return answer == null ? Collections.emptyList() : Collections.singletonList(answer);
		}
	}

	static String text(Compass compass, int id) {
		return ((TextView) compass.findViewById(id)).getText().toString();
	}

	/**
	 * The drawable resource the image was created from, so icons can be compared by R.drawable id.
	 */
	static int image(Compass compass, int id) {
		return shadowOf(((ImageView) compass.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Advances the paused main looper's clock by that many seconds, running each task that falls
	 * due on the way.
	 */
	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// The phone lying flat, turned to the heading; each reading passes the compass's throttles.
	void face(double heading) {
		double turn = Math.toRadians(heading);
		// A flat device turned to heading h sees north at -h in its own axes, so the horizontal
		// field is 30·(-sin h, cos h) with -40 pointing down; for h = 200 that is about (10.3,
		// -28.2, -40).
		send(Sensor.TYPE_MAGNETIC_FIELD, (float) (-30 * Math.sin(turn)), (float) (30 * Math.cos(turn)), -40);
		send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
	}

	void send(int type, float... values) {
		// The 1001 ms step comes before every event, so even the two readings of one face() call
		// are a second apart.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values).build());
	}

	@Test
	public void screenOpensWithItsViewsFontAndBeep() {
		Compass compass = RunCompass.start(RABAT_LAT, RABAT_LON).get();
		assertTrue(compass.beep != null && compass.face != null);
		assertSame(compass.face, ((TextView) compass.findViewById(R.id.txtv_degree)).getTypeface());
		assertEquals(R.drawable.compass_arrow_jaun, image(compass, R.id.image_qibla));
		assertEquals(R.drawable.btn_sound, image(compass, R.id.btn_qibla_sound));
		assertEquals(View.INVISIBLE, compass.findViewById(R.id.tv_address).getVisibility());
	}

	@Test
	public void permissionIsAskedAndOnlyAGrantStartsGps() {
		RunCompass.device(RABAT_LAT, RABAT_LON);
		ActivityController<Compass> controller = Robolectric.buildActivity(Compass.class).setup();
		Compass compass = controller.get();
		assertEquals(10, shadowOf(compass).getLastRequestedPermission().requestCode);
		String[] asked = { Manifest.permission.ACCESS_FINE_LOCATION };
		assertArrayEquals(asked, shadowOf(compass).getLastRequestedPermission().requestedPermissions);
		// A denial as a user would give it; nothing is granted on the app, so GPS must stay off.
		compass.onRequestPermissionsResult(10, asked, new int[] { PackageManager.PERMISSION_DENIED });
		// The permission dialog paused the screen; resuming it does not ask again.
		Object request = shadowOf(compass).getLastRequestedPermission();
		controller.pause().resume();
		assertSame(request, shadowOf(compass).getLastRequestedPermission());
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		assertEquals("", text(compass, R.id.tv_qibla_deg_ville));
		// The app-wide grant is recorded before the result arrives, as on a device where the
		// system grants first.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		compass.onRequestPermissionsResult(10, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
	}

	@Test
	public void gpsOffOffersTheLocationSettings() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		RunCompass.device(RABAT_LAT, RABAT_LON);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Compass compass = Robolectric.buildActivity(Compass.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.gps_disable_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's button click is handed to the main looper, so it must be idled before the
		// settings intent is started.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(compass).getNextStartedActivity().getAction());
	}

	@Test
	public void freshestKnownFixAtStartThenEachUpdateFillTheQiblaLines() {
		// New York's network fix is stamped 60 s of paused clock before the GPS fix of Rabat that
		// start() makes, so Rabat is the fresher and fills the lines.
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, RunCompass.fix(40.7128, -74.006));
		idle(60);
		Compass compass = RunCompass.start(RABAT_LAT, RABAT_LON).get();
		// Rabat's DMS: 34.0209 × 3600 = 122475.24, rounded to 122475 s = 34° 1' 15"; 6.8416 × 3600
		// = 24629.76, rounded to 24630 s = 6° 50' 30" W.
		assertEquals("Qibla: 94,6° Distance: 4759 Kms", text(compass, R.id.tv_qibla_deg_ville));
		assertEquals("Lat: 34,0209 (34°1'15\" N)", text(compass, R.id.tv_qibla_lat));
		assertEquals("Lon: -6,8416 (6°50'30\" W)", text(compass, R.id.tv_qibla_long));
		// Jakarta arrives as a live GPS update, delivered once the main looper is idled; 6.2088 ×
		// 3600 = 22351.68, rounded to 22352 s = 6° 12' 32" S.
		shadowOf(locations).simulateLocation(RunCompass.fix(-6.2088, 106.8456));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Qibla: 295,2° Distance: 7921 Kms", text(compass, R.id.tv_qibla_deg_ville));
		assertEquals("Lat: -6,2088 (6°12'32\" S)", text(compass, R.id.tv_qibla_lat));
		assertEquals("Lon: 106,8456 (106°50'44\" E)", text(compass, R.id.tv_qibla_long));
	}

	@Test
	public void readingsSetTheHeadingAndTurnTheFaceAndTheArrow() {
		Compass compass = RunCompass.start(RABAT_LAT, RABAT_LON).get();
		face(200);
		assertEquals("200°", text(compass, R.id.txtv_degree));
		assertTrue(compass.findViewById(R.id.img_layer).getAnimation() != null);
		assertTrue(compass.findViewById(R.id.image_qibla).getAnimation() != null);
	}

	@Test
	public void facingTheQiblaTurnsTheArrowGreenAndBeepsOrVibrates() {
		Compass compass = RunCompass.start(RABAT_LAT, RABAT_LON).get();
		TextView degree = compass.findViewById(R.id.txtv_degree);
		// 94.8° is 0.2° past Rabat's Qibla of 94.6° and counts as facing it; 100° does not.
		face(94.8);
		assertEquals(R.drawable.compass_arrow_vert, image(compass, R.id.image_qibla));
		assertEquals(View.INVISIBLE, compass.findViewById(R.id.layout_layer_jaun).getVisibility());
		assertEquals(app.getColor(R.color.color_rest_time_main), degree.getCurrentTextColor());
		assertTrue(compass.beep.isPlaying());
		face(100);
		assertEquals(R.drawable.compass_arrow_jaun, image(compass, R.id.image_qibla));
		assertEquals(app.getColor(R.color.color_rest_time_main_after), degree.getCurrentTextColor());
		View soundMode = compass.findViewById(R.id.btn_qibla_sound);
		// One click moves to vibrate; turning away to 100° and back makes each mode meet a fresh
		// turn onto the Qibla.
		soundMode.performClick();
		face(94.8);
		// Vibrate gives a 100 ms buzz with no delay. The 100 ms media length set in
		// RunCompass.device lets the first beep end during face(100)'s 1001 ms steps, so this
		// false comes from the mode.
		assertArrayEquals(new long[] { 0, 100 }, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
		assertFalse(compass.beep.isPlaying());
		face(100);
		soundMode.performClick();
		face(94.8);
		assertFalse(compass.beep.isPlaying());
	}

	@Test
	public void soundModeButtonCyclesAndTheModeIsKeptAcrossStarts() {
		Compass compass = RunCompass.start(RABAT_LAT, RABAT_LON).get();
		for (int icon : new int[] { R.drawable.btn_vibrate, R.drawable.btn_mute, R.drawable.btn_sound,
				R.drawable.btn_vibrate }) {
			compass.findViewById(R.id.btn_qibla_sound).performClick();
			assertEquals(icon, image(compass, R.id.btn_qibla_sound));
		}
		// A second Compass on the same application starts in vibrate, the mode the first one left,
		// so the mode outlives the screen.
		Compass again = Robolectric.buildActivity(Compass.class).setup().get();
		assertEquals(R.drawable.btn_vibrate, image(again, R.id.btn_qibla_sound));
	}

	// Clicks the button on the compass screen and starts the screen that it opened, which must be the given one.
	static <T extends Activity> T open(int button, Class<T> screen) {
		Compass compass = RunCompass.start(RABAT_LAT, RABAT_LON).get();
		compass.findViewById(button).performClick();
		// The click only records the intent; the screen is then built by hand from that same
		// intent, extras included.
		Intent intent = shadowOf(compass).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void infoButtonOpensTheInfoScreen() {
		dialog_info info = open(R.id.btn_info_qibla_message, dialog_info.class);
		TextView message = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.info_qibla_message), message.getText().toString());
	}

	@Test
	public void mapButtonOpensTheQiblaMapOfTheUser() {
		QiblaOnMap map = open(R.id.imgbtn_showmap_qibla, QiblaOnMap.class);
		// The centre is checked loosely, to 0.1°, while the markers must sit on the extras and the
		// Kaaba's constants to 1e-9.
		assertEquals(RABAT_LAT, map.map.getMapCenter().getLatitude(), 0.1);
		Marker user = (Marker) map.map.getOverlays().get(1), kaaba = (Marker) map.map.getOverlays().get(2);
		assertEquals(RABAT_LON, user.getPosition().getLongitude(), 1e-9);
		assertEquals(QiblaDirectionCalculator.KAABA_LATITUDE, kaaba.getPosition().getLatitude(), 1e-9);
		assertEquals(List.of(user.getPosition(), kaaba.getPosition()),
				((Polyline) map.map.getOverlays().get(0)).getActualPoints());
	}

	@Test
	@Config(shadows = PlatformGeocoder.class)
	public void addressComesFromTheMapServiceElseTheGeocoderAndIsRetriedUntilFound() throws Exception {
		// Runs GeocodeServer as its own JVM from a source path relative to the working directory;
		// inheritIO puts its output in the test log.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/geocoder/GeocodeServer.java").inheritIO().start();
		try {
			// Gives the server up to 300 × 100 ms = 30 s to start accepting on port 8088.
			for (int tries = 0; !answers(); tries++) {
				assertTrue(tries < 300);
				Thread.sleep(100);
			}
			// The platform Geocoder answers nothing yet, so "Rabat" can only come from the map
			// service.
			Compass rabat = RunCompass.start(RABAT_LAT, RABAT_LON).get();
			RunCompass.lookUpAddress();
			assertEquals("Rabat", text(rabat, R.id.tv_address));
			// A GPS fix stamped 2 s later, mid-Atlantic and over 100 km from every city in the
			// server's table, so both sources come back empty.
			shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, RunCompass.fix(0.5, -30));
			Compass atSea = Robolectric.buildActivity(Compass.class).setup().get();
			RunCompass.lookUpAddress();
			assertEquals(View.INVISIBLE, atSea.findViewById(R.id.tv_address).getVisibility());
			PlatformGeocoder.answer = new Address(Locale.ENGLISH);
			PlatformGeocoder.answer.setLocality("Atlantic Ocean");
			// The retry that falls within these 8 s plus lookUpAddress's 2 s finds the platform
			// Geocoder's new answer and shows the field.
			idle(8);
			RunCompass.lookUpAddress();
			assertEquals("Atlantic Ocean", text(atSea, R.id.tv_address));
			assertEquals(View.VISIBLE, atSea.findViewById(R.id.tv_address).getVisibility());
			PlatformGeocoder.answer = new Address(Locale.ENGLISH);
			// An address with no locality leaves the text empty yet still counts as found.
			Compass noLocality = Robolectric.buildActivity(Compass.class).setup().get();
			RunCompass.lookUpAddress();
			assertEquals("", text(noLocality, R.id.tv_address));
			idle(10);
			// No lookup is left queued for any of the three screens after 10 s, so a found address
			// ends the retries, even one without a locality.
			assertEquals(0, RunCompass.background.runAll());
		} finally {
			server.destroy();
		}
	}

	static boolean answers() {
		try (Socket socket = new Socket("localhost", 8088)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void pauseStopsSensorsAndGpsAndStopEndsTheAddressRetries() {
		ActivityController<Compass> controller = RunCompass.start(RABAT_LAT, RABAT_LON);
		assertTrue(shadowOf(sensors).hasListener(controller.get()));
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(controller.get()));
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		controller.stop();
		// 2 s after resume is when the first lookup would be queued; stopping first leaves nothing
		// for the background executor.
		idle(2);
		assertEquals(0, RunCompass.background.runAll());
	}
}

/*
 * Turns accelerometer and magnetometer readings into a heading and rotates a compass face and a
 * qibla arrow on screen to match. The location comes from a GpsHelper fix or location callback,
 * once fine location permission is granted, and is stored in the shared latitude and longitude
 * fields. The sensor handler reads those fields, so nothing rotates until a fix arrives. A
 * repeating handler task looks up the street address in the background until one is found. When
 * the heading lines up with the qibla bearing, the screen changes its arrow image and text colour
 * and beeps or vibrates, depending on the saved sound mode.
 */
package ma.compassqibla;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Compass extends Activity implements
		SensorEventListener, GpsHelper.LocationChangedListener {
	ImageView img_compass_arrow;
	/**
	 * Most recent heading in degrees from northdegree(); the rotation and match checks all read
	 * it.
	 */
	float lastDegree = 0.0f;
	
	double newDegree=0.0;
	DecimalFormat df = new DecimalFormat("0.0");
	
	private ImageView img_layer,img_layer_vert;
	RelativeLayout layout_layer_jaun;
	private Vibrator vibr;
	private long[] pattern ;
	Context context;
	private TextView txtv_degree;
	private NumberFormat fnumbr1, fnumbr9;
	/**
	 * Angle where the last arrow animation ended, so the next animation starts from there and does
	 * not jump.
	 */
	private float currentDegree = 0f;
	/**
	 * End angle of the last face rotation, which is the negated heading.
	 */
	private float currentDegree_layer = 0f;
	TextView tv_qibla_deg_ville,tv_qibla_lat,tv_qibla_lon;
	TextView txt_degree;
	Typeface face ;
	private RotateAnimation ra_layer;
	MediaPlayer beep;
	private TextView tv_adress;
	private	GpsHelper gps ;
	Address adresse;
	Geocoder localGeocoder;
	private LocationManager locationManager;
	/**
	 * A value of 0 for both means no fix yet; display and rotation are skipped until a location
	 * arrives.
	 */
	double longitude = 0, latitude = 0;
	Address myAddresse =null;
	boolean waiting_Geo=false;
	boolean is_GPS=false;
	boolean permission_asked=false;
	/**
	 * True while the heading matches the qibla, so the beep or vibration fires once on entering
	 * the match and not on every sensor event.
	 */
	private boolean is_vert=false;
	protected int compass_arrow_vert=R.drawable.compass_arrow_vert;	
	protected int compass_layer_vert=R.drawable.compass_layer_vert;
	protected int border_deg_vert=R.drawable.border_deg_vert;
	private long lastUpdate = 0; // timer for compass object needle
	protected boolean is_animation_end=true;
	private long lastUpdate_degree; // timer for degree numbers
	private long lastUpdate_layer=0; // timer for compass face
	private AlertDialog.Builder builder;
	Location localLocation = new Location("");
	Location localhere = new Location("");
	private Handler handler;
	private Runnable runnableCode;
	private int sound_type;
	 AdmobInterstitial adsInterstitial;
	private ImageButton btn_qibla_sound;

	@Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compass);
		context=this;
		fnumbr9 = NumberFormat.getInstance(Locale.FRENCH);
		fnumbr9.setMaximumFractionDigits(9);
		fnumbr1 = NumberFormat.getInstance(Locale.FRENCH);
		fnumbr1.setMaximumFractionDigits(1);
		tv_qibla_deg_ville = findViewById(R.id.tv_qibla_deg_ville);
		tv_qibla_lat = findViewById(R.id.tv_qibla_lat);
		tv_qibla_lon = findViewById(R.id.tv_qibla_long);
		
		
		
		beep= MediaPlayer.create(this,R.raw.beep_qibla);
		 vibr = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Start without a delay
		// Each element then alternates between vibrate, sleep, vibrate, sleep...
         pattern = new long[] { 0, 100 };
        
		face = Typeface.createFromAsset(getAssets(), "digital_7mi.ttf");
		layout_layer_jaun=findViewById(R.id.layout_layer_jaun);
		img_compass_arrow = findViewById(R.id.image_qibla);
		img_layer = findViewById(R.id.img_layer);
		img_layer_vert = findViewById(R.id.img_layer_vert);
		txtv_degree = findViewById(R.id.txtv_degree);
		txtv_degree.setTypeface(face);
		
		ImageButton btn_info=findViewById(R.id.btn_info_qibla_message);
		btn_info.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(Compass.this,
						dialog_info.class));
			}
		});
		ImageButton btn_qibla_show_map=findViewById(R.id.imgbtn_showmap_qibla);
		btn_qibla_show_map.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Compass.this, QiblaOnMap.class);
				intent.putExtra("user_latitude", latitude);
				intent.putExtra("user_longitude", longitude);
				context.startActivity(intent);
				adsInterstitial.Show();
			}
		});
		
		//****************QIBLA MODE SOUND********BEGIN************************/
		
		btn_qibla_sound=findViewById(R.id.btn_qibla_sound);
		btn_qibla_sound.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cycles through the three modes: from 2 (mute), 3 % 3 gives 0 (sound).
				sound_type++;
				sound_type=sound_type%3;	
				soundType(sound_type);
				
			}
		});	
		// Restores the saved mode; soundType() also writes it back to preferences.
		sound_type=Prefs.getPrefIntId(R.string.sound_compass_mode);
		soundType(sound_type);		
//****************QIBLA MODE SOUND**********END*************************/	
		
		tv_adress = findViewById(R.id.tv_address);
		tv_adress.setVisibility(View.INVISIBLE);
		// Create Interstitial Ads Object
		adsInterstitial = new AdmobInterstitial(this);
		
	}
	
	// 0: sound, 1: vibrate, 2: mute
	public void soundType(int st){
		// Selects the icon from the sound_type field, not from st; both hold the same value at
		// every call in this class.
		if(sound_type==0){
			btn_qibla_sound.setImageResource(R.drawable.btn_sound);
		}
		if(sound_type==1){
			btn_qibla_sound.setImageResource(R.drawable.btn_vibrate);
		}
		if(sound_type==2){
			btn_qibla_sound.setImageResource(R.drawable.btn_mute);
		}		
		Prefs.setPrefIntId(R.string.sound_compass_mode, st);
	}
	
	/**
	 * Location.distanceBetween fills results[0] with the distance in metres; the bearing slots are
	 * ignored.
	 */
	public float getDistance(double myLat,double myLon, double lat,double lon){
	float[] results = new float[3];
	Location.distanceBetween(myLat, myLon, lat, lon, results);	
			
    return results[0];    
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		checkPermission();
		registerListeners();
		showLatLon();
		 // A new handler and runnable are made on each resume; onStop removes the pending one.
		 handler = new Handler();
		runnableCode = new Runnable() {
			@Override
			public void run() {
				// Keeps launching a lookup every 10 seconds until a lookup has stored an address,
				// then stops reposting.
				if (adresse == null) {
					new excuteGeoCoder().execute();					
					handler.postDelayed(runnableCode, 10000);
				}
			}
		};		
			// The first lookup is delayed 2 seconds, giving checkPermission/initGPS time to
			// provide coordinates.
			handler.postDelayed(runnableCode, 2000);

	}
	
	/**
	 * Only reached once permission is granted. It subscribes this activity for location updates
	 * and seeds the coordinates from the best known location.
	 */
	void initGPS() {
		gps = new GpsHelper(this);
		gps.setmLocationListener(Compass.this);
		gps.start();
		// With GPS off, the user is offered the location settings screen; Cancel just closes the
		// dialog.
		if (gps.isGpsEnable()) {
			final Location loc = gps.getCurrentBestLocation();
			if (loc != null) {
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
			}
		} else {
			
			builder = new AlertDialog.Builder(this);
			builder.setMessage(Utils.getString(R.string.gps_disable_message))
					.setPositiveButton(Utils.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent myIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(myIntent);
						}
					})
					.setNegativeButton(Utils.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int id) {
						}
					});
			builder.create().show();
		}
	}
	/**
	 * Called from every onResume, so the GPS is restarted after each pause once permission exists.
	 */
	public void checkPermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Request code 10 must match the check in onRequestPermissionsResult. It is asked once:
			// its dialog pauses the screen, and onResume calls this again.
			if (!permission_asked)
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					10);
			permission_asked=true;
		} else {
			initGPS();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Starts the GPS only when the single requested permission was granted; a denial leaves
		// the coordinates at 0.
		if (requestCode == 10) {
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initGPS();
			}
		}
	}
	
	/**
	 * Fills the qibla bearing, distance and coordinate labels, formatted with French number
	 * conventions.
	 */
	public void showLatLon() {
		// Does nothing when either coordinate is exactly 0, so a point on the equator or prime
		// meridian is never shown.
		if (latitude != 0&&longitude != 0) {
			double qiblaAngle = QiblaDirectionCalculator
					.getQiblaDirectionFromNorth(latitude, longitude);
			
			
			tv_qibla_deg_ville.setText(Html.fromHtml("<b>Qibla:</b>"
					+ " " + fnumbr1.format(qiblaAngle) + "°" + "  " + "<b>Distance:</b>"
                    + " " +distanceAltLon(latitude, longitude)+" Kms"));
        
		tv_qibla_lat.setText(Html.fromHtml("<b>Lat:</b>"+" "+fnumbr9.format(latitude)+"   "
		        +"("+Utils.getLatitudeInDMS(latitude)+")"));
		tv_qibla_lon.setText(Html.fromHtml("<b>Lon:</b>"+" "+fnumbr9.format(longitude)+"   "
		        +"("+Utils.getLongitudeInDMS(longitude)+")"));
	}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops sensor and GPS updates while hidden; gps stays null if permission was never
		// granted.
		unregisterListeners();
		if ( gps != null ) {		
			gps.stop();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if ( handler != null && runnableCode!=null ) {
			handler.removeCallbacks(runnableCode);
		}
	}
	
	/**
	 * Both sensors are needed, because northdegree() combines the latest reading from each.
	 */
	private void registerListeners() {
		SensorManager sensorManager = (SensorManager) this
				.getSystemService(SENSOR_SERVICE);
		Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor mField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorManager.registerListener(this, mSensor,SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(this, mField,SensorManager.SENSOR_DELAY_GAME);
	}

	private void unregisterListeners() {
		SensorManager sensorManager = (SensorManager) this
				.getSystemService(SENSOR_SERVICE);
		Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor mField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorManager.unregisterListener(this, mSensor);
		sensorManager.unregisterListener(this, mField);
	}
	
	/**
	 * Treats two angles as different only when they are more than half a degree apart across the
	 * 0/360 seam: 359.8 and 0.1 differ by 359.7, so the result is false.
	 */
	public boolean isDeltaDegreeEnough(float deg1, float deg2)
	  {
	    boolean enough = false;
	    // The absolute difference of two headings in 0..360 is below 360, so the % 360 does not
	    // change it.
	    float absoluteDiffer = Math.abs(deg1 - deg2) % 360.00f;
	    if(absoluteDiffer > 0.5f && absoluteDiffer < 359.5f)
	    {
	      enough = true;
	    }

	    return enough;
	  }

	@Override
	public void onSensorChanged(SensorEvent event) {
		// One timestamp drives three independent throttles: the degree text every 1000 ms, the
		// face every 30 ms and the arrow every 200 ms.
		long curTime = System.currentTimeMillis();
		float azimuthInDegrees = (float)(northdegree(event));
		lastDegree =azimuthInDegrees;
		// northdegree() wraps into 0..360, so this guard only trips on a non-finite result.
		if(Math.abs(lastDegree)>360)
			return;

		if (latitude == 0&& longitude==0)
			return;
		// Display Degree Number
		if (curTime - lastUpdate_degree > 1000) {
			lastUpdate_degree = curTime;
			txtv_degree.setText(fnumbr1.format(lastDegree) + "°");
			
		}
		// Rotate Qibla layer
		if (curTime - lastUpdate_layer > 30) {
			// The face turns opposite to the heading, so north on the image keeps pointing north.
			lastUpdate_layer = curTime;
			// Calculate Qibla Angle
			localhere.setLatitude(latitude);
			localhere.setLongitude(longitude);
			final double mQiblah = QiblaDirectionCalculator
					.getQiblaDirectionFromNorth(latitude, longitude);
			// A heading of 100° rotates the face to -100°.
			azimuthInDegrees=-lastDegree;
			 ra_layer = new RotateAnimation(currentDegree_layer,
					azimuthInDegrees, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
			// A 1 ms animation with fill-after works as an instant rotation that stays in place.
			ra_layer.setDuration(1);
			ra_layer.setFillAfter(true);
			if (latitude != 0&& longitude != 0) {
				img_layer.startAnimation(ra_layer);
				img_layer_vert.startAnimation(ra_layer);
				// The fractional parts are dropped before subtracting: heading 94.7 and qibla 94.2
				// give 94 - 94 = 0, which counts as a match.
				int deg_qibla=((int)lastDegree-(int)mQiblah);
              				
				// The match starts only at an integer difference of 0 but ends only above 1, so a
				// difference of exactly 1 keeps the current state and stops flicker.
				if(Math.abs(deg_qibla)==0
						&& !is_vert){	
						is_vert=true;
						layout_layer_jaun.setVisibility(View.INVISIBLE);
						 if(sound_type==0) 
							 beep.start();
						 if(sound_type==1) 
					     vibr.vibrate(pattern, -1); // -1: no repeat
						 runOnUiThread(new Runnable() {
                             public void run() {
                            	 img_compass_arrow.setImageResource(compass_arrow_vert);
                             }
                         });
						 runOnUiThread(new Runnable() {
                             public void run() {
                          	  txtv_degree.setTextColor(getResources().getColor(R.color.color_rest_time_main));
                             }
                         });
				}
				// Leaving the match restores the normal arrow image, the overlay and the text
				// colour.
				if (Math.abs(deg_qibla) > 1 && is_vert) { 
							is_vert=false;								
						layout_layer_jaun.setVisibility(View.VISIBLE);
						runOnUiThread(new Runnable() {
                            public void run() {
                            	img_compass_arrow.setImageResource(R.drawable.compass_arrow_jaun);
                            }
                        });
						runOnUiThread(new Runnable() {
                            public void run() {
                         	  txtv_degree.setTextColor(getResources().getColor(R.color.color_rest_time_main_after));
                            }
                        });
				}				
			}				
			// Stored even when no animation ran, so the next face animation starts from the latest
			// angle.
			currentDegree_layer = azimuthInDegrees;
		}
		// Rotate Compass arrow
		if(curTime - lastUpdate > 200)
		{
			// The arrow angle is qibla minus heading: heading 100° and qibla 94° give -6°, so the
			// arrow sits 6° left of straight up.
			lastUpdate = curTime;
			// Calculate Qibla Angle
			localhere.setLatitude(latitude);
			localhere.setLongitude(longitude);
			final double mQiblah = QiblaDirectionCalculator
					.getQiblaDirectionFromNorth(latitude, longitude);
			azimuthInDegrees=(float)(lastDegree-mQiblah);
			azimuthInDegrees=-azimuthInDegrees;
			RotateAnimation ra = new RotateAnimation(
					currentDegree,
					azimuthInDegrees,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF,
					0.5f);
			// A 200 ms linear animation matches the 200 ms throttle, so each turn ends about when
			// the next one starts.
			ra.setDuration(200);
			ra.setInterpolator(new LinearInterpolator());
			ra.setFillEnabled(true);
			ra.setFillAfter(true);
			if (latitude != 0 && longitude != 0) {
				// A jump of 320° or more, such as from 5° to -354° across the wrap, is skipped
				// instead of spinning the arrow almost a full turn.
				if(Math.abs(currentDegree-azimuthInDegrees)<320) {
				img_compass_arrow.clearAnimation();
				img_compass_arrow.startAnimation(ra);
				}
			}
			// Updated even when the animation was skipped, so the next animation starts from the
			// new angle.
			currentDegree = azimuthInDegrees;

		}
	}
	
	/**
	 * These buffers persist between events: each event refreshes one sensor's vector, and the
	 * rotation matrix combines it with the last vector from the other sensor.
	 */
	private final float[] mGData = new float[3];
    private final float[] mMData = new float[3];
    private final float[] mR = new float[16];
    private final float[] mI = new float[16];
    private final float[] mOrientation = new float[3];

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
	
    /**
     * Returns the device heading in degrees in [0, 360), or 0 for an event from any other sensor.
     */
    public double northdegree(SensorEvent event){
        final int type = event.sensor.getType();
        float[] data = null;

        if (type == Sensor.TYPE_ACCELEROMETER) {
                data = mGData;
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                data = mMData;
        } else {
                return 0;
        }

        // The first three values are copied into the gravity or magnetic buffer chosen above.
        for (int i=0; i<3 ; i++)
                data[i] = event.values[i];             
        
        // The matrix is rebuilt from both buffers and then remapped twice in place before the
        // orientation angles are read.
        SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
        SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_X, SensorManager.AXIS_Z, mR);
        SensorManager.remapCoordinateSystem(mR, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mR);
        SensorManager.getOrientation(mR, mOrientation);
        SensorManager.getInclination(mI);
        final double degree;
        // mOrientation[0] is the azimuth in radians; the factor converts it to degrees in roughly
        // -180..180.
        degree = (mOrientation[0] * 57.2957795f);
        
        // Adds 270 and wraps: an azimuth of -90° gives 180°, and 100° gives 10°.
        return (180 + 90 + degree) % 360.0;
    }
    

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player created in onCreate.
		beep.release();
	}

	@Override
	public void onDisable() {
		
	}

	@Override
	public void onEnable() {
		
	}

	@Override
	public void onLocationChanged(Location location) {
		System.out.println(location.getLatitude()+"xxxx"+location.getLongitude());
		// The sensor handler reads these fields on later events; showLatLon refreshes the labels
		// at once.
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		showLatLon();
	}
	
	/**
	 * Stores its lookup result in the adresse field, not as the task result, which is always null;
	 * the handler loop in onResume checks that field.
	 */
	public class excuteGeoCoder extends AsyncTask<Void, Void, Address> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Address doInBackground(Void... params) {
			// Tries the map lookup first and falls back to the Geocoder, both asking for English
			// results.
			adresse = Utils.getAdressMap(latitude, longitude, "en");
			if (adresse == null) {
				adresse = Utils.getAdressGeoCoder(latitude, longitude, "en");
			}
			return null;
		}
		@Override
		protected void onPostExecute(Address result) {
			super.onPostExecute(result);
			// The label stays hidden until a lookup succeeds, and then shows only the locality.
			if (adresse != null) {
				tv_adress.setVisibility(View.VISIBLE);
				tv_adress.setText(adresse.getLocality());
			}
		}
	}
	// Haversine distance to the Kaaba, in kilometres
	public int distanceAltLon(double myLatitude, double myLongitude) {
		double toKaaba = 0;
		double radius = 6371.0;
		// Uses the Kaaba coordinates from QiblaDirectionCalculator, as the bearing calculation
		// does.
		double kaabaLat = QiblaDirectionCalculator.KAABA_LATITUDE;
		double kaabaLon = QiblaDirectionCalculator.KAABA_LONGITUDE;
		double lat0, lat1, deltaLat, deltaLon;
		lat0 = Math.toRadians(myLatitude);
		lat1 = Math.toRadians(kaabaLat);
		deltaLat = Math.toRadians(kaabaLat - myLatitude);
		deltaLon = Math.toRadians(kaabaLon - myLongitude);
		// a is the squared half-chord between the two points on a sphere of radius 6371 km.
		double a = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2)
				+ Math.cos(lat0) * Math.cos(lat1)
				* Math.sin(deltaLon / 2) * Math.sin(deltaLon / 2);
		// The central angle 2·atan2(√a, √(1−a)), times the radius, gives the great-circle distance
		// in kilometres.
		toKaaba = Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 2 * radius;
		// Rounds up, so 123.2 km is shown as 124.
		return (int) Math.ceil(toKaaba);
	}
		
	
}

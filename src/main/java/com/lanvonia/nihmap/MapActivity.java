/*
 * Main map screen. It builds street labels, building labels and a destination list from fixed
 * map-pixel coordinates, hands them to MapView, and lists the destinations in a spinner whose
 * choice places and centers a target pin. The location button toggles tracking: it starts GPS
 * updates and compass sensors, and shows a cancelable progress dialog with a 20 s timeout. The
 * first accurate location then either centers on the person or, if it falls off the map, ends
 * tracking with a message. stopTracking is the one teardown path, used by the button, the dialogs,
 * onPause and the off-map case.
 */
package com.lanvonia.nihmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.Timer;

public class MapActivity extends Activity implements SensorEventListener, LocationListener, AdapterView.OnItemSelectedListener {    
	/**
	 * Obtained in centerOnPerson only while tracking is off, so a running session keeps the
	 * manager it registered with.
	 */
	private LocationManager locationManager;
	
	// ad bar footer
	private AdView adView;
	
	// Mapview
	private MapView mapView;
	
	// Destinations
	private ArrayList<Destination> destinations = new ArrayList<Destination>();

	// Waiting for the fix when tracking your location (acquiring)
	boolean awaitingFix = false;
	// Current status of tracking
	private boolean tracking = false;
	
	// Progress dialog (waiting for location)
	private ProgressDialog progressDialog;
	
	// Timeout for location acquisition
	Timer timeoutTimer;
	
	// Location button
	private ImageButton locationButton;
	
	// Building labels
	private MapLabels buildingLabels;
	// Street labels
	private MapLabels streetLabels;
	
	// Destination spinner
	private Spinner destinationSpinner;
	
	/**
	 * Short labels are treated as building numbers. "29A" (length 3) becomes "Building 29A" and
	 * "82" becomes "Building 82", while "Clinical Center" stays as given. The stored label is what
	 * the spinner shows.
	 */
	private void addDestination(int x, int y, String label) {
		if (label.length() < 4)
			label = "Building " + label;
		Destination destination = new Destination(this, x, y, label);
		destinations.add(destination);
	}
	
	// Stop location and sensor updates
	final void stopTracking() {
		// Does nothing unless tracking, so callers may use it whether or not a session is on.
		// progressDialog is assigned in the same branch that sets tracking to true, so it is
		// non-null here.
		if (tracking) {
			// Both registrations made in centerOnPerson are undone together, since this activity
			// is the listener for each.
			locationManager.removeUpdates(this);
			sensorManager.unregisterListener(this);
			tracking = false;
			awaitingFix = false;
			// Hide person marker
			mapView.setShowPerson(false);
			// Restores the idle button icon that centerOnPerson swapped in when tracking began.
			locationButton.setImageResource(R.drawable.location_arrow);
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}
	
	// Dialog shown when acquiring location takes too long
	private AlertDialog slowFixDialog;
    /**
     * The dialog is built on first use and then reused, so its buttons and cancel listener are
     * attached only once.
     */
    final void showSlowFixDialog() {
    	if (slowFixDialog != null) {
    		slowFixDialog.show();
    	} else {
	    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    	alertDialogBuilder.setMessage("It is taking very long to acquire location. Remember that GPS only works reliably outdoors.");
	    	alertDialogBuilder.setPositiveButton("Keep trying", new RetryClickListener(this));
	    	alertDialogBuilder.setNegativeButton("Stop", new StopClickListener(this));
	    	slowFixDialog = alertDialogBuilder.create();
	    	slowFixDialog.setOnCancelListener(new SlowFixCancelListener(this));
	    	slowFixDialog.show();
    	}
    }

	/**
	 * Each street label gets x, y, its text and a fourth value handed to MapLabels unchanged. The
	 * same name can appear at several positions: South Dr appears three times.
	 */
	private void populateMapLabels() {
		streetLabels = new MapLabels();
		streetLabels.addLabel(1297, 846, "South Dr", -15.0);
		streetLabels.addLabel(1272, 572, "Wilson Dr", 15.0);
		streetLabels.addLabel(1428, 505, "East Dr", 75.0);
		streetLabels.addLabel(992, 683, "Memorial Dr", 90.0);
		streetLabels.addLabel(1036, 893, "South Dr", 0.0);
		streetLabels.addLabel(1360, 1386, "Center Dr", 0.0);
		streetLabels.addLabel(353, 1124, "Lincoln Dr", 0.0);
		streetLabels.addLabel(364, 406, "Center Dr", -20.0);
		streetLabels.addLabel(239, 790, "South Dr", 8.0);
		streetLabels.addLabel(465, 1090, "Convent Dr", 87.0);
		streetLabels.addLabel(867, 63, "West Cedar Lane", 0.0);
		streetLabels.addLabel(148, 1350, "Rte 187 - Old Georgetown Rd", 93.0);
		streetLabels.addLabel(808, 227, "West Dr", -80.0);
		streetLabels.addLabel(1011, 297, "North Dr", 12.0);
		streetLabels.addLabel(1655, 708, "Rte 355 - Rockville Pike", 92.0);
		streetLabels.addLabel(1670, 1670, "Wisconsin Ave", 90.0);
		streetLabels.addLabel(700, 634, "Clinical Center", 0.0);
		streetLabels.addLabel(1333, 1077, "Gateway", 0.0);
		streetLabels.addLabel(1343, 1101, "Center", 0.0);
		streetLabels.addLabel(1230, 1209, "Natcher Building", 0.0);
		streetLabels.addLabel(1319, 1618, "National Library", 0.0);
		streetLabels.addLabel(1355, 1642, "of Medicine", 0.0);
		streetLabels.addLabel(340, 1215, "MLP6", 0.0);
		streetLabels.addLabel(550, 1212, "MLP8", 0.0);
		streetLabels.addLabel(1240, 1696, "MLP7", 90.0);
		streetLabels.addLabel(565, 769, "MLP9", 90.0);
		streetLabels.addLabel(1367, 202, "MLP10", 10.0);

		// Building numbers use text size 17 and are made visible explicitly. Most share the x of
		// the destination with the same number, with y about six larger.
		buildingLabels = new MapLabels();
		buildingLabels.setTextSize(17.0f);
		buildingLabels.setVisible(true);
		buildingLabels.addLabel(1124, 669, "1");
		buildingLabels.addLabel(1190, 573, "2");
		buildingLabels.addLabel(1188, 776, "3");
		buildingLabels.addLabel(1040, 553, "4");
		buildingLabels.addLabel(1035, 785, "5");
		buildingLabels.addLabel(1296, 454, "6");
		buildingLabels.addLabel(976, 751, "7");
		buildingLabels.addLabel(1121, 808, "8");
		buildingLabels.addLabel(957, 826, "9");
		buildingLabels.addLabel(785, 600, "10");
		buildingLabels.addLabel(964, 1215, "11");
		buildingLabels.addLabel(1007, 1107, "12");
		buildingLabels.addLabel(905, 1061, "13");
		buildingLabels.addLabel(970, 1326, "14");
		buildingLabels.addLabel(935,  174, "15");
		buildingLabels.addLabel(1257, 1061, "16");
		buildingLabels.addLabel(1459,  817, "17");
		buildingLabels.addLabel(1136, 1470, "18");
		buildingLabels.addLabel(1389,  763, "21");
		buildingLabels.addLabel(1123, 1165, "22");
		buildingLabels.addLabel(970, 1436, "28");
		buildingLabels.addLabel(721, 1084, "29");
		buildingLabels.addLabel(580, 1068, "29A");
		buildingLabels.addLabel(656, 968, "30");
		buildingLabels.addLabel(1175, 329, "31");
		buildingLabels.addLabel(1090, 1502, "32");
		buildingLabels.addLabel(1396, 316, "33");
		buildingLabels.addLabel(750, 1203, "34");
		buildingLabels.addLabel(324, 1051, "35");
		buildingLabels.addLabel(339, 916, "37");
		buildingLabels.addLabel(1357, 1543, "38");
		buildingLabels.addLabel(1298, 1677, "38A");
		buildingLabels.addLabel(984, 1538, "T39");
		buildingLabels.addLabel(415, 907, "40");
		buildingLabels.addLabel(1112, 1622, "41");
		buildingLabels.addLabel(1281, 1297, "45");
		buildingLabels.addLabel(711, 1343, "46");
		buildingLabels.addLabel(567, 900, "49");
		buildingLabels.addLabel(1080, 943, "50");
		buildingLabels.addLabel(285, 344, "51");
		buildingLabels.addLabel(321, 606, "60");
		buildingLabels.addLabel(207, 480, "61");
		buildingLabels.addLabel(717, 204, "62");
		buildingLabels.addLabel(381, 351, "63");
		buildingLabels.addLabel(1449, 1286, "64");
		buildingLabels.addLabel(329, 474, "65");
		buildingLabels.addLabel(1461, 1070, "66");
		buildingLabels.addLabel(1522, 503, "67");
		buildingLabels.addLabel(42, 246, "82");	
	}

	/**
	 * The order here is the spinner order: spinner position p maps to destinations.get(p - 1).
	 * Several named places share coordinates with a numbered building, for example Clinical Center
	 * and 10 at (785, 617) and Natcher Building and 45 at (1281, 1291).
	 */
	private void populateDestinations() {
		addDestination(785, 617, "Clinical Center");
		addDestination(1281, 1291, "Natcher Building");
		addDestination(1459, 1064, "Gateway Center");
		addDestination(1357, 1537, "Library of Medicine");
		addDestination(717, 198, "Children's Inn");
		addDestination(1259, 1055, "International House");

		addDestination(1124, 663, "1");
		addDestination(1190, 567, "2");
		addDestination(1188, 770, "3");
		addDestination(1040, 547, "4");
		addDestination(1035, 779, "5");
		addDestination(1296, 448, "6");
		addDestination(976, 745, "7");
		addDestination(1121, 802, "8");
		addDestination(957, 820, "9");
		addDestination(785, 617, "10");
		addDestination(964, 1209, "11");
		addDestination(1013, 1101, "12");
		addDestination(905, 1055, "13");
		addDestination(970, 1320, "14");
		addDestination(935,  168, "15");
		addDestination(1259, 1055, "16");
		addDestination(1459,  811, "17");
		addDestination(1136, 1464, "18");
		addDestination(1389,  757, "21");
		addDestination(1123, 1159, "22");
		addDestination(970, 1430, "28");
		addDestination(721, 1078, "29");
		addDestination(580, 1062, "29A");
		addDestination(656, 962, "30");
		addDestination(1175, 323, "31");
		addDestination(1090, 1496, "32");
		addDestination(1396, 310, "33");
		addDestination(750, 1197, "34");
		addDestination(322, 1045, "35");
		addDestination(339, 910, "37");
		addDestination(1357, 1537, "38");
		addDestination(1297, 1671, "38A");
		addDestination(984, 1532, "T39");
		addDestination(415, 901, "40");
		addDestination(1112, 1616, "41");
		addDestination(1281, 1291, "45");
		addDestination(711, 1337, "46");
		// T46 has a destination but no matching entry in buildingLabels.
		addDestination(791, 1451, "T46");
		addDestination(567, 894, "49");
		addDestination(1080, 937, "50");
		addDestination(285, 338, "51");
		addDestination(319, 597, "60");
		addDestination(207, 474, "61");
		addDestination(717, 198, "62");
		addDestination(381, 345, "63");
		addDestination(1449, 1280, "64");
		addDestination(329, 468, "65");
		addDestination(1459, 1064, "66");
		addDestination(1528, 469, "67");
		addDestination(42, 240, "82");
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Populate data structures
        populateMapLabels();
        setContentView(R.layout.activity_map);
        // Must run before the spinner array is sized from destinations.size().
        populateDestinations();
        
        // Fill in the combo box
        String destinationLabels[] = new String[destinations.size() + 1];
        // Index 0 is a placeholder, so each destination label sits one slot after its list index;
        // onItemSelected undoes this shift.
        destinationLabels[0] = "Choose destination";
        for (int i = 0; i < destinations.size(); ++i)
        	destinationLabels[i + 1] = destinations.get(i).label;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, destinationLabels);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        
        // onItemSelected treats position 0 as no destination, so selecting the placeholder only
        // hides the pin.
        destinationSpinner = (Spinner) findViewById(R.id.spinnerDest);
        // Set the callback on selection
        destinationSpinner.setOnItemSelectedListener(this);
        // Set the adapter
        destinationSpinner.setAdapter(adapter);
    
        // Find location button
        locationButton = (ImageButton) findViewById(R.id.buttonLocation);

        // get map view and set everything in it
        mapView = (MapView)findViewById(R.id.viewMap);
        // onDraw calls draw on both label sets with no null check, so they must be set before the
        // view first draws.
        mapView.setLabels(streetLabels);
        mapView.setBuildingLabels(buildingLabels);
        // Sets the coefficients that setPersonLocation uses. Without this call they stay 0, and
        // every location maps to (0, 0).
        mapView.initTransform();
        
        adView = (AdView) this.findViewById(R.id.adView);
        // The ad request carries a fixed location built in loadAdWithLocation, not the device's.
        loadAdWithLocation();

        // Sensor and location services are obtained when tracking starts
        sensorManager = null;
        // stopTracking does not clear these, so after the first session they keep the last sensor
        // manager and sensors.
        accelerometer = null;
        magnetometer = null;
        locationManager = null;
    }
    
    public void centerOnTarget(View view) {
    	mapView.centerOnTarget();
    }
    
    /**
     * Location button handler acting as a toggle: with tracking off it starts a session, and with
     * tracking on it ends it through stopTracking.
     */
    public void centerOnPerson(View view) {
    	if (!tracking) {
	    	// While tracking, the manager is left as it is, so removeUpdates later targets the
	    	// same manager it registered with.
	    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	}
    	// If GPS is off, nothing new is registered and any tracking under way is stopped.
    	if (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    	{
            Toast.makeText(this, "Please enable GPS location", Toast.LENGTH_LONG ).show(); 
    		stopTracking();
    		return;
    	}
    	
    	if (!tracking) {

    		// Set first so that stopTracking, called from the dialog listeners or onPause, treats
    		// the session as active.
    		tracking = true;
    		// GPS updates arrive at most every 3000 ms with no minimum distance and are delivered
    		// to onLocationChanged.
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
            
    		// Initialize compass sensors
            sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // Both sensors report to onSensorChanged at UI rate; the marker can only rotate once
            // each sensor has reported at least once.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
            
            // Show progress dialog
	    	awaitingFix = true;
	    	locationButton.setImageResource(R.drawable.location_arrow_on);	
	    	// Indeterminate and cancelable. Canceling runs AcquireCancelListener, which stops
	    	// tracking and cancels timeoutTimer.
	    	progressDialog = ProgressDialog.show(
	    			this, "", "Acquiring location.\nPlease wait...", true, true, new AcquireCancelListener(this));
	    	
	    	// Schedule timeout
	    	timeoutTimer = new Timer();
	    	// Each session gets a fresh Timer, and AcquireTimeoutTask runs after 20000 ms unless
	    	// the timer is canceled first.
	    	timeoutTimer.schedule(new AcquireTimeoutTask(this), 20000);

    	} else {
    		// Already tracking: turn it off
    		stopTracking();
    	}

    }
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Frees the map, pin and person bitmaps; MapView stops drawing once its map bitmap is
    	// null.
    	mapView.recycleBitmaps();
    }
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// Leaving the foreground ends any session, so GPS and sensor listeners do not stay
    	// registered.
    	stopTracking();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

	// Compass
    Sensor accelerometer;
    Sensor magnetometer;
    
    private SensorManager sensorManager;
    
    /**
     * The latest accelerometer and magnetometer readings; each stays null until its sensor first
     * reports.
     */
    private float[] gravity;
    private float[] geomagnetic;
	/**
	 * Preallocated outputs reused for every sensor event instead of allocating new arrays per
	 * event.
	 */
	private float orientation[] = new float[3];
	private float rotationMatrix[] = new float[9];
    private float inclinationMatrix[] = new float[9];
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// The values are cloned so each stored reading is a copy owned by this activity.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            gravity = event.values.clone();
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            geomagnetic = event.values.clone();
		// Each event updates only one of the two readings, which is then combined with the last
		// value of the other.
		if (gravity != null && geomagnetic != null) {
			// Returns false when no rotation can be built from the two readings; the marker then
			// keeps its previous direction.
			boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravity, geomagnetic);
			if (success) {
				SensorManager.getOrientation(rotationMatrix, orientation);
				// Azimuth in degrees
				float azimuth = (float) Math.toDegrees(orientation[0]);
	    		mapView.setUserDirection(azimuth);
			}
			// Redraws whenever both readings exist, whether or not the direction changed.
			mapView.invalidate();
		}
	}

    @Override
    public void onLocationChanged(Location location) {
    	// Locations whose reported accuracy radius exceeds 50 m are ignored entirely: the marker
    	// does not move and awaitingFix stays set.
    	if (location.getAccuracy() <= 50) {
	    	// Transform coordinates to map domain and display
	        mapView.setPersonLocation(location.getLatitude(), location.getLongitude());
	        mapView.invalidate();
	        
	        // Show marker and center
	        if (awaitingFix) {
	        	// Guarded because the dialog may already be closed.
	        	if (progressDialog.isShowing())
	        		progressDialog.dismiss();
	        	// Checks the position just transformed against the map bitmap bounds. An off-map
	        	// result ends the session only while awaitingFix is set; later off-map updates
	        	// just move the marker.
	        	if (!mapView.isPersonOnMap()) {
	        		// Prompt location outside campus and disable locator.
	        		stopTracking();
	        		// Built fresh each time; its Close button goes to OutsideCampusCloseListener.
	        		AlertDialog.Builder outsideCampusDialogBuilder = new AlertDialog.Builder(this);
	        		outsideCampusDialogBuilder.setMessage("It appears that you are outside NIH Bethesda campus.");
	        		outsideCampusDialogBuilder.setNeutralButton("Close", new OutsideCampusCloseListener(this));
	        		outsideCampusDialogBuilder.create().show();
	        	} else {
	        		// Show the person marker and center on it
	        		mapView.setShowPerson(true);
	        		// Only the first accepted location recenters the map. Clearing awaitingFix
	        		// next means later updates move the marker without moving the map.
	        		mapView.centerOnPerson();
	        		awaitingFix = false;
	        	}
	        }
    	}
	}

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }
    
    @Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Position 0 is the placeholder label: the pin is hidden and the map stays where it is.
		if (pos == 0) {
			mapView.setShowTarget(false);
		} else {
			// Positions are shifted by one. Position 3 maps to destinations.get(2), Gateway Center
			// at (1459, 1064), which is then set as the target, shown and centered.
			Destination destination = destinations.get(pos - 1);
			mapView.setTarget(destination.x, destination.y);
			mapView.setShowTarget(true);
			mapView.centerOnTarget();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) { }

	public void showMapLegend(View view) {
		// Opens MapLegendActivity over this screen.
		Intent intent = new Intent(this, MapLegendActivity.class);
		startActivity(intent);
	}
	
	public void showVisitorInfo(View view) {
		// Opens VisitorInfoActivity, which shows the bundled visitor page.
		Intent intent = new Intent(this, VisitorInfoActivity.class);
		startActivity(intent);
	}
    
	private void loadAdWithLocation() {
        AdRequest adRequest = new AdRequest();
        adRequest.a(AdRequest.a_3);
        // Approximate campus location for the ad request
        Location l = new Location("Me");
        // A fixed point built here, so the request never waits on, or reveals, the device's own
        // position.
        l.setLatitude(39.0);
        l.setLongitude(-77.1);
        adRequest.setLocation(l);
        adView.loadAd(adRequest);
	}
}

/*
 * Shows a map with one marker at the user's stored location and one at the driver's, and moves the
 * driver marker when local broadcasts with new coordinates arrive. Start positions come from
 * SharedPreferences: the user's from "user_info" and the driver's from "driver_info", each
 * defaulting to "0.0". setUpMapIfNeeded gets the GoogleMap from onCreate or onResume, and setUpMap
 * adds both markers. The receiver and both buttons use mMap and those markers, so they rely on
 * that setup having succeeded.
 */
package com.jaldetec.customers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.jaldetec.customers.utils.GPSTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks{
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title.
     */
    private CharSequence mTitle;
    private Toolbar toolbar;

    private GoogleMap mMap;
    private Marker myMarker;
    private Marker driverMarker;
    private Button myPositionButton;
    private Button driverPositionButton;
    private String driverId;
    /**
     * Kept as strings and parsed on each use, as they arrive from prefs or broadcast extras.
     */
    private String driverLat;
    private String driverLng;
    private double myLng;
    private double myLat;
    private BroadcastReceiver driverLocationGcmReceiver;
    private String orderId;
    private String token;
    private LocationManager mLocationManager;
    private PendingIntent mLocationListeners;
    private GPSTracker gpsTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);



        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        gpsTracker = new GPSTracker(this);


        SharedPreferences uPref = getSharedPreferences("user_info", MODE_PRIVATE);
        String email = uPref.getString("email", "");
        String phone = uPref.getString("phone", "");
        // Stored values must be decimal strings; a missing key gives "0.0", i.e. 0.0, and a
        // non-numeric value throws NumberFormatException.
        myLat = Double.parseDouble(uPref.getString("lat", "0.0"));
        myLng = Double.parseDouble(uPref.getString("lng", "0.0"));
        Log.d("jaldetec", "email: " + email + ", phone: " + phone + ", lat: " + myLat + ", lng: " + myLng);
        SharedPreferences pref = getSharedPreferences("order_info", MODE_PRIVATE);
        orderId = pref.getString("active_orderId", "");
        driverId = getSharedPreferences("order_info_"+orderId, MODE_PRIVATE).getString("driver", "");
        SharedPreferences sPref = getSharedPreferences("driver_info", MODE_PRIVATE);
        // The values read from driver_info are the ones used at startup.
        driverId = sPref.getString("driverId", "");
        driverLat = sPref.getString("com.jaldetec.customer.service.DRIVER_LAT", "0.0");
        driverLng = sPref.getString("com.jaldetec.customer.service.DRIVER_LNG", "0.0");

        // Handle Toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        // Set the title to toolbar
        toolbar.setTitle("Posisi Driver");

        toolbar.getMenu().clear();

        // Set the support Action Bar/

        setSupportActionBar(toolbar);

        // Called before the receiver and buttons are set up, so the markers exist by the time they
        // can fire.
        setUpMapIfNeeded();

        // Set up the drawer.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // The broadcast must carry both coordinates as decimal strings, e.g. "1.5" and "2.5"
        // become LatLng(1.5, 2.5). A missing extra makes parseDouble throw. The camera jumps to
        // zoom 14 and the driver marker follows.
        driverLocationGcmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                driverId = intent.getStringExtra("com.jaldetec.customer.service.DRIVER_ID");
                driverLat = intent.getStringExtra("com.jaldetec.customer.service.DRIVER_LAT");
                driverLng = intent.getStringExtra("com.jaldetec.customer.service.DRIVER_LNG");
                Log.d("jaldetec", "onReceive " + driverLat + ", " + driverLng);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(driverLat), Double.parseDouble(driverLng)), 14));
                driverMarker.setPosition(new LatLng(Double.parseDouble(driverLat), Double.parseDouble(driverLng)));
            }
        };

        myPositionButton = (Button) findViewById(R.id.maps_my_position_button);
        driverPositionButton = (Button) findViewById(R.id.maps_driver_position_button);

        myPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the coordinates read in onCreate.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLat, myLng), 14));
                myMarker.setPosition(new LatLng(myLat, myLng));
            }
        });

        driverPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the driver coordinates last read from prefs or from a broadcast.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(driverLat), Double.parseDouble(driverLng)), 14));
                driverMarker.setPosition(new LatLng(Double.parseDouble(driverLat), Double.parseDouble(driverLng)));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the activity is started; the action must match the sender's.
        LocalBroadcastManager.getInstance(this).registerReceiver(driverLocationGcmReceiver, new IntentFilter("com.jaldetec.customer.service.TRACKING_RESULT"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(driverLocationGcmReceiver);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries getting the map in case it was not ready in onCreate.
        setUpMapIfNeeded();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {

    }

    private void setUpMapIfNeeded() {
        // getMap() can return null before the map is ready. In that case no markers are added, and
        // the next onResume tries again.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();

            }
        }
    }

    private void setUpMap() {

        double lat = gpsTracker.getLatitude();
        double lng = gpsTracker.getLongitude();
        Log.d("jaldetec", ""+lat);
        Log.d("jaldetec", ""+lng);
        // The camera starts on the stored user position at zoom 14.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLat, myLng), 14));
        myMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(myLat, myLng)).title("Posisi Saya"));
        myMarker.showInfoWindow();
        driverMarker = mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(driverLat), Double.parseDouble(driverLng))).title("Posisi Driver"));
        // The map shows one info window at a time, so opening the driver's last leaves its title
        // visible.
        driverMarker.showInfoWindow();
    }
}

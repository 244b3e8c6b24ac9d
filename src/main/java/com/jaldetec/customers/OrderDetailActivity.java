/*
 * Shows the details of the customer's active order. onCreate reads the active order id from the
 * order_info preferences, the driver's details from driver_info, and the order's own fields from a
 * preferences file named after that id, then fills the text views and loads the driver photo. It
 * then finds the embedded map fragment and, once it gives a map, centres it on the stored pickup
 * coordinates with a marker. The pickup latitude and longitude pass from onCreate to setUpMap
 * through the fromLat and fromLng fields, so they must be set before setUpMapIfNeeded runs.
 */
package com.jaldetec.customers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaldetec.customers.utils.Constants;
import com.jaldetec.customers.utils.GPSTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

public class OrderDetailActivity extends AppCompatActivity {
    private ImageView imageView;
    private TextView nameTextView, genderTextView, fromTextView, fromDetailTextView,
            toTextView, toDetailTextView, distanceTextView, priceTextView, phoneTextView;
    private ProgressBar confirmProgressBar;
    private Toolbar toolbar;
    private SharedPreferences sPref, sharedPreferences;
    private String name, phone, picture, gender, orderId;
    /**
     * Pickup coordinates as the stored strings, copied here in onCreate so setUpMap can read them;
     * empty when the order file lacks them.
     */
    private String fromLat, fromLng;
    private double lat, lng;
    /**
     * Assigned by setUpMapIfNeeded; stays null if the fragment returns no map.
     */
    private GoogleMap mMap;
    private GPSTracker gpsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        gpsTracker = new GPSTracker(this);
        //Toolbar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("Detail Order");
        toolbar.getMenu().clear();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //End Toolbar

        imageView = (ImageView) findViewById(R.id.order_detail_driver_imageView);
        nameTextView = (TextView) findViewById(R.id.order_detail_name_textView);
        genderTextView = (TextView) findViewById(R.id.order_detail_gender_textView);
        fromTextView = (TextView) findViewById(R.id.order_detail_from_TextView);
        fromDetailTextView = (TextView) findViewById(R.id.order_detail_from_detail_editText);
        toTextView = (TextView) findViewById(R.id.order_detail_to_TextView);
        toDetailTextView = (TextView) findViewById(R.id.order_detail_to_detail_TextView);
        distanceTextView = (TextView) findViewById(R.id.order_detail_distance_textView);
        priceTextView = (TextView) findViewById(R.id.order_detail_price_textView);
        phoneTextView = (TextView) findViewById(R.id.order_detail_phone_textView);


        sPref = getSharedPreferences("order_info", Context.MODE_PRIVATE);
        // The default is the orderId field, still null at this point, so with no stored active id
        // the file opened below is named order_info_null.
        orderId = sPref.getString("active_orderId", orderId);


        SharedPreferences prefs = getSharedPreferences("driver_info", Context.MODE_PRIVATE);
        gender = prefs.getString("gender", "");
        name = prefs.getString("name", "");
        picture = prefs.getString("picture", "");
        phone = prefs.getString("phone", "");

        // Each order has its own preferences file keyed by its id; for example an active id of 42
        // opens order_info_42.
        sharedPreferences = getSharedPreferences("order_info_" + orderId, Context.MODE_PRIVATE);


        // Replaces the id with the one stored inside that file, or an empty string if the file
        // holds none.
        orderId = sharedPreferences.getString("orderId", "");

        String service = sharedPreferences.getString("service", "");
        String status = sharedPreferences.getString("status", "");
        String paymentStatus = sharedPreferences.getString("paymentStatus", "");
        String paymentType = sharedPreferences.getString("paymentType", "");
        String price = sharedPreferences.getString("price", "");
        String fromLat = sharedPreferences.getString("fromLat", "");
        this.fromLat = fromLat;
        String fromLng = sharedPreferences.getString("fromLng", "");
        this.fromLng = fromLng;
        String toLat = sharedPreferences.getString("toLat", "");
        String toLng = sharedPreferences.getString("toLng", "");
        String location = sharedPreferences.getString("location", "");
        String locationDetail = sharedPreferences.getString("locationDetail", "");
        String locationTo = sharedPreferences.getString("locationTo", "");
        String locationDetailTo = sharedPreferences.getString("locationDetailTo", "");
        String distance = sharedPreferences.getString("distance", "");
        String sent = sharedPreferences.getString("sent", "");
        String sentToPartner = sharedPreferences.getString("sentToPartner", "");

        Log.d("jaldetec", "fromlat " + fromLat);
        Log.d("jaldetec", "fromLng " + fromLng);
        Log.d("jaldetec", "fromLng " + status);

        nameTextView.setText(name);
        // Only the code "m" shows "pria"; any other value, including an empty one, shows "wanita".
        genderTextView.setText(gender.equals("m") ? "pria" : "wanita");
        phoneTextView.setText(phone);
        // The stored picture is a path appended to Constants.rootUrl; fit() sizes the image to the
        // view and centerCrop() fills it, cropping what overflows.
        Picasso.with(this).load(Constants.rootUrl + picture).centerCrop().fit().into(imageView);
        fromTextView.setText("Dari : " + location);
        fromDetailTextView.setText(locationDetail);
        toTextView.setText("Ke: " + locationTo);
        toDetailTextView.setText(locationDetailTo);
        distanceTextView.setText(distance + " km");
        // For example a stored price of 25000 shows as "Rp 25000,-" and a distance of 3.5 as "3.5
        // km"; a missing value leaves only the surrounding text.
        priceTextView.setText("Rp " + price + ",-");

        // Must run after fromLat and fromLng are assigned above, since setUpMap reads those
        // fields.
        setUpMapIfNeeded();

        confirmProgressBar = (ProgressBar) findViewById(R.id.confirm_progressBar);

    }

    private void setUpMapIfNeeded() {
        if (mMap == null) {
            // getMap() can return null when no map is available yet; mMap then stays null and no
            // listener or marker is added.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.order_detail_map_fragment)).getMap();
            if (mMap != null) {
                // A tap anywhere on the map opens MapsActivity; no order data is put into the
                // intent.
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        Intent intent = new Intent(OrderDetailActivity.this, MapsActivity.class);
                        startActivity(intent);
                    }
                });
                setUpMap();
            }

        }
    }

    private void setUpMap() {
        // A missing coordinate is read as ""; the map then gets no pickup marker.
        if (fromLat.isEmpty() || fromLng.isEmpty()) {
            return;
        }
        // Text that is not a number makes parseDouble throw NumberFormatException.
        double lat = Double.parseDouble(fromLat);
        double lng = Double.parseDouble(fromLng);

        Log.d("jaldetec", "" + lat);
        Log.d("jaldetec", "" + lng);
        // Zoom level 12 centres the camera on the pickup point before the marker is added.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 12f));
        Marker mLocationMarker = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(lat, lng))
                .title("Lokasi pelanggan"));
        // Opens the marker's info window at once, so its title shows without a tap.
        mLocationMarker.showInfoWindow();


    }
}

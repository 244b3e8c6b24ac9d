/*
 * Lets a customer pick pickup and drop-off points, prices the trip and places an order through the
 * backend. On create, a five-second countdown polls GPSTracker each second; when it ends with a
 * nonzero position, it centres the map there and posts a nearby-drivers request that adds one
 * marker per driver. Picking the destination triggers a Google Directions query from the stored
 * pickup to the drop-off. The summed leg distance is sent to the price endpoint, which fills the
 * price fields and enables the order button, and the order button then posts every stored
 * coordinate, price field and the distance. The pickup has to be picked first, because the
 * directions query is built only when the destination returns.
 */
package com.jaldetec.customers;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jaldetec.customers.utils.Constants;
import com.jaldetec.customers.utils.GPSTracker;
import com.jaldetec.customers.utils.UserPreferences;
import com.jaldetec.customers.utils.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends ActionBarActivity {
    private GPSTracker locationTracker;

    /**
     * Request codes for PickLocationActivity, which onActivityResult tells apart.
     */
    private static final int PICK_FROM_LOCATION = 1;
    private static final int PICK_TO_LOCATION = 2;

    /**
     * Values of the location_type result extra; they share numbers with the request codes but are
     * compared separately.
     */
    private static final int USE_CURRENT_LOCATION = 1;
    private static final int USE_SELECTED_LOCATION = 2;


    /**
     * Pickup and drop-off coordinates, set in onActivityResult and sent with both the directions
     * query and the order.
     */
    private double fromLat;
    private double fromLng;
    private double toLat;
    private double toLng;
    /**
     * Route length in metres, summed from the directions reply and sent as kilometres by dividing
     * by 1000.0.
     */
    private int distance;
    /**
     * Strings copied from the price reply and sent back unchanged with the order; they stay null
     * until that reply has been parsed.
     */
    private String price;
    private String priceFirst;
    private String priceNext;
    private String distanceFirst;
    private String distanceNext;


    private EditText fromAutoComplete;
    private EditText fromDetailEditText;
    private AutoCompleteTextView toAutoComplete;

    private Button orderButton;
    private TextView resultTextView;

    private JsonObjectRequest measureDistanceRequest;
    private StringRequest calculateRequest;

    /**
     * Last known device position. The countdown sets it when it ends with a nonzero position, and
     * the getParams of the price and nearby-drivers requests overwrite it. It is passed to the
     * picker and used when the picker returns USE_CURRENT_LOCATION.
     */
    private double lat;
    private double lng;
    private GoogleMap map;

    /**
     * Keeps checkAndFindLocation from starting a second countdown; it is cleared when a countdown
     * ends with no usable provider.
     */
    private boolean isTimerRun;
    private LocationDetectTimer timer;
    private String location;
    private String locationDetail;

    /**
     * These callbacks only log, because positions are read by polling GPSTracker from the
     * countdown instead.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            Log.d("jaldetec", "location changed to :" + location.getLatitude() + "," + location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

            Log.d("jaldetec", "location status changed :" + provider + ", status:" + status);

        }

        @Override
        public void onProviderEnabled(String provider) {

            Log.d("jaldetec", "location provider enabled :" + provider);

        }

        @Override
        public void onProviderDisabled(String provider) {

            Log.d("jaldetec", "location provider disabled :" + provider);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_ride);

        // The tracker gets the logging listener, and onDestroy stops it.
        locationTracker = new GPSTracker(this, locationListener);

        // Map instance that setUpMap and the nearby-drivers reply draw markers on.
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.order_map_fragment)).getMap();
        // Starts the five-second countdown, whose result centres the map and requests nearby
        // drivers.
        checkAndFindLocation();

        fromAutoComplete = (EditText) findViewById(R.id.order_from_editText);
        fromAutoComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderActivity.this, PickLocationActivity.class);
                // The current position is passed so the picker can start from it.
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                startActivityForResult(intent, PICK_FROM_LOCATION);
            }
        });
        fromDetailEditText = (EditText) findViewById(R.id.order_from_detail_editText);

        toAutoComplete = (AutoCompleteTextView) findViewById(R.id.order_to_editText);

        toAutoComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderActivity.this, PickLocationActivity.class);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                startActivityForResult(intent, PICK_TO_LOCATION);
            }
        });

        orderButton = (Button) findViewById(R.id.order_order_button);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                location = fromAutoComplete.getText().toString();
                locationDetail = fromDetailEditText.getText().toString();
                // Both fields are read on click because orderRequest's getParams reads location
                // and locationDetail when Volley sends it. Each click creates a new RequestQueue.
                Volley.newRequestQueue(OrderActivity.this).add(orderRequest);
            }
        });


        resultTextView = (TextView) findViewById(R.id.order_distance_textView);

    }

    @Override
    protected void onDestroy() {
        // Closed before a fix: the detection timer and the location updates stop with the screen.
        if (timer != null) {
            timer.cancel();
        }
        locationTracker.stopUsingGPS();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The price request is rebuilt on every result but queued only from the directions reply,
        // so it runs only after a destination is picked and the distance is known.
        calculateRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-getprice0", new Response.Listener<String>() {
            @Override
            public void onResponse(String encryptedString) {
                String response = Util.decrypt(encryptedString);
                Log.d("jaldetec", "decoded response : " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject message = jsonObject.getJSONObject("message");
                    price = message.getString("price");
                    priceFirst = message.getString("price_first");
                    priceNext = message.getString("price_next");
                    distanceFirst = message.getString("distance_first");
                    distanceNext = message.getString("distance_next");

                    // Appends to the text written by the directions reply, giving for example
                    // "Distance: 12345 with total price" followed by the price.
                    resultTextView.setText(resultTextView.getText().toString() + " with total price " + price);
                    // This is the only place in this class that enables the order button.
                    orderButton.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // When a provider is enabled, lat and lng are refreshed from a new tracker as a
                // side effect on the activity fields; distance is the only trip value sent.
                GPSTracker gpsTracker = new GPSTracker(OrderActivity.this);
                if (gpsTracker.isNetworkEnabled || gpsTracker.isGPSEnabled) {
                    lat = gpsTracker.getLocation().getLatitude();
                    lng = gpsTracker.getLocation().getLongitude();
                }
                Map<String, String> params = new HashMap<String, String>();

                // Converts metres to kilometres; for example, 12345 gives 12.345.
                String distanceInString = "" + distance / 1000.0;
                params.put("distance", distanceInString);


                // Adds the login credentials from UserPreferences to the request body.
                params.putAll(UserPreferences.getPostCredentials(OrderActivity.this));
                Log.d("jaldetec", "distance: " + distanceInString + ", "
                        + UserPreferences.getPostCredentials(OrderActivity.this).get("userid"));

                return params;
            }
        };

        if (requestCode == PICK_FROM_LOCATION) {
            if (resultCode == RESULT_OK) {
                fromAutoComplete.setText(intent.getStringExtra("location_name"));
                fromAutoComplete.setTextColor(Color.GRAY);

                // A missing extra counts as the current location. The else branch is reached only
                // when the extra is present and equals USE_SELECTED_LOCATION, and any other value
                // leaves the old coordinates in place.
                if (intent.getIntExtra("location_type", USE_CURRENT_LOCATION) == USE_CURRENT_LOCATION) {
                    // Uses the activity's last known position, not a value from the picker.
                    fromLat = lat;
                    fromLng = lng;
                } else if (intent.getIntExtra("location_type", USE_SELECTED_LOCATION) == USE_SELECTED_LOCATION) {
                    // Missing coordinates default to 0.
                    fromLat = intent.getDoubleExtra("lat", 0);
                    fromLng = intent.getDoubleExtra("lng", 0);
                }
            }
        } else if (requestCode == PICK_TO_LOCATION) {
            if (resultCode == RESULT_OK) {
                toAutoComplete.setText(intent.getStringExtra("location_name"));
                toAutoComplete.setTextColor(Color.GRAY);

                if (intent.getIntExtra("location_type", USE_CURRENT_LOCATION) == USE_CURRENT_LOCATION) {
                    toLat = lat;
                    toLng = lng;
                } else if (intent.getIntExtra("location_type", USE_SELECTED_LOCATION) == USE_SELECTED_LOCATION) {
                    toLat = intent.getDoubleExtra("lat", 0);
                    toLng = intent.getDoubleExtra("lng", 0);
                }

                // Asks for a driving route without tolls between the stored pickup and the new
                // drop-off, keyed by the browser_key string resource. Picking the pickup
                // afterwards does not run this query again.
                String url = Constants.googleDirectionApiUrl + "json?mode=driving&avoid=tolls&key=" + getString(R.string.browser_key) + "&origin=" + fromLat + "," + fromLng + "&destination=" + toLat + "," + toLng;
                Log.d("jaldetec", "url: " + url);

                measureDistanceRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d("jaldetec", "json: " + jsonObject.toString());

                        try {
                            // Reset so that a repeated destination pick does not add to the
                            // previous total.
                            distance = 0;
                            JSONArray routes = jsonObject.getJSONArray("routes");
                            // Only the first route is used. An empty routes array throws
                            // JSONException, so the price request is never queued.
                            JSONArray legs = routes.getJSONObject(0).getJSONArray("legs");
                            for (int i = 0; i < legs.length(); i++) {
                                JSONObject legObj = legs.getJSONObject(i);
                                // Each leg's distance.value is in metres; for example, legs of
                                // 4000 and 8345 give 12345.
                                distance += legObj.getJSONObject("distance").getInt("value");
                            }
                            resultTextView.setText("Distance: " + distance);

                            // The price request is chained only after distance holds the new
                            // total.
                            Volley.newRequestQueue(OrderActivity.this).add(calculateRequest);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });

                Volley.newRequestQueue(this).add(measureDistanceRequest);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_from_to, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }




    public void checkAndFindLocation(){
        Log.d("jaldetec", "check location....");

        // Skipped when a countdown is already running.
        if(!isTimerRun)
        {
            // Five seconds in total, with a tick every second.
            timer= new LocationDetectTimer(5000,1000);
            timer.start();
            isTimerRun=true;
        }
    }

    // map code
    private void setUpMap() {
        double newLat=locationTracker.getLatitude();
        double newLng=locationTracker.getLongitude();
        Log.d("jaldetec", ""+newLat);
        Log.d("jaldetec", ""+newLng);

        // Zoom level 14, centred on the tracker's current position.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationTracker.getLatitude(), locationTracker.getLongitude()), 14));

        map.addMarker(new MarkerOptions().position(new LatLng(newLat,newLng)).title("Marker"));
    }


    class LocationDetectTimer extends CountDownTimer {

        long detik;
        long interval;

        public LocationDetectTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.detik=millisInFuture;
            this.interval=countDownInterval;
        }

        @Override
        public void onFinish() {
            // Polls one last time before deciding.
            locationTracker.getLocation();
            Log.d("jaldetec", "counting finished:+ location:"+ locationTracker.getLatitude()+","+ locationTracker.getLongitude());

            // With no usable provider, the flag is cleared so that checkAndFindLocation can start
            // a new countdown later.
            if(! locationTracker.canGetLocation())
            {
                Log.d("jaldetec", "can't GET LOCATION");
                isTimerRun=false;
            }

            else if(locationTracker.getLatitude() == 0 || locationTracker.getLongitude() == 0)
            {
                // A zero latitude or longitude is treated as no position yet, so the provider is
                // switched and a fresh five-second countdown starts. It is stored in timer so that
                // onDestroy cancels the newest one.
                cancel();
                locationTracker.switchToNetworkOrPassiveProvider();
                timer= new LocationDetectTimer(5000,1000);
                timer.start();
                isTimerRun=true;
            }
            else
            {
                // A usable position is stored, the map is centred on it and the nearby-drivers
                // request is posted. Tracking then stops, so lat and lng later change only through
                // the requests' getParams.
                lat=locationTracker.getLatitude();
                lng=locationTracker.getLongitude();
                setUpMap();
                Volley.newRequestQueue(OrderActivity.this).add(postDriversNearbyRequest);
                locationTracker.stopTracking();
            }

        }

        @Override
        public void onTick(long millisUntilFinished) {
            // This counter starts at the total milliseconds and drops by one per tick, clamped at
            // zero; it feeds only the log line.
            detik--;
            if(detik<0)detik=0;

            locationTracker.getLocation();
            Log.d("jaldetec", "counting:" +detik+" location:"+ locationTracker.getLatitude()+","+ locationTracker.getLongitude());
        }
    }


    /**
     * Built when the activity is constructed, but getParams runs at send time, so it reads the lat
     * and lng the countdown just stored unless a fresh tracker reading replaces them.
     */
    StringRequest postDriversNearbyRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-drivernearby", new Response.Listener<String>() {
        @Override
        public void onResponse(String encryptedString) {
            String response = Util.decrypt(encryptedString);
            Log.d("jaldetec", "decoded response : " + response);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // message is an array of drivers with lat and lng as strings, and each driver
                // becomes a marker titled with its name.
                JSONArray drivers = jsonObject.getJSONArray("message");
                for (int i = 0; i < drivers.length(); i++) {
                    JSONObject driver = drivers.getJSONObject(i);
                    String driverLat = driver.getString("lat");
                    String driverLng = driver.getString("lng");
                    String name = driver.getString("name");
                    Double latDouble = Double.parseDouble(driverLat);
                    Double lngDouble = Double.parseDouble(driverLng);
                    Log.d("jaldetec", "adding a marker at " + driverLat + ", " + driverLng);
                    map.addMarker(new MarkerOptions().position(new LatLng(latDouble, lngDouble)).title(name));

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
        }
    }) {
        @Override
        protected Map<String, String> getParams() {
            GPSTracker gpsTracker = new GPSTracker(OrderActivity.this);
            if (gpsTracker.isNetworkEnabled || gpsTracker.isGPSEnabled) {
                lat = gpsTracker.getLocation().getLatitude();
                lng = gpsTracker.getLocation().getLongitude();
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("lat", Double.toString(lat));
            params.put("lng", Double.toString(lng));
            // The search radius is sent as the fixed string 5.
            params.put("radius", "5");

            params.putAll(UserPreferences.getPostCredentials(OrderActivity.this));
            Log.d("jaldetec", "params: " + Double.toString(lat) + ", " + Double.toString(lng) + ", 5 , " + UserPreferences.getPostCredentials(OrderActivity.this).get("userid"));

            return params;
        }
    };

    /**
     * Also built as a field initializer. Its getParams reads the trip fields when the order button
     * queues it, so the price strings are set only if the price reply has already arrived.
     */
    private StringRequest orderRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-order0", new Response.Listener<String>() {
        @Override
        public void onResponse(String encryptedString) {
            String response = Util.decrypt(encryptedString);
            Log.d("jaldetec", "decoded response : " + response);
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject message = jsonObject.getJSONObject("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
        }
    }) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();
            // Same metres-to-kilometres conversion as in the price request.
            String distanceInString = "" + distance / 1000.0;

            params.put("payment_type", "0");
            params.put("payment_status", "0");
            params.put("price", price);
            params.put("lat_from", "" + fromLat);
            params.put("lng_from", "" + fromLng);
            params.put("lat_to", "" + toLat);
            params.put("lng_to", "" + toLng);
            params.put("location", location);
            params.put("location_detail", locationDetail);
            params.put("price_first", priceFirst);
            params.put("price_next", priceNext);
            params.put("distance_first", distanceFirst);
            params.put("distance_next", distanceNext);
            params.put("distance", distanceInString);


            params.put("token", UserPreferences.getPostCredentials(OrderActivity.this).get("token").toString());
            params.put("userid", UserPreferences.getPostCredentials(OrderActivity.this).get("userid").toString());


            // Credentials are added again after token and userid; putAll overwrites those two keys
            // with values from the same source and adds any other credential keys.
            params.putAll(UserPreferences.getPostCredentials(OrderActivity.this));
            Log.d("jaldetec", "distance: " + distanceInString + ", "
                            + UserPreferences.getPostCredentials(OrderActivity.this).get("userid") + ", "
                            + fromLat + ", " + fromLng + ", " + toLat + ", " + toLng + ", "
                            + location + ", " + locationDetail + ", "
                            + price + ", " + priceFirst + ", " + priceNext + ", " + distanceFirst + ", " + distanceNext
            );

            return params;
        }
    };

}

/*
 * Lets the user pick a location and hands it back to the calling activity through setResult.
 * onCreate reads "lat" and "lng" extras, reverse-geocodes them in an AsyncTask and centres the map
 * there. Once a lookup or a place-details response sets isLocationSet, each camera move replaces
 * getAddressTask with a new lookup of the map centre, and a click on the info window returns that
 * point. Typing in the search field filters a places autocomplete list, and picking a suggestion
 * fetches place details with Volley and moves the camera. All the tasks and callbacks share lat,
 * lng, address, isLocationSet and the getAddressTask field.
 */
package com.jaldetec.customers;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jaldetec.customers.adapter.GooglePlacesAutocompleteAdapter;
import com.jaldetec.customers.model.Place;
import com.jaldetec.customers.utils.Constants;
import com.jaldetec.customers.utils.GPSTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PickLocationActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Values of the "location_type" result extra: 1 is sent with only a name, from the
     * current-location row, and 2 is sent with a name plus "lat" and "lng", from the info window.
     */
    private static final int USE_CURRENT_LOCATION = 1;
    private static final int USE_SELECTED_LOCATION = 2;
    /**
     * Intent extra keys read in onCreate; a missing extra reads as 0, which getAddress treats as
     * no location and answers with an empty list.
     */
    private static final String LAT = "lat";
    private static final String LNG = "lng";
    private Toolbar toolbar;
    private LinearLayout currentLocationLayout;
    private TextView currentLocationTextView;
    // Initial reverse-geocoding task for the location passed in the intent
    AsyncTask getAddressTask = new AsyncTask() {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            address = "";
            Log.d("jaldetec", lat + ", " + lng);
            addressTextView.setText("");
            addressProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // getAddress gives an empty list when lat or lng is exactly 0 or the geocoder
                // fails, so the size check leaves address empty in those cases.
                List<Address> addresses = getAddress(lat, lng);
                if (addresses.size() > 0) {
                    // Joins the first two address lines of the first result, giving "line0,
                    // line1", or just "line0" when it has one line.
                    address = addressName(addresses.get(0));
                    isLocationSet = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                address = "";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // An empty address after the background step means nothing was found; the info window
            // then only shows a toast and returns no result.
            if (address.equals("")) {
                address = "Gagal menemukan lokasi. Mohon cek konektivitas Anda";
                customInfoWindow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(PickLocationActivity.this, "Lokasi tidak terdefinisi", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // This listener reads the lat and lng fields at the moment of the click, not the
                // values this task looked up.
                customInfoWindow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("location_type", USE_SELECTED_LOCATION);
                        returnIntent.putExtra("location_name", address);
                        returnIntent.putExtra("lat", lat);
                        returnIntent.putExtra("lng", lng);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                });
            }
            Log.d("jaldetec", "address: " + address);
            addressTextView.setText(address);
            addressProgressBar.setVisibility(View.GONE);
        }
    };

    private GoogleMap map;
    private SupportMapFragment mapFragment;
    private Marker marker;
    private EditText searchEditText;
    private GooglePlacesAutocompleteAdapter googlePlacesAdapter;
    private ListView listView;
    private GPSTracker locationTracker;
    private Place selectedPlace;
    /**
     * Point being looked up and returned: first the intent's values, then each camera target once
     * isLocationSet is true, and the coordinates from a place-details response.
     */
    private double lat, lng;
    /**
     * Copy of the intent's coordinates used by the current-location row; nothing else in this
     * class assigns them, so that row never uses the GPS tracker.
     */
    private double currentLng, currentLat;
    /**
     * address is the text shown in the info window and returned as "location_name"; it is empty
     * while a lookup runs. formattedAddress keeps the last place-details address.
     */
    private String address, formattedAddress;
    private RelativeLayout customInfoWindow;
    private TextView addressTextView;
    private ProgressBar autocompleteProgressBar, addressProgressBar;
    private LatLng clickMarkerLatLng;
    /**
     * Gate for lookups on camera moves: false until a lookup finds an address or a place-details
     * response is parsed, and nothing here sets it back to false.
     */
    private boolean isLocationSet;
    /**
     * Replaced by each suggestion tap; only the latest request is kept here.
     */
    JsonObjectRequest placeDetailRequest;
    /**
     * Passed to GPSTracker; every callback only logs.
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
        setContentView(R.layout.activity_pick_location);
        lat = getIntent().getDoubleExtra(LAT, 0);
        lng = getIntent().getDoubleExtra(LNG, 0);

        // Copied before any camera move can change lat and lng.
        currentLat = lat;
        currentLng = lng;

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("Tentukan lokasi");
        toolbar.getMenu().clear();
        setSupportActionBar(toolbar);

        searchEditText = (EditText) findViewById(R.id.pick_location_search_editText);
        searchEditText.requestFocus();
        customInfoWindow = (RelativeLayout) findViewById(R.id.pick_location_custom_infowindow_layout);
        addressTextView = (TextView) findViewById(R.id.pick_location_address_textView);
        addressProgressBar = (ProgressBar)findViewById(R.id.pick_location_address_progressBar);
        autocompleteProgressBar = (ProgressBar)findViewById(R.id.pick_location_autocomplete_progressBar);


        // The tracker's position is read only by setUpMap.
        locationTracker = new GPSTracker(this, locationListener);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.pick_location_map_fragment);
        map = mapFragment.getMap();



        // A tap only closes the keyboard; it neither moves the camera nor starts a lookup, because
        // the chosen point follows the camera centre.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                hideSoftKeyboard(searchEditText);
            }
        });

        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        // Example: the first lookup finds an address, so isLocationSet becomes true; the user then
        // drags the map, the new target becomes lat and lng, and a new task geocodes it and
        // rebinds the info window. Before that, moves only change the view.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (isLocationSet) {
                    clickMarkerLatLng = cameraPosition.target;
                    lat = clickMarkerLatLng.latitude;
                    lng = clickMarkerLatLng.longitude;
                    Log.d("jaldetec", lat + ", " + lng);
                    getAddressTask = new AsyncTask() {
                        // This lookup's own point and result, so an overlapping lookup can't mix
                        // into them.
                        final double taskLat = lat, taskLng = lng;
                        String found = "";

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // An empty string is the not-found marker; the field is cleared
                            // while the lookup runs.
                            address = "";
                            Log.d("jaldetec", lat + ", " + lng);
                            addressTextView.setText("");
                            addressProgressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected Object doInBackground(Object[] objects) {
                            try {
                                List<Address> addresses = getAddress(taskLat, taskLng);
                                if (addresses.size() > 0) {
                                    found = addressName(addresses.get(0));
                                    isLocationSet = true;
                                }
                            } catch (Exception e) {
                                found = "";
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            // Only the latest lookup shows its result.
                            if (getAddressTask != this) {
                                return;
                            }
                            address = found;
                            if (address.equals("")) {
                                address = "Gagal menemukan lokasi. Mohon cek konektivitas Anda";
                                customInfoWindow.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Toast.makeText(PickLocationActivity.this, "Lokasi tidak terdefinisi", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                customInfoWindow.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Log.d("jaldetec", "selected " + taskLat + ", " + taskLng);
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("location_type", USE_SELECTED_LOCATION);
                                        returnIntent.putExtra("location_name", address);
                                        returnIntent.putExtra("lat", taskLat);
                                        returnIntent.putExtra("lng", taskLng);
                                        setResult(RESULT_OK, returnIntent);
                                        finish();
                                    }
                                });
                            }
                            Log.d("jaldetec", "address: " + address);
                            addressTextView.setText(address);
                            addressProgressBar.setVisibility(View.GONE);
                        }
                    };
                    getAddressTask.execute();
                }
            }
        });
        // onPreExecute shows the bar as well; setting it here shows it before the task is started.
        addressProgressBar.setVisibility(View.VISIBLE);
        getAddressTask.execute();
        // Zoom 15 around the passed point. The camera listener is already registered, so this move
        // reaches onCameraChange, which starts a lookup only if isLocationSet is already true.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard for the search field that took focus above.
        inputMethodManager.toggleSoftInputFromWindow(searchEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        // The map is hidden only while the field has focus and holds text, leaving room for the
        // suggestion list; any other focus change shows it again.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && searchEditText.getText().toString().length() > 0) {
                    mapFragment.getView().setVisibility(View.GONE);
                } else {
                    mapFragment.getView().setVisibility(View.VISIBLE);
                }
            }
        });

        currentLocationTextView = (TextView)findViewById(R.id.pick_location_current_location_textView);
        currentLocationLayout = (LinearLayout)findViewById(R.id.pick_location_current_location_layout);
        // Geocodes currentLat and currentLng, the intent's coordinates. On success it finishes at
        // once with USE_CURRENT_LOCATION and the name only, with no coordinates.
        currentLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                address = getString(R.string.label_current_location);
                getAddress(currentLat, currentLng);
                getAddressTask = new AsyncTask() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        address = "";
                        Log.d("jaldetec", currentLat + ", " + currentLng);
                        addressTextView.setText("");
                        addressProgressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected Object doInBackground(Object[] objects) {
                        try {
                            List<Address> addresses = getAddress(currentLat, currentLng);
                            if (addresses.size() > 0) {
                                address = addressName(addresses.get(0));
                                isLocationSet = true;
                            }
                        } catch (Exception e) {
                            address = "";
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // On failure the activity stays open with a toast, and the info window's
                        // click listener is left as it was.
                        if (address.equals("")) {
                            address = "Gagal menemukan lokasi. Mohon cek konektivitas Anda";
                            Log.d("jaldetec", "address: " + address);
                            Toast.makeText(PickLocationActivity.this, "Lokasi tidak terdefinisi", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("location_type", USE_CURRENT_LOCATION);
                            returnIntent.putExtra("location_name", address);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                        addressTextView.setText(address);
                        addressProgressBar.setVisibility(View.GONE);
                    }
                };
                getAddressTask.execute();
            }
        });

        // The adapter's filter runs on the search text; its items are Place objects, which
        // onItemClick reads.
        googlePlacesAdapter = new GooglePlacesAutocompleteAdapter(this, R.layout.listview_item_location);
        listView = (ListView) findViewById(R.id.pick_location_listView);
        listView.setAdapter(googlePlacesAdapter);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(this);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Shown before every edit; onTextChanged hides it only when the list already has
                // rows at that moment.
                autocompleteProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                googlePlacesAdapter.getFilter().filter(charSequence.toString());
                if (listView.getCount() > 0) {
                    autocompleteProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: clearing the field to "" hides the list, and typing one character shows
                // it.
                if (editable.toString().length() > 0) {
                    listView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.GONE);
                }
            }
        });

    }


    /**
     * Closes the keyboard for the window that holds the given view.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        hideSoftKeyboard(view);
        selectedPlace = (Place) adapterView.getItemAtPosition(position);
        // The request URL is the base URL plus "details/json", with the key and placeid query
        // parameters.
        String url = Constants.googlePlaceApiUrl + "details/json?key=" + getString(R.string.server_key_other) + "&placeid=" + selectedPlace.getPlaceId();
        Log.d("jaldetec", "placeid: " + selectedPlace.getPlaceId());
        // setText fires the TextWatcher, which filters again and makes the list visible because
        // the text is not empty; the list is hidden at the end of this method, after this call.
        searchEditText.setText(selectedPlace.getDescription());
        placeDetailRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                Log.d("jaldetec", "json: " + json.toString());
                try {
                    // The point is read from result.geometry.location. A missing key jumps to the
                    // catch before moveCamera, so the camera stays put and this response does not
                    // set isLocationSet.
                    JSONObject location = json.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
                    lat = location.getDouble("lat");
                    lng = location.getDouble("lng");

                    formattedAddress = json.getJSONObject("result").getString("formatted_address");
                    // address takes the formatted address; addressTextView is not updated here.
                    address = formattedAddress;

                    // Same zoom 15 as the first centring in onCreate.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
                    isLocationSet = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged, and the map and selection stay
                // unchanged.
                error.printStackTrace();
            }
        });

        listView.setVisibility(View.GONE);
        mapFragment.getView().setVisibility(View.VISIBLE);
        // Each tap builds a new Volley queue to send this one request; Volley delivers the
        // listeners on the main thread.
        Volley.newRequestQueue(this).add(placeDetailRequest);
    }


    /**
     * Centres the map on the tracker's position at zoom 15 and drops a marker titled "Marker"
     * there.
     */
    private void setUpMap() {
        double latitude = locationTracker.getLatitude();
        double longitude = locationTracker.getLongitude();
        Log.d("jaldetec", latitude + "");
        Log.d("jaldetec", longitude + "");
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationTracker.getLatitude(),
                locationTracker.getLongitude()), 15));

        map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("Marker"));
    }


    /** The first two lines of an address, or its only line. */
    private static String addressName(Address a) {
        return a.getMaxAddressLineIndex() > 0 ? a.getAddressLine(0) + ", " + a.getAddressLine(1) : a.getAddressLine(0);
    }

    /**
     * Reverse-geocodes one point and returns at most one result. It returns an empty list, never
     * null, when the point is skipped or the lookup throws.
     */
    public List<Address> getAddress(Double lat, Double lng) {
        List<Address> addresses;
        // Either coordinate being exactly 0 counts as unset; for example (0, 106.8) returns an
        // empty list without calling the geocoder.
        if (lat != 0 && lng != 0) {
            try {
                Geocoder geocoder = new Geocoder(this);
                addresses = geocoder.getFromLocation(lat, lng, 1);
                // If the geocoder returns an empty list, get(0) throws, and the catch below leads
                // to the empty-list return.
                String address = addresses.get(0).getAddressLine(0);
                String city = addresses.get(0).getAddressLine(1);
                String country = addresses.get(0).getAddressLine(2);
                Log.d("jaldetec", "address = " + address + ", city = " + city + ", country = " + country);
                return addresses;
            } catch (Exception e) {
                e.printStackTrace();
                // The local address is scoped to the try block, so this line clears the activity's
                // shared address field.
                address = "";
            }
        }
        addresses = new ArrayList<>();
        return addresses;
    }
}

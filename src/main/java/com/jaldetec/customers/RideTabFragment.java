/*
 * Lets a signed-in customer order a ride: pick an origin and a destination, see nearby drivers on
 * an embedded map, get a route distance and a server price, then place the order. Picking a
 * location starts PickLocationActivity. onActivityResult stores the returned coordinates. For a
 * destination it measures the route with the Directions service and then queues the c-getprice0
 * price request. The order button starts RegistrationIntentService; the "registrationComplete"
 * local broadcast brings back a token, and only then is the c-order0 request sent. The request
 * objects share the fragment's coordinate, distance and price fields and read them when they are
 * sent, so price data must arrive before an order can carry it.
 */
package com.jaldetec.customers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jaldetec.customers.service.RegistrationIntentService;
import com.jaldetec.customers.utils.Constants;
import com.jaldetec.customers.utils.GPSTracker;
import com.jaldetec.customers.utils.UserPreferences;
import com.jaldetec.customers.utils.Util;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for ordering a ride.
 * Use the {@link RideTabFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RideTabFragment extends Fragment implements HomeActivity.AppLocationListener{

    // argument keys
    private static final String LAT = "lat";
    private static final String LNG = "lng";

    /**
     * Request codes for startActivityForResult. onActivityResult tells the picker results apart by
     * these codes and treats the sign-up and sign-in codes the same way.
     */
    private static final int REQUEST_SIGNUP = 9;
    private static final int REQUEST_SIGNIN = 10;
    private static final int PICK_FROM_LOCATION = 1;
    private static final int PICK_TO_LOCATION = 2;

    /**
     * Compared with the "location_type" extra returned by PickLocationActivity to choose between
     * the device position and the coordinates the picker sent back.
     */
    private static final int USE_CURRENT_LOCATION = 1;
    private static final int USE_SELECTED_LOCATION = 2;

    private ScrollView scrollView;
    /**
     * Transparent image laid over the map whose touch listener lets map gestures reach the map
     * inside the ScrollView.
     */
    private ImageView overlayImageView;
    private EditText fromEditText, fromDetailEditText, toEditText, toDetailEditText;
    private RelativeLayout resultLayout, femOnlyLayout;
    private TextView distanceTextView, priceTextView;
    private Button orderButton;
    private CheckBox femOnlyCheckbox;
    private ProgressBar orderProgressBar;

    /**
     * Device position. It starts from the fragment arguments, and each request's getParams
     * overwrites it from GPSTracker when a provider is enabled. Without arguments or a provider it
     * stays 0.0.
     */
    private double lat, lng;
    /**
     * Ride origin. It defaults to the argument position and is replaced by the origin picker or by
     * onLocationChanged.
     */
    private double fromLat, fromLng;
    /**
     * Ride destination. It stays 0.0 until the destination picker returns RESULT_OK.
     */
    private double toLat, toLng;

    private HomeActivity.AppLocationListener listener;
    /**
     * Reassigned to the "order_info" preferences when an order succeeds.
     */
    private SharedPreferences sPref;

    /**
     * Holds the latest "Anda di sini" marker; setUpMap overwrites it on each call that draws.
     */
    private Marker marker;
    private GoogleMap map;
    private SupportMapFragment fragment;

    /**
     * Rebuilt on every onActivityResult, but only queued from the route-distance callback, so a
     * price is only requested after a distance is measured.
     */
    private StringRequest calculateRequest;
    private JsonObjectRequest measureDistanceRequest;
    /**
     * Names of the drivers in the last c-drivernearby response. The price callback uses its size
     * to decide whether the order can go ahead.
     */
    private ArrayList drivers=new ArrayList();
    /**
     * Registration token from the broadcast receiver, sent as "gcm_id" in the order.
     */
    private String gcmId;

    private boolean isTimerRun;
    /**
     * Set in the price callback; true leads to the order button being enabled.
     */
    private boolean isValid;

    /**
     * Snapshots of the four location text fields taken when the order button is pressed, so
     * orderRequest.getParams sends what was on screen at that moment.
     */
    private String locationDetail, locationDetailTo;
    private String location, locationTo;

    /**
     * Route length in metres, summed over the legs of the first route. Requests send it in
     * kilometres with /1000.0 (12345 becomes "12.345"), while the label uses integer division
     * (12345/1000 shows "12 km").
     */
    private long distance;
    /**
     * Pricing strings copied from the c-getprice0 response and sent back unchanged in the order.
     * They are null until a price response arrives.
     */
    private String price, priceFirst, priceNext, distanceFirst, distanceNext;

    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause, so broadcasts
     * that arrive while paused are not seen.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * The Double arguments are unboxed by putDouble, so a null latitude or longitude throws a
     * NullPointerException here.
     */
    public static RideTabFragment newInstance(Double latitude, Double longitude) {
        RideTabFragment fragment = new RideTabFragment();
        Bundle args = new Bundle();
        args.putDouble(LAT, latitude);
        args.putDouble(LNG, longitude);
        fragment.setArguments(args);
        return fragment;
    }
    public RideTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the argument position into both the device position and the ride origin. Without
        // arguments all four fields stay 0.0.
        if (getArguments() != null) {
            lat = getArguments().getDouble(LAT);
            lng = getArguments().getDouble(LNG);

            fromLat = lat;
            fromLng = lng;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ride, container, false);


        // The map sits inside this fragment, so it lives in the child manager. An existing map
        // fragment is reused after re-creation; otherwise a new one is created and committed.
        FragmentManager fm = getChildFragmentManager();
        fragment = (SupportMapFragment) fm.findFragmentById(R.id.order_map_fragment);
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.order_map_fragment, fragment).commit();
        }

        // A map fragment that was only just committed has no view yet, so this can yield null;
        // setUpMap reads the map again in onResume.
        map = fragment.getMap();
        Log.i("jaldetec","oncreateview ride");

        scrollView=(ScrollView) view.findViewById(R.id.order_scrollView);
        overlayImageView=(ImageView)view.findViewById(R.id.order_overlay_imageView);
        // Without the disallow call, vertical drags over the map would scroll the page instead of
        // panning the map.
        overlayImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow ScrollView to intercept touch events.
                scrollView.requestDisallowInterceptTouchEvent(true);
                // Do not consume the event so the map still receives it
                return false;
            }
        });

        fromEditText=(EditText)view.findViewById(R.id.order_from_editText);
        // Focus and click both open the picker: the first tap on an unfocused EditText only gives
        // it focus, and later taps while it is focused only fire the click.
        fromEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus){
                Log.d("jaldetec", "hasFocus "+(hasFocus?"true":"false"));
                if(hasFocus) {
                    Intent intent = new Intent(getActivity(), PickLocationActivity.class);
                    // The app-wide current position is passed as the picker's starting point, not
                    // the stored origin.
                    intent.putExtra("lat", JaldeTecApplication.currentLat);
                    intent.putExtra("lng", JaldeTecApplication.currentLng);
                    startActivityForResult(intent, PICK_FROM_LOCATION);
                }
            }
        });
        fromEditText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent=new Intent(getActivity(), PickLocationActivity.class);
                intent.putExtra("lat", JaldeTecApplication.currentLat);
                intent.putExtra("lng", JaldeTecApplication.currentLng);
                startActivityForResult(intent, PICK_FROM_LOCATION);
            }
        });
        // The detail fields are free text, read only when the order button is pressed.
        fromDetailEditText=(EditText)view.findViewById(R.id.order_from_detail_editText);

        toEditText=(EditText)view.findViewById(R.id.order_to_editText);
        // The destination field mirrors the origin field. Focus and click both open the picker
        // with PICK_TO_LOCATION, so its result goes to the destination branch of onActivityResult.
        toEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus){

                if (hasFocus) {
                    Intent intent=new Intent(getActivity(), PickLocationActivity.class);
                    Log.d("jaldetec", "lat "+JaldeTecApplication.currentLat+", "+JaldeTecApplication.currentLng);
                    intent.putExtra("lat", JaldeTecApplication.currentLat);
                    intent.putExtra("lng", JaldeTecApplication.currentLng);
                    startActivityForResult(intent, PICK_TO_LOCATION);
                }
            }
        });
        toEditText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent=new Intent(getActivity(), PickLocationActivity.class);
                Log.d("jaldetec", "lat "+JaldeTecApplication.currentLat+", "+JaldeTecApplication.currentLng);
                intent.putExtra("lat", JaldeTecApplication.currentLat);
                intent.putExtra("lng", JaldeTecApplication.currentLng);
                startActivityForResult(intent, PICK_TO_LOCATION);
            }
        });
        toDetailEditText=(EditText)view.findViewById(R.id.order_to_detail_editText);

        orderButton=(Button)view.findViewById(R.id.order_order_button);
        // Places an order in two stages: this handler starts token registration, and the broadcast
        // receiver sends orderRequest once a token comes back.
        orderButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                // A stored token longer than 10 characters counts as a session. Otherwise the user
                // is sent to sign up, and the result handler rebuilds the navigation drawer.
                if (UserPreferences.getPostCredentials(getActivity()).get("token").toString().length() > 10) {
                    location=fromEditText.getText().toString();
                    locationDetail =fromDetailEditText.getText().toString();
                    locationTo =toEditText.getText().toString();
                    locationDetailTo =toDetailEditText.getText().toString();

                    // The button stays hidden behind the progress bar until the receiver rejects
                    // the token or one of orderRequest's callbacks restores it.
                    orderProgressBar.setVisibility(View.VISIBLE);
                    orderButton.setVisibility(View.GONE);
                    // The service reports back through the "registrationComplete" local broadcast
                    // handled by mRegistrationBroadcastReceiver below. Nothing is sent to the
                    // order endpoint until that broadcast arrives.
                    Intent intent=new Intent(getActivity(), RegistrationIntentService.class);
                    getActivity().startService(intent);
                }
                else {
                    Intent signupIntent=new Intent(getActivity(), SignUpActivity.class);
                    startActivityForResult(signupIntent, REQUEST_SIGNUP);
                }
            }
        });

        resultLayout=(RelativeLayout)view.findViewById(R.id.order_result_layout);
        distanceTextView=(TextView)view.findViewById(R.id.order_distance_textView);
        priceTextView=(TextView)view.findViewById(R.id.order_price_textView);

        // The price and distance panel stays hidden until a destination route has been measured.
        resultLayout.setVisibility(View.GONE);

        femOnlyLayout=(RelativeLayout)view.findViewById(R.id.order_fem_only_layout);
        femOnlyCheckbox=(CheckBox)view.findViewById(R.id.order_fem_only_checkBox);
        orderProgressBar=(ProgressBar)view.findViewById(R.id.order_progressBar);

        // A local variable that shadows the sPref field. The women-only option is shown only when
        // the stored gender is exactly "f"; its checkbox value is sent either way.
        SharedPreferences sPref = getActivity().getSharedPreferences("user_info", getActivity().MODE_PRIVATE);
        if (sPref.getString("gender", "").equals("f")) {
            femOnlyLayout.setVisibility(View.VISIBLE);
        }

        // Receives the GCM registration result and then sends the order
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes the token from the broadcast. The sentTokenToServer flag below only
                // affects logging.
                gcmId=intent.getStringExtra("token");
                boolean sentToken=getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    Log.d("jaldetec", "gcm registration succeed with token " + gcmId);
                }
                // A token longer than 20 characters is accepted and the order is sent. A shorter
                // one restores the button and shows a failure toast, so the user can retry.
                if (gcmId.length()>20){
                    RequestQueue rQueue= Volley.newRequestQueue(getActivity());
                    // orderRequest builds its parameters when the queue sends it, from the
                    // snapshots and pricing fields as they are at that moment.
                    rQueue.add(orderRequest);
                }
                else {
                    orderProgressBar.setVisibility(View.GONE);
                    orderButton.setVisibility(View.VISIBLE);
                    orderButton.setEnabled(true);
                    Toast.makeText(getActivity(), "Gagal, silakan coba lagi", Toast.LENGTH_SHORT).show();
                }
            }
        };

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the position on the map, then refreshes the nearby drivers; their response
        // clears the map again before adding driver markers.
        setUpMap();

        RequestQueue rQueue= Volley.newRequestQueue(getActivity());
        rQueue.add(postDriversNearbyRequest);

        // register GCM registration complete receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Built when the fragment is constructed and reused for every order, so each send reads the
     * fragment's current fields through getParams.
     */
    private StringRequest orderRequest=new StringRequest(Request.Method.POST, Constants.baseUrl +"c-order0",
            new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    // Restores the button before parsing, so the UI recovers even if the response
                    // is not valid JSON.
                    orderProgressBar.setVisibility(View.GONE);
                    orderButton.setVisibility(View.VISIBLE);

                    // The body is passed through Util.decrypt before it is parsed as JSON.
                    String decoded = Util.decrypt(response);
                    Log.d("jaldetec", "c-order0 decoded response : "+decoded);

                    try {
                        JSONObject responseObj=new JSONObject(decoded);
                        // Any "response" value other than "failed" is handled as success, and
                        // "message" is then expected to be an object with every listed key; a
                        // missing key throws and is only logged.
                        if (!responseObj.getString("response").equals("failed")) {
                            JSONObject messageObj=responseObj.getJSONObject("message");
                            String orderId=messageObj.getString("orderid");
                            String distance=messageObj.getString("distance");
                            String service=messageObj.getString("service");
                            String status=messageObj.getString("status");
                            String paymentType=messageObj.getString("payment_type");
                            String paymentStatus=messageObj.getString("payment_status");
                            String price=messageObj.getString("price");
                            String fromLat=messageObj.getString("lat_from");
                            String fromLng=messageObj.getString("lng_from");
                            String toLat=messageObj.getString("lat_to");
                            String toLng=messageObj.getString("lng_to");
                            String location=messageObj.getString("location_from");
                            String locationDetail=messageObj.getString("location_detail_from");
                            String locationTo=messageObj.getString("location_to");
                            String locationDetailTo=messageObj.getString("location_detail_to");
                            String insertDate=messageObj.getString("date_insert");

                            // The active order id is kept in "order_info". The details go into a
                            // separate file per order, such as "order_info_57" for order id 57.
                            sPref = getActivity().getSharedPreferences("order_info", getActivity().MODE_PRIVATE);
                            SharedPreferences.Editor ed = sPref.edit();
                            ed.putString("active_orderId", orderId);
                            ed.commit();

                            SharedPreferences sPrefDetail = getActivity().getSharedPreferences("order_info_"+orderId, getActivity().MODE_PRIVATE);
                            SharedPreferences.Editor edDetail = sPrefDetail.edit();
                            edDetail.putString("orderId", orderId);
                            edDetail.putString("distance", distance);
                            edDetail.putString("status", status);
                            edDetail.putString("paymentType", paymentType);
                            edDetail.putString("paymentStatus", paymentStatus);
                            edDetail.putString("price", price);
                            edDetail.putString("fromLat", fromLat);
                            edDetail.putString("fromLng", fromLng);
                            edDetail.putString("toLat", toLat);
                            edDetail.putString("toLng", toLng);
                            edDetail.putString("location", location);
                            edDetail.putString("locationDetail", locationDetail);
                            edDetail.putString("locationTo", locationTo);
                            edDetail.putString("locationDetailTo", locationDetailTo);
                            edDetail.putString("service", service);
                            edDetail.putString("insertDate", insertDate);
                            edDetail.commit();

                            // Opens WaitingActivity only after both preference files are
                            // committed.
                            Intent intent=new Intent(getActivity(), WaitingActivity.class);
                            startActivity(intent);
                        }
                        else {
                            // On failure, "message" is a plain string. The text "session not
                            // found" also ends the local session when the dialog is closed.
                            final String message = responseObj.getString("message");
                            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyles);
                            builder.setTitle("Gagal");
                            builder.setMessage(message);
                            builder.setPositiveButton("Tutup", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (message.equals("session not found")) UserPreferences.endSession(getActivity());
                                }
                            });
                            builder.show();
                            orderButton.setEnabled(true);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP error restores the button and hides the progress bar.
                    orderButton.setVisibility(View.VISIBLE);
                    orderButton.setEnabled(true);
                    orderProgressBar.setVisibility(View.GONE);
                    error.printStackTrace();
                }
            }){

        @Override
        protected Map<String,String> getParams(){
            Map<String, String> params=new HashMap<String, String>();
            // Kilometres as a decimal string, for example 8000 m gives "8.0".
            String distanceInString=distance/1000.0+"";
            // Payment type and status are always sent as "0".
            params.put("payment_type", "0");
            params.put("payment_status", "0");
            params.put("price", price);
            params.put("lat_from",fromLat+"");
            params.put("lng_from",fromLng+"");
            params.put("lat_to", toLat+"");
            params.put("lng_to", toLng+"");
            params.put("location_from", location);
            params.put("location_detail_from", locationDetail);
            params.put("location_to", locationTo);
            params.put("location_detail_to", locationDetailTo);
            params.put("price_first", priceFirst);
            params.put("price_next", priceNext);
            params.put("distance_first", distanceFirst);
            params.put("distance_next", distanceNext);
            // Sends "1" or "0" from the checkbox, even when the women-only layout is hidden.
            params.put("fem_only", femOnlyCheckbox.isChecked()?"1":"0");
            params.put("distance", distanceInString);
            params.put("gcm_id",gcmId);
            params.put("token", UserPreferences.getPostCredentials(getActivity()).get("token").toString());
            params.put("userid", UserPreferences.getPostCredentials(getActivity()).get("userid").toString());
            // Adds every credential entry, overwriting token and userid with the same map's values
            // and adding any other keys it holds.
            params.putAll(UserPreferences.getPostCredentials(getActivity()));
            Log.d("jaldetec", "distance: "+distanceInString+", "
                    +UserPreferences.getPostCredentials(getActivity()).get("userid")+", "
                    + fromLat + ", " + fromLng + ", " + toLat + ", " + toLng + ", "
                    + location + ", " + locationDetail + ", "
                    + price + ", " + priceFirst + ", " + priceNext + ", "
                    + distanceFirst+", "+distanceNext);
            return params;
        }

    };

    /**
     * One instance is reused: it is queued in onResume and again after an origin is picked.
     */
    StringRequest postDriversNearbyRequest=new StringRequest(Request.Method.POST, Constants.baseUrl +"c-drivernearby",
            new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // clear drivers' marker
                    map.clear();
                    drivers.clear();

                    String decoded = Util.decrypt(response);
                    Log.d("jaldetec", "c-drivernearby decoded response : "+decoded);

                    try {
                        JSONObject responseObj=new JSONObject(decoded);
                        // A null or missing "message" leaves no markers and an empty driver list.
                        // The price callback then reports that no drivers are nearby.
                        if (!responseObj.isNull("message")) {
                            JSONArray messageArr=responseObj.getJSONArray("message");
                            for (int i=0; i<messageArr.length(); i++) {

                                JSONObject obj=messageArr.getJSONObject(i);
                                String lat=obj.getString("lat");
                                String lng=obj.getString("lng");
                                String name=obj.getString("name");
                                Double latVal=Double.parseDouble(lat);
                                Double lngVal=Double.parseDouble(lng);
                                Log.d("jaldetec", "adding a marker at "+lat+", "+lng);

                                // Each driver gets a marker titled with their name, and the name
                                // is recorded in drivers.
                                map.addMarker(new MarkerOptions().position(new LatLng(latVal, lngVal)).title(name));
                                drivers.add(name);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    error.printStackTrace();
                }
            }){

        @Override
        protected Map<String,String> getParams(){

            // The search is centred on the device position refreshed here, not on the picked
            // origin. The radius is always "5".
            GPSTracker gpsTracker=new GPSTracker(getActivity());
            if (gpsTracker.isNetworkEnabled || gpsTracker.isGPSEnabled) {
                lat = gpsTracker.getLocation().getLatitude();
                lng = gpsTracker.getLocation().getLongitude();
            }

            Map<String, String> params=new HashMap<String, String>();
            params.put("lat", Double.toString(lat));
            params.put("lng", Double.toString(lng));
            params.put("radius", "5");
            Log.d("jaldetec", "c-drivernearby params: "+Double.toString(lat)+", "+Double.toString(lng)+", "+"5 , "
                    +UserPreferences.getPostCredentials(getActivity()).get("userid"));
            return params;
        }


    };

    /**
     * Sends the device position and a location label to c-chlocation along with the user
     * credentials.
     */
    StringRequest postLocationRequest=new StringRequest(Request.Method.POST, Constants.baseUrl +"c-chlocation",
            new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    String decoded = Util.decrypt(response);
                    Log.d("jaldetec", "c-chlocation decoded response : "+decoded);

                    try {
                        JSONObject responseObj=new JSONObject(decoded);
                        // Throws JSONException, caught below, when "message" is missing or not an
                        // object.
                        responseObj.getJSONObject("message");
                        SharedPreferences userPref=getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE);
                        userPref.edit();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    error.printStackTrace();
                }
            }){

        @Override
        protected Map<String,String> getParams(){

            GPSTracker gpsTracker=new GPSTracker(getActivity());
            if (gpsTracker.isNetworkEnabled || gpsTracker.isGPSEnabled) {
                // Takes the coordinates straight from the tracker's accessors. When neither
                // provider is enabled, the last stored device position is sent.
                lat = gpsTracker.getLatitude();
                lng = gpsTracker.getLongitude();
            }

            Map<String, String> params=new HashMap<String, String>();
            params.put("lat", Double.toString(lat));
            params.put("lng", Double.toString(lng));
            // The label is the stored location with "default" placed in front of it.
            params.put("location", "default"+UserPreferences.getLocation(getActivity()));
            params.putAll(UserPreferences.getPostCredentials(getActivity()));
            Log.d("jaldetec", "params: "+Double.toString(lat)+", "+Double.toString(lng)+", "+"default"+UserPreferences.getLocation(getActivity())+", "
                    +UserPreferences.getPostCredentials(getActivity()).get("userid"));
            return params;
        }


    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("jaldetec", "Fragment onActivityResult request code "+requestCode);



        // Price request. Its callback fills the pricing fields and decides whether the order
        // button is enabled.
        calculateRequest=new StringRequest(Request.Method.POST, Constants.baseUrl +"c-getprice0",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        String decoded = Util.decrypt(response);
                        Log.d("jaldetec", "decoded response : "+decoded);

                        try {
                            JSONObject responseObj=new JSONObject(decoded);
                            // Without a "message" object nothing changes: the fields keep their
                            // old values and the price label keeps its placeholder.
                            if (!responseObj.isNull("message")) {
                                JSONObject messageObj=responseObj.getJSONObject("message");
                                price=messageObj.getString("price");
                                priceFirst=messageObj.getString("price_first");
                                priceNext=messageObj.getString("price_next");
                                distanceFirst=messageObj.getString("distance_first");
                                distanceNext=messageObj.getString("distance_next");

                                // Shows the price using Util.convertToMoneyFormat.
                                priceTextView.setText(Util.convertToMoneyFormat(price));

                                // check conditions
                                String msg="";
                                // The driver check runs after the session check and sets isValid
                                // by itself. With no drivers, the driver message is shown;
                                // otherwise the button is enabled.
                                if (UserPreferences.getPostCredentials(getActivity()).get("token").toString().length() > 10) {
                                    isValid=true;
                                }
                                else {
                                    msg="Sesi kosong. Silakan login";
                                }
                                if (drivers.size() <= 0) {
                                    msg="Tidak ada driver di sekitar Anda";
                                    isValid=false;
                                }
                                else {
                                    isValid=true;
                                }
                                if (isValid) {
                                    // This callback only ever enables the button; a false result
                                    // leaves it in its current state.
                                    orderButton.setEnabled(true);
                                }
                                else {
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();
                    }
                }){

            @Override
            protected Map<String,String> getParams(){

                // Refreshes the device position as a side effect, although only the distance and
                // the credentials are sent.
                GPSTracker gpsTracker=new GPSTracker(getActivity());
                if (gpsTracker.isNetworkEnabled || gpsTracker.isGPSEnabled) {
                    lat = gpsTracker.getLocation().getLatitude();
                    lng = gpsTracker.getLocation().getLongitude();
                }

                Map<String, String> params=new HashMap<String, String>();
                // For example, a distance of 7250 is sent as "7.25".
                String distanceInString=""+distance/1000.0;
                params.put("distance", distanceInString);
                params.putAll(UserPreferences.getPostCredentials(getActivity()));
                Log.d("jaldetec", "distance: "+distanceInString+", "
                        +UserPreferences.getPostCredentials(getActivity()).get("userid"));
                return params;
            }

        };

        // Results that are cancelled, or carry any other request code, skip both branches but
        // still reach setUpMap at the end.
        if(requestCode==PICK_FROM_LOCATION&&resultCode==Activity.RESULT_OK){
            fromEditText.setText(data.getStringExtra("location_name"));
            // A missing "location_type" counts as the current position. A value other than 1 or 2
            // fails both checks and leaves the origin unchanged.
            if(data.getIntExtra("location_type", USE_CURRENT_LOCATION)==USE_CURRENT_LOCATION){
                fromLat=lat;
                fromLng=lng;
            }
            else if(data.getIntExtra("location_type", USE_SELECTED_LOCATION)==USE_SELECTED_LOCATION){
                fromLat=data.getDoubleExtra("lat",0);
                fromLng=data.getDoubleExtra("lng",0);
            }

            // Refreshes the driver markers; the search uses the device position, not the new
            // origin.
            RequestQueue mQueue=Volley.newRequestQueue(getActivity());
            mQueue.add(postDriversNearbyRequest);
        }
        else if(requestCode==PICK_TO_LOCATION&&resultCode==Activity.RESULT_OK){
            toEditText.setText(data.getStringExtra("location_name"));
            // Same selection as for the origin. With the current-location type the destination
            // becomes the stored device position, which may still be the argument position.
            if(data.getIntExtra("location_type", USE_CURRENT_LOCATION)==USE_CURRENT_LOCATION){
                toLat=lat;
                toLng=lng;
            }
            else if(data.getIntExtra("location_type", USE_SELECTED_LOCATION)==USE_SELECTED_LOCATION){
                toLat=data.getDoubleExtra("lat",0);
                toLng=data.getDoubleExtra("lng", 0);
            }

            // Asks for a driving route that avoids tolls, using the API key from resources. Origin
            // and destination are given as "lat,lng" pairs from the stored fields.
            String url= Constants.googleDirectionApiUrl + "json?mode=driving&avoid=tolls&key="+getString(R.string.browser_key)+"&origin="+fromLat+","+fromLng+"&destination="+toLat+","+toLng;
            Log.d("jaldetec", "url: "+url);
            // Sends a POST with no body; all inputs are in the query string.
            measureDistanceRequest=new JsonObjectRequest(Request.Method.POST, url, null,  new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    Log.d("jaldetec", "json: "+json.toString());

                    try {
                        // Resets before summing, so an earlier route's length is not carried over.
                        // Only the first route counts; for example, legs of 3200 and 4800 give
                        // 8000, shown as "8 km".
                        distance=0;
                        // With no routes, getJSONObject(0) throws JSONException, so the panel
                        // stays hidden and no price is requested.
                        JSONArray jsonArray=json.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
                        for (int i=0;i<jsonArray.length();i++){
                            distance +=jsonArray.getJSONObject(i).getJSONObject("distance").getLong("value");
                        }

                        distanceTextView.setText(distance/1000+" km");
                        // Placeholder price, replaced when the price response is applied.
                        priceTextView.setText("Rp 0,-");

                        resultLayout.setVisibility(View.VISIBLE);

                        RequestQueue requestQueue=Volley.newRequestQueue(getActivity());
                        // Queued only after the distance is known, because its getParams reads
                        // distance.
                        requestQueue.add(calculateRequest);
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

            RequestQueue requestQueue= Volley.newRequestQueue(getActivity());
            requestQueue.add(measureDistanceRequest);
        }
        else if (requestCode==REQUEST_SIGNUP||requestCode==REQUEST_SIGNIN) {
            // Rebuilds the navigation drawer of the host, which is cast to HomeActivity, so it can
            // reflect the new sign-in state.
            Log.d("jaldetec", "request signup or signin");
            ((HomeActivity)getActivity()).setupNavDrawer();
        }

        // Runs for every result, including cancelled ones, and adds another position marker
        // whenever the map is drawn.
        setUpMap();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the child fragment manager so it is not reused after detaching
        try {
            // Sets the support Fragment's private child-manager field back to null, so a later
            // attach builds a new child manager. If the field is missing or cannot be set, the
            // exception is rethrown unchecked.
            Field childManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childManager.setAccessible(true);
            childManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onLocationChanged(Double latitude, Double longitude) {
        Log.d("jaldetec", "onLocationChanged");

        fromLat=latitude;
        fromLng=longitude;
        setUpMap();
    }

    /**
     * Draws the user's position: it centres the camera and adds a marker when both a map and a
     * known position are available.
     */
    public void setUpMap() {

        // A new instance made here is not added to the fragment manager, so in that case it
        // provides no usable map and nothing is drawn.
        fragment=(SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.order_map_fragment);
        if (fragment==null)
            fragment=SupportMapFragment.newInstance();
        map=fragment.getMap();

        if (map == null) {
            Log.d("jaldetec", "map null");
        }
        else {
            Log.d("jaldetec", "map NOT null");
        }

        // Reads the app-wide current position. A latitude or longitude of exactly 0 is treated as
        // unknown, and drawing is skipped.
        double latitude = JaldeTecApplication.currentLat;
        double longitude = JaldeTecApplication.currentLng;
        Log.d("jaldetec", "setupMap... Lat: "+latitude);
        Log.d("jaldetec", "setupMap... Lng: "+longitude);


        if (map != null && latitude!=0&&longitude!=0) {
            // Zoom level 14 around the current position.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,
                    longitude), 14f));
            // Adds a marker on every call. Earlier ones stay until a nearby-drivers response
            // clears the map.
            marker = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                    .title("Anda di sini"));
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
        }
    }


}

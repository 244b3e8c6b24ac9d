/*
 * Shows the home screen's two tabbed pages and navigation drawer, finds the device location, and
 * keeps the server and local preferences up to date with that location and with the customer's
 * current order. Location comes from GPSTracker, polled by a LocationDetectTimer that restarts
 * every five seconds until a fix with nonzero coordinates arrives. The fix is stored in lat and
 * lng and passed to updateLocation, which reverse-geocodes it in an AsyncTask and then queues
 * postLocationRequest when the user has a token. The Volley requests kept in fields read lat, lng,
 * address and rating only when they are sent, so those fields must be set before a request is
 * queued. Order status broadcasts, received between onStart and onStop, and onResume both use the
 * order_info preferences to decide when to ask for a driver rating.
 */
package com.jaldetec.customers;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jaldetec.customers.adapter.ViewPagerAdapter;
import com.jaldetec.customers.utils.Constants;
import com.jaldetec.customers.utils.GPSTracker;
import com.jaldetec.customers.utils.UserPreferences;
import com.jaldetec.customers.utils.Util;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, FoodTabFragment.OnFragmentInteractionListener{


    /**
     * Taken from page 0 of the adapter, so that page must be a RideTabFragment or the cast in
     * onCreate throws.
     */
    private RideTabFragment initFragment;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Keeps checkAndFindLocation from starting a second timer. It is cleared when the tracker
     * reports it cannot get a location, in onPause, and after a signed-in location post is queued.
     */
    private boolean isTimerRun;
    /**
     * The GPS settings alert returned by the tracker, kept so onPause can cancel it.
     */
    private AlertDialog dialog;

    public AppLocationListener listener;


    private GoogleMap mMap;


    private Toolbar toolbar;
    /**
     * Sign-in and sign-up results are handled by the same branch of onActivityResult, so the two
     * codes only need to differ from GPS_TURN_ON.
     */
    private static final int REQUEST_SIGNIN = 10;
    private static final int REQUEST_SIGNUP = 9;

    private LinearLayout jaldetecOptionLayout;
    private RelativeLayout loadingLayout;

    private ViewPagerAdapter adapter;
    /**
     * Set from a broadcast extra or from active_orderId, and used to name the per-order
     * preferences file "order_info_" plus the id.
     */
    private String orderId;

    private SlidingTabLayout slidingTabs;
    private ViewPager viewPager;

    private ProgressDialog progressDialog;

    private BroadcastReceiver orderStatusUpdateGcmReceiver;

    private RatingBar ratingBar;
    /**
     * Order status code as a string: "3" brings up the rating dialog and "4" clears the stored
     * order.
     */
    private String status;

    /**
     * Copied from the rating bar just before rateRequest is queued, because its getParams reads
     * this field when the request is sent.
     */
    private float rating;

    /**
     * Order matches the adapter pages, and numbOfTabs must equal the number of titles.
     */
    private CharSequence titles[] = {"Get Ride", "Get Food"};
    int numbOfTabs = 2;

    private AsyncTask getAddressTask;
    /**
     * Starts as a single space and is overwritten by the background geocoding task. onPostExecute
     * and postLocationRequest read it afterwards, so it always holds the last lookup result or ""
     * after a failure.
     */
    private String address=" ";


    /**
     * Captured in onPrepareOptionsMenu and used in onActivityResult, which therefore needs the
     * options menu to have been prepared first.
     */
    private Menu menu;


    static final int GPS_TURN_ON = 3;

    /**
     * Set to the most recently created instance in onCreate; getInstance returns null before any
     * onCreate.
     */
    private static HomeActivity singleton;
    private GPSTracker locationTracker;



    /**
     * Runs one detection window, ticking every countDownInterval and polling the tracker on each
     * tick. onFinish then either accepts the fix, retries with another provider, or gives up.
     */
    class LocationDetectTimer extends CountDownTimer {

        /**
         * Starts at the millisecond total and drops by one per tick. With 5000 and 1000 it reads
         * 4999, 4998 and so on, is clamped at zero, and only appears in the tick log.
         */
        long detik;
        long interval;

        public LocationDetectTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            detik = millisInFuture;
            interval = countDownInterval;
        }

        /**
         * A latitude or longitude of exactly 0 counts as no fix. In that case the tracker is
         * switched to another provider and a fresh 5-second timer is started, so retries continue
         * until a nonzero fix arrives or canGetLocation turns false.
         */
        @Override
        public void onFinish() {

            locationTracker.getLocation();

            Log.d("jaldetec","counting finished:+ location:"+locationTracker.getLatitude()+","+locationTracker.getLongitude());
            if(locationTracker.canGetLocation()){

                if(locationTracker.getLatitude()==0D || locationTracker.getLongitude()==0D){
                    cancel();
                    Log.d("jaldetec","switchToNetworkOrPassiveProvider");
                    locationTracker.switchToNetworkOrPassiveProvider();

                    // The new timer replaces the field, so onPause cancels the retry rather than
                    // the finished timer.
                    timer = new LocationDetectTimer(5000, 1000);
                    timer.start();
                    isTimerRun = true;
                }else{
                    Log.d("jaldetec","can get location");

                    lat  = locationTracker.getLatitude();
                    lng = locationTracker.getLongitude();
                    updateLocation();

                    // Tracking stops once a fix is accepted; a later checkAndFindLocation restarts
                    // detection through a new timer.
                    locationTracker.stopTracking();

                }
            }else {

                Log.d("jaldetec","can't GET LOCATION");
                // Clearing the flag lets the next provider change or activity result start a new
                // timer.
                isTimerRun = false;

            }

        }

        @Override
        public void onTick(long millisUntilFinished) {

            detik= detik - 1;
            if(detik<0){
                detik=0;
            }

            // Each tick asks the tracker to refresh its reading, so onFinish sees the newest one.
            locationTracker.getLocation();

            Log.d("jaldetec","counting:"+detik+" location:"+locationTracker.getLatitude()+","+locationTracker.getLongitude());

        }

    }

    private LocationDetectTimer timer;




    /**
     * Looks up at most one address, since maxResults is 1. Either coordinate being 0 returns an
     * empty list without a lookup. If the lookup throws, including when get(0) is called on an
     * empty result, the catch sets address to "" and an empty list is returned. Geocoder can
     * block, which is why updateLocation calls this from doInBackground.
     */
    public List<Address> getAddress(Double lat, Double lng){
        String countryName="";
        String cityName="";
        String stateName="";
        String streetName = "";
        List<Address> addresses = new ArrayList<Address>();
        if(lat ==0D || lng ==0D){
            return addresses;
        }
        try {
            Geocoder gcd = new Geocoder(this);
            addresses = gcd.getFromLocation(lat, lng, 1);


            // These three lines are read only for the log below; the caller builds the address
            // string itself.
            streetName= addresses.get(0).getAddressLine(0);
            cityName = addresses.get(0).getAddressLine(1);
            countryName = addresses.get(0).getAddressLine(2);
            Log.d("jaldetec","address = "+streetName+", city = "+cityName+", country = "+countryName);
            return addresses;
        }catch (Exception e) {
            e.printStackTrace();
            address ="";
        }
        return new ArrayList<Address>();
    }




    public static HomeActivity getInstance(){
        return singleton;
    }


    /**
     * Sum in the units of the response's leg distance values. It is reset to 0 at the start of
     * every directions response.
     */
    private long distance;
    /**
     * A single request object reused for every location post. getParams runs when Volley sends it,
     * so it carries the lat, lng and address current at that moment, followed by the user's
     * credentials.
     */
    StringRequest postLocationRequest = new StringRequest(Request.Method.POST,
            Constants.baseUrl+"c-chlocation",
            new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {

                    // The server body is decrypted before parsing, and the same pattern is used
                    // for the rating response.
                    String decodedResponse = Util.decrypt(response);
                    Log.d("jaldetec","c-chlocation decoded response : "+decodedResponse);

                    try {
                        JSONObject jsonObj = new JSONObject(decodedResponse);

                        // The result is discarded. The call only checks that a message object
                        // exists, and a missing one throws into the catch, where it is just
                        // printed.
                        jsonObj.getJSONObject("message");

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
            }
    ) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<String, String>();

            params.put("lat",Double.toString(lat));
            params.put("lng",Double.toString(lng));
            params.put("location",address);

            // Credentials are added after the location keys, so a credential with the same key
            // name would replace it.
            params.putAll(UserPreferences.getPostCredentials(HomeActivity.this));
            Log.d("jaldetec", "c-chlocation params: " + Double.toString(lat) + ", "+ Double.toString(lng) + ", "+address+", "+UserPreferences.getPostCredentials(HomeActivity.this).get("userid") );
            return params;
        }
    };


    private JsonObjectRequest measureDistanceRequest;
    /**
     * Asks the directions service for a toll-free driving route and sums the distances of every
     * leg of the first route. For example, legs of 1200 and 300 give 1500, which is over 5, so lat
     * and lng become the destination and updateLocation runs. If the origin is (0,0), the
     * destination is adopted whatever the distance.
     */
    public void measureDistance(Double fromLat, Double fromLng, Double toLat, Double toLng){

        String url = Constants.googleDirectionApiUrl+"json?mode=driving&avoid=tolls&key="+getString(R.string.browser_key)+"&origin="+fromLat+","+fromLng+"&destination="+toLat+","+toLng;
        Log.d("jaldetec","url: "+url);
        measureDistanceRequest = new JsonObjectRequest(Request.Method.POST, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject json) {
                    Log.d("jaldetec","json: "+json.toString());
                    try {
                        distance = 0;
                        // A response without routes throws here, leaving distance at 0. Then only
                        // a (0,0) origin leads to updateLocation.
                        JSONObject route = json.getJSONArray("routes").getJSONObject(0);
                        JSONArray jarr = route.getJSONArray("legs");
                        for(int x=0;x<jarr.length();x++){
                            JSONObject jo = jarr.getJSONObject(x);
                            distance = distance + jo.getJSONObject("distance").getLong("value");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(distance> 5 || (fromLat == 0 && fromLng == 0)){

                        lat = toLat;
                        lng = toLng;
                        updateLocation();
                    }

                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
        // A new request queue is created for each call.
        Volley.newRequestQueue(HomeActivity.this).add(measureDistanceRequest);
    }



    /**
     * Sends the driverId from the driver_info preferences, or "" if none is stored, and the star
     * value as text, so 4.5 becomes "4.5". Both listeners dismiss progressDialog, so this request
     * must only be queued after the button handler has created and shown that dialog.
     */
    StringRequest rateRequest = new StringRequest(Request.Method.POST,
            Constants.baseUrl+"c-ratedriver",
            new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    progressDialog.dismiss();

                    String decodedResponse = Util.decrypt(response);

                    Log.d("jaldetec","c-ratedriver decoded response : "+decodedResponse);

                    // Set on any server reply, even one whose body fails to parse. The broadcast
                    // receiver then stops offering the rating dialog for the rest of the app's
                    // run.
                    JaldeTecApplication.isRatingSent = true;

                    try {
                        JSONObject jsonObj = new JSONObject(decodedResponse);

                        jsonObj.getJSONObject("message");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    Toast.makeText(HomeActivity.this, error.getMessage(),Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                }
            }
    ) {
        @Override
        protected Map<String, String> getParams() {
            SharedPreferences driver_info = getSharedPreferences("driver_info", MODE_PRIVATE);
            String driverId = driver_info.getString("driverId", "");
            Map<String, String> params = new HashMap<String, String>();
            params.put("driver",driverId);
            params.put("star",""+rating);
            params.putAll(UserPreferences.getPostCredentials(HomeActivity.this));
            Log.d("jaldetec", "c-ratedriver params: " + driverId + ", "+rating);
            return params;
        }
    };



    public interface AppLocationListener{
        public void onLocationChanged(Double lat, Double lng);
    }

    /**
     * Both getters box the current field values, which stay 0.0 until a fix has been accepted.
     */
    public Double getLat(){
        return lat;
    }
    public Double getLng(){
        return lng;
    }

    // ini untuk update location
    private double lat;
    /**
     * lat and lng are written by the timer's onFinish and by measureDistance, and read by
     * updateLocation, the location request's getParams and the getters.
     */
    private double lng;


    /**
     * Passed to GPSTracker. Only provider enable and disable events have an effect: each reruns
     * checkAndFindLocation, which either starts a timer or shows the GPS settings alert.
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
            checkAndFindLocation();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("jaldetec", "location provider disabled :" + provider);
            checkAndFindLocation();
        }
    };


    private AlertDialog gpsDialog;
    /**
     * singleton and locationTracker are set before checkAndFindLocation runs at the end, and the
     * toolbar becomes the action bar before setupNavDrawer calls getSupportActionBar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        singleton = this;
        isActivityRunning = true;
        locationTracker = new GPSTracker(this, locationListener);

        toolbar = (Toolbar) findViewById(R.id.tool_bar); // Attaching the layout to the toolbar object

        toolbar.setTitle("GET-JEK");

        toolbar.getMenu().clear();
        setSupportActionBar(toolbar);                              // Setting toolbar as the ActionBar with setSupportActionBar() call

        loadingLayout = (RelativeLayout) findViewById(R.id.home_loading_layout);
        loadingLayout.setVisibility(View.VISIBLE);


        // Restores the last saved coordinates, which updateLocation stores as strings. With
        // nothing stored, the "0.0" default parses to 0.0.
        JaldeTecApplication.currentLat = Double.parseDouble(getSharedPreferences("user_info", MODE_PRIVATE).getString("lat", "0.0"));
        JaldeTecApplication.currentLng  = Double.parseDouble(getSharedPreferences("user_info",MODE_PRIVATE).getString("lng", "0.0"));

        // The two titles match the tab count numbOfTabs passed here.
        adapter =  new ViewPagerAdapter(HomeActivity.this,getSupportFragmentManager(),titles,numbOfTabs);

        viewPager = (ViewPager) findViewById(R.id.home_viewPager);
        viewPager .setAdapter(adapter);
        // With two tabs, an offscreen limit of 1 keeps both pages alive.
        viewPager.setOffscreenPageLimit(1);

        initFragment = (RideTabFragment)adapter.getItem(0);

        listener = initFragment;


        if(listener==null){
            Log.d("jaldetec","listener is null");
        }else{
            Log.d("jaldetec","listener is NOT null");
        }


        slidingTabs = (SlidingTabLayout) findViewById(R.id.home_tabs);

        slidingTabs.setDistributeEvenly(true);


        slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {

                return getResources().getColor(R.color.app_base_color_orange);

            }

        });

        slidingTabs.setViewPager(viewPager);
        setupNavDrawer();

        // Handles order status updates and stores them in preferences. Status "3" brings up the
        // rating dialog unless a rating has already been sent in this app run. Every broadcast
        // must carry the status extra, because equals is called on it directly.
        orderStatusUpdateGcmReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                status = intent.getStringExtra("com.jaldetec.customer.service.status");
                orderId = intent.getStringExtra("com.jaldetec.customer.service.ORDER_ID");

                if(status.equals("3") && !JaldeTecApplication.isRatingSent){

                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setTitle("Feedback");


                    LayoutInflater inflater = getLayoutInflater();

                    View dialog = inflater.inflate(R.layout.dialog_rating, null);
                    ratingBar = (RatingBar)dialog.findViewById(R.id.dialog_ratingBar);

                    builder.setView(dialog);

                    builder.setPositiveButton("Kirim", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // rating must be set before rateRequest is queued, because its
                            // getParams reads the field when the request is sent.
                            rating = ratingBar.getRating();


                            dialog.dismiss();
                            progressDialog = new ProgressDialog(HomeActivity.this);
                            progressDialog.setMessage("Mengirim rating...");
                            progressDialog.show();

                            RequestQueue rQueue = Volley.newRequestQueue(HomeActivity.this);
                            rQueue.add(rateRequest);

                            // As in onResume, a sent rating clears the active order, so the next
                            // resume does not ask again.
                            getSharedPreferences("order_info", MODE_PRIVATE).edit().putString("active_orderId", "").commit();
                        }
                    });

                    builder.setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    });

                    builder.show();

                }


                // This runs right after builder.show, before any button is pressed. For example,
                // status "2" on order "77" sets active_orderId to "77" and writes orderid and
                // status into order_info_77. A later "4" for that order empties active_orderId and
                // clears order_info_77.
                if (!status.equals("4"))
                {
                    getSharedPreferences("order_info", MODE_PRIVATE).edit().putString("active_orderId", orderId).commit();
                    getSharedPreferences("order_info_" + orderId, MODE_PRIVATE).edit().putString("orderid", orderId).commit();
                    getSharedPreferences("order_info_" + orderId, MODE_PRIVATE).edit().putString("status", status).commit();

                }
                else
                {
                    getSharedPreferences("order_info", MODE_PRIVATE).edit().putString("active_orderId", "").commit();
                    getSharedPreferences("order_info_" + orderId, MODE_PRIVATE).edit().clear().commit();
                }

            }
        };


        // The stored messaging id is only logged here.
        String gcmId = getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("gcm_id", "");
        Log.d("jaldetec", "gcmid: "+gcmId);

        checkAndFindLocation();

    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = getSharedPreferences("order_info", MODE_PRIVATE);
        orderId = preferences.getString("active_orderId","");
        status = getSharedPreferences("order_info_" + orderId, MODE_PRIVATE).getString("status","");
        
        if(status.equals("3") ){

            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setTitle("Feedback");


            LayoutInflater inflater = getLayoutInflater();

            View dialog = inflater.inflate(R.layout.dialog_rating, null);
            ratingBar = (RatingBar)dialog.findViewById(R.id.dialog_ratingBar);

            builder.setView(dialog);

            builder.setPositiveButton("Kirim", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rating = ratingBar.getRating();


                    dialog.dismiss();
                    progressDialog = new ProgressDialog(HomeActivity.this);
                    progressDialog.setMessage("Mengirim rating...");
                    progressDialog.show();

                    RequestQueue rQueue = Volley.newRequestQueue(HomeActivity.this);
                    rQueue.add(rateRequest);



                    // preferences is the order_info instance read at the top of onResume, so this
                    // clears the active order that triggered the dialog.
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString("active_orderId","");
                    edit.commit();

                }
            });

            builder.setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });

            builder.show();

        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        isActivityRunning = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(orderStatusUpdateGcmReceiver,
                new IntentFilter("com.jaldetec.customer.service.ORDER_STATUS_UPDATE"));

    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(orderStatusUpdateGcmReceiver);
        isActivityRunning = false;

        super.onStop();
    }

    @Override
    protected void onPause() {


        super.onPause();
        if(dialog!=null && dialog.isShowing()){
            dialog.cancel();
        }

        if (timer != null ) {
            timer.cancel();
            isTimerRun = false;

        }

    }




    private boolean isActivityRunning;


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retval=true;

        this.menu = menu;

        if(UserPreferences.getPostCredentials(this).get("token").toString().length()>0){
            retval = false;

        }else{
            // sign in and sign up menu become visible
            Log.d("jaldetec","ini...");
            MenuItem signin =  menu.findItem(R.id.action_signin);
            MenuItem signup =  menu.findItem(R.id.action_signup);
            signin.setVisible(true);
            signup.setVisible(true);

        }

        return retval;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        if(UserPreferences.getPostCredentials(this).get("token").toString().length()>0){

        }else{
            // sign in and sign up menu become visible
            getMenuInflater().inflate(R.menu.menu_home, menu);


        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;

        switch(item.getItemId())
        {
            case R.id.action_signin:
                Intent signin = new Intent(this, LoginActivity.class);
                startActivityForResult(signin, REQUEST_SIGNIN);
                break;
            case R.id.action_signup:
                Intent signup = new Intent(this, SignUpActivity.class);
                startActivityForResult(signup, REQUEST_SIGNUP);
                break;
            default:
                retval = false;
                break;
        }

        return retval;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
    }

    /**
     * Called from onCreate, after sign-in or sign-up, and after each signed-in address lookup. The
     * drawer's home button is enabled only while a token is present.
     */
    public void setupNavDrawer(){

        Log.d("jaldetec","setupNavDrawer");

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout),
                toolbar);

        if(UserPreferences.getPostCredentials(HomeActivity.this).get("token").toString().length()>0){

            Log.d("jaldetec", "token isi");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }else{

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    /**
     * Starts a 5-second detection timer when GPS is on and none is running. Otherwise it shows the
     * tracker's settings alert, which reports back through onActivityResult with GPS_TURN_ON.
     */
    public void checkAndFindLocation(){
        Log.d("jaldetec","check location....");
        if(locationTracker.isGPSEnabled(this)){
            Log.d("jaldetec", "GPS is enabled");
            if(!isTimerRun) {
                Log.d("jaldetec","timer not running, running...");
                this.timer = new LocationDetectTimer(5000, 1000);
                timer.start();
                isTimerRun = true;
            }else{
                Log.d("jaldetec","timer already");
            }


        }else{


            Log.d("jaldetec","GPS Not Enabled");
            dialog = locationTracker.showSettingsAlertAndRecheck(HomeActivity.this,GPS_TURN_ON);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("jaldetec","Activity onActivityResult");

        switch (requestCode){

            case REQUEST_SIGNIN:
            case REQUEST_SIGNUP:
                MenuItem signin =  menu.findItem(R.id.action_signin);
                MenuItem signup =  menu.findItem(R.id.action_signup);
                signin.setVisible(false);
                signup.setVisible(false);
                invalidateOptionsMenu();
                setupNavDrawer();
                checkAndFindLocation();

                break;
            case GPS_TURN_ON:
                if(gpsDialog!=null){
                    gpsDialog.dismiss();
                }


                // Coming back from the GPS settings screen rechecks the provider, so turning GPS
                // on there starts a timer.
                checkAndFindLocation();
        }

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }



    /**
     * Hides the loading overlay and publishes lat and lng app-wide. For a signed-in user it
     * reverse-geocodes in the background, then saves the address, refreshes the drawer and queues
     * postLocationRequest. While the activity is started it also saves the coordinates and sets a
     * newly built adapter on the pager.
     */
    private void updateLocation(){



        if(loadingLayout!=null){
            Log.d("jaldetec","hiding loading layout");
            loadingLayout.setVisibility(View.GONE);
        }

        JaldeTecApplication.currentLat = lat;
        JaldeTecApplication.currentLng = lng;

        if(UserPreferences.getPostCredentials(HomeActivity.this).get("token").toString().length()>0){
            // Geocoding runs in doInBackground, and the request is queued in onPostExecute, so the
            // post always carries the address just computed.
            getAddressTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    Log.d("jaldetec","getAddress in backound "+lat+", "+lng);

                    try {
                        List<Address> addresses =  getAddress(lat, lng);

                        if(addresses.size()>0){
                            // Joins the first three address lines with commas, for example street,
                            // city and country.
                            address = addresses.get(0).getAddressLine(0)+", "+addresses.get(0).getAddressLine(1)+", "+addresses.get(0).getAddressLine(2);
                        }
                        Log.d("jaldetec","address : "+address);

                    } catch (Exception e) {
                        e.printStackTrace();
                        address = "";
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    Log.d("jaldetec","postLocationRequest in postex");
                    // The saved location text is the same address string that postLocationRequest
                    // sends.
                    getSharedPreferences("user_info", MODE_PRIVATE).edit().putString("location", ""+address).commit();
                    setupNavDrawer();

                    RequestQueue rQueue = Volley.newRequestQueue(HomeActivity.this);
                    rQueue.add(postLocationRequest);
                    // Clearing the flag after the post is queued lets the next
                    // checkAndFindLocation start a new timer.
                    isTimerRun = false;

                }
            };
            getAddressTask.execute();
        }


        // Coordinates are saved as strings, the same format onCreate parses back with
        // Double.parseDouble.
        if(isActivityRunning){
            getSharedPreferences("user_info", MODE_PRIVATE).edit().putString("lat", ""+lat).commit();
            getSharedPreferences("user_info", MODE_PRIVATE).edit().putString("lng", ""+lng).commit();
            adapter =  new ViewPagerAdapter(HomeActivity.this,getSupportFragmentManager(),titles,numbOfTabs);

            viewPager = (ViewPager) findViewById(R.id.home_viewPager);
            viewPager .setAdapter(adapter);
        }

    }


}

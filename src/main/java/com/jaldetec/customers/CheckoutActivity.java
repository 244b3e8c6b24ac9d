/*
 * Runs the checkout screen for a product order. The user picks a destination, and the screen
 * measures the driving distance to it from the origin given in the intent. It then asks the server
 * for a shipping price and finally submits the order. Control moves through callbacks:
 * onActivityResult takes the picked location and builds the price request, measureDistance sums
 * the route legs and queues that request, and the price response fills the price fields and
 * enables the order button. Placing an order first starts RegistrationIntentService and waits for
 * its local "registrationComplete" broadcast, whose token must be present before the order request
 * is queued. When the picked destination has no coordinates, a countdown timer polls GPSTracker
 * and passes its fix to measureDistance.
 */
package com.jaldetec.customers;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jaldetec.customers.model.Product;
import com.jaldetec.customers.service.RegistrationIntentService;
import com.jaldetec.customers.utils.Constants;
import com.jaldetec.customers.utils.GPSTracker;
import com.jaldetec.customers.utils.UserPreferences;
import com.jaldetec.customers.utils.Util;
import com.google.gson.Gson;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends AppCompatActivity
{
    /**
     * Request codes for startActivityForResult. Every result reaches onActivityResult, which
     * rebuilds the price request each time but reads location data only for PICK_TO_LOCATION with
     * RESULT_OK.
     */
    private static final int PICK_TO_LOCATION = 2;
    /**
     * Extra keys under which the current lat/lng are handed to PickLocationActivity.
     */
    private static final String LAT = "lat";
    private static final String LNG = "lng";
    private static final int GPS_TURN_ON = 3;
    private static final int REQUEST_SIGNUP = 9;

    /**
     * Values of the picker's "location_type" result extra: 1 means the destination is the device
     * position held in lat/lng, and 2 means the picker's own "lat"/"lng" extras.
     */
    private static final int USE_CURRENT_LOCATION = 1;
    private static final int USE_SELECTED_LOCATION = 2;
    private GPSTracker locationTracker;
    float previousDistance = 0;
    /**
     * lat/lng hold the device position, from* holds the order origin from the launching intent,
     * and to* holds the destination. A zero in either to* coordinate is treated as no destination
     * fix.
     */
    private double lat, lng, toLat, toLng, fromLat, fromLng;
    /**
     * Route length in metres, summed over all legs of the first route in measureDistance. It is
     * sent in kilometres as distance/1000.0, so 12345 becomes "12.345".
     */
    private long distance;
    Location longestLocation;
    private Toolbar toolbar;
    private TextView distanceTextView, priceTextView, shippingCostTextView, totalPriceTextView;
    /**
     * price and the four price_/distance_ fields come from the c-getprice1 response and are sent
     * back unchanged with the order. They stay null until that response arrives.
     */
    private String location, locationTo, locationDetail, locationDetailTo, price, priceFirst, priceNext, distanceFirst, distanceNext, url;
    private EditText toEditText, toDetailEditText;
    private LinearLayout resultLayout;
    private ProgressWheel progressWheel;
    private ProgressBar orderProgressBar;
    private Button orderButton;
    private StringRequest calculateRequest, orderRequest;
    /**
     * Sum of price times quantity over all products, in whole units. The shipping price is added
     * to it for the displayed total.
     */
    private int totalProductPrice;
    /**
     * Push registration token delivered by the "registrationComplete" broadcast. It must be longer
     * than 20 characters before the order is sent.
     */
    private String gcmId;
    /**
     * Products whose quantity string is not "0". This is the list serialized into the order, while
     * the price request sends every product.
     */
    private ArrayList<Product> selectedProducts;
    /**
     * isTimerRun keeps checkAndFindLocation from starting a second timer while one is pending.
     */
    private LocationDetectTimer timer;
    private boolean isTimerRun;
    private ProgressDialog progressDialog;
    private SharedPreferences sPref;

    private JsonObjectRequest measureDistanceRequest;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private boolean isBroke;
    private int counter=1;

    /**
     * Reads the origin from the intent, filters the ordered products, wires the views, and builds
     * the order request and the registration receiver. The order button starts disabled and
     * becomes enabled only when a shipping price arrives or a failed order attempt restores it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        locationTracker = new GPSTracker(this);
        gcmId = "";

        // lat/lng start from the application-wide position and are replaced later by picker or GPS
        // results.
        lat = JaldeTecApplication.currentLat;
        lng = JaldeTecApplication.currentLng;
        // A missing origin extra defaults to 0.
        fromLat = getIntent().getDoubleExtra("fromLat", 0);
        fromLng = getIntent().getDoubleExtra("fromLng", 0);
        location = getIntent().getStringExtra("location");
        locationDetail = getIntent().getStringExtra("location"); //masukin lokasi detil juga di sini

        //collect products with a non-zero quantity
        selectedProducts = new ArrayList<>();
        for (Product product : JaldeTecApplication.allProducts)
        {
            // The quantity is compared as a string, so only the exact text "0" excludes a product.
            if(!product.getProduct_qty().equals("0"))
            {
                selectedProducts.add(product);
            }
        }

        Log.d("jaldetec", "lng : " + lng + ", fromLng : " + fromLng);
        Log.d("jaldetec", "selectedProducts size " + selectedProducts.size());

        for (Product product : selectedProducts) {
            Log.d("jaldetec", "id: " + product.getProduct_id());
            Log.d("jaldetec", "price: " + product.getProduct_price());
            Log.d("jaldetec", "quantity: " + product.getProduct_qty());
        }

        //set views
        resultLayout = (LinearLayout) findViewById(R.id.checkout_result_layout);
        progressWheel = (ProgressWheel) findViewById(R.id.checkout_progress_wheel);
        progressWheel.setVisibility(View.GONE);

        toEditText = (EditText) findViewById(R.id.checkout_to_editText);
        // Clicking the field and giving it focus both open the picker with the current position.
        // The result comes back under PICK_TO_LOCATION.
        toEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CheckoutActivity.this, PickLocationActivity.class);
                intent.putExtra(LAT, lat);
                intent.putExtra(LNG, lng);
                startActivityForResult(intent, PICK_TO_LOCATION);
            }
        });
        toEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocus) {
                if(isFocus)
                {
                    Intent intent = new Intent(CheckoutActivity.this, PickLocationActivity.class);
                    intent.putExtra(LAT, lat);
                    intent.putExtra(LNG, lng);
                    startActivityForResult(intent, PICK_TO_LOCATION);
                }
            }
        });
        toDetailEditText = (EditText) findViewById(R.id.checkout_to_detail_editText);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("Pemesanan");
        toolbar.getMenu().clear();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        distanceTextView = (TextView) findViewById(R.id.checkout_total_distance_textView);
        priceTextView = (TextView) findViewById(R.id.checkout_product_price_textView);
        shippingCostTextView = (TextView) findViewById(R.id.checkout_shipping_cost_textView);
        totalPriceTextView = (TextView) findViewById(R.id.checkout_total_price_textView);

        // Posted to the view's queue, so it runs on the UI thread after onCreate returns. For
        // example, two items at 15000 and one at 5000 give 35000, which is shown as both the
        // product price and the initial total. Integer.parseInt throws on any non-numeric price or
        // quantity.
        Runnable doCalculateProductPrice = new Runnable() {
            @Override
            public void run() {
                totalProductPrice = 0;
                for (Product product : JaldeTecApplication.allProducts)
                {
                    int price = Integer.parseInt(product.getProduct_price());
                    int quantity = Integer.parseInt(product.getProduct_qty());
                    int subTotalPrice = price * quantity;
                    totalProductPrice += subTotalPrice;
                }

                String formattedPrice = Util.convertToMoneyFormat("" + totalProductPrice);
                priceTextView.setText(getString(R.string.label_product_price) +
                        " " + formattedPrice);
                totalPriceTextView.setText(formattedPrice);
            }
        };
        priceTextView.post(doCalculateProductPrice);

        orderProgressBar = (ProgressBar) findViewById(R.id.checkout_order_progressBar);
        orderProgressBar.setVisibility(View.GONE);
        orderButton = (Button) findViewById(R.id.checkout_order_button);
        // The c-getprice1 response enables this button, so an order cannot be placed before a
        // shipping price exists.
        orderButton.setEnabled(false);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A stored token longer than 10 characters counts as signed in. Otherwise the user
                // is sent to sign up and must press the button again afterwards.
                if (UserPreferences.getPostCredentials(CheckoutActivity.this).get("token").toString().length()>10)
                {
                    orderProgressBar.setVisibility(View.VISIBLE);
                    orderButton.setVisibility(View.GONE);
                    // The destination text is read at click time. Edits made to the fields after a
                    // price was fetched are what gets sent, while the coordinates come from the
                    // last pick.
                    locationTo = toEditText.getText().toString();
                    locationDetailTo = toDetailEditText.getText().toString();
                    // The order itself is sent from mRegistrationBroadcastReceiver once this
                    // service reports a token.
                    Intent intent = new Intent(CheckoutActivity.this, RegistrationIntentService.class);
                    startService(intent);
                }
                else
                {
                    //require sign-up before ordering
                    Intent loginIntent = new Intent(CheckoutActivity.this, SignUpActivity.class);
                    startActivityForResult(loginIntent, REQUEST_SIGNUP);
                }
            }
        });

        //order submission
        orderRequest = new StringRequest(Request.Method.POST, (Constants.baseUrl + "c-order1"), new Response.Listener<String>() {
            @Override
            public void onResponse(String encodedString) {
                Log.d("jaldetec", "c-order1 coded response : " + encodedString);
                orderProgressBar.setVisibility(View.GONE);
                orderButton.setVisibility(View.VISIBLE);

                // The response body goes through Util.decrypt before it is parsed as JSON. A parse
                // failure is only printed, and the button stays visible.
                String responseString = Util.decrypt(encodedString);
                Log.d("jaldetec", "c-order1 decoded response : " + responseString);

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    String response = jsonObject.getString("response");

                    // Any response value other than "success" is shown to the user with the
                    // server's message text.
                    if(response.equals("success"))
                    {
                        JSONObject message = jsonObject.getJSONObject("message");

                        final String orderId = message.getString("orderid");
                        String distance = message.getString("distance");
                        String service = message.getString("service");
                        final String status = message.getString("status");
                        String paymentType = message.getString("payment_type");
                        String paymentStatus = message.getString("payment_status");
                        String price = message.getString("price");
                        String fromLat = message.getString("lat_from");
                        String fromLng = message.getString("lng_from");
                        String toLat = message.getString("lat_to");
                        String toLng = message.getString("lng_to");
                        String location = message.getString("location_from");
                        String locationDetail = message.getString("location_detail_from");
                        String locationTo = message.getString("location_to");
                        String locationDetailTo = message.getString("location_detail_to");
                        String insertDate = message.getString("date_insert");

                        //save local reference to the active order_info
                        sPref = getSharedPreferences("order_info", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sPref.edit();
                        editor.putString("active_orderId", orderId);
                        editor.commit();

                        //simpan informasi order local
                        SharedPreferences sPrefDetail = getSharedPreferences("order_info_" + orderId, MODE_PRIVATE);
                        // Save shared preference
                        editor = sPrefDetail.edit();

                        editor.putString("orderId", orderId);
                        editor.putString("distance", distance);
                        editor.putString("status", status);
                        editor.putString("paymentType", paymentType);
                        editor.putString("paymentStatus", paymentStatus);
                        editor.putString("price", price);
                        editor.putString("fromLat", fromLat);
                        editor.putString("fromLng", fromLng);
                        editor.putString("toLat", toLat);
                        editor.putString("toLng", toLng);
                        editor.putString("location", location);
                        editor.putString("locationDetail", locationDetail);
                        editor.putString("locationTo", locationTo);
                        editor.putString("locationDetailTo", locationDetailTo);
                        editor.putString("service", service);
                        editor.putString("insertDate", insertDate);
                        editor.commit(); // commit changes

                        Log.d("jaldetec", "status " + status);
                        Intent intent = new Intent(CheckoutActivity.this, WaitingActivity.class);
                        startActivity(intent);
                        finish();
                        // Also finishes the catalog screen through its static instance, so both
                        // screens leave the back stack.
                        CatalogActivity.getInstance().finish();
                    }
                    else
                    {
                        final String message = jsonObject.getString("message");
                        AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutActivity.this, R.style.AppCompatAlertDialogStyles);
                        builder.setTitle("Gagal");
                        builder.setMessage(message);

                        builder.setNeutralButton("Tutup", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Only this exact message ends the stored session, and only when
                                // the dialog's button is pressed.
                                if (message.equals("session not found")) {
                                    UserPreferences.endSession(CheckoutActivity.this);
                                }
                            }
                        });

                        builder.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the button is restored and re-enabled, so the user can retry
                // the whole registration-then-order sequence.
                orderButton.setVisibility(View.VISIBLE);
                orderButton.setEnabled(true);
                orderProgressBar.setVisibility(View.GONE);
                error.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams()
            {
                Gson gson = new Gson();
                String distanceInString = "" + (distance/1000.0);
                Log.d("jaldetec", "json product " + gson.toJson(JaldeTecApplication.allProducts));
                Log.d("fem_only", "value : " + "0");
                Log.d("payment_type", "value : " + "0");
                Log.d("payment_status", "value : " + "0");
                Log.d("price", "value : " + price);
                Log.d("lat_from", "value : " + fromLat);
                Log.d("lng_from", "value : " + fromLng);
                Log.d("lat_to", "value : " + toLat);
                Log.d("lng_to", "value : " + toLng);
                Log.d("location_from", "value : " + location);
                Log.d("location_detail_from", "value : " + locationDetail);
                Log.d("location_to", "value : " + locationTo);
                Log.d("location_detail_to", "value : " + locationDetailTo);
                Log.d("price_first", "value : " + priceFirst);
                Log.d("price_next", "value : " + priceNext);
                Log.d("distance_first", "value : " + distanceFirst);
                Log.d("distance_next", "value : " + distanceNext);
                Log.d("distance", "value : " + distanceInString);
                Log.d("product", "value : " + gson.toJson(selectedProducts));
                Log.d("token", "value : <hidden>");
                Log.d("userid", "value : " + UserPreferences.getPostCredentials(CheckoutActivity.this).get("userid").toString());

                Map<String, String> params = new HashMap<String, String>();
                // Both price and total carry the shipping price from c-getprice1. The product
                // total is not added here.
                params.put("payment_type", "0");
                params.put("payment_status", "0");
                params.put("price", price);
                params.put("total", price);
                params.put("lat_from", "" + fromLat);
                params.put("lng_from", "" + fromLng);
                params.put("lat_to", "" + toLat);
                params.put("lng_to", "" + toLng);
                params.put("location_from", location);
                params.put("location_detail_from", locationDetail);
                params.put("location_to", locationTo);
                params.put("location_detail_to", locationDetailTo);
                params.put("price_first", priceFirst);
                params.put("price_next", priceNext);
                params.put("distance_first", distanceFirst);
                params.put("distance_next", distanceNext);
                // The broadcast receiver sets gcmId just before this request is queued.
                params.put("gcm_id", gcmId);
                params.put("distance", distanceInString);
                params.put("fem_only", "0");
                params.put("product", gson.toJson(selectedProducts));
                params.put("token", UserPreferences.getPostCredentials(CheckoutActivity.this).get("token").toString());
                params.put("userid", UserPreferences.getPostCredentials(CheckoutActivity.this).get("userid").toString());

                // Runs last, so for any key it shares with the entries above, such as token and
                // userid, the credentials map's value wins.
                params.putAll(UserPreferences.getPostCredentials(CheckoutActivity.this));

                return params;
            }
            private Map<String, String> checkParams(Map<String, String> map){

                for(Map.Entry<String, String> me: map.entrySet()){
                    if(me.getValue() == null){
                        map.put(me.getKey(),"");
                    }
                }
                return map;
            }
        };
        // Created here but registered only between onResume and onPause. LocalBroadcastManager
        // does not deliver a broadcast sent while the receiver is unregistered.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                gcmId = intent.getStringExtra("token");
                boolean sentToken = getSharedPreferences("user_info", MODE_PRIVATE).getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    Log.d("jaldetec", "gcm registration succeed with token " + gcmId);
                }

                // A token of 20 characters or fewer, including an empty one, is treated as a
                // failed registration.
                if(gcmId.length()>20) {
                    //exe order
                    Volley.newRequestQueue(CheckoutActivity.this).add(orderRequest);
                }
                else {
                    orderProgressBar.setVisibility(View.GONE);
                    orderButton.setVisibility(View.VISIBLE);
                    orderButton.setEnabled(true);
                    Toast.makeText(CheckoutActivity.this, "Gagal, silakan coba lagi", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver is attached only while the screen
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //prepare calculate price after measuring distance
        calculateRequest = new StringRequest(Request.Method.POST, (Constants.baseUrl + "c-getprice1"), new Response.Listener<String>() {
            @Override
            public void onResponse(String encodedString) {
                //close the progress loading dialog
                progressDialog.dismiss();

                String responseString = Util.decrypt(encodedString);
                Log.d("jaldetec", "c-getprice1 decoded response : " + responseString);

                try {
                    //extract the json
                    JSONObject jsonObject = new JSONObject(responseString);
                    JSONObject message = jsonObject.getJSONObject("message");

                    // price is later added to totalProductPrice as an integer. For example, 35000
                    // plus a shipping price of 12000 shows 47000 as the total.
                    price = message.getString("price");
                    priceFirst = message.getString("price_first");
                    priceNext = message.getString("price_next");
                    distanceFirst = message.getString("distance_first");
                    distanceNext = message.getString("distance_next");

                    String formattedPrice = Util.convertToMoneyFormat(price);
                    String formattedTotalPrice = Util.convertToMoneyFormat("" + (totalProductPrice + Integer.parseInt(price)));

                    shippingCostTextView.setText(getString(R.string.label_shipping_cost) +
                            " " + formattedPrice);
                    totalPriceTextView.setText(formattedTotalPrice);

                    //enable order button after successfully getting price
                    orderButton.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //close the progress loading dialog even when the request is failed
                progressDialog.dismiss();
                error.printStackTrace();
            }
        }){
            @Override
            protected Map<String, String> getParams()
            {
                // Refreshes the activity's lat/lng from a new tracker when either provider is
                // enabled. These coordinates are not put into the params.
                GPSTracker gpsTracker = new GPSTracker(CheckoutActivity.this);
                if (gpsTracker.isNetworkEnabled || gpsTracker.isGPSEnabled) {
                    lat = gpsTracker.getLocation().getLatitude();
                    lng = gpsTracker.getLocation().getLongitude();
                }

                Gson gson = new Gson();
                Map<String, String> params = new HashMap<String, String>();
                // Distance is sent in kilometres with decimals, so 8500 metres becomes "8.5".
                String distanceInString = "" + (distance/1000.0);
                params.put("distance", distanceInString);
                // All products are sent here, zero quantities included, whereas the order sends
                // only selectedProducts.
                params.put("product", gson.toJson(JaldeTecApplication.allProducts));
                Log.d("jaldetec", "JSON : " + gson.toJson(JaldeTecApplication.allProducts));
                params.putAll(UserPreferences.getPostCredentials(CheckoutActivity.this));
                return params;
            }
        };


        if(requestCode == PICK_TO_LOCATION && resultCode == RESULT_OK) {

            toEditText.setText(data.getStringExtra("location_name"));
            // When "location_type" is absent, the default treats the pick as the current
            // location. Any other unmatched value leaves toLat/toLng from the previous pick.
            if (data.getIntExtra("location_type",USE_CURRENT_LOCATION) == USE_CURRENT_LOCATION) {
                toLat = lat;
                toLng = lng;
                Log.d("jaldetec", "CURRENT " +
                        "tolat " + toLat +  ", " + toLng);
            } else if (data.getIntExtra("location_type",USE_SELECTED_LOCATION) == USE_SELECTED_LOCATION) {
                toLat = data.getDoubleExtra("lat", 0);
                toLng = data.getDoubleExtra("lng", 0);
                Log.d("jaldetec", "SELECTED " +
                        "tolat " + toLat +  ", " + toLng);
            }

            // Both coordinates must be non-zero to measure. Otherwise location detection starts
            // and the user is offered a new pick.
            if(toLat != 0 && toLng != 0) {
                //measuring the distance between from location and to location using Google Maps API
                measureDistance();
            } else {
                // Starts the GPS timer if GPS is on, or asks the user to enable it. The dialog
                // below is shown in either case.
                checkAndFindLocation();

                final AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutActivity.this, R.style.AppCompatAlertDialogStyles);
                builder.setTitle("Galat");
                builder.setMessage("Gagal mengambil informasi lokasi. Aktifkan GPS Anda dan coba lagi");

                builder.setPositiveButton("Coba lagi", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // This retry intent carries no lat/lng extras, unlike the ones opened from
                        // the destination field.
                        Intent intent = new Intent(CheckoutActivity.this, PickLocationActivity.class);
                        startActivityForResult(intent, PICK_TO_LOCATION);
                    }
                });

                builder.setNegativeButton("Batalkan", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        }
    }

    /**
     * Asks the directions service for a driving route from the origin to the current destination,
     * avoiding tolls, and sums its leg distances into distance. On success it queues
     * calculateRequest, whose response closes the progress dialog. On a network error or a JSON
     * failure the dialog is closed here instead, and the order button stays disabled.
     */
    public void measureDistance() {
        progressDialog = new ProgressDialog(CheckoutActivity.this);
        progressDialog.setMessage("Menghitung jarak");
        progressDialog.show();
        String url = Constants.googleDirectionApiUrl + "json?mode=driving&avoid=tolls" +
                "&key=" + getString(R.string.browser_key) +
                "&origin=" + fromLat + "," + fromLng +
                "&destination=" + toLat + "," + toLng;
        Log.d("jaldetec", "url: " + url);
        measureDistanceRequest = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d("jaldetec", "json: " + jsonObject.toString());
                JSONObject route, leg;
                try
                {
                    // Reset before summing, so the previous route's length is not added to the new
                    // one.
                    distance = 0;
                    JSONArray routeArray = jsonObject.getJSONArray("routes");
                    // Only the first route is used. An empty "routes" array throws JSONException
                    // here, and the price is never requested; the dialog is closed.
                    route = routeArray.getJSONObject(0);

                    JSONArray legArray = route.getJSONArray("legs");
                    for(int i=0; i < legArray.length(); i++)
                    {
                        leg = legArray.getJSONObject(i);
                        // Each leg's distance value is in metres. For example, legs of 3200 and
                        // 5300 give 8500.
                        distance += leg.getJSONObject("distance").getLong("value");
                    }

                    //execute the calculate price request
                    Volley.newRequestQueue(CheckoutActivity.this).add(calculateRequest);

                    //update UI
                    distanceTextView.setText((distance / 1000) + " km");
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                progressDialog.dismiss();
            }
        });
        Volley.newRequestQueue(CheckoutActivity.this).add(measureDistanceRequest);
    }

    /**
     * With GPS on, starts one five-second LocationDetectTimer unless one is already running. With
     * GPS off, it offers the location settings screen, and declining finishes the activity.
     */
    public void checkAndFindLocation()
    {
        //check if GPS is enabled
        Log.d("jaldetec", "check location....");

        if (GPSTracker.isGPSEnabled(CheckoutActivity.this))
        {
            Log.d("jaldetec", "GPS is enabled");
            if (!isTimerRun)
            {
                // CountDownTimer takes milliseconds: five seconds with one-second ticks.
                timer = new LocationDetectTimer(5000, 1000);
                timer.start();
                isTimerRun = true;
            }

        }
        else
        {
            Log.d("jaldetec", "GPS is disabled");

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyles);
            // Add the buttons
            builder.setTitle("GPS Non-Aktif");
            builder.setMessage("Untuk menggunakan aplikasi ini, GPS harus aktif. Aktifkan?");
            builder.setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Returning from settings reaches onActivityResult with GPS_TURN_ON, which
                    // does not restart location detection.
                    startActivityForResult(intent, GPS_TURN_ON);
                }
            });

            builder.setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });

            final AlertDialog dialog = builder.show();

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog2) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Polls GPSTracker while counting down. When time runs out, it either uses the fix as the
     * destination and measures the route, or restarts itself on another provider. It reads and
     * writes the activity's lat/lng, to* fields, timer and isTimerRun from CountDownTimer
     * callbacks, which run on the UI thread where the timer is created.
     */
    class LocationDetectTimer extends CountDownTimer
    {
        /**
         * detik starts at millisInFuture, is lowered by one per tick and is floored at zero. It is
         * used only in the log line.
         */
        long detik;
        long interval;

        public LocationDetectTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

            detik = millisInFuture;
            interval = countDownInterval;
        }

        @Override
        public void onFinish() {
            locationTracker.getLocation();

            Log.d("jaldetec", "counting finished:+ location:" + locationTracker.getLatitude() + "," + locationTracker.getLongitude());
            if (locationTracker.canGetLocation()) {

                // A fix counts only when both coordinates are non-zero. The same rule applies in
                // onActivityResult.
                if (locationTracker.getLatitude() != 0 && locationTracker.getLongitude() != 0) {
                    lat = locationTracker.getLatitude();
                    lng = locationTracker.getLongitude();

                    // The timer runs only when the picked destination had no coordinates, so the
                    // fix becomes the destination that measureDistance routes to.
                    toLat = lat;
                    toLng = lng;
                    measureDistance();

                    // Tracking is stopped only after a usable fix. The retry path keeps tracking.
                    locationTracker.stopTracking();
                } else {
                    // On zero coordinates it switches provider and starts a fresh five-second
                    // timer. This repeats until a non-zero fix arrives or canGetLocation returns
                    // false.
                    cancel();
                    locationTracker.switchToNetworkOrPassiveProvider();
                    timer = new LocationDetectTimer(5000, 1000);
                    timer.start();
                    isTimerRun = true;

                }

            } else {
                Log.d("jaldetec", "can't GET LOCATION");
                // Clearing the flag lets a later checkAndFindLocation start a new timer.
                isTimerRun = false;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            detik--;

            if (detik < 0) {
                detik = 0;
            }
            // Each tick requests a location, and onFinish requests one again before deciding.
            locationTracker.getLocation();

            Log.d("jaldetec","counting:" + detik +" location:"+locationTracker.getLatitude()+","+locationTracker.getLongitude());
        }
    }
}

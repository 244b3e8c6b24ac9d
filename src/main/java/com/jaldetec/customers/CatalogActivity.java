/*
 * Shows a list of products to order and sends the user to checkout once something is in the cart.
 * When the intent carries a "partner_id", it fetches that partner's products from the server
 * through foodProductsRequest. Otherwise it shows a product list already held in
 * JaldeTecApplication.listOfProductList for the chosen category. Both paths rebuild the shared
 * JaldeTecApplication.allProducts list with one Product per row at quantity "0", and the checkout
 * button later scans that list for any non-zero quantity. The requests are Volley StringRequest
 * fields whose getParams reads activity fields at send time, so those fields must be set before a
 * request is queued.
 */
package com.jaldetec.customers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jaldetec.customers.adapter.ListViewAdapter;
import com.jaldetec.customers.model.CustomLocation;
import com.jaldetec.customers.model.Product;
import com.jaldetec.customers.utils.Constants;
import com.jaldetec.customers.utils.GPSTracker;
import com.jaldetec.customers.utils.UserPreferences;
import com.jaldetec.customers.utils.Util;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogActivity extends AppCompatActivity
{
    public static final int CATEGORY = 1;
    public static final int NEARBY = 2;
    /**
     * Display mode passed to each ListViewAdapter built in this activity.
     */
    public static final int MODE_MERCHANT_PRODUCTS = 3;
    private String location;
    private String name;
    private String locationTo;
    private String locationDetail;
    private String locationDetailTo;
    /**
     * Partner whose products are shown and passed to checkout. Partner mode sets it from the
     * intent; category mode sets it from the rows of the category list.
     */
    private String partnerId;
    private int categoryPos;
    private TextView locationTextView;
    private TextView errorTextView;
    private Button checkoutButton;
    private ListView listView;
    private Toolbar toolbar;
    private ProgressWheel progressWheel;
    private LinearLayout errorLayout;
    private RelativeLayout resultLayout;
    /**
     * Distance in metres, read by calculateRequest, which sends it divided by 1000.
     */
    private long distance;
    private String distanceFirst;
    private String price;
    private String priceFirst;
    private String priceNext;
    private String distanceNext;
    private String isOpen;

    private double fromLat;
    private double fromLng;
    private double toLat;
    private double toLng;
    private Double lat;
    private Double lng;
    private Location longestLocation;
    private ArrayList<Product> selectedProducts;

    private ArrayList<Map<String, String>> list;
    private ListViewAdapter adapter;
    private TextView distanceTextView;
    private ProgressBar orderProgressBar;

    private SharedPreferences sPref;
    /**
     * Set to the newest instance in onCreate and never cleared here. getInstance returns null
     * until a CatalogActivity has been created, then keeps returning the last one.
     */
    private static CatalogActivity singleton;

    public static CatalogActivity getInstance()
    {
        return singleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Published before the views are bound, so a caller using getInstance during this method
        // can see an activity whose view fields are still null.
        singleton = CatalogActivity.this;
        setContentView(R.layout.activity_catalog);

        // A non-null value selects partner mode below; null selects category mode.
        partnerId = getIntent().getStringExtra("partner_id");
        resultLayout = (RelativeLayout) findViewById(R.id.order_result_layout);
        distanceTextView = (TextView) findViewById(R.id.catalog_order_distance_textView);
        locationTextView = (TextView) findViewById(R.id.catalog_order_location_textView);
        listView = (ListView) findViewById(R.id.catalog_listView);
        progressWheel = (ProgressWheel) findViewById(R.id.catalog_progress_wheel);
        errorTextView = (TextView) findViewById(R.id.catalog_error_textView);
        // Retry: hides the error and queues the same foodProductsRequest object again, whose
        // getParams reads partnerId afresh. errorLayout is assigned only after this listener is
        // set, which works because a click can only happen after onCreate has finished.
        errorTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                progressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                Volley.newRequestQueue(CatalogActivity.this).add(foodProductsRequest);
            }
        });
        errorLayout = (LinearLayout) findViewById(R.id.catalog_error_layout);
        // The whole error area retries the same way as its text.
        errorLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                progressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                Volley.newRequestQueue(CatalogActivity.this).add(foodProductsRequest);
            }
        });

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("RIDE-APP");
        // Overwrites the title set on the previous line with the "name" extra.
        toolbar.setTitle(getIntent().getStringExtra("name"));
        toolbar.getMenu().clear();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        list = new ArrayList<>();
        // Placeholder adapter that is never attached to listView here; each load path builds and
        // attaches its own.
        adapter = new ListViewAdapter(CatalogActivity.this, list, MODE_MERCHANT_PRODUCTS);
        if (partnerId != null)
        {
            isOpen = getIntent().getStringExtra("isOpen");
            name = getIntent().getStringExtra("name");
            location = getIntent().getStringExtra("location");
            // In partner mode both coordinates must be present and numeric. A missing extra makes
            // parseDouble throw NullPointerException, and a malformed one throws
            // NumberFormatException, inside onCreate.
            fromLat = Double.parseDouble(getIntent().getStringExtra("lat"));
            fromLng = Double.parseDouble(getIntent().getStringExtra("lng"));

            // The list stays hidden until foodProductsRequest answers and its onResponse makes it
            // visible.
            listView.setVisibility(View.GONE);
            Volley.newRequestQueue(CatalogActivity.this).add(foodProductsRequest);
            locationTextView.setText(location);
            distanceTextView.setText("");
        }
        else
        {
            // Category mode starts with an empty shared location list; getPartnerDetailRequest is
            // what appends to it.
            JaldeTecApplication.locations.clear();
            // Products of the selected category are already loaded; show them once the list is laid out
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Defaults to index 0 when the extra is absent. An index outside
                    // listOfProductList makes get throw IndexOutOfBoundsException inside the
                    // posted runnable.
                    categoryPos = getIntent().getIntExtra("selectedCategoryPosition", 0);
                    String categoryName = getIntent().getStringExtra("categoryName");
                    // The field now points at the same list object the application holds; no copy
                    // is made here.
                    list = JaldeTecApplication.listOfProductList.get(categoryPos);

                    JaldeTecApplication.allProducts.clear();
                    for(Map<String, String> item : list)
                    {
                        // Each row overwrites partnerId, so the last row's partner is the one sent
                        // to checkout. For rows from partners A, A, B it ends as B, and an empty
                        // list leaves it null.
                        partnerId = item.get("partnerId");
                        // Quantity starts at "0" for every product. The checkout button treats a
                        // product as in the cart only when its quantity string is not exactly "0".
                        Product product = new Product(item.get("id"), item.get("price"), "0");
                        JaldeTecApplication.allProducts.add(product);
                    }

                    adapter = new ListViewAdapter(CatalogActivity.this, list, MODE_MERCHANT_PRODUCTS);
                    Log.d("rideapp", "product size: " + list.size());
                    listView.setAdapter(adapter);
                    listView.setVisibility(View.VISIBLE);
                    progressWheel.setVisibility(View.GONE);
                    locationTextView.setText(categoryName);
                    distanceTextView.setText("");
                }
            };
            // Posted through listView, so the list is filled later on the main thread rather than
            // inside onCreate.
            listView.post(runnable);
        }
        checkoutButton = (Button) findViewById(R.id.catalog_to_nota_button);
        checkoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean isCartNotEmpty = false;
                // Stops at the first product whose quantity is not the string "0". Quantities are
                // compared as strings, so a value such as "00" also counts as in the cart.
                for(Product product : JaldeTecApplication.allProducts)
                {
                    if (!product.getProduct_qty().equals("0"))
                    {
                        isCartNotEmpty = true;
                        break;
                    }
                }
                if(isCartNotEmpty)
                {
                    // startActivity returns at once, so the progress bar and the hidden button are
                    // restored a few lines later in the same click, before the checkout screen
                    // appears.
                    orderProgressBar.setVisibility(View.VISIBLE);
                    checkoutButton.setVisibility(View.GONE);

                    Intent intent = new Intent(CatalogActivity.this, CheckoutActivity.class);
                    // Coordinates go out as doubles under fromLat and fromLng, though this
                    // activity received them as strings. In category mode both stay 0.0, because
                    // only partner mode parses them.
                    intent.putExtra("partnerId", partnerId);
                    intent.putExtra("name", name);
                    intent.putExtra("fromLat", fromLat);
                    intent.putExtra("fromLng", fromLng);
                    intent.putExtra("location", location);
                    intent.putExtra("locationDetail", locationDetail);
                    startActivity(intent);
                    orderProgressBar.setVisibility(View.GONE);
                    checkoutButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    // No product has a non-zero quantity, so a dialog with a single close button
                    // opens instead of checkout.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(CatalogActivity.this);
                    alertDialog.setTitle("Belanja Kosong");
                    alertDialog.setMessage("Anda belum menambah apapun.");
                    alertDialog.setNegativeButton("Tutup", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.cancel();
                        }
                    });
                    alertDialog.show();
                }
            }
        });
        // Assigned after the checkout listener that uses it; this works because that listener
        // cannot fire before onCreate returns.
        orderProgressBar = (ProgressBar) findViewById(R.id.catalog_order_progressBar);
        orderProgressBar.setVisibility(View.GONE);
    }


    protected StringRequest foodProductsRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-partnerproduct", new com.android.volley.Response.Listener<String>()
    {
        @Override
        public void onResponse(String s)
        {
            listView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            progressWheel.setVisibility(View.GONE);
            Log.d("rideapp", "c-partnerproduct code response : " + s);
            // The body goes through Util.decrypt before JSON parsing; the two log lines record
            // both forms.
            String decoded = Util.decrypt(s);
            Log.d("rideapp", "c-partnerproduct decoded response : " + decoded);
            try
            {
                JSONObject jsonObject = new JSONObject(decoded);
                JSONArray jsonArray = jsonObject.getJSONArray("message");
                // A fresh list is built, and the adapter created after the loop replaces the old
                // one. If parsing fails midway, the old adapter stays on screen while allProducts
                // may already hold only part of the new products.
                list = new ArrayList<>();
                JaldeTecApplication.allProducts.clear();
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject data = jsonArray.getJSONObject(i);
                    String id = data.getString("id");
                    // This local shadows the activity field name, which is why the partner name
                    // below is read through CatalogActivity.this.name.
                    String name = data.getString("name");
                    String price = data.getString("price");
                    String description = data.getString("description");
                    String available = data.getString("available");
                    // Stays empty when "img" is missing, JSON null or an empty array; otherwise
                    // the first element's "source" is used.
                    String img = "";
                    if (!data.isNull("img"))
                    {
                        JSONArray arrayImg = data.getJSONArray("img");
                        if (arrayImg.length() > 0)
                        {
                            img = arrayImg.getJSONObject(0).getString("source");
                        }
                    }

                    Map<String, String> map = new HashMap<>();
                    map.put("name", name);
                    map.put("picture", img);
                    map.put("id", id);
                    map.put("price", price);
                    map.put("description", description);
                    map.put("available", available);
                    // Every row carries the partner's open state and name taken from the intent,
                    // so the adapter can read them per row.
                    map.put("isOpen", isOpen);
                    map.put("partnerName", CatalogActivity.this.name);

                    Product product = new Product(id, price, "0");
                    JaldeTecApplication.allProducts.add(product);
                    list.add(map);
                }
                adapter = new ListViewAdapter(CatalogActivity.this, list, MODE_MERCHANT_PRODUCTS);
                listView.setAdapter(adapter);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // A response that fails to parse shows the error layout, whose click retries the
                // request; the progress wheel was already hidden at the start of onResponse.
                errorLayout.setVisibility(View.VISIBLE);
            }
        }
    }, new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            // On a network or server failure, the spinner gives way to the tappable error layout.
            progressWheel.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            volleyError.printStackTrace();
        }
    })
    {
        @Override
        protected Map<String, String> getParams()
        {
            Map<String, String> params = new HashMap<>();
            params.put("partner", partnerId);
            // Credentials are added after "partner", so a credential entry with that key would
            // replace it.
            params.putAll(UserPreferences.getPostCredentials(CatalogActivity.this));
            return params;
        }
    };
    /**
     * Posts the partner id and appends one CustomLocation, built from the response's "message"
     * object, to JaldeTecApplication.locations. Failures are only logged and change no views.
     */
    protected StringRequest getPartnerDetailRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-partner", new com.android.volley.Response.Listener<String>()
    {
        @Override
        public void onResponse(String s)
        {
            listView.setVisibility(View.VISIBLE);
            progressWheel.setVisibility(View.GONE);
            Log.d("rideapp", "c-partner code response : " + s);
            String decoded = Util.decrypt(s);
            Log.d("rideapp", "c-partner decoded response : " + decoded);
            try
            {
                JSONObject jsonObject = new JSONObject(decoded);
                JSONObject message = jsonObject.getJSONObject("message");
                list = new ArrayList<>();
                String userid = message.getString("userid");
                String partnerName = message.getString("name");
                String lat = message.getString("lat");
                String lng = message.getString("lng");
                String location = message.getString("location");
                String partnerIsOpen = message.getString("isOpen");
                String locationDetail = message.getString("location_detail");
                CustomLocation to = new CustomLocation(partnerName);
                // parseDouble throws NumberFormatException for a non-numeric lat or lng; that is
                // not a JSONException, so the catch below does not handle it.
                to.setLatitude(Double.parseDouble(lat));
                to.setLongitude(Double.parseDouble(lng));
                to.setLocation(location);
                to.setLocationDetail(locationDetail);
                to.setOpen(partnerIsOpen);
                JaldeTecApplication.locations.add(to);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }, new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            volleyError.printStackTrace();
        }
    })
    {
        @Override
        protected Map<String, String> getParams()
        {
            Map<String, String> params = new HashMap<>();
            params.put("partner", partnerId);
            params.putAll(UserPreferences.getPostCredentials(CatalogActivity.this));
            return params;
        }
    };
    /**
     * Posts a distance in kilometres, keeps the returned price breakdown in this activity's
     * fields, shows the price formatted by Util.convertToMoneyFormat in distanceTextView, and
     * enables checkout.
     */
    StringRequest calculateRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-getprice1", new Response.Listener<String>()
    {
        @Override
        public void onResponse(String response)
        {
            progressWheel.setVisibility(View.GONE);
            String decodedResponse = Util.decrypt(response);
            Log.d("rideapp", "decoded response : " + decodedResponse);

            try
            {
                JSONObject data = new JSONObject(decodedResponse);
                JSONObject dataObject = data.getJSONObject("message");
                price = dataObject.getString("price");
                priceFirst = dataObject.getString("price_first");
                priceNext = dataObject.getString("price_next");
                distanceFirst = dataObject.getString("distance_first");
                distanceNext = dataObject.getString("distance_next");
                distanceTextView.setText(Util.convertToMoneyFormat(price));
                checkoutButton.setEnabled(true);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }, new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            progressWheel.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            volleyError.printStackTrace();
        }
    })
    {
        @Override
        protected Map<String, String> getParams()
        {
            GPSTracker mGPS = new GPSTracker(CatalogActivity.this);
            // lat and lng are refreshed only when the network or GPS provider is enabled; neither
            // value goes into the parameters.
            if (mGPS.isNetworkEnabled || mGPS.isGPSEnabled)
            {
                lat = mGPS.getLocation().getLatitude();
                lng = mGPS.getLocation().getLongitude();
            }
            Map<String, String> params = new HashMap<>();
            // Whole metres become kilometres as text: 2500 gives "2.5" and 0 gives "0.0".
            String distanceInString = "" + distance / 1000.0;
            params.put("distance", distanceInString);
            params.putAll(UserPreferences.getPostCredentials(CatalogActivity.this));
            Log.d("rideapp", "distance: " + distanceInString + ", " + UserPreferences.getPostCredentials(CatalogActivity.this).get("userid"));
            return params;
        }
    };
}

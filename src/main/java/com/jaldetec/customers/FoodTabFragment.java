/*
 * Shows a list of merchant categories or of nearby partners, picked by a spinner, and loads it
 * through one of two Volley POST requests. Each response is passed through Util.decrypt and parsed
 * as JSON into string maps, which a new ListViewAdapter then shows. The category request also
 * fills JaldeTecApplication.listOfProductList with one product list per category. The fields lat
 * and lng are shared: the spinner, the category request's params and the fragment arguments all
 * write them, and both requests send them. onAttach must run before any load, since it creates the
 * request queue. onCreateView must run before any response arrives, since the listeners use the
 * views it assigns.
 */
package com.jaldetec.customers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jaldetec.customers.adapter.ListViewAdapter;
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

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FoodTabFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FoodTabFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class FoodTabFragment extends Fragment {

    /**
     * Its refresh indicator is stopped on every response and error path of both requests.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Positions 0 and 1 equal MODE_MERCHANT_CATEGORY and MODE_MERCHANT_NEARBY. Retry,
     * pull-to-refresh and selection all use the position to choose which request to send.
     */
    private Spinner viewbySpinner;
    private ListView foodListView;
    private ProgressWheel foodProgressWheel;
    /**
     * Rows of the current adapter. A successful response swaps in a new list, a spinner selection
     * clears it, and a failed response leaves it as it was.
     */
    private ArrayList<Map<String, String>> list;
    private ListViewAdapter adapter;
    private TextView errorTextView;
    private LinearLayout errorLayout;
    /**
     * Created in onCreateView. Both the category params and the spinner's nearby branch read its
     * provider flags and coordinates.
     */
    private GPSTracker gpsTracker;

    /**
     * Set in onAttach and cleared in onDetach, so it is null while detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Equal to spinner positions, and also passed to ListViewAdapter to choose how a row is shown.
     */
    public static final int MODE_MERCHANT_CATEGORY = 0;
    public static final int MODE_MERCHANT_NEARBY = 1;

    /**
     * Default 0.0 when the fragment has no arguments. After that they hold the last fix taken by
     * the spinner or by the category params.
     */
    private double lat;
    private double lng;

    /**
     * Set to true only when the location timer is started.
     */
    private boolean isTimerRun;

    private HomeActivity.LocationDetectTimer timer;
    /**
     * Created in onAttach, stopped in onDetach, and shared by both requests.
     */
    private RequestQueue requestQueue;

    /**
     * Bundle keys used by newInstance to write the arguments and by onCreate to read them.
     */
    private static final String ARG_LAT = "param1";
    private static final String ARG_LNG = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Category list request. Each successful response rebuilds both `list` (one row per category)
     * and the shared product lists, so row i and JaldeTecApplication.listOfProductList.get(i)
     * describe the same category.
     */
    StringRequest foodCategoriesRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-partnercat",
            new Response.Listener<String>() {
                // The refresh indicator is stopped before parsing, so it is off however the parse
                // ends.
                @Override
                public void onResponse(String response) {
                    swipeRefresh.setRefreshing(false);
                    Log.d("jaldetec", "c-partnercat code response : " + response);
                    // The raw body is decrypted first; the JSON is read from the decrypted text
                    // only.
                    String value = Util.decrypt(response);
                    Log.d("jaldetec", "c-partnercat decoded response : " + value);
                    System.out.println("c-partnercat decoded response : " + value);
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        // Anything other than response "success" with a non-null message shows the
                        // error layout. In that case `list` and the shared product lists keep
                        // their earlier contents.
                        if(jsonObject.getString("response").equals("success") && !jsonObject.isNull("message")) {
                            JSONArray array = jsonObject.getJSONArray("message");
                            // A new list rather than a cleared one; the adapter built after the
                            // try block is the one that points at it.
                            list = new ArrayList<Map<String, String>>();
                            // Cleared with the rows so the shared lists never mix categories from
                            // two responses, and a failed response leaves both as they were.
                            JaldeTecApplication.listOfProductList.clear();
                            // A missing key makes getString throw JSONException and stops the
                            // loop. Categories parsed so far stay in both lists, and their counts
                            // still match, because a product list and its row are added only after
                            // all of that category's parsing is done.
                            for(int i = 0 ; i < array.length() ; i++) {
                                JSONObject jo = array.getJSONObject(i);
                                // The id is only logged, but it is still required: a missing id
                                // aborts the parse.
                                String id = jo.getString("id");
                                String name = jo.getString("name");
                                Log.d("jaldetec", "c-partnercat id : " + id);
                                Log.d("jaldetec", "c-partnercat name : " + name);
                                String picture = jo.getString("picture");

                                ArrayList<Map<String, String>> productList = new ArrayList<Map<String, String>>();

                                // A null or absent "product" still adds an empty product list, so
                                // index i stays aligned with row i.
                                if(!jo.isNull("product")) {
                                    JSONArray productArray = jo.getJSONArray("product");
                                    for(int j = 0 ; j < productArray.length() ; j++) {
                                        JSONObject productObject = productArray.getJSONObject(j);
                                        String productId = productObject.getString("id");
                                        String productName = productObject.getString("name");
                                        String productPrice = productObject.getString("price");
                                        String productDescription = productObject.getString("description");
                                        String productAvailable = productObject.getString("available");

                                        // Stays empty when "img" is null or an empty array.
                                        // Otherwise only the first image's "source" is kept, so a
                                        // product with three images stores just the first.
                                        String productPicture = "";

                                        if(!productObject.isNull("img")) {
                                            JSONArray productPictureArray = productObject.getJSONArray("img");
                                            if(productPictureArray.length() > 0)
                                                productPicture = productPictureArray.getJSONObject(0).getString("source");
                                        }

                                        // Every product must carry a partner object with all six
                                        // keys read below, or the whole response fails to parse.
                                        JSONObject partnerObject = productObject.getJSONObject("partner");

                                        String partnerIsOpen = partnerObject.getString("isOpen");
                                        String partnerName = partnerObject.getString("name");
                                        String partnerId = partnerObject.getString("userid");
                                        String partnerLat = partnerObject.getString("lat");
                                        String partnerLng = partnerObject.getString("lng");
                                        String partnerLocation = partnerObject.getString("location");

                                        // The lat and lng stored with each product are the
                                        // partner's coordinates, not the user's.
                                        Map<String, String> productHash = new HashMap<String, String>();
                                        productHash.put("name", productName);
                                        productHash.put("picture", productPicture);
                                        productHash.put("id", productId);
                                        productHash.put("price", productPrice);
                                        productHash.put("description", productDescription);
                                        productHash.put("available", productAvailable);
                                        productHash.put("isOpen", partnerIsOpen);
                                        productHash.put("lat", partnerLat);
                                        productHash.put("lng", partnerLng);
                                        productHash.put("partnerName", partnerName);
                                        productHash.put("location", partnerLocation);
                                        productHash.put("partnerId", partnerId);

                                        Log.d("jaldetec", "product name: " + productName);

                                        productList.add(productHash);
                                    }
                                }

                                Log.d("jaldetec", "product size: " + productList.size());

                                // Added at index i, which is valid because the shared list was
                                // cleared before the loop and gets exactly one add per category.
                                JaldeTecApplication.listOfProductList.add(productList);

                                Log.d("jaldetec", "product size: ke " + lat + ", " + lng + " " + JaldeTecApplication.listOfProductList.get(i).size());
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("name", name);
                                map.put("picture", picture);

                                list.add(map);
                            }
                        }
                        else {
                            // Shows the retry layout; the list view is still rebuilt below from
                            // the unchanged `list`.
                            swipeRefresh.setRefreshing(false);
                            errorLayout.setVisibility(View.VISIBLE);
                            foodProgressWheel.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        // A malformed body ends up in the same error state as a non-success reply.
                        e.printStackTrace();
                        swipeRefresh.setRefreshing(false);
                        errorLayout.setVisibility(View.VISIBLE);
                        foodProgressWheel.setVisibility(View.GONE);
                    }
                    // Runs after success, failure and parse errors alike, so the list view is
                    // always rebuilt from the current `list`.
                    foodListView.setVisibility(View.VISIBLE);
                    foodProgressWheel.setVisibility(View.GONE);
                    // Always built in category mode, whatever the spinner shows when the response
                    // arrives.
                    adapter = new ListViewAdapter(getActivity(), list, MODE_MERCHANT_CATEGORY);
                    foodListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Network or HTTP failure: nothing is parsed and the adapter is not rebuilt, so the
            // old rows stay on screen.
            error.printStackTrace();
            swipeRefresh.setRefreshing(false);
            errorLayout.setVisibility(View.VISIBLE);
            foodProgressWheel.setVisibility(View.GONE);
        }
    }) {
        @Override
        protected Map<String, String> getParams() {
            // Volley calls this when it builds the request body, so each send refreshes lat and
            // lng from the tracker. With neither provider enabled, the previous values are sent,
            // such as the constructor arguments or the last fix.
            if(gpsTracker.isNetworkEnabled || gpsTracker.isGPSEnabled) {
                lat = gpsTracker.getLatitude();
                lng = gpsTracker.getLongitude();
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("lat", Double.toString(lat));
            params.put("lng", Double.toString(lng));
            params.put("parent_id", "0");
            // putAll runs after the entries above, so a credential key with the same name would
            // replace them.
            params.putAll(UserPreferences.getPostCredentials(getActivity()));

            Log.d("jaldetec", "params: " + Double.toString(lat) + ", " + Double.toString(lng) + ", 5 , "
                    + UserPreferences.getPostCredentials(getActivity()).get("userid"));

            return params;
        }
    };

    /**
     * Nearby-partner request, one row per partner. Unlike the category request, it leaves
     * JaldeTecApplication.listOfProductList untouched.
     */
    StringRequest foodsNearbyRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-partnernearby",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    swipeRefresh.setRefreshing(false);
                    Log.d("jaldetec", "c-partnernearby code response : " + response);
                    String value = Util.decrypt(response);
                    Log.d("jaldetec", "c-partnernearby decoded response : " + value);
                    try {
                        JSONObject jsonObject = new JSONObject(value);
                        // Same success rule as the category request: any other outcome shows the
                        // error layout and keeps `list`.
                        if(jsonObject.getString("response").equals("success") && !jsonObject.isNull("message")) {
                            JSONArray array = jsonObject.getJSONArray("message");
                            list = new ArrayList<Map<String, String>>();
                            for(int i = 0 ; i < array.length() ; i++) {
                                JSONObject jo = array.getJSONObject(i);
                                // The value is discarded, but a partner without an id still fails
                                // the parse.
                                jo.getString("id");
                                String name = jo.getString("name");
                                String picture = jo.getString("picture");
                                String userid = jo.getString("userid");
                                String location = jo.getString("location");
                                String isOpen = jo.getString("isOpen");

                                // These locals hide the fields; they hold the partner's
                                // coordinates as strings and leave the fragment's lat and lng
                                // unchanged.
                                String lat = jo.getString("lat");
                                String lng = jo.getString("lng");

                                Map<String, String> map = new HashMap<String, String>();
                                map.put("name", name);
                                map.put("picture", picture);
                                // Stored under "userId", while product rows use "partnerId" for
                                // the same kind of value.
                                map.put("userId", userid);
                                map.put("lat", lat);
                                map.put("lng", lng);
                                map.put("location", location);
                                map.put("isOpen", isOpen);

                                list.add(map);

                                Log.d("jaldetec", "adding a parner at " + lat + ", " + lng);
                            }
                        }
                        else {
                            swipeRefresh.setRefreshing(false);
                            errorLayout.setVisibility(View.VISIBLE);
                            foodProgressWheel.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        swipeRefresh.setRefreshing(false);
                        errorLayout.setVisibility(View.VISIBLE);
                        foodProgressWheel.setVisibility(View.GONE);
                    }
                    foodListView.setVisibility(View.VISIBLE);
                    foodProgressWheel.setVisibility(View.GONE);
                    // As for categories, this runs on every outcome.
                    adapter = new ListViewAdapter(getActivity(), list, MODE_MERCHANT_NEARBY);
                    foodListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Same error state as the category request; the rows on screen are kept.
            foodProgressWheel.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            error.printStackTrace();
        }
    }) {
        @Override
        protected Map<String, String> getParams() {
            new GPSTracker(getActivity());

            Map<String, String> params = new HashMap<String, String>();
            // The fields are not refreshed here; they carry whatever the spinner or the arguments
            // last set.
            params.put("lat", Double.toString(lat));
            params.put("lng", Double.toString(lng));
            params.put("radius", "5");
            // Added after lat and lng, so any key the saved user location shares with them
            // replaces those values.
            params.putAll(UserPreferences.getUserLocation(getActivity()));

            Log.d("jaldetec", "params: " + Double.toString(lat) + ", " + Double.toString(lng) + ", 5 , "
                    + UserPreferences.getUserLocation(getActivity()).get("lat") + ", "
                    + UserPreferences.getUserLocation(getActivity()).get("lng"));

            return params;
        }
    };


    public FoodTabFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param latitude  initial latitude.
     * @param longitude initial longitude.
     * @return A new instance of fragment FoodTabFragment.
     */
    public static FoodTabFragment newInstance(Double latitude, Double longitude) {
        Log.d("jaldetec", "getfood tab created");

        FoodTabFragment fragment = new FoodTabFragment();
        Bundle args = new Bundle();
        // Both are read back in onCreate; both are unboxed, so a null argument throws
        // NullPointerException.
        args.putDouble(ARG_LAT, latitude);
        args.putDouble(ARG_LNG, longitude);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the coordinates written by newInstance. With no arguments, both stay at 0.0.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lat = getArguments().getDouble(ARG_LAT);
            lng = getArguments().getDouble(ARG_LNG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Assigns every view the request listeners touch, so no request can be handled before this
        // has run.
        View view = inflater.inflate(R.layout.fragment_food, container, false);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.food_swipeRefresh);
        viewbySpinner = (Spinner) view.findViewById(R.id.food_viewby_spinner);

        foodListView = (ListView) view.findViewById(R.id.food_nearby_listView);
        foodListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Pull-to-refresh only while the list is scrolled to the very top
                int topRowVerticalPosition =
                        (foodListView == null || foodListView.getChildCount() == 0) ?
                                0 : foodListView.getChildAt(0).getTop();
                // Example: with the first row at top 0 and firstVisibleItem 0, refresh is enabled.
                // Scrolled 10 pixels, the top becomes -10 and refresh is disabled. An empty list
                // counts as top 0.
                swipeRefresh.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });


        foodProgressWheel = (ProgressWheel) view.findViewById(R.id.food_progress_wheel);
        errorTextView = (TextView) view.findViewById(R.id.food_error_textView);
        // Retry: shows the progress wheel, hides the error, and resends the request for the
        // current spinner position. Positions other than 0 and 1 send nothing.
        errorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                foodProgressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                switch (viewbySpinner.getSelectedItemPosition()) {
                    case MODE_MERCHANT_CATEGORY:
                        requestQueue.add(foodCategoriesRequest);
                        break;
                    case MODE_MERCHANT_NEARBY:
                        requestQueue.add(foodsNearbyRequest);
                        break;
                }
            }
        });

        // The whole layout retries exactly like the text view inside it.
        errorLayout = (LinearLayout) view.findViewById(R.id.food_error_layout);
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                foodProgressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                switch (viewbySpinner.getSelectedItemPosition()) {
                    case MODE_MERCHANT_CATEGORY:
                        requestQueue.add(foodCategoriesRequest);
                        break;
                    case MODE_MERCHANT_NEARBY:
                        requestQueue.add(foodsNearbyRequest);
                        break;
                }
            }
        });

        // Unlike retry, pull-to-refresh shows the refresh indicator instead of the progress wheel.
        // A nearby refresh sends the stored lat and lng without taking a new fix.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                errorLayout.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(true);
                switch (viewbySpinner.getSelectedItemPosition()) {
                    case MODE_MERCHANT_CATEGORY:
                        requestQueue.add(foodCategoriesRequest);
                        break;
                    case MODE_MERCHANT_NEARBY:
                        requestQueue.add(foodsNearbyRequest);
                        break;
                }
            }
        });


        // Gives the list view an empty adapter before any response arrives.
        list = new ArrayList<Map<String, String>>();
        adapter = new ListViewAdapter(getActivity(), list, MODE_MERCHANT_CATEGORY);
        foodListView.setAdapter(adapter);

        // Must exist before the spinner's first selection and before any category request builds
        // its params, since both read it.
        gpsTracker = new GPSTracker(getActivity());

        foodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                startActivity(new Intent(getActivity(), CatalogActivity.class));
                Log.d("jaldetec", "item clicked");

            }
        });


        // Android also calls this for the spinner's initial selection, which starts the first
        // load.
        viewbySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                foodProgressWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                if (i == MODE_MERCHANT_CATEGORY) {
                    // Empties the list the current adapter holds without notifying it; the view
                    // updates when a response rebuilds the adapter.
                    list.clear();
                    requestQueue.add(foodCategoriesRequest);
                } else if (i == MODE_MERCHANT_NEARBY) {
                    list.clear();
                    // With either provider on, a fix is taken at once, saved, and the nearby
                    // request sent. Otherwise no request goes out from this call.
                    if (gpsTracker.isNetworkEnabled || GPSTracker.isGPSEnabled(getActivity())) {
                        gpsTracker.getLocation();
                        lat = gpsTracker.getLatitude();
                        lng = gpsTracker.getLongitude();
                        // Saved as strings by concatenation, so 12.5 becomes "12.5". The nearby
                        // request adds UserPreferences.getUserLocation to its params.
                        UserPreferences.saveUserLocation(getActivity(), lat + "", lng + "");
                        requestQueue.add(foodsNearbyRequest);
                    } else {
                        // No location provider yet: fall back and wait for a fix
                        gpsTracker.switchToNetworkOrPassiveProvider();
                        // LocationDetectTimer is an inner class of HomeActivity, so this cast
                        // throws ClassCastException under any other host. Its arguments are 5 *
                        // 1000L, which is 5000, and 1000L.
                        timer = ((HomeActivity) getActivity()).new LocationDetectTimer(5 * 1000L, 1000L);
                        timer.start();
                        isTimerRun = true;
                    }
                }
                // Stored 1-based: 1 for categories, 2 for nearby, matching the default of 1 in
                // JaldeTecApplication.
                JaldeTecApplication.viewPartnerBy = i + 1;
                Log.d("jaldetec", "selected " + (i + 1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        foodListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (viewbySpinner.getSelectedItemPosition() == MODE_MERCHANT_CATEGORY) {

                } else if (viewbySpinner.getSelectedItemPosition() == MODE_MERCHANT_NEARBY) {

                }
            }
        });

        return view;
    }


    /**
     * Forwards the uri to the host only while attached; it does nothing after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must implement OnFragmentInteractionListener; otherwise attaching fails with a
        // ClassCastException naming the activity.
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // One queue serves every load of this tab and is stopped when it goes.
        requestQueue = Volley.newRequestQueue(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Stops the queue's dispatchers when the fragment detaches.
        requestQueue.stop();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the uri it was given.
         */
        public void onFragmentInteraction(Uri uri);
    }

}

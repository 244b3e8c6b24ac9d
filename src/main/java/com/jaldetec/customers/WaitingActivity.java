/*
 * Shows the customer's waiting screen after an order is placed, and settles it as accepted,
 * cancelled or unanswered. A one-minute timer switches to a no-answer state that offers a reorder.
 * Reorder posts c-resentorder and restarts a 30-second timer. Cancel posts c-chorder and returns
 * to HomeActivity at once. Both requests read the active order id from the "order_info"
 * preferences and write results into a per-order "order_info_<id>" preferences file. Acceptance
 * comes either as a local broadcast while the screen is started or as a stored status found on
 * resume, and each path leaves this screen one second later.
 */
package com.jaldetec.customers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jaldetec.customers.utils.Constants;
import com.jaldetec.customers.utils.UserPreferences;
import com.jaldetec.customers.utils.Util;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitingActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ProgressWheel progressWheel;
    private TextView statusTextView;

    private SharedPreferences sharedPreferences;
    private Handler handler;

    private Button reorderButton;
    private Button cancelButton;

    private String orderId;
    private String driverId;
    private String driverLat;
    private String driverLng;

    /**
     * The cancel request is built once as a field. Its response is delivered later on the main
     * thread, after the click handler has already called finish(), so these listeners run for a
     * closed screen.
     */
    private StringRequest changeOrderRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-chorder",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    progressWheel.setVisibility(View.GONE);
                    reorderButton.setVisibility(View.GONE);

                    // The body goes through Util.decrypt and must then parse as JSON with a
                    // "message" object. Any missing key below throws JSONException and lands in
                    // the catch.
                    String decodedResponse = Util.decrypt(response);
                    isCanceled = true;
                    Log.d("jaldetec", "c-chorder decoded response : " + decodedResponse);
                    try {
                        JSONObject json =  new JSONObject(decodedResponse);
                        JSONObject message =  json.getJSONObject("message");
                        String orderId = message.getString("orderid");
                        // The value is discarded, but getString still requires "date_update" to be
                        // present, or parsing falls to the catch.
                        message.getString("date_update");
                        String newStatus = message.getString("status");

                        // The order id echoed by the server, not the one sent, picks the file; for
                        // example, orderid "17" writes to "order_info_17".
                        sharedPreferences = getSharedPreferences("order_info_"+orderId, MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // the server reports a cancelled order as "4"; it is stored as "0"
                        if(newStatus.equals("4")) {
                            newStatus = "0";
                        }
                        // commit() writes synchronously. The stored "0" is the value onResume
                        // treats as not accepted.
                        editor.putString("status", newStatus);
                        editor.commit();

                        // erase sharedPref from previously active order
                        sharedPreferences = getSharedPreferences("order_info", MODE_PRIVATE);
                        editor = sharedPreferences.edit();
                        editor.putString("active_orderId", "");
                        editor.commit();

                        handler = new Handler();
                        handler.postDelayed(waitTask, 1*60*1000);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The screen is already closed, so the application context tells the user
                        // that the order is still open.
                        Toast.makeText(getApplicationContext(), "Pesanan gagal dibatalkan", Toast.LENGTH_SHORT).show();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // On a network or server error neither preferences file is touched, so the
                    // order stays active locally.
                    Toast.makeText(getApplicationContext(), "Pesanan gagal dibatalkan", Toast.LENGTH_SHORT).show();
                }
            }
    ) {
        @Override
        protected Map<String, String> getParams() {
            sharedPreferences = getSharedPreferences("order_info", MODE_PRIVATE);
            String orderId = sharedPreferences.getString("active_orderId", "");
            Map<String, String> params = new HashMap<>();
            params.put("orderid", orderId);
            params.put("status", "4");
            params.putAll(UserPreferences.getPostCredentials(WaitingActivity.this));
            return params;
        }
    };

    /**
     * The reorder request resends the currently active order and, on success, returns the screen
     * to waiting.
     */
    private StringRequest reorderRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-resentorder",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    reorderButton.setVisibility(View.GONE);

                    String decodedResponse = Util.decrypt(response);
                    Log.d("jaldetec", "c-resentorder decoded response : " + decodedResponse);
                    try {
                        JSONObject json =  new JSONObject(decodedResponse);
                        JSONObject message =  json.getJSONObject("message");
                        String orderId = message.getString("orderid");
                        String sent = message.getString("sent");
                        String dateUpdate = message.getString("date_update");

                        // The per-order file is keyed by the echoed id, and its sent, updateDate
                        // and orderId entries are overwritten.
                        sharedPreferences = getSharedPreferences("order_info_"+orderId, MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("sent", sent);
                        editor.putString("updateDate", dateUpdate);
                        editor.putString("orderId", orderId);
                        editor.commit();

                        isCanceled = false;

                        progressWheel.setVisibility(View.VISIBLE);
                        handler = new Handler();
                        // The retry wait is 30 seconds, half the initial one-minute wait, before
                        // the no-answer state returns.
                        handler.postDelayed(waitTask, 30*1000);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // No new wait was started: the no-answer state offers the reorder again.
                        waitTask.run();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // A failed resend shows the no-answer state immediately, so the reorder button
                    // comes back without a delay.
                    waitTask.run();
                }
            }
    ) {
        @Override
        protected Map<String, String> getParams() {
            sharedPreferences = getSharedPreferences("order_info", MODE_PRIVATE);
            String orderId = sharedPreferences.getString("active_orderId", "");
            Map<String, String> params = new HashMap<>();
            params.put("orderid", orderId);
            params.putAll(UserPreferences.getPostCredentials(WaitingActivity.this));
            return params;
        }
    };

    /**
     * The no-answer state only changes views, so it can run through a handler delay or be called
     * directly from the reorder failure paths.
     */
    private Runnable waitTask = new Runnable() {
        @Override
        public void run() {
            progressWheel.setVisibility(View.GONE);
            reorderButton.setVisibility(View.VISIBLE);
            statusTextView.setText("Tidak ada jawaban");
        }
    };

    private BroadcastReceiver driverApprovalGcmReceiver;
    private boolean isCanceled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("Status Pemesanan");
        toolbar.getMenu().clear(); // tool bar menu
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // tool bar back button
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressWheel = (ProgressWheel) findViewById(R.id.waiting_progress_wheel);
        statusTextView = (TextView) findViewById(R.id.waiting_status_textView);
        // The first one-minute wait starts as soon as the views are found, before any button is
        // pressed.
        handler = new Handler();
        handler.postDelayed(waitTask, 1*60*1000);

        reorderButton = (Button) findViewById(R.id.waiting_reorder_button);
        cancelButton = (Button) findViewById(R.id.waiting_cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The queue is built from the application context, because the activity itself is
                // finished two lines below.
                RequestQueue requestQueue = Volley.newRequestQueue(getApplication());
                requestQueue.add(changeOrderRequest);

                // The user is sent home without waiting for the server; the cancel outcome is only
                // visible as a toast on failure.
                startActivity(new Intent(WaitingActivity.this, HomeActivity.class));
                finish();
            }
        });

        reorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The waiting state is shown before the request is queued, so the button cannot be
                // pressed again while the resend is in flight.
                progressWheel.setVisibility(View.VISIBLE);
                reorderButton.setVisibility(View.GONE);
                statusTextView.setText("Menunggu...");

                RequestQueue requestQueue = Volley.newRequestQueue(WaitingActivity.this);
                requestQueue.add(reorderRequest);
            }
        });


        /**
         * Receives the driver approval broadcast
         */
        driverApprovalGcmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // These extras use the same keys that onResume reads from the launching intent.
                driverId = intent.getStringExtra("com.jaldetec.customer.service.DRIVER_ID");
                orderId = intent.getStringExtra("com.jaldetec.customer.service.ORDER_ID");

                Log.d("jaldetec", "onReceive " + driverLat + ", " + driverLng);

                statusTextView.setTextColor(WaitingActivity.this.getResources().getColor(R.color.green_medium));
                statusTextView.setText("Pemesanan diterima");

                reorderButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                progressWheel.setVisibility(View.GONE);

                // Same accepted display as in onResume, but this path goes to HomeActivity rather
                // than OrderDetailActivity.
                Runnable switchActivity = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(WaitingActivity.this, HomeActivity.class);

                        startActivity(intent);
                        finish();
                    }
                };
                // The one-second delay keeps "Pemesanan diterima" visible before the switch.
                new Handler().postDelayed(switchActivity, 1*1000);
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered in onStart and unregistered in onStop, so approval broadcasts
        // sent while the screen is stopped are not delivered here.
        LocalBroadcastManager.getInstance(this).registerReceiver(driverApprovalGcmReceiver, new IntentFilter("com.jaldetec.customer.service.DRIVER_APPROVAL"));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(driverApprovalGcmReceiver);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // These intent extras are read first, but orderId is replaced just below by the stored
        // active order id.
        driverId = intent.getStringExtra("com.jaldetec.customer.service.DRIVER_ID");
        orderId = intent.getStringExtra("com.jaldetec.customer.service.ORDER_ID");

        Log.d("jaldetec", "onReceive " + driverLat + ", " + driverLng);

        // get the currently active orderID
        orderId = getSharedPreferences("order_info", MODE_PRIVATE).getString("active_orderId", "");
        // get details for this particular stored order
        String status = getSharedPreferences("order_info_"+orderId, MODE_PRIVATE).getString("status", "");

        // An empty status means nothing is stored yet, and "0" is the stored form of a cancelled
        // order. Any other value, for example "1", counts as accepted and opens
        // OrderDetailActivity after one second.
        if((!status.equals("0")) && (!status.equals(""))) {
            statusTextView.setTextColor(WaitingActivity.this.getResources().getColor(R.color.green_medium));
            statusTextView.setText("Pemesanan diterima");

            reorderButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            progressWheel.setVisibility(View.GONE);

            Runnable switchActivity = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(WaitingActivity.this, OrderDetailActivity.class);

                    startActivity(intent);
                    finish();
                }
            };
            // This runs on every resume, so returning to an already accepted order skips straight
            // on to its details.
            new Handler().postDelayed(switchActivity, 1*1000);
        }
    }
}

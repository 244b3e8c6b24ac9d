/*
 * Receives GCM push messages and branches on the "message" text into driver approval, driver
 * location, order status update or a fallback. Each branch records state in SharedPreferences
 * files ("order_info", "order_info_<orderId>", "driver_info"). It sends a local broadcast using
 * the action and extra constants declared here, and most branches post a notification whose tap
 * target depends on the mode. On approval it also queues a Volley POST to "c-getorder", and the
 * decrypted reply fills "driver_info" with the driver's profile. The broadcaster is created in
 * onCreate, and the orderId field is read by the request's getParams when it is sent, so it must
 * be set before the request is queued.
 */
package com.jaldetec.customers.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jaldetec.customers.JaldeTecApplication;
import com.jaldetec.customers.HomeActivity;
import com.jaldetec.customers.InboxActivity;
import com.jaldetec.customers.MapsActivity;
import com.jaldetec.customers.OrderDetailActivity;
import com.jaldetec.customers.R;
import com.jaldetec.customers.utils.Constants;
import com.jaldetec.customers.utils.UserPreferences;
import com.jaldetec.customers.utils.Util;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "jaldetec";
    /**
     * Set to FAIL or INBOX only in the fallback branch; makeNotification receives its mode as a
     * parameter and does not read this field.
     */
    private String mode;
    /**
     * Hold the ids from the latest approval or status message. getOrderRequest reads orderId at
     * send time.
     */
    private String orderId = "";
    private String driverId = "";
    /**
     * INBOX, ORDER_STATUS_UPDATE, TRACKING_RESULT and DRIVER_APPROVAL are broadcast actions and
     * notification modes; the rest are extra keys, and DRIVER_LAT and DRIVER_LNG also serve as
     * preference keys.
     */
    public static final String INBOX = "com.jaldetec.customer.INBOX";
    public static final String ORDER_STATUS_UPDATE = "com.jaldetec.customer.service.ORDER_STATUS_UPDATE";
    public static final String NEW_STATUS = "com.jaldetec.customer.service.status";
    public static final String DRIVER_ID = "com.jaldetec.customer.service.DRIVER_ID";
    public static final String DRIVER_LAT = "com.jaldetec.customer.service.DRIVER_LAT";
    public static final String DRIVER_LNG = "com.jaldetec.customer.service.DRIVER_LNG";
    public static final String TRACKING_RESULT = "com.jaldetec.customer.service.TRACKING_RESULT";
    public static final String DRIVER_APPROVAL = "com.jaldetec.customer.service.DRIVER_APPROVAL";
    public static final String ORDER_ID = "com.jaldetec.customer.service.ORDER_ID";
    public static final String MESSAGE = "com.jaldetec.customer.MESSAGE";
    public static final String FAIL = "com.jaldetec.customer.FAIL";
    /**
     * Assigned in onCreate; the send methods below dereference it, so they rely on onCreate having
     * run first.
     */
    private LocalBroadcastManager broadcaster;

    /*
     * send broadcast to activity
     */
    public void sendDriverTrackingResult(String id, String lat, String lng) {
        Intent intent = new Intent(TRACKING_RESULT);
        // With a null id, the broadcast is still sent, but without extras, so receivers must
        // tolerate missing values.
        if (id != null) {
            intent.putExtra(DRIVER_ID, id);
            intent.putExtra(DRIVER_LAT, lat);
            intent.putExtra(DRIVER_LNG, lng);
        }
        broadcaster.sendBroadcast(intent);
    }

    public void sendDriverApprovalResult(String id, String orderid) {
        Intent intent = new Intent(DRIVER_APPROVAL);
        if (id != null) {
            Log.d("jaldetec", "send broadcast");
            intent.putExtra(DRIVER_ID, id);
            intent.putExtra(ORDER_ID, orderid);
        }
        broadcaster.sendBroadcast(intent);
    }

    public void sendOrderStatusUpdateResult(String orderid, String status) {
        Intent intent = new Intent(ORDER_STATUS_UPDATE);
        // Extras are attached only when the driverId field is non-null; the broadcast itself is
        // always sent.
        if (driverId != null) {
            Log.d("jaldetec", "send broadcast");
            intent.putExtra(ORDER_ID, orderid);
            intent.putExtra(NEW_STATUS, status);
        }
        broadcaster.sendBroadcast(intent);
    }


    /**
     * A single request instance is built with the service. Its POST parameters come from getParams
     * when Volley sends it, so they reflect the orderId current at that moment.
     */
    protected StringRequest getOrderRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-getorder", new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d("jaldetec", "c-getorder code response : " + response);
            // The body is passed through Util.decrypt before parsing, and the JSON is expected to
            // contain message.driver.
            String decode = Util.decrypt(response);
            Log.d("jaldetec", "c-getorder decoded response : " + decode);

            try {

                JSONObject jsonObject = new JSONObject(decode);
                JSONObject msgResponse = jsonObject.getJSONObject("message");
                JSONObject driverobj = msgResponse.getJSONObject("driver");

                // A missing driver field throws JSONException before commit, so none of the staged
                // values are written. The "phone" stored here is the number IncomingSmsReceiver
                // compares SMS senders with.
                SharedPreferences driver_info = getSharedPreferences("driver_info", MODE_PRIVATE);
                SharedPreferences.Editor editor = driver_info.edit();
                editor.putString("driverId", driverobj.getString("userid"));
                editor.putString("email", driverobj.getString("email"));
                editor.putString("phone", driverobj.getString("phone"));
                editor.putString("gender", driverobj.getString("gender"));
                editor.putString("driverId", driverobj.getString("userid"));
                editor.putString("name", driverobj.getString("name"));
                editor.putString("picture", driverobj.getString("picture"));
                editor.putString("lat", driverobj.getString("lat"));
                editor.putString("lng", driverobj.getString("lng"));
                editor.putString("location", driverobj.getString("location"));
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            // Failures are only printed, so "driver_info" keeps just the driverId written by the
            // approval branch.
            error.printStackTrace();
        }
    }) {
        @Override
        protected Map<String, String> getParams() {

            // The order id is sent as "orderid" alongside the user's credentials; putAll runs
            // last, so a credential with the same key would replace it.
            Map<String, String> data = new HashMap<>();
            data.put("orderid", orderId);
            data.putAll(UserPreferences.getPostCredentials(MyGcmListenerService.this));

            Log.d("jaldetec", "getorder params: " + UserPreferences.getPostCredentials(MyGcmListenerService.this).get("userid"));
            return data;
        }
    };

    @Override
    public void onCreate() {
        // Obtains the process-wide LocalBroadcastManager before any message arrives.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param bundle Data bundle containing message data as key/value pairs.
     *               For Set of keys use bundle.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        String message = bundle.getString("message");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);


        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        // Only this branch ignores case, so "Driver Approval" matches here. "Driver location", by
        // contrast, misses the exact check below and falls to the fallback.
        if (message.equalsIgnoreCase("driver approval")) {

            driverId = bundle.getString("driver");
            orderId = bundle.getString("orderid");

            SharedPreferences orderPref = getSharedPreferences("order_info", MODE_PRIVATE);
            SharedPreferences.Editor editor = orderPref.edit();
            // Marks this order as the active one; a status of "4" later resets this value to "".
            editor.putString("active_orderId", orderId);
            editor.commit();

            // empty array
            JaldeTecApplication.messages.clear();

            // Each order has its own preferences file, so order 42 is stored in "order_info_42",
            // with status "1" recorded at approval.
            SharedPreferences sharedPreferences = getSharedPreferences("order_info_" + orderId, Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
            editor.putString("status", "1");
            editor.putString("driver", driverId);
            Log.d("jaldetec", "driverid " + driverId);
            editor.putString("orderid", orderId);
            editor.commit();

            sharedPreferences = getSharedPreferences("driver_info", Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
            // Storing the driver id enables IncomingSmsReceiver to accept SMS from the driver's
            // phone once the profile request fills it in.
            editor.putString("driverId", driverId);
            editor.commit();

            // Runs after the fields and preferences are written, so receivers reading the
            // preferences already see the new order.
            sendDriverApprovalResult(driverId, orderId);

            makeNotification(message, DRIVER_APPROVAL);// driver approval

            // A new request queue is created for this message. The request sends the orderId
            // assigned above.
            Volley.newRequestQueue(this).add(getOrderRequest);

        } else if (message.equals("driver location")) {

            String id = bundle.getString("userid");
            String lat = bundle.getString("lat");
            String lng = bundle.getString("lng");

            SharedPreferences driver_info = getSharedPreferences("driver_info", MODE_PRIVATE);
            SharedPreferences.Editor editor = driver_info.edit();
            editor.putString("driverId", id);
            // Coordinates are saved under the DRIVER_LAT and DRIVER_LNG constants, separate from
            // the "lat" and "lng" keys that getOrderRequest writes.
            editor.putString(DRIVER_LAT, lat);
            editor.putString(DRIVER_LNG, lng);
            editor.commit();

            //send broadcast to active activity to update driver location on its map
            sendDriverTrackingResult(id, lat, lng);

        } else if (message.equals("Order status update")) {

            String status = bundle.getString("status");
            orderId = bundle.getString("orderid");

            // Status "4" clears the active order and leaves the per-order file as it was. Any
            // other status is written into "order_info_<orderId>", and status "3" also resets
            // isRatingSent to false.
            if (status.equals("4")) {

                // clear the active order
                SharedPreferences orderPref = getSharedPreferences("order_info", MODE_PRIVATE);
                SharedPreferences.Editor editor = orderPref.edit();

                editor.putString("active_orderId", "");
                editor.commit();

                // empty array
                JaldeTecApplication.messages.clear();

            } else {
                // keep order_info
                if (status.equals("3")) {
                    JaldeTecApplication.isRatingSent = false;
                }

                SharedPreferences sharedPreferences = getSharedPreferences("order_info_" + orderId, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("status", status);
                editor.putString("orderid", orderId);
                editor.commit();

            }

            // empty array
            JaldeTecApplication.messages.clear();


            sendOrderStatusUpdateResult(orderId, status);
            // Mode ORDER_STATUS_UPDATE makes the notification open HomeActivity.
            makeNotification(message, ORDER_STATUS_UPDATE);

        } else {

            // any other message: broadcast inbox messages and notify

            mode = FAIL;
            // Type "inbox" broadcasts the text under MESSAGE, notifies with InboxActivity as the
            // target and returns. Any other type, or no type, falls through to a notification that
            // opens HomeActivity.
            Intent intent;
            String type = bundle.getString("type");

            if (type != null) {
                mode = INBOX;
                if (type.equals("inbox")) {

                    intent = new Intent(INBOX);
                    intent.putExtra(MESSAGE, message);
                    broadcaster.sendBroadcast(intent);

                    // show the notification
                    makeNotification(message, INBOX);
                    return;
                }

            }

            // message received.
            makeNotification(message, ORDER_STATUS_UPDATE);
        }
    }

    /**
     * Picks the tap target from the mode: DRIVER_APPROVAL opens OrderDetailActivity,
     * ORDER_STATUS_UPDATE opens HomeActivity, INBOX opens InboxActivity, and any other mode opens
     * MapsActivity. Because every notification uses id 0, a new one replaces the last.
     */
    private void makeNotification(String message, String mode) {

        Intent intent = new Intent(this, MapsActivity.class);

        if (mode.equals(DRIVER_APPROVAL))// driver approval
            intent = new Intent(this, OrderDetailActivity.class);
        else if (mode.equals(ORDER_STATUS_UPDATE))// status update
            intent = new Intent(this, HomeActivity.class);
        else if (mode.equals(INBOX))
            intent = new Intent(this, InboxActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.logo_main_transparent_background)
                        .setContentTitle("JALDETEC")
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(sound)
                        .setContentIntent(pIntent);

        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, /* ID of notification */ mBuilder.build());
    }


}

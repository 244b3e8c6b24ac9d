/*
 * Shows the signed-in user's messages as a chat list and sends new ones, using Volley POST
 * requests whose replies go through Util.decrypt and are parsed as JSON. One fetch request,
 * getMessageRequest, is queued again for the first load, for the older-page header button, after
 * each send and on each local broadcast. The fields page, inboxes and adapter decide what that
 * fetch asks for and which list its rows go into. Send and broadcast swap in a new list and
 * adapter and set page to 1 before queuing, so the reply fills the list the ListView shows.
 */
package com.jaldetec.customers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jaldetec.customers.adapter.MessageListViewAdapter;
import com.jaldetec.customers.model.Message;
import com.jaldetec.customers.utils.Constants;
import com.jaldetec.customers.utils.UserPreferences;
import com.jaldetec.customers.utils.Util;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ListView inboxListView;
    private ProgressWheel inboxProgressWheel;
    private EditText inputEditText;
    private ImageView sendImageView;
    private MessageListViewAdapter adapter;
    /**
     * Reassigned, not cleared, on send and on broadcast along with a new adapter; the fetch
     * response reads this field when it runs, so it fills whichever list is current.
     */
    private ArrayList<Message> inboxes;
    /**
     * Set from the input box on the send tap and read later by sendMessageRequest's getParams and
     * by its error listener.
     */
    private String message;
    private String orderId;
    private BroadcastReceiver messageGcmReceiver;
    private RequestQueue requestQueue;

    /**
     * Passed to each Message as the side of its row: type "1" from the server becomes
     * MESSAGE_RIGHT, any other type MESSAGE_LEFT.
     */
    public static final boolean MESSAGE_LEFT = true;
    public static final boolean MESSAGE_RIGHT = false;

    private String phone;
    private int currentPos;
    /**
     * Starts at 1, grows with each older page and goes back to 1 when the list is loaded anew; only
     * page 1 scrolls the list to its last row after loading.
     */
    private int page = 1;

    /**
     * The same request object is added to the queue each time. getParams runs when Volley sends
     * it, so the page value set just before queuing is what the server gets.
     */
    StringRequest getMessageRequest = new StringRequest(Request.Method.POST, Constants.baseUrl+"d-getmessage",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("getservicejek", "original response : " + response);
                    String decodedResponse = Util.decrypt(response);
                    Log.d("getservicejek", "p-getmessage decoded response : " + decodedResponse);
                    // Hidden on any reply, even one that fails to parse below.
                    inboxProgressWheel.setVisibility(View.GONE);
                    try {
                        // The reply must hold a "message" object, or JSONException is thrown and
                        // caught below, leaving the list as it was. If "data" is null or absent,
                        // no rows change, but the adapter is still notified.
                        JSONObject messageObj = new JSONObject(decodedResponse).getJSONObject("message");
                        if (!messageObj.isNull("data")) {
                            // Page 1 replaces the rows; a later page puts its older messages
                            // above them.
                            if (page == 1) {
                                inboxes.clear();
                            }
                            JSONArray data = messageObj.getJSONArray("data");
                            Log.d("jaldetec", "data len " + data.length());
                            boolean messageRightOrLeft;
                            for (int q = 0; q < data.length(); q++) {
                                JSONObject m = data.getJSONObject(q);
                                // Each entry needs "message", "type" and "date_insert". A missing
                                // key throws, which skips the remaining entries and the notify
                                // below.
                                String message = m.getString("message");
                                String messageType = m.getString("type");
                                String dateInsert = m.getString("date_insert");
                                if (messageType.equals("1")) {
                                    messageRightOrLeft = MESSAGE_RIGHT;
                                } else {
                                    messageRightOrLeft = MESSAGE_LEFT;
                                }
                                // Each row goes above the ones before it, e.g. server order [a,
                                // b, c] is shown as [c, b, a].
                                inboxes.add(0, new Message(message, dateInsert, messageRightOrLeft));
                            }
                            Log.d("jaldetec", "inboxes size " + inboxes.size());
                        }
                        Log.d("jaldetec", "inboxes size " + inboxes.size());
                        adapter.notifyDataSetChanged();
                        if (page == 1) {
                            // post waits until the ListView has laid out the new rows, so
                            // getCount() includes them. The header button counts too: with 20
                            // messages getCount() is 21, and index 20 is the newest message.
                            inboxListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    inboxListView.setSelection(inboxListView.getCount() - 1);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only logged; the progress wheel keeps its state.
                    error.printStackTrace();
                }
            }  ) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> postParams = new HashMap<String, String>();
            // Sent as a decimal string, e.g. page 3 becomes "3".
            postParams.put("page",""+page);
            postParams.putAll(UserPreferences.getPostCredentials(InboxActivity.this));
            return postParams;
        }
    };

    StringRequest sendMessageRequest = new StringRequest(Request.Method.POST, Constants.baseUrl+"d-sendmessage",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The box is cleared again here, although the tap handler already cleared it.
                    inputEditText.setText("");
                    Log.d("getservicejek", "original response : " + response);
                    String decodedResponse = Util.decrypt(response);
                    Log.d("getservicejek", "p-sendmessage decoded response : " + decodedResponse);
                    inboxProgressWheel.setVisibility(View.GONE);
                    try {
                        // The list is reset and refetched only if the reply parses with a
                        // "message" object. Otherwise the exception is printed and no refetch is
                        // queued.
                        JSONObject messageObj = new JSONObject(decodedResponse).getJSONObject("message");
                        // page is still 1 from the tap, so this reload starts from the newest
                        // page.
                        inboxes = new ArrayList<Message>();
                        adapter = new MessageListViewAdapter(InboxActivity.this, inboxes);
                        inboxListView.setAdapter(adapter);
                        requestQueue.add(getMessageRequest);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // The unsent text goes back into the box, and the list the send tap emptied
                    // is loaded again.
                    inputEditText.setText(message);
                    requestQueue.add(getMessageRequest);
                }
            }  ) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> postParams = new HashMap<String, String>();
            Log.d("jaldetec", "message: " + message);
            postParams.put("message",message);
            postParams.putAll(UserPreferences.getPostCredentials(InboxActivity.this));
            return postParams;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // Set the title to toolbar
        toolbar.setTitle("Inbox");
        // Set the support Action Bar/
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        inboxes = new ArrayList<Message>();
        requestQueue = Volley.newRequestQueue(this);

        adapter = new MessageListViewAdapter(this, inboxes);
        inboxListView = (ListView) findViewById(R.id.inbox_listView);
        // Together with stack-from-bottom, this keeps the newest rows at the bottom and follows
        // new rows as they are added.
        inboxListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        inboxListView.setStackFromBottom(true);
        inboxListView.setAdapter(adapter);
        inboxListView.post(new Runnable() {
            @Override
            public void run() {
                inboxListView.setSelection(inboxListView.getCount() - 1);
            }
        });

        //header
        Button headerButton = new Button(this);
        headerButton.setText("Tampilkan lebih lawas");
        headerButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        inboxListView.addHeaderView(headerButton);

        headerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // page goes up before queuing, e.g. 1 to 2. Page 2 is then requested, and its rows
                // are put above the shown ones without clearing.
                page++;
                requestQueue.add(getMessageRequest);
            }
        });

        inboxProgressWheel = (ProgressWheel) findViewById(R.id.inbox_progress_wheel);
        // Visible until the first fetch replies.
        inboxProgressWheel.setVisibility(View.VISIBLE);

        inputEditText = (EditText) findViewById(R.id.inbox_input_editText);
        sendImageView = (ImageView) findViewById(R.id.inbox_send_imageView);
        sendImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is kept in a field because the box is cleared below, before the queue
                // calls getParams.
                message = inputEditText.getText().toString();
                inboxes = new ArrayList<Message>();
                adapter = new MessageListViewAdapter(InboxActivity.this, inboxes);
                inboxListView.setAdapter(adapter);
                page = 1;
                requestQueue.add(sendMessageRequest);
                inputEditText.setText("");
            }
        });

        // First load; page is 1 here.
        requestQueue.add(getMessageRequest);

        // Any broadcast triggers a refetch from page 1; it is only received between onStart and
        // onStop.
        messageGcmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                inboxes = new ArrayList<Message>();
                adapter = new MessageListViewAdapter(InboxActivity.this, inboxes);
                inboxListView.setAdapter(adapter);
                page = 1;
                requestQueue.add(getMessageRequest);
            }
        };



    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetch request is cancelled and the queue's threads are stopped with the screen.
        if (getMessageRequest != null) {
            getMessageRequest.cancel();
        }
        requestQueue.stop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only broadcasts with exactly this action, sent through LocalBroadcastManager, reach the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageGcmReceiver, new IntentFilter("com.jaldetec.customer.INBOX"));
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop(), to pair with the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageGcmReceiver);
        super.onStop();
    }
}

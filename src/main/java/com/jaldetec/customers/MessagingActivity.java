/*
 * Shows a chat with the customer's assigned driver and carries it over SMS. onCreate reads the
 * driver's phone and name and the active order id from SharedPreferences, binds a list adapter to
 * the shared JaldeTecApplication.messages list, and wires the send button only when an order id is
 * stored. A send appends an outgoing entry, then posts a task that calls SmsSender and rewrites
 * that entry's time text with the clock time or a failure label. While the screen is in the
 * foreground, a high-priority SMS receiver appends messages from the driver's number to the same
 * list and stops the broadcast from going on to lower-priority receivers.
 */
package com.jaldetec.customers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldetec.customers.adapter.MessageListViewAdapter;
import com.jaldetec.customers.model.Message;
import com.jaldetec.customers.utils.SmsSender;

import java.util.ArrayList;
import java.util.Calendar;

public class MessagingActivity extends AppCompatActivity {
    private TextView driverNameTextView;
    private Toolbar toolbar;
    private SmsSender sender;

    private ImageView sendImageView;
    private ListView messageListView;
    private EditText inputTextView;
    private ArrayList<Message> messages;
    /**
     * These match the third Message constructor argument: the receiver passes true for incoming
     * messages, and the send path passes false for outgoing ones.
     */
    public static final boolean MESSAGE_LEFT = true;
    public static final boolean MESSAGE_RIGHT = false;
    private MessageListViewAdapter adapter;

    /**
     * Index in JaldeTecApplication.messages of the most recently sent entry; the posted send task
     * reads this field when it runs, not a copy taken at click time.
     */
    private int currentPos;
    private String phone;
    private String name;
    private String orderId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);

        sender = new SmsSender();

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("Pesan");
        toolbar.getMenu().clear();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

         // The adapter reads the shared list on JaldeTecApplication, so the send path and the
         // receiver only change that list and then call notifyDataSetChanged to refresh the view.
         adapter = new MessageListViewAdapter(MessagingActivity.this, JaldeTecApplication.messages);

        driverNameTextView = (TextView) findViewById(R.id.order_driver_name_textView);

        messageListView = (ListView) findViewById(R.id.messaging_listView);
        messageListView.setAdapter(adapter);

        inputTextView = (EditText) findViewById(R.id.messaging_input_editText);
        sendImageView = (ImageView) findViewById(R.id.messaging_send_imageView);

        SharedPreferences orderPreferences = getSharedPreferences("order_info", MODE_PRIVATE);
        SharedPreferences driverPreferences = getSharedPreferences("driver_info", MODE_PRIVATE);
        // An empty default means no active order, and the check below then leaves the send button
        // without a click listener.
        orderId = orderPreferences.getString("active_orderId", "");

        phone = driverPreferences.getString("phone", "");
        name = driverPreferences.getString("name", "");
        driverNameTextView.setText("DRIVER : "+name);

        Log.d("jaldetec", "name: "+name);

        // Prevent sending message when customer has no activeOrder
       if(!orderId.equals("")){
            sendImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String messageBody = inputTextView.getText().toString();
                    Log.d("jaldetec", "DALAM ACTIVITY messagebody: "+messageBody);
                    // The time field starts as a sending status and is replaced once the send
                    // result is known; false marks the entry as outgoing.
                    Message message = new Message(messageBody, "Mengirim...", false);
                    JaldeTecApplication.messages.add(message);
                    // This is the last index of the list; for example, a list of size 3 gives 2.
                    currentPos = JaldeTecApplication.messages.size()-1;
                    adapter.notifyDataSetChanged();

                    // Only stored numbers longer than ten characters are tried; for example, the
                    // 11-character 08123456789 passes. A shorter or empty phone marks the new
                    // entry as not sent at once and keeps the typed text in the input.
                    if (phone.length()>10) {

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // SmsSender's result code decides the outcome, and only
                            // Activity.RESULT_OK counts as sent.
                            int r=sendMessage(phone, messageBody);
                            if (r == RESULT_OK) {
                                Calendar c = Calendar.getInstance();
                                int hour = c.get(Calendar.HOUR_OF_DAY);
                                int minute = c.get(Calendar.MINUTE);
                                int seconds = c.get(Calendar.SECOND);
                                Message message = JaldeTecApplication.messages.get(currentPos);
                                // Times are not zero-padded, so 9 h 5 min 7 s becomes 9:5:7.
                                message.setTime(hour + ":" + minute + ":" + seconds);
                                JaldeTecApplication.messages.set(currentPos, message);
                                adapter.notifyDataSetChanged();
                            } else {
                                Message message = JaldeTecApplication.messages.get(currentPos);
                                message.setTime("Tidak terkirim");
                                JaldeTecApplication.messages.set(currentPos, message);
                                adapter.notifyDataSetChanged();

                            }
                        }
                    };

                    // The Handler is created on the main thread, so the task runs on that thread
                    // after this click handler returns, and the input is cleared before the send
                    // happens.
                    Handler handler = new Handler();
                    handler.post(runnable);
                    inputTextView.setText("");
                } else {
                    message.setTime("Tidak terkirim");
                    adapter.notifyDataSetChanged();
                }
                }

            });
       }


    }
    /**
     * Delegates to SmsSender with this activity as the Context; the returned code picks between
     * the clock time and the failure label in the send task.
     */
    public int sendMessage(String phone, String message) {
        return sender.sendSMS(MessagingActivity.this, phone, message);
    }

    /**
     * It is registered only between onResume and onPause, so driver SMS are added to the chat only
     * while this screen is in the foreground.
     */
    private BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                try {
                    // Raw PDUs arrive under the standard pdus extra. Each PDU is handled on its
                    // own here, so each part of a multi-part SMS becomes a separate list entry.
                    Object[] pdusObj = (Object[]) bundle.get("pdus");
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < pdusObj.length; i++) {

                        SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);

                        String senderNum = currentMessage.getDisplayOriginatingAddress();
                        String message = currentMessage.getDisplayMessageBody();

                        // Both numbers are normalised to local format so they compare alike; for
                        // example, +628123 becomes 08123. The stored driver phone gets the same
                        // treatment below.
                        senderNum = senderNum.replace("+62", "0");

                        SharedPreferences preferences = context.getSharedPreferences("driver_info", MODE_PRIVATE);
                        // An empty driverId means no driver is assigned, so the SMS is neither
                        // listed nor aborted.
                        if (!preferences.getString("driverId", "").equals("")) {
                            String activeDriverPhone = preferences.getString("phone", "");
                            activeDriverPhone = activeDriverPhone.replace("+62", "0");

                            Log.d("jaldetec", "DALAM ACTIVITY PHONE : " + activeDriverPhone + "\nDALAM ACTIVITY DRIVERID : " + preferences.getString("driverId", ""));
                            if (senderNum != null) {
                                if (senderNum.equals(activeDriverPhone)) {
                                    Calendar c = Calendar.getInstance();
                                    int hour = c.get(Calendar.HOUR_OF_DAY);
                                    int minute = c.get(Calendar.MINUTE);
                                    int seconds = c.get(Calendar.SECOND);
                                    String time = hour+":"+minute+":"+seconds;

                                    Message receivedMessage = new Message(message, time,true);
                                    JaldeTecApplication.messages.add(receivedMessage);

                                    adapter.notifyDataSetChanged();

                                    // This stops lower-priority receivers of the ordered
                                    // SMS_RECEIVED broadcast from getting this message.
                                    abortBroadcast();
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    // Any failure, such as a missing pdus extra, ends the loop and is only logged.
                    Log.e("SmsReceiver", "Exception smsReceiver" + e);

                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Ahead of IncomingSmsReceiver, which aborts the driver's SMS, so an open chat lists it.
        filter.setPriority(999);
        registerReceiver(mSmsReceiver, filter);
        JaldeTecApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume, and also calls SmsSender.unregisterReceiver
        // with this activity.
        unregisterReceiver(mSmsReceiver);
        JaldeTecApplication.activityPaused();
        sender.unregisterReceiver(MessagingActivity.this);
    }
}

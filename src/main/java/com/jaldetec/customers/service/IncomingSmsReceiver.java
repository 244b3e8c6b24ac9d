/*
 * Handles incoming SMS broadcasts by parsing each PDU in the "pdus" extra and rewriting the
 * sender's "+62" prefix to "0". It then compares the sender with the phone number stored in the
 * "driver_info" preferences. A message counts only when a driver id is stored and the sender
 * matches that phone number. For such a message, a notification that opens MessagingActivity is
 * posted when no app activity is visible, and the ordered broadcast is aborted. Any exception in
 * the loop is logged and swallowed, which ends the handling of the remaining PDUs.
 */
package com.jaldetec.customers.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.jaldetec.customers.JaldeTecApplication;
import com.jaldetec.customers.MessagingActivity;
import com.jaldetec.customers.R;

public class IncomingSmsReceiver extends BroadcastReceiver {

    private Context context;
    final SmsManager sms = SmsManager.getDefault();
    private LocalBroadcastManager broadcaster;

    @Override
    public void onReceive(Context context, Intent intent) {

        String senderNum;
        String message;

        final Bundle bundle = intent.getExtras();

        // Stored on each call so the receiver keeps the most recent context it was given.
        this.context = context;

        try {

            if (bundle != null) {

                // The extra carries one raw PDU per message part, so a long SMS split into several
                // parts is checked, and can be notified, part by part.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");

                for (int i = 0; i < pdusObj.length; i++) {

                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    senderNum = currentMessage.getDisplayOriginatingAddress();
                    message = currentMessage.getDisplayMessageBody();

                    // normalise the international prefix to the local form
                    senderNum = senderNum.replace("+62", "0");

                    SharedPreferences driverPref = context.getSharedPreferences("driver_info", Context.MODE_PRIVATE);

                    // An empty driverId means no driver has been assigned, so every message is
                    // ignored until MyGcmListenerService stores one.
                    if (!driverPref.getString("driverId", "").equals("")) {

                        String driverNumber = driverPref.getString("phone", "");
                        driverNumber = driverNumber.replace("+62", "0");

                        Log.d("jaldetec", "PHONE : " + driverNumber + "\nDRIVERID : " + driverPref.getString("driverId", ""));

                        // only messages from the assigned driver are handled here
                        if (senderNum != null)
                            if (senderNum.equals(driverNumber)) {

                                // While an app activity is visible, no notification is shown, but
                                // the broadcast is still aborted below.
                                if (!JaldeTecApplication.isActivityVisible()) {

                                    // send notification
                                    makeNotification(context, message, senderNum);
                                }

                                // Stops this ordered SMS broadcast from reaching lower-priority
                                // receivers, and does so only for messages from the stored driver.
                                this.abortBroadcast();

                            }

                    }

                }
            }

        } catch (Exception e) {
            Log.e("SmsReceiver", "Exception smsReceiver" + e);
        }

    }

    /**
     * Builds a one-shot PendingIntent to MessagingActivity with request code 0. It posts the
     * notification under id 0, so each new driver message replaces the previous notification
     * instead of stacking.
     */
    private void makeNotification(Context context, String msg, String sender) {


        Intent intent = new Intent(context, MessagingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.logo_main_transparent_background)
                        .setContentTitle("JaldeTec")
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(sound)
                        .setContentIntent(pIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, mBuilder.build());

    }


}

/*
 * Handles each start on the IntentService worker thread, so the blocking token call stays off the
 * main thread. The local broadcast goes out on both success and failure, which lets a waiting
 * screen such as SignUpActivity go on either way.
 */
package com.jaldetec.customers.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jaldetec.customers.R;
import com.jaldetec.customers.utils.UserPreferences;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets a push registration token, stores it in "user_info" as "gcm_id" and broadcasts
 * REGISTRATION_COMPLETE with it as "token"; on failure the token is empty.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sPref = getSharedPreferences("user_info", MODE_PRIVATE);
        // Starts empty, so a failed request broadcasts "" as the token.
        String token = "";
        try {
            token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            // Writes the token and the sent flag in one commit before the broadcast, so receivers
            // find gcm_id already stored.
            sPref.edit().putString("gcm_id", token).putBoolean(UserPreferences.SENT_TOKEN_TO_SERVER, true).commit();
        } catch (Exception e) {
            Log.d("jaldetec", "Failed to complete token refresh", e);
            // Only the flag is cleared; any earlier gcm_id stays as it was.
            sPref.edit().putBoolean(UserPreferences.SENT_TOKEN_TO_SERVER, false).commit();
        }
        Intent registrationComplete = new Intent(UserPreferences.REGISTRATION_COMPLETE);
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}

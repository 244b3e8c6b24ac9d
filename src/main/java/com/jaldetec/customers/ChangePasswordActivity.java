/*
 * Lets a signed-in user change the password by posting the old password and the new one typed
 * twice to "c-chpass", together with the stored credentials. Sending needs a push registration id
 * under "gcm_id" in the "user_info" preferences. Without one, the click starts
 * RegistrationIntentService, and the request goes out when the local "registrationComplete"
 * broadcast arrives. That receiver is registered only between onResume and onPause, so a broadcast
 * that arrives while the screen is paused does not send the request. On success, the stored
 * "password" entry is removed and the response's password is saved as "encoded_password".
 */
package com.jaldetec.customers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jaldetec.customers.service.RegistrationIntentService;
import com.jaldetec.customers.utils.Constants;
import com.jaldetec.customers.utils.UserPreferences;
import com.jaldetec.customers.utils.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends ActionBarActivity
{
    private EditText oldEditText;
    private EditText new1EditText;
    private EditText new2EditText;
    private Button saveButton;
    private ProgressBar passwordProgressBar;
    private Toolbar toolbar;
    private String old;
    private String newPassword1;
    private String newPassword2;
    /**
     * Declared above changePasswordRequest so it is already set when that field's initialiser
     * runs. Instance initialisers run in textual order, so moving the request above this line
     * would build it with a null URL.
     */
    private String url = Constants.baseUrl + "c-chpass";
    private String gender;
    private static final int REQUEST_SIGNIN = 2;

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        oldEditText = (EditText) findViewById(R.id.password_old_editText);
        new1EditText = (EditText) findViewById(R.id.password_new1_editText);
        new2EditText = (EditText) findViewById(R.id.password_new2_editText);
        saveButton = (Button) findViewById(R.id.password_button);
        passwordProgressBar = (ProgressBar) findViewById(R.id.password_progressBar);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("Ganti Password");
        toolbar.getMenu().clear();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        SharedPreferences sPref = getSharedPreferences("user_info", MODE_PRIVATE);
        // Without available Play Services the save button gets no listener, so tapping it does
        // nothing. By then the check has either shown a resolution dialog or finished the
        // activity.
        if (checkPlayServices())
        {
            saveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    old = oldEditText.getText().toString();
                    newPassword1 = new1EditText.getText().toString();
                    newPassword2 = new2EditText.getText().toString();
                    // Hiding the button blocks repeat taps until a response or an error restores
                    // it.
                    passwordProgressBar.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.GONE);

                    // Without a push registration id, register first; the receiver sends the request afterwards
                    if (!getSharedPreferences("user_info", MODE_PRIVATE).getString("gcm_id", "").equals(""))
                    {
                        token = getSharedPreferences("user_info", MODE_PRIVATE).getString("gcm_id", "");
                        Volley.newRequestQueue(ChangePasswordActivity.this).add(changePasswordRequest);
                    }
                    else
                    {
                        Intent intent = new Intent(ChangePasswordActivity.this, RegistrationIntentService.class);
                        // The request is not sent here; mRegistrationBroadcastReceiver sends it
                        // once registration reports back.
                        startService(intent);
                    }
                }
            });
        }

        mRegistrationBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                token = intent.getStringExtra("token");
                SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
                // sentTokenToServer only decides whether success is logged; the password request
                // is queued either way.
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                if (sentToken)
                {
                    Log.d("rideapp", "gcm registration succeed with token " + token);
                }
                Volley.newRequestQueue(ChangePasswordActivity.this).add(changePasswordRequest);
            }
        };
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver is active only while the activity
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Every attempt queues this same object. getParams reads old, newPassword1 and newPassword2
     * when Volley sends it, so they hold the values from the latest click.
     */
    StringRequest changePasswordRequest = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>()
    {
        @Override
        public void onResponse(String s)
        {
            Log.d("rideapp", "c-chprofile encoded response " + s);
            String decodedResponse = Util.decrypt(s);

            try
            {
                JSONObject data = new JSONObject(decodedResponse);
                String status = data.getString("response");

                // Any status other than exactly "failed" is treated as success, and the response
                // must then carry a "message" object with a "password" field.
                if (!status.equals("failed"))
                {
                    JSONObject dataObject = data.getJSONObject("message");
                    SharedPreferences sPref = getSharedPreferences("user_info", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sPref.edit();
                    // Drops the "password" entry and stores the server's value under
                    // "encoded_password"; commit writes synchronously.
                    editor.remove("password");
                    editor.putString("encoded_password", dataObject.getString("password"));
                    editor.commit();
                    Toast.makeText(ChangePasswordActivity.this, "Password berhasil diubah", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    String message = data.getString("message");
                    Toast.makeText(ChangePasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                    // A "session not found" message also ends the local session through
                    // UserPreferences.endSession.
                    if (message.equals("session not found"))
                    {
                        UserPreferences.endSession(ChangePasswordActivity.this);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // Runs after either branch and after a JSONException, so the button comes back once
            // any response arrives.
            passwordProgressBar.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
        }
    }, new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            saveButton.setVisibility(View.VISIBLE);
            passwordProgressBar.setVisibility(View.GONE);
            volleyError.printStackTrace();
        }
    })
    {
        @Override
        protected Map<String, String> getParams()
        {
            Map<String, String> params = new HashMap<>();
            params.put("oldpass", old);
            params.put("newpass1", newPassword1);
            params.put("newpass2", newPassword2);
            params.putAll(UserPreferences.getPostCredentials(ChangePasswordActivity.this));
            return params;
        }
    };

    private boolean checkPlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false. A problem the user can resolve shows the
        // Play Services error dialog; any other problem finishes the activity.
        if (result != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(result))
            {
                apiAvailability.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else
            {
                Log.i("rideapp", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
}

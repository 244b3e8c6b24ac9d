/*
 * Copies the form into fields when the button is tapped, gets a push registration id, then posts
 * both to c-signup. On a success reply it writes the returned profile and session token into
 * "user_info" and finishes with RESULT_OK. The push id comes either from prefs or from
 * RegistrationIntentService, whose local broadcast reaches a receiver that is registered only
 * between onResume and onPause. Finishing with RESULT_OK is also what this screen does after
 * LoginActivity reports a successful sign-in.
 */
package com.jaldetec.customers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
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

/**
 * Sign-up screen: registers for push first when no gcm_id is stored, then posts the new account and
 * stores the returned profile and session token like LoginActivity does.
 */
public class SignUpActivity extends AppCompatActivity
{
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText phoneEditText;
    private EditText passwordEditText;
    private RadioGroup genderRadioGroup;
    private Button signUpButton;
    private ProgressBar signUpProgressBar;
    private TextView signInTextView;
    private Toolbar toolbar;
    /**
     * These hold the form as it was at the tap; getParams reads them when Volley builds the
     * request body.
     */
    private String name;
    private String email;
    private String phone;
    private String password;
    private String gender;
    /**
     * Request code that onActivityResult matches against the LoginActivity result.
     */
    private static final int REQUEST_SIGNIN = 2;

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * The push id posted as "gcm_id". It is set from prefs or from the broadcast's "token" extra
     * just before the request is queued.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        nameEditText = (EditText) findViewById(R.id.signup_name_editText);
        emailEditText = (EditText) findViewById(R.id.signup_email_editText);
        phoneEditText = (EditText) findViewById(R.id.signup_phone_editText);
        passwordEditText = (EditText) findViewById(R.id.signup_password_editText);
        genderRadioGroup = (RadioGroup) findViewById(R.id.signup_gender_radioGroup);
        signUpButton = (Button) findViewById(R.id.signup_button);
        signUpProgressBar = (ProgressBar) findViewById(R.id.signup_progressBar);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("Daftar");
        toolbar.getMenu().clear();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The sign-up button gets its listener only when Play services are available; otherwise
        // tapping it does nothing.
        if (checkPlayServices())
        {
            signUpButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    name = nameEditText.getText().toString();
                    email = emailEditText.getText().toString();
                    phone = phoneEditText.getText().toString();
                    password = passwordEditText.getText().toString();
                    // Any state other than the female button being checked, including nothing
                    // checked, is sent as "m".
                    gender = genderRadioGroup.getCheckedRadioButtonId() == R.id.signup_female_radioButton ? "f" : "m";
                    // Hiding the button while the request runs prevents a second tap; onResponse
                    // and onErrorResponse bring it back.
                    signUpProgressBar.setVisibility(View.VISIBLE);
                    signUpButton.setVisibility(View.GONE);

                    // Without a push registration id, register first; the receiver sends the request afterwards
                    if (!getSharedPreferences("user_info", MODE_PRIVATE).getString("gcm_id", "").equals(""))
                    {
                        token = getSharedPreferences("user_info", MODE_PRIVATE).getString("gcm_id", "");
                        Volley.newRequestQueue(SignUpActivity.this).add(signUpRequest);
                    }
                    else
                    {
                        // The service stores gcm_id and broadcasts the token;
                        // mRegistrationBroadcastReceiver then queues signUpRequest.
                        Intent intent = new Intent(SignUpActivity.this, RegistrationIntentService.class);
                        startService(intent);
                    }
                }
            });
        }

        signInTextView = (TextView) findViewById(R.id.signup_sign_in_textView);
        signInTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Started for a result, so that a successful sign-in there also finishes this
                // screen.
                startActivityForResult(new Intent(SignUpActivity.this, LoginActivity.class), REQUEST_SIGNIN);
            }
        });

        mRegistrationBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Holds an empty string when the service failed to get a token; the request is
                // queued with it all the same.
                token = intent.getStringExtra("token");
                Log.d("rideapp", "gcm registration token " + token);
                Volley.newRequestQueue(SignUpActivity.this).add(signUpRequest);
            }
        };
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the unregister in onPause. A broadcast sent while the activity is paused is
        // not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter(UserPreferences.REGISTRATION_COMPLETE));
    }

    @Override
    protected void onPause()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful sign-in closes this screen; a cancelled LoginActivity leaves the form
        // open.
        if (requestCode == REQUEST_SIGNIN && resultCode == RESULT_OK)
        {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Built once, when the activity object is constructed and before onCreate. Because getParams
     * runs at send time, the request still picks up the values copied at the tap.
     */
    StringRequest signUpRequest = new StringRequest(Request.Method.POST, Constants.baseUrl + "c-signup", new Response.Listener<String>()
    {
        @Override
        public void onResponse(String s)
        {
            // The reply body is decrypted with Util.decrypt before it is parsed as JSON.
            String decodedResponse = Util.decrypt(s);
            Log.d("rideapp", "c-signup decoded response " + decodedResponse);
            try
            {
                JSONObject data = new JSONObject(decodedResponse);
                // Any "response" other than "success" shows the server's "message" as a toast and
                // gives the button back.
                if (data.getString("response").equals("success"))
                {
                    // The same keys LoginActivity writes, so every screen sees a signed-in user.
                    JSONObject m = data.getJSONObject("message");
                    SharedPreferences.Editor editor = getSharedPreferences("user_info", MODE_PRIVATE).edit();
                    // Each key is copied as a string. If any key is missing, getString throws
                    // JSONException, nothing is committed and the button is shown again.
                    for (String key : new String[]{"name", "userid", "phone", "email", "gender", "picture", "banned", "date_join",
                            "last_access", "last_device", "lat", "lng", "location", "phone_valid", "gcm_id"})
                    {
                        editor.putString(key, m.getString(key));
                    }
                    // The server's "password" is stored under "encoded_password", and "last_ip"
                    // receives the "last_device" value.
                    editor.putString("encoded_password", m.getString("password"));
                    editor.putString("last_ip", m.getString("last_device"));
                    editor.putString("token", data.getJSONObject("session").getString("token"));
                    // commit writes synchronously, so the profile and token are in "user_info"
                    // before the activity finishes.
                    editor.commit();
                    setResult(RESULT_OK, new Intent());
                    finish();
                    // Returning skips restoring the button, because the activity is closing.
                    return;
                }
                Toast.makeText(SignUpActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            signUpProgressBar.setVisibility(View.GONE);
            signUpButton.setVisibility(View.VISIBLE);
        }
    }, new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(VolleyError volleyError)
        {
            signUpButton.setVisibility(View.VISIBLE);
            signUpProgressBar.setVisibility(View.GONE);
            volleyError.printStackTrace();
        }
    })
    {
        @Override
        protected Map<String, String> getParams()
        {
            Map<String, String> params = new HashMap<>();
            params.put("name", name);
            params.put("email", email);
            params.put("phone", phone);
            params.put("password", password);
            params.put("gender", gender);
            params.put("gcm_id", token);
            // Device info is merged last, so any key it shares with the form replaces the form's
            // value.
            params.putAll(Util.getDeviceInfo());
            return params;
        }
    };

    /**
     * Returns true only on SUCCESS. A resolvable error shows Google's dialog and an unresolvable
     * one finishes the activity; both of those return false.
     */
    private boolean checkPlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);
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

/*
 * Signs a user in by posting email, password and device info to the login endpoint, then decoding
 * the reply with Util.decrypt and parsing it as JSON. On "success" it copies the profile fields
 * and the session token into the "user_info" SharedPreferences and finishes with RESULT_OK. While
 * a request is running, the sign-in button is hidden and a progress bar is shown; every reply and
 * error path puts them back. onCreate first checks the stored token and, if it is long enough,
 * opens HomeActivity instead.
 */
package com.jaldetec.customers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jaldetec.customers.utils.Constants;
import com.jaldetec.customers.utils.UserPreferences;
import com.jaldetec.customers.utils.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity {

    private EditText emailAutoComplete;
    private EditText passwordEditText;
    /**
     * Captured from the inputs on each tap and read later by signinRequest's getParams.
     */
    private String email;
    private String password;
    private Button loginEmailSignInButton;
    private TextView signupButtonTextView;
    private ProgressBar loginProgressBar;

    /**
     * One request object, added to a new queue on each tap.
     */
    StringRequest signinRequest = new StringRequest(Request.Method.POST, Constants.baseUrl+"c-login",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String decodedResponse = Util.decrypt(response);
                    Log.d("jaldetec", "c-login decoded response : " + decodedResponse);
                    try {
                        JSONObject responseObj = new JSONObject(decodedResponse);
                        // Only "success" stores anything; any other value shows the server's
                        // "message" text. A missing key throws JSONException, which gives the
                        // button back.
                        if (responseObj.getString("response").equals("success")) {
                            JSONObject messageObj = responseObj.getJSONObject("message");
                            // All writes go through one editor. If any getString below throws
                            // because a key is missing, commit is never reached and nothing is
                            // saved.
                            SharedPreferences.Editor sPref = getSharedPreferences("user_info",MODE_PRIVATE).edit();
                            sPref.putString("name",messageObj.getString("name"));
                            sPref.putString("userid", messageObj.getString("userid"));
                            Log.d("jaldetec", "name: " + messageObj.getString("name"));
                            sPref.putString("phone",messageObj.getString("phone"));
                            sPref.putString("email",messageObj.getString("email"));
                            sPref.putString("encoded_password",messageObj.getString("password"));
                            sPref.putString("gender",messageObj.getString("gender"));
                            sPref.putString("picture",messageObj.getString("picture"));
                            sPref.putString("banned",messageObj.getString("banned"));
                            sPref.putString("date_join",messageObj.getString("date_join"));
                            sPref.putString("last_access",messageObj.getString("last_access"));
                            sPref.putString("last_device",messageObj.getString("last_device"));
                            sPref.putString("last_ip",messageObj.getString("last_device"));
                            sPref.putString("lat",messageObj.getString("lat"));
                            sPref.putString("lng",messageObj.getString("lng"));
                            sPref.putString("location",messageObj.getString("location"));
                            sPref.putString("phone_valid",messageObj.getString("phone_valid"));
                            sPref.putString("gcm_id",messageObj.getString("gcm_id"));
                            // The token comes from a top-level "session" object, not from
                            // "message".
                            JSONObject session = responseObj.getJSONObject("session");
                            sPref.putString("token",session.getString("token"));
                            // commit writes synchronously, so the token is stored before finish()
                            // returns control to the previous screen.
                            sPref.commit();
                            loginProgressBar.setVisibility(View.GONE);
                            loginEmailSignInButton.setVisibility(View.VISIBLE);
                            Intent returnIntent = new Intent();
                            // Reports RESULT_OK with an empty intent to whichever activity started
                            // this one for a result.
                            setResult(RESULT_OK,returnIntent);
                            finish();
                        } else {
                            // Any value other than "success" shows the server's "message" text and
                            // keeps the user on this screen.
                            String message = responseObj.getString("message");
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            loginProgressBar.setVisibility(View.GONE);
                            loginEmailSignInButton.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loginProgressBar.setVisibility(View.GONE);
                        loginEmailSignInButton.setVisibility(View.VISIBLE);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP errors bring the button back without showing the user
                    // anything.
                    loginProgressBar.setVisibility(View.GONE);
                    loginEmailSignInButton.setVisibility(View.VISIBLE);
                    error.printStackTrace();
                }
            }  ) {
        @Override
        protected Map<String, String> getParams() {
            // Runs when Volley sends the request. Device info is merged in after the two
            // credentials.
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("email",email);
            postParams.put("password",password);
            postParams.putAll(Util.getDeviceInfo());
            Log.d("jaldetec", "email "+email);
            return postParams;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // A stored token longer than ten characters counts as signed in: a 32-character token
        // opens HomeActivity, while a 10-character one shows the form. finish() only schedules
        // closing, so the views below are still set up.
        if (UserPreferences.getPostCredentials(this).get("token").toString().length()>10) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }

        loginProgressBar = (ProgressBar) findViewById(R.id.login_progressBar);

        emailAutoComplete = (EditText) findViewById(R.id.login_email_autoComplete);
        passwordEditText = (EditText) findViewById(R.id.login_password_editText);
        loginEmailSignInButton = (Button) findViewById(R.id.login_email_sign_in_button);
        loginEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = emailAutoComplete.getText().toString();
                password = passwordEditText.getText().toString();
                loginProgressBar.setVisibility(View.VISIBLE);
                loginEmailSignInButton.setVisibility(View.GONE);
                // Each tap builds a new Volley queue and adds the shared signinRequest to it.
                Volley.newRequestQueue(LoginActivity.this).add(signinRequest);
            }
        });
        signupButtonTextView = (TextView) findViewById(R.id.login_sign_up_textView);
        signupButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    /**
     * The settings item is consumed with no action; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Drives the account screens through their views against the test backend, then checks the
 * "user_info" preferences, activity results, toasts and next started activities. Network replies
 * arrive asynchronously, so the tests wait on a condition such as isFinishing or a visible button
 * before asserting. The backend's recorded last calls show what each screen posted.
 */
package com.jaldetec.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.jaldetec.customers.service.RegistrationIntentService;
import com.jaldetec.customers.utils.Constants;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Jobs 3, 4, 5, 19 and 22: sign in, sign up, change password, push registration, session end. */
public class AccountTest extends AppTest {

    /**
     * Sets the text directly, so the id must belong to an EditText on that activity or the cast
     * fails.
     */
    private void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * A wrong password keeps the screen open with the refusal toast. The right one finishes with
     * RESULT_OK and stores the profile and token. A second LoginActivity is expected to finish
     * straight away and start HomeActivity.
     */
    @Test
    public void signInStoresTheProfileAndTokenOrToastsTheRefusal() {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.login_email_autoComplete, "demo@jaldetec.example");
        type(login, R.id.login_password_editText, "salah");
        assertEquals("Email atau password salah", toastAfter(login.findViewById(R.id.login_email_sign_in_button)::performClick));
        assertFalse(login.isFinishing());

        type(login, R.id.login_password_editText, "demo123");
        login.findViewById(R.id.login_email_sign_in_button).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        SharedPreferences user = app.getSharedPreferences("user_info", 0);
        assertEquals("Demo Pelanggan", user.getString("name", ""));
        // The length check confirms that a real token was stored without depending on its value.
        assertTrue(user.getString("token", "").length() > 10);

        LoginActivity again = start(LoginActivity.class, null);
        assertTrue(again.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The reply parses as JSON but lacks c-login's keys, so the test checks that the button comes
     * back and the progress bar is hidden.
     */
    @Test
    public void aSignInReplyWithoutItsKeysGivesTheButtonBack() {
        // The stand-in's picture host answers the call, with none of c-login's keys.
        Constants.baseUrl = backend.rootUrl();
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.login_email_autoComplete, "demo@jaldetec.example");
        type(login, R.id.login_password_editText, "demo123");
        login.findViewById(R.id.login_email_sign_in_button).performClick();
        waitFor(() -> shown(login.findViewById(R.id.login_email_sign_in_button)));
        assertFalse(shown(login.findViewById(R.id.login_progressBar)));
    }

    /**
     * Fills every field except gender, so unless a test checks a radio button, SignUpActivity
     * sends "m".
     */
    private SignUpActivity filledSignUp() {
        SignUpActivity signUp = start(SignUpActivity.class, null);
        type(signUp, R.id.signup_name_editText, "Rina");
        type(signUp, R.id.signup_email_editText, "rina@jaldetec.example");
        type(signUp, R.id.signup_phone_editText, "081299998888");
        type(signUp, R.id.signup_password_editText, "rahasia");
        return signUp;
    }

    /**
     * Sign-up has to obtain a push id before posting. The test checks the stored gender, the
     * token, and that the gcm_id posted to c-signup equals the stored one.
     */
    @Test
    public void signUpRegistersForPushThenSignsTheNewUserIn() {
        SignUpActivity signUp = filledSignUp();
        ((RadioButton) signUp.findViewById(R.id.signup_female_radioButton)).setChecked(true);
        signUp.findViewById(R.id.signup_button).performClick();
        waitFor(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        SharedPreferences user = app.getSharedPreferences("user_info", 0);
        assertEquals("f", user.getString("gender", ""));
        assertTrue(user.getString("token", "").length() > 10);
        assertEquals(user.getString("gcm_id", ""), backend.lastCall("c-signup").get("gcm_id"));

        // Signing up again with the same email is refused by the backend; the screen stays open
        // with the button shown again.
        SignUpActivity twice = filledSignUp();
        assertEquals("Email sudah terdaftar", toastAfter(twice.findViewById(R.id.signup_button)::performClick));
        assertFalse(twice.isFinishing());
        assertTrue(shown(twice.findViewById(R.id.signup_button)));

        // Signing in from the sign-up screen finishes it as signed in too.
        twice.findViewById(R.id.signup_sign_in_textView).performClick();
        // The sign-in link starts LoginActivity for a result; handing back RESULT_OK must finish
        // the sign-up screen with RESULT_OK too.
        Intent login = shadowOf(twice).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(twice).receiveResult(login, Activity.RESULT_OK, new Intent());
        assertTrue(twice.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(twice).getResultCode());
    }

    /**
     * Listens on the literal action "registrationComplete" and later reads "sentTokenToServer", so
     * it passes only while UserPreferences' constants keep those values.
     */
    @Test
    public void pushRegistrationStoresAndBroadcastsTheToken() {
        String[] received = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent.getStringExtra("token");
            }
        }, new IntentFilter("registrationComplete"));
        app.startService(new Intent(app, RegistrationIntentService.class));
        waitFor(() -> received[0] != null);
        SharedPreferences user = app.getSharedPreferences("user_info", 0);
        // The length check shows that a real token was broadcast, not the empty one sent on
        // failure.
        assertTrue(received[0].length() > 20);
        assertEquals(received[0], user.getString("gcm_id", ""));
        assertTrue(user.getBoolean("sentTokenToServer", false));
    }

    /**
     * A wrong old password gets the refusal toast. The right one changes the stored
     * "encoded_password", posts newpass1, and never stores a plain "password" key.
     */
    @Test
    public void changePasswordStoresTheNewHashAndRefusesAWrongOldOne() {
        signIn();
        ChangePasswordActivity change = start(ChangePasswordActivity.class, null);
        type(change, R.id.password_old_editText, "keliru");
        type(change, R.id.password_new1_editText, "baru123");
        type(change, R.id.password_new2_editText, "baru123");
        assertEquals("Password lama salah", toastAfter(change.findViewById(R.id.password_button)::performClick));

        String before = app.getSharedPreferences("user_info", 0).getString("encoded_password", "");
        type(change, R.id.password_old_editText, "demo123");
        assertEquals("Password berhasil diubah", toastAfter(change.findViewById(R.id.password_button)::performClick));
        String after = app.getSharedPreferences("user_info", 0).getString("encoded_password", "");
        assertFalse(after.equals(before));
        assertEquals("baru123", backend.lastCall("c-chpass").get("newpass1"));
        assertFalse(app.getSharedPreferences("user_info", 0).contains("password"));

        // Sets the password back to demo123 through the backend so that later sign-ins using
        // demo123 still work.
        backend.call("c-chpass", withPasswords("baru123", "demo123"));
    }

    /**
     * Copies credentials so that the map it returns can be changed without touching the original;
     * the new password fills both newpass fields.
     */
    private Map<String, String> withPasswords(String old, String fresh) {
        Map<String, String> p = new HashMap<>(credentials());
        p.put("oldpass", old);
        p.put("newpass1", fresh);
        p.put("newpass2", fresh);
        return p;
    }

    /**
     * Seeds an unknown token so that the backend answers "session not found". The screen must then
     * finish, the token must be removed, and HomeActivity must be the next screen started.
     */
    @Test
    public void sessionNotFoundEndsTheSession() {
        app.getSharedPreferences("user_info", 0).edit().putString("token", "kedaluwarsa-123").putString("userid", "1")
                .putString("gcm_id", "an-old-registration-token").commit();
        ChangePasswordActivity change = start(ChangePasswordActivity.class, null);
        type(change, R.id.password_old_editText, "demo123");
        type(change, R.id.password_new1_editText, "x");
        type(change, R.id.password_new2_editText, "x");
        assertEquals("session not found", toastAfter(change.findViewById(R.id.password_button)::performClick));
        assertTrue(change.isFinishing());
        assertNull(app.getSharedPreferences("user_info", 0).getString("token", null));
        assertEquals(HomeActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
    }
}

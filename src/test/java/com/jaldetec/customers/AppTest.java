package com.jaldetec.customers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;



import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.google.gson.JsonObject;
import com.jaldetec.customers.utils.UserPreferences;
import com.jaldetec.stub.BackendStub;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app in Robolectric against the server stand-in on 127.0.0.1, with the host's GPS fix
 * and a push host that runs the services the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static BackendStub backend;
    static final double LAT = -6.2000, LNG = 106.8166;

    protected Application app;

    @Before
    public void pointAtStub() throws Exception {
        if (backend == null) {
            backend = new BackendStub();
        }
        backend.pointApp();
        app = RuntimeEnvironment.getApplication();
        // The library keeps one broadcast manager per process; a test starts with a fresh one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        JaldeTecApplication.allProducts.clear();
        JaldeTecApplication.messages.clear();
        JaldeTecApplication.isRatingSent = true;
        JaldeTecApplication.viewPartnerBy = 1;
        JaldeTecApplication.currentLat = 0;
        JaldeTecApplication.currentLng = 0;
    }

    /**
     * Lets the replies and lookups still on the way land in this test. One that lands while the
     * next test is being set up runs before Robolectric has its instrumentation, and fails there.
     */
    @After
    public void letRepliesLand() {
        long[] quietSince = {System.currentTimeMillis()};
        waitFor(() -> {
            boolean busy = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher || t.getName().startsWith("AsyncTask"))
                    .anyMatch(t -> t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED);
            if (busy) {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 100;
        });
    }

    void gps(boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Idles the main looper, letting network replies and background tasks land, until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action and waits until the stand-in has answered a new request to the call. */
    Map<String, String> waitForCall(String call, Runnable action) {
        Map<String, String> before = backend.lastCall(call);
        action.run();
        waitFor(() -> backend.lastCall(call) != before);
        return backend.lastCall(call);
    }

    /** Lets the given real time pass with the main looper running. */
    void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The host's part: runs each service the app started. */
    @SuppressWarnings("unchecked")
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The home pager's tab of the given type once the screen has a fix and has rebuilt its pages from it. */
    <T extends Fragment> T tabWithFix(HomeActivity home, Class<T> type) {
        idleFor(6000);
        Fragment[] tab = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed() && f.getArguments().getDouble(f.getArguments().keySet().iterator().next()) != 0) {
                    tab[0] = f;
                }
            }
            return tab[0] != null;
        });
        return type.cast(tab[0]);
    }

    /** Signs in as the stand-in's demo customer through the login screen. */
    void signIn() {
        LoginActivity login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login_email_autoComplete)).setText("demo@jaldetec.example");
        ((EditText) login.findViewById(R.id.login_password_editText)).setText("demo123");
        login.findViewById(R.id.login_email_sign_in_button).performClick();
        waitFor(login::isFinishing);
    }

    Map<String, String> credentials() {
        return UserPreferences.getPostCredentials(app);
    }

    /** A ride order on the stand-in from near the fix, stored as the active order the way the ride tab stores it. */
    String placeOrder() {
        Map<String, String> p = new HashMap<>(credentials());
        p.put("distance", "2.5");
        p.put("lat_from", "" + LAT);
        p.put("lng_from", "" + LNG);
        p.put("lat_to", "-6.1754");
        p.put("lng_to", "106.8272");
        p.put("location_from", "Rumah");
        p.put("location_to", "Monas");
        JsonObject m = backend.call("c-order0", p).getAsJsonObject("message");
        String id = m.get("orderid").getAsString();
        app.getSharedPreferences("order_info", 0).edit().putString("active_orderId", id).commit();
        SharedPreferences.Editor order = app.getSharedPreferences("order_info_" + id, 0).edit();
        order.putString("orderId", id).putString("status", "0").putString("price", m.get("price").getAsString());
        order.putString("fromLat", "" + LAT).putString("fromLng", "" + LNG).putString("location", "Rumah");
        order.putString("locationTo", "Monas").putString("distance", "2.5").commit();
        return id;
    }

    /** Delivers a push message to the app's listener as the push host does. */
    void push(String... keyValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.setClassName(app, "com.jaldetec.customers.service.MyGcmListenerService");
        intent.putExtra("from", "100000000000");
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        app.startService(intent);
        runStartedServices();
    }

    /** Runs the action and waits for the toast it shows. */
    String toastAfter(Runnable action) {
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Live network threads of every request queue started so far. */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }
}

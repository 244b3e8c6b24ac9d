package com.jaldetec.customers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;



import com.jaldetec.customers.utils.Constants;
import com.jaldetec.stub.BackendStub;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        Constants.rootUrl = backend.rootUrl();
        Constants.baseUrl = Constants.rootUrl + "sync/";
        Constants.googleDirectionApiUrl = Constants.rootUrl + "directions/";
        Constants.googlePlaceApiUrl = Constants.rootUrl + "place/";
        app = RuntimeEnvironment.getApplication();
        JaldeTecApplication.allProducts.clear();
        JaldeTecApplication.messages.clear();
        JaldeTecApplication.isRatingSent = true;
        JaldeTecApplication.currentLat = 0;
        JaldeTecApplication.currentLng = 0;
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

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}

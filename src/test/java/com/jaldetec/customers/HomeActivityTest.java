/*
 * Starts the home screen with GPS on or off and checks what a signed-out and a signed-in user see,
 * then drives the location tracker directly. Signed in, the screen stores the fix in preferences
 * and in the application's static coordinates, looks up an address and posts it with c-chlocation.
 * The tracker test feeds the Robolectric location manager an update, then removes the GPS fix to
 * see which provider answers.
 */
package com.jaldetec.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldetec.customers.utils.GPSTracker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 and 2: opening the app and finding the user's location. */
public class HomeActivityTest extends AppTest {

    @Test
    public void opensSignedOutWithTabsAndSignInMenu() {
        gps(true);
        HomeActivity home = start(HomeActivity.class, null);
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.tool_bar);
        assertEquals("GET-JEK", toolbar.getTitle().toString());
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_tabs)).getChildAt(0);
        assertEquals("Get Ride", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Get Food", ((TextView) strip.getChildAt(1)).getText().toString());
        // The loading layout stays shown until the screen has a fix.
        assertTrue(shown(home.findViewById(R.id.home_loading_layout)));
        Menu menu = toolbar.getMenu();
        assertTrue(menu.findItem(R.id.action_signin).isVisible());
        assertTrue(menu.findItem(R.id.action_signup).isVisible());
        // Signed out, the toolbar shows no up arrow; the signed-in test expects one.
        assertFalse((home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Tapping the second tab title moves the pager to page 1 and selects that title.
        strip.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.home_viewPager)).getCurrentItem());
        assertTrue(strip.getChildAt(1).isSelected());

        shadowOf(home).clickMenuItem(R.id.action_signup);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storesTheFixAndPostsTheAddressWhenSignedIn() {
        signIn();
        gps(true);
        HomeActivity home = start(HomeActivity.class, null);
        assertTrue((home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Six seconds of looper time let the screen's delayed location work run before waiting for
        // the address post.
        idleFor(6000);
        waitFor(() -> backend.lastCall("c-chlocation") != null);
        assertFalse(shown(home.findViewById(R.id.home_loading_layout)));
        assertEquals("" + LAT, app.getSharedPreferences("user_info", 0).getString("lat", ""));
        assertEquals(LNG, JaldeTecApplication.currentLng, 1e-9);
        String address = app.getSharedPreferences("user_info", 0).getString("location", "");
        // Only the start of the looked-up address is fixed, but the posted location must equal the
        // stored string exactly.
        assertTrue(address, address.startsWith("Jl. Titik -6.2000 106.8166, Jakarta"));
        assertEquals(address, backend.lastCall("c-chlocation").get("location"));
    }

    @Test
    public void trackerFollowsUpdatesThenFallsBackToThePassiveProvider() {
        gps(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        GPSTracker tracker = new GPSTracker(app);
        // getLocation registers the tracker for updates; the simulated fix at -6.21 reaches it
        // once the looper idles.
        tracker.getLocation();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, -6.21));
        idleFor(10);
        assertEquals(-6.21, tracker.getLatitude(), 1e-9);

        // GPS without a fix and the network off: the passive fix is taken, not the earlier one.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, -6.3));
        // getInTimeLocation must answer with the passive provider's -6.3, not the -6.21 the
        // tracker last received.
        assertEquals(-6.3, tracker.getInTimeLocation().getLatitude(), 1e-9);
    }

    static Location fix(String provider, double lat) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void asksToTurnOnGpsWhenItIsOff() {
        gps(false);
        start(HomeActivity.class, null);
        // With GPS off at start a dialog must appear; its title is read through the appcompat
        // alert title id, so an appcompat alert is expected.
        assertNotNull(ShadowDialog.getLatestDialog());
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("GPS Tidak Aktif", title.getText().toString());
    }
}

/*
 * Exercises ordering a ride from the home screen's ride tab and from the standalone OrderActivity,
 * and picking places in PickLocationActivity. Tests set pickup and destination by handing
 * RESULT_OK intents back to the requesting activity, wait for backend-driven markers, distance and
 * price, then check the order stored in preferences and the parameters the backend stub recorded
 * for c-getprice0 and c-order0. Other tests cover a signed-out order going to sign-up, the
 * female-only box following the stored gender, suggestion search in the picker, and location
 * listeners being removed when the standalone screen is destroyed.
 */
package com.jaldetec.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.jaldetec.customers.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 6, 7 and 21: ordering a ride and picking a place. */
public class RideTest extends AppTest {
    /**
     * Points fed back from the picker: in the ride test GRAND is the pickup and KOTA the
     * destination.
     */
    static final double KOTA_LAT = -6.1352, KOTA_LNG = 106.8133;
    static final double GRAND_LAT = -6.1951, GRAND_LNG = 106.8209;

    /**
     * Builds a picker result with location_type 2, unlike the 1 the picker's current-location
     * option returns in the standalone test.
     */
    static Intent picked(String name, double lat, double lng) {
        return new Intent().putExtra("location_type", 2).putExtra("location_name", name).putExtra("lat", lat).putExtra("lng", lng);
    }

    /**
     * Collects marker titles in map order, duplicates included.
     */
    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /**
     * Clicks a place field, checks it asked PickLocationActivity for a result, then answers
     * RESULT_OK with the given intent. Robolectric records a start for result in both the
     * for-result queue and the plain queue, so the extra getNextStartedActivity removes the plain
     * copy and later next-activity checks see only newer starts.
     */
    void pick(HomeActivity home, int field, Intent result) {
        home.findViewById(field).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PickLocationActivity.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void ordersARideAtTheTariffPriceAndWaitsForADriver() {
        signIn();
        gps(true);
        HomeActivity home = start(HomeActivity.class, null);
        RideTabFragment ride = tabWithFix(home, RideTabFragment.class);
        GoogleMap map = ((SupportMapFragment) ride.getChildFragmentManager().findFragmentById(R.id.order_map_fragment)).getMap();
        // Drivers come from the backend: two are expected on the map, and Agus Wijaya must not
        // appear.
        waitFor(() -> titles(map).contains("Budi Santoso") && titles(map).contains("Siti Aminah"));
        assertFalse(titles(map).contains("Agus Wijaya"));
        // Before any pick the camera is centred on the test latitude LAT.
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);

        pick(home, R.id.order_from_editText, picked("Grand Indonesia", GRAND_LAT, GRAND_LNG));
        pick(home, R.id.order_to_editText, picked("Kota Tua", KOTA_LAT, KOTA_LNG));
        assertTrue(titles(map).contains("Anda di sini"));
        // Waits until the price has left both its empty and its "Rp 0,-" states, meaning a price
        // reply has been shown.
        waitFor(() -> !text(home, R.id.order_price_textView).equals("Rp 0,-") && !text(home, R.id.order_price_textView).isEmpty());
        float[] metres = new float[1];
        android.location.Location.distanceBetween(GRAND_LAT, GRAND_LNG, KOTA_LAT, KOTA_LNG, metres);
        // Distance is Android's distanceBetween in metres, divided by 1000 and truncated: these
        // two points lie about 6.7 km apart, shown as "6 km".
        assertEquals((int) (metres[0] / 1000) + " km", text(home, R.id.order_distance_textView));
        // Tariff: 10000 plus 2500 for each started kilometre past 3, from the distance the app
        // sent in c-getprice0; a sent 6.7 gives ceil(3.7) = 4 and 20000 before money formatting.
        long km = (long) Math.ceil(Double.parseDouble(backend.lastCall("c-getprice0").get("distance")) - 3);
        assertEquals(Util.convertToMoneyFormat("" + (10000 + 2500 * km)), text(home, R.id.order_price_textView));

        home.findViewById(R.id.order_order_button).performClick();
        // The order goes out asynchronously, so the test peeks without consuming until a start
        // appears, then takes it.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(WaitingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The new order's id is in active_orderId; its own file order_info_<id> must hold status
        // "0" and the destination name.
        String orderId = app.getSharedPreferences("order_info", 0).getString("active_orderId", "");
        assertEquals("0", app.getSharedPreferences("order_info_" + orderId, 0).getString("status", ""));
        assertEquals("Kota Tua", app.getSharedPreferences("order_info_" + orderId, 0).getString("locationTo", ""));
        // The order request must carry the push token stored as gcm_id.
        assertEquals(app.getSharedPreferences("user_info", 0).getString("gcm_id", "-"), backend.lastCall("c-order0").get("gcm_id"));
        // The pickup sent is the picked Grand Indonesia point, compared as "lat,lng" text.
        assertEquals(GRAND_LAT + "," + GRAND_LNG, backend.lastCall("c-order0").get("lat_from") + "," + backend.lastCall("c-order0").get("lng_from"));
    }

    @Test
    public void signedOutOrderGoesToSignUpAndWomenSeeTheFemaleOnlyBox() {
        // No signIn: the user is signed out.
        gps(true);
        HomeActivity home = start(HomeActivity.class, null);
        // Without a stored gender of "f", the female-only box stays hidden.
        assertFalse(shown(home.findViewById(R.id.order_fem_only_layout)));
        home.findViewById(R.id.order_order_button).performClick();
        // Ordering while signed out starts SignUpActivity for a result instead of placing an
        // order.
        assertEquals(SignUpActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        app.getSharedPreferences("user_info", 0).edit().putString("gender", "f").commit();
        // With gender "f" stored, a freshly started home screen shows the box.
        HomeActivity again = start(HomeActivity.class, null);
        assertTrue(shown(again.findViewById(R.id.order_fem_only_layout)));
    }

    @Test
    public void picksASuggestedPlaceAndReturnsItsPosition() {
        PickLocationActivity pick = start(PickLocationActivity.class,
                new Intent(app, PickLocationActivity.class).putExtra("lat", LAT).putExtra("lng", LNG));
        // The address line fills asynchronously from the starting point.
        waitFor(() -> text(pick, R.id.pick_location_address_textView).startsWith("Jl. Titik"));
        ListView list = (ListView) pick.findViewById(R.id.pick_location_listView);
        EditText search = (EditText) pick.findViewById(R.id.pick_location_search_editText);

        search.setText("senayan");
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Typing "senayan" must give exactly one suggestion.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Gelora Bung Karno, Senayan, Jakarta", list.getAdapter().getItem(0).toString());

        // Choosing the suggestion moves the camera to -6.2186 and refreshes the address for that
        // point.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        GoogleMap map = ((SupportMapFragment) pick.getSupportFragmentManager().findFragmentById(R.id.pick_location_map_fragment)).getMap();
        waitFor(() -> map.getCameraPosition().target.latitude == -6.2186);
        waitFor(() -> text(pick, R.id.pick_location_address_textView).startsWith("Jl. Titik -6.2186"));
        // Tapping the info window finishes the picker with RESULT_OK, the place's longitude
        // 106.8022 and the shown address as location_name.
        pick.findViewById(R.id.pick_location_custom_infowindow_layout).performClick();
        assertTrue(pick.isFinishing());
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(106.8022, result.getDoubleExtra("lng", 0), 1e-9);
        assertEquals(text(pick, R.id.pick_location_address_textView), result.getStringExtra("location_name"));
    }

    @Test
    public void textMatchingNoPlaceListsNothing() {
        PickLocationActivity pick = start(PickLocationActivity.class,
                new Intent(app, PickLocationActivity.class).putExtra("lat", LAT).putExtra("lng", LNG));
        ListView list = (ListView) pick.findViewById(R.id.pick_location_listView);
        ((EditText) pick.findViewById(R.id.pick_location_search_editText)).setText("zzz");
        // After a second of settling, the unmatched query "zzz" leaves the list empty.
        settle(1000);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void standaloneOrderFindsDriversPricesAndOrders() {
        signIn();
        gps(true);
        // Built directly with its own intent, so OrderActivity runs on its own rather than as a
        // home tab.
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, new Intent(app, OrderActivity.class)).setup().get();
        idleFor(100);
        GoogleMap map = ((SupportMapFragment) order.getSupportFragmentManager().findFragmentById(R.id.order_map_fragment)).getMap();
        // The fix is looked for over five seconds.
        assertFalse(titles(map).contains("Marker"));
        // After idling through that window, driver markers appear and the camera is centred on
        // LNG.
        idleFor(5000);
        waitFor(() -> titles(map).contains("Budi Santoso"));
        assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-9);

        // Both pickers open at the screen's fix: "current location" names it, a searched place is taken from its info window.
        order.findViewById(R.id.order_from_editText).performClick();
        // Robolectric does not launch the requested activity, so the test starts the picker itself
        // from the recorded request intent and later hands its result back with receiveResult.
        Intent fromRequest = shadowOf(order).getNextStartedActivityForResult().intent;
        PickLocationActivity from = start(PickLocationActivity.class, fromRequest);
        from.findViewById(R.id.pick_location_current_location_layout).performClick();
        waitFor(from::isFinishing);
        // The current-location option returns type 1 and an address naming the fix -6.2000,
        // 106.8166.
        assertEquals(1, shadowOf(from).getResultIntent().getIntExtra("location_type", 0));
        assertEquals("Jl. Titik -6.2000 106.8166, Jakarta", shadowOf(from).getResultIntent().getStringExtra("location_name"));
        shadowOf(order).receiveResult(fromRequest, Activity.RESULT_OK, shadowOf(from).getResultIntent());
        order.findViewById(R.id.order_to_editText).performClick();
        Intent toRequest = shadowOf(order).getNextStartedActivityForResult().intent;
        PickLocationActivity to = start(PickLocationActivity.class, toRequest);
        ListView places = (ListView) to.findViewById(R.id.pick_location_listView);
        ((EditText) to.findViewById(R.id.pick_location_search_editText)).setText("senayan");
        waitFor(() -> places.getAdapter().getCount() > 0);
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        waitFor(() -> text(to, R.id.pick_location_address_textView).startsWith("Jl. Titik -6.2186"));
        to.findViewById(R.id.pick_location_custom_infowindow_layout).performClick();
        assertTrue(to.isFinishing());
        shadowOf(order).receiveResult(toRequest, Activity.RESULT_OK, shadowOf(to).getResultIntent());
        waitFor(() -> text(order, R.id.order_distance_textView).contains("with total price"));
        // The greedy ".* " drops everything up to the last space, so a line ending "total price X"
        // leaves X.
        String price = text(order, R.id.order_distance_textView).replaceAll(".* ", "");

        order.findViewById(R.id.order_order_button).performClick();
        // Only an order request carrying this current-location pickup ends the wait.
        waitFor(() -> backend.lastCall("c-order0") != null && "Jl. Titik -6.2000 106.8166, Jakarta".equals(backend.lastCall("c-order0").get("location")));
        // The price sent must equal the price shown.
        assertEquals(price, backend.lastCall("c-order0").get("price"));
    }

    @Test
    public void standaloneOrderClosedBeforeAFixStopsLookingForOne() {
        gps(true);
        ActivityController<OrderActivity> order = Robolectric.buildActivity(OrderActivity.class).setup();
        // 1.5 s is inside the five-second search, so the location listener is still registered.
        idleFor(1500);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // Destroying the screen before any fix must remove every listener from LocationManager.
        order.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}

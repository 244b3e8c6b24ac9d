/*
 * Exercises what happens after a ride is placed: the waiting screen's reorder and cancel buttons,
 * pushes that approve an order, move the driver or change an order's status, the order detail and
 * driver-following maps, and the rating dialog. Each test drives activities through Robolectric,
 * feeds pushes and backend replies through helpers inherited from AppTest, and checks the result
 * in shared preferences ("order_info", "order_info_<id>", "driver_info"), in started activities,
 * in notifications and in map markers. Three static helpers read the next started activity, a
 * fragment's map and a marker by its title.
 */
package com.jaldetec.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.jaldetec.customers.utils.Constants;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 11, 12, 13, 17 and 18: waiting for a driver, the order, following the driver, pushes, rating. */
public class OrderFlowTest extends AppTest {

    /**
     * Takes the next started activity off the shadow's queue, so a second call returns the start
     * after it; if nothing was started, getNextStartedActivity gives null and this throws
     * NullPointerException.
     */
    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The fragment with this id must be a SupportMapFragment, or the cast or the null lookup
     * throws.
     */
    static GoogleMap map(FragmentActivity activity, int id) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMap();
    }

    /**
     * Returns the first marker whose title matches exactly, or null when none does; a marker with
     * a null title makes this throw NullPointerException.
     */
    static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void waitingOffersAReorderThenCancels() {
        signIn();
        String id = placeOrder();
        WaitingActivity waiting = start(WaitingActivity.class, null);
        assertEquals("Menunggu...", text(waiting, R.id.waiting_status_textView));
        // Idling the clock 60000 ms with no driver reply must turn the status to "Tidak ada
        // jawaban" and show the reorder button.
        idleFor(60000);
        assertEquals("Tidak ada jawaban", text(waiting, R.id.waiting_status_textView));
        assertTrue(shown(waiting.findViewById(R.id.waiting_reorder_button)));

        waitForCall("c-resentorder", waiting.findViewById(R.id.waiting_reorder_button)::performClick);
        // The per-order file is named "order_info_" plus the order id; after the one resend its
        // "sent" entry is expected to read "2".
        waitFor(() -> "2".equals(app.getSharedPreferences("order_info_" + id, 0).getString("sent", "")));

        waitForCall("c-chorder", waiting.findViewById(R.id.waiting_cancel_button)::performClick);
        assertEquals(HomeActivity.class.getName(), next(waiting));
        // The "-" default makes this wait end only once the key exists and holds an empty string;
        // a missing key never satisfies it.
        waitFor(() -> app.getSharedPreferences("order_info", 0).getString("active_orderId", "-").isEmpty());
        // A cancelled order keeps status "0" in its own file; only the active id is emptied.
        assertEquals("0", app.getSharedPreferences("order_info_" + id, 0).getString("status", ""));
    }

    @Test
    public void anUnreachableServerGivesTheReorderBackAndTellsACancelFailed() {
        signIn();
        String id = placeOrder();
        // Nothing listens on port 1 of the loopback address, so every backend call after this line
        // fails to connect.
        Constants.baseUrl = "http://127.0.0.1:1/sync/";
        WaitingActivity waiting = start(WaitingActivity.class, null);
        idleFor(60000);
        waiting.findViewById(R.id.waiting_reorder_button).performClick();
        // The click sets the status back to waiting at once, before the failed request returns.
        assertEquals("Menunggu...", text(waiting, R.id.waiting_status_textView));
        // Once the resend fails, the reorder button and the no-answer text come back.
        waitFor(() -> shown(waiting.findViewById(R.id.waiting_reorder_button)));
        assertEquals("Tidak ada jawaban", text(waiting, R.id.waiting_status_textView));

        // A failed cancel shows this toast and leaves the active order id in place.
        assertEquals("Pesanan gagal dibatalkan", toastAfter(waiting.findViewById(R.id.waiting_cancel_button)::performClick));
        assertEquals(id, app.getSharedPreferences("order_info", 0).getString("active_orderId", ""));
    }

    @Test
    public void driverApprovalPushStoresTheOrderFetchesTheDriverAndTellsTheWaitingScreen() {
        signIn();
        String id = placeOrder();
        WaitingActivity waiting = start(WaitingActivity.class, null);
        // The approval push names driver 101 and the order; the app is expected to fetch that
        // order with c-getorder.
        waitForCall("c-getorder", () -> push("message", "driver approval", "driver", "101", "orderid", id));
        assertEquals("Pemesanan diterima", text(waiting, R.id.waiting_status_textView));
        // The accepted text shows first, and one second later the waiting screen starts
        // HomeActivity.
        idleFor(1000);
        assertEquals(HomeActivity.class.getName(), next(waiting));
        assertEquals("1", app.getSharedPreferences("order_info_" + id, 0).getString("status", ""));
        // The driver's details arrive in a separate request, so the test waits until the phone is
        // written before checking it.
        waitFor(() -> !app.getSharedPreferences("driver_info", 0).getString("phone", "").isEmpty());
        assertEquals("081311112222", app.getSharedPreferences("driver_info", 0).getString("phone", ""));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 0 carries the push message as its text.
        assertEquals("driver approval", shadowOf(nm).getNotification(0).extras.getString("android.text"));

        // A second waiting screen, opened on the order now stored with status "1", goes on to
        // OrderDetailActivity after a second.
        WaitingActivity accepted = start(WaitingActivity.class, null);
        idleFor(1000);
        assertEquals(OrderDetailActivity.class.getName(), next(accepted));
    }

    @Test
    public void pushesUpdateTheDriverPositionStatusAndInbox() {
        // No signIn here: only an active order id is stored before the pushes.
        app.getSharedPreferences("order_info", 0).edit().putString("active_orderId", "77").commit();
        push("message", "driver location", "userid", "101", "lat", "-6.21", "lng", "106.83");
        // The driver's latitude is kept as text under this full key in driver_info.
        assertEquals("-6.21", app.getSharedPreferences("driver_info", 0).getString("com.jaldetec.customer.service.DRIVER_LAT", ""));

        push("message", "Order status update", "orderid", "77", "status", "3");
        assertEquals("3", app.getSharedPreferences("order_info_77", 0).getString("status", ""));
        // Status "3" must not mark the rating as sent.
        assertFalse(JaldeTecApplication.isRatingSent);

        push("message", "Order status update", "orderid", "77", "status", "4");
        // Status "4" must empty the active order id; the "-" default makes a removed key fail this
        // check.
        assertEquals("", app.getSharedPreferences("order_info", 0).getString("active_orderId", "-"));

        // An "inbox" push raises a notification whose tap opens InboxActivity.
        push("message", "Promo baru", "type", "inbox");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Promo baru", shadowOf(nm).getNotification(0).extras.getString("android.text"));
        assertEquals(InboxActivity.class.getName(),
                shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Writes a full record for driver 101 straight into driver_info with no network call, for the
     * detail, map and rating tests; its latitude -6.2050 is where the driver-position button must
     * centre the map.
     */
    void driverInfo() {
        app.getSharedPreferences("driver_info", 0).edit().putString("driverId", "101").putString("name", "Budi Santoso")
                .putString("gender", "m").putString("phone", "081311112222")
                .putString("com.jaldetec.customer.service.DRIVER_LAT", "-6.2050")
                .putString("com.jaldetec.customer.service.DRIVER_LNG", "106.8200").commit();
    }

    @Test
    public void orderDetailShowsDriverRouteAndPickupMap() {
        signIn();
        placeOrder();
        driverInfo();
        OrderDetailActivity detail = start(OrderDetailActivity.class, null);
        assertEquals("Budi Santoso", text(detail, R.id.order_detail_name_textView));
        // The stored gender "m" is shown as "pria".
        assertEquals("pria", text(detail, R.id.order_detail_gender_textView));
        assertEquals("081311112222", text(detail, R.id.order_detail_phone_textView));
        assertEquals("Dari : Rumah", text(detail, R.id.order_detail_from_TextView));
        assertEquals("Ke: Monas", text(detail, R.id.order_detail_to_TextView));
        assertEquals("2.5 km", text(detail, R.id.order_detail_distance_textView));
        GoogleMap map = map(detail, R.id.order_detail_map_fragment);
        assertEquals(LAT, marker(map, "Lokasi pelanggan").getPosition().latitude, 1e-9);

        ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.order_detail_map_fragment)).getView().performClick();
        // Tapping the map fragment's view opens MapsActivity.
        assertEquals(MapsActivity.class.getName(), next(detail));

        // An order stored without its pickup still opens, with no pickup marker.
        app.getSharedPreferences("order_info_" + app.getSharedPreferences("order_info", 0).getString("active_orderId", ""), 0)
                .edit().remove("fromLat").remove("fromLng").commit();
        // A fresh activity reads the order without fromLat and fromLng: the driver fields still
        // fill, but no "Lokasi pelanggan" marker is added.
        OrderDetailActivity bare = start(OrderDetailActivity.class, null);
        assertEquals("Budi Santoso", text(bare, R.id.order_detail_name_textView));
        assertNull(marker(map(bare, R.id.order_detail_map_fragment), "Lokasi pelanggan"));
    }

    @Test
    public void mapFollowsTheDriver() {
        // Concatenating with "" turns the double coordinates into the text user_info holds.
        app.getSharedPreferences("user_info", 0).edit().putString("lat", "" + LAT).putString("lng", "" + LNG).commit();
        driverInfo();
        MapsActivity maps = start(MapsActivity.class, null);
        GoogleMap map = map(maps, R.id.map);
        assertEquals(LAT, marker(map, "Posisi Saya").getPosition().latitude, 1e-9);
        maps.findViewById(R.id.maps_driver_position_button).performClick();
        // The driver button centres on the stored driver latitude -6.2050, and the next button
        // back on the user's longitude LNG.
        assertEquals(-6.2050, map.getCameraPosition().target.latitude, 1e-9);
        maps.findViewById(R.id.maps_my_position_button).performClick();
        assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-9);

        // A location push for driver 101 must move both the driver marker and the camera to
        // -6.1990 after 10 ms of idling.
        push("message", "driver location", "userid", "101", "lat", "-6.1990", "lng", "106.8250");
        idleFor(10);
        assertEquals(-6.1990, marker(map, "Posisi Driver").getPosition().latitude, 1e-9);
        assertEquals(-6.1990, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void finishedOrderAsksForARatingAndSendsIt() {
        signIn();
        gps(true);
        driverInfo();
        // Order 88 is stored as active with status "3", so starting HomeActivity must open the
        // rating dialog.
        app.getSharedPreferences("order_info", 0).edit().putString("active_orderId", "88").commit();
        app.getSharedPreferences("order_info_88", 0).edit().putString("status", "3").commit();
        start(HomeActivity.class, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((RatingBar) dialog.findViewById(R.id.dialog_ratingBar)).setRating(4);
        SharedPreferences orders = app.getSharedPreferences("order_info", 0);
        Map<String, String> rated = waitForCall("c-ratedriver", dialog.getButton(AlertDialog.BUTTON_POSITIVE)::performClick);
        assertEquals("101", rated.get("driver"));
        // Four stars reach the backend as "4.0", the text form of the float rating.
        assertEquals("4.0", rated.get("star"));
        // Sending the rating empties the active order id.
        assertEquals("", orders.getString("active_orderId", "-"));
    }

    @Test
    public void aRatingAskedByPushIsNotAskedAgainOnResume() {
        signIn();
        gps(true);
        driverInfo();
        // setup runs create, start and resume, so the home screen is live when the push arrives.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // A status "3" push while the screen is open raises the rating dialog.
        push("message", "Order status update", "orderid", "89", "status", "3");
        idleFor(10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        waitForCall("c-ratedriver", dialog.getButton(AlertDialog.BUTTON_POSITIVE)::performClick);
        // Once the rating is sent, pause and resume must not open another dialog, so the latest
        // dialog stays this same object.
        Dialog shown = ShadowDialog.getLatestDialog();
        home.pause().resume();
        assertSame(shown, ShadowDialog.getLatestDialog());
    }
}

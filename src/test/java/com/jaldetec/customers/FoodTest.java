/*
 * Drives the home screen's food tab against the backend: listing categories, then nearby merchants
 * after a spinner switch, opening catalogs from either list, entering quantities in product rows,
 * and checking out with a shipping price. The helpers build on AppTest's tabWithFix and waitFor.
 * nearby and categoryCatalog wait for the list counts the backend's data gives before they return,
 * so each test works on a loaded list. One test points the base URL at a closed port to reach the
 * error layout and its retry.
 */
package com.jaldetec.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldetec.customers.model.Product;
import com.jaldetec.customers.utils.Constants;
import com.jaldetec.customers.utils.Util;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 8, 9 and 10: browsing food, a catalog, and checking out. */
public class FoodTest extends AppTest {

    /**
     * Each call runs tabWithFix again, including its six seconds of looper time, so a test that
     * calls it twice pays that wait twice.
     */
    View foodTab(HomeActivity home) {
        return tabWithFix(home, FoodTabFragment.class).getView();
    }

    static int count(ListView list) {
        // A list with no adapter yet counts as empty, so waitFor can poll a catalog list before
        // the screen has set one.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    static String row(ListView list, int position, int textId) {
        // Binds a new row with no recycled view and reads one text view from it, so the text is
        // what the adapter gives for that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    /** Opens a catalog the way the row at the position opens it. */
    CatalogActivity open(Activity from, ListView list, int position) {
        // The click starts the catalog through the given activity, but Robolectric does not launch
        // it, so the intent is taken from that activity's queue and the catalog is built from it.
        list.getAdapter().getView(position, null, list).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(CatalogActivity.class, intent);
    }

    @Test
    public void listsCategoriesThenMerchantsNearTheFix() {
        gps(true);
        HomeActivity home = start(HomeActivity.class, null);
        View food = foodTab(home);
        ListView list = (ListView) food.findViewById(R.id.food_nearby_listView);
        // Before the spinner changes, the list holds categories, and the backend gives two of
        // them.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Makanan", row(list, 0, R.id.food_category_list_item_textView));

        // The second spinner entry asks for nearby merchants; the request's parameters are kept so
        // the latitude sent can be checked against the fix.
        Map<String, String> asked = waitForCall("c-partnernearby", () -> ((Spinner) food.findViewById(R.id.food_viewby_spinner)).setSelection(1));
        // Two merchants replace the two categories, so the same count is waited for again and the
        // row text tells the lists apart.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Warung Sederhana", row(list, 0, R.id.partner_list_item_title_textView));
        // The latitude goes out in the double's string form, so -6.2000 is expected as "-6.2".
        assertEquals("" + LAT, asked.get("lat"));
    }

    /**
     * Returns the food list switched to nearby merchants, after waiting first for the categories
     * and then for the two merchants.
     */
    ListView nearby(HomeActivity home) {
        View food = foodTab(home);
        ListView list = (ListView) food.findViewById(R.id.food_nearby_listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        waitForCall("c-partnernearby", () -> ((Spinner) food.findViewById(R.id.food_viewby_spinner)).setSelection(1));
        waitFor(() -> list.getAdapter().getCount() == 2);
        return list;
    }

    /** The catalog that the category row at the position opens, once it lists its products. */
    CatalogActivity categoryCatalog(HomeActivity home, int position, int products) {
        // The categories must be loaded before the row at the position exists to be clicked.
        ListView categories = (ListView) foodTab(home).findViewById(R.id.food_nearby_listView);
        waitFor(() -> categories.getAdapter().getCount() == 2);
        CatalogActivity catalog = open(home, categories, position);
        waitFor(() -> count((ListView) catalog.findViewById(R.id.catalog_listView)) == products);
        return catalog;
    }

    static EditText quantity(ListView list, int position) {
        return (EditText) list.getAdapter().getView(position, null, list).findViewById(R.id.product_list_item_editText);
    }

    @Test
    public void catalogsListProductsAndAnEmptyCartCannotCheckOut() {
        gps(true);
        HomeActivity home = start(HomeActivity.class, null);
        CatalogActivity category = categoryCatalog(home, 1, 2);
        ListView drinks = (ListView) category.findViewById(R.id.catalog_listView);
        assertEquals("Es Teh", row(drinks, 0, R.id.product_list_item_title_textView));
        // No merchant has been opened from this catalog yet, so the quantity field of its rows
        // stays hidden.
        assertFalse(shown(quantity(drinks, 0)));
        // With no quantities set, the checkout button shows the empty-cart dialog instead of
        // starting checkout.
        category.findViewById(R.id.catalog_to_nota_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Belanja Kosong", shadowOf(dialog).getTitle().toString());

        // A product row opens its merchant; rows bound after that take quantities, and the
        // category checkout carries the product's merchant.
        drinks.getAdapter().getView(1, null, drinks).performClick();
        // The row starts the merchant screen with id 202 under partner_id, while the checkout
        // below reads the same id under partnerId.
        assertEquals("202", shadowOf(category).getNextStartedActivity().getStringExtra("partner_id"));
        quantity(drinks, 1).setText("1");
        category.findViewById(R.id.catalog_to_nota_button).performClick();
        assertEquals("202", shadowOf(category).getNextStartedActivity().getStringExtra("partnerId"));

        // The merchant catalog opened from the nearby list shows the quantity field at once, and
        // its rows carry the merchant name on the sub line.
        CatalogActivity merchant = open(home, nearby(home), 0);
        ListView products = (ListView) merchant.findViewById(R.id.catalog_listView);
        waitFor(() -> count(products) == 3);
        assertEquals("Nasi Goreng", row(products, 0, R.id.product_list_item_title_textView));
        assertEquals("Warung Sederhana", row(products, 0, R.id.product_list_item_sub_textView));
        assertTrue(shown(quantity(products, 0)));
    }

    @Test
    public void aRecycledProductRowShowsAndTakesOnlyItsOwnProduct() {
        gps(true);
        HomeActivity home = start(HomeActivity.class, null);
        // Row 0 of the categories opens a catalog of four products; the row at position 3 belongs
        // to a closed merchant.
        ListView products = (ListView) categoryCatalog(home, 0, 4).findViewById(R.id.catalog_listView);
        // The closed merchant's row opens that merchant; rows bound after it take quantities.
        View row = products.getAdapter().getView(3, null, products);
        EditText field = (EditText) row.findViewById(R.id.product_list_item_editText);
        View closed = row.findViewById(R.id.product_list_item_sub3_textView);
        row.performClick();
        // The same view is rebound to position 0, as a ListView recycles rows; the field must come
        // back shown and enabled and the closed marker hidden, whatever row 3 had set.
        products.getAdapter().getView(0, row, products);
        assertTrue(shown(field) && field.isEnabled());
        assertFalse(shown(closed));
        field.setText("2");
        products.getAdapter().getView(1, row, products);
        // After rebinding to row 1 the field must show that row's own quantity of 0, not the 2
        // typed while it held row 0.
        assertEquals("0", field.getText().toString());
        field.setText("3");
        // Each typed value lands on the product the view held when it was typed: 2 on product 0
        // before the rebind, 3 on product 1 after it.
        assertEquals("2", JaldeTecApplication.allProducts.get(0).getProduct_qty());
        assertEquals("3", JaldeTecApplication.allProducts.get(1).getProduct_qty());
        field.setText("");
        // An emptied field is stored as quantity 0, not as an empty string.
        assertEquals("0", JaldeTecApplication.allProducts.get(1).getProduct_qty());
        // Rebinding to the closed merchant's row shows the closed marker and disables the field.
        products.getAdapter().getView(3, row, products);
        assertTrue(shown(closed));
        assertFalse(field.isEnabled());
    }

    @Test
    public void aDestinationWithoutCoordinatesIsMeasuredToTheFixFoundAfterIt() {
        signIn();
        gps(true);
        JaldeTecApplication.allProducts.add(new Product("21", "18000", "1"));
        // The checkout starts from the merchant's coordinates and name passed as extras, without
        // going through a catalog.
        CheckoutActivity checkout = start(CheckoutActivity.class, new Intent(app, CheckoutActivity.class)
                .putExtra("fromLat", -6.1950).putExtra("fromLng", 106.8400).putExtra("location", "Kedai Kopi Senja"));
        checkout.findViewById(R.id.checkout_to_editText).performClick();
        Intent pick = shadowOf(checkout).getNextStartedActivityForResult().intent;
        // "Current location" picked while the screen had no fix: the fix found after it is the destination.
        shadowOf(checkout).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("location_type", 1).putExtra("location_name", "Lokasi Anda"));
        // Six seconds of looper time let the screen's delayed location work run before the
        // distance text is polled.
        idleFor(6000);
        waitFor(() -> !text(checkout, R.id.checkout_total_distance_textView).isEmpty());
        float[] metres = new float[1];
        android.location.Location.distanceBetween(-6.1950, 106.8400, LAT, LNG, metres);
        // The expected text is the distance from the merchant to the fix, cut to whole kilometres
        // by the int cast; 4700 metres would read "4 km".
        assertEquals((int) (metres[0] / 1000) + " km", text(checkout, R.id.checkout_total_distance_textView));
    }

    @Test
    public void checksOutTheSecondMerchantsProductsWithShipping() {
        signIn();
        gps(true);
        HomeActivity home = start(HomeActivity.class, null);
        ListView merchants = nearby(home);
        CatalogActivity first = open(home, merchants, 0);
        waitFor(() -> count((ListView) first.findViewById(R.id.catalog_listView)) == 3);
        // The first catalog is loaded but given no quantities, so the cart holds only the two
        // units set in the second.
        CatalogActivity second = open(home, merchants, 1);
        ListView products = (ListView) second.findViewById(R.id.catalog_listView);
        waitFor(() -> count(products) == 2);
        quantity(products, 0).setText("2");
        second.findViewById(R.id.catalog_to_nota_button).performClick();

        // The checkout is built from the intent the second catalog's button started.
        CheckoutActivity checkout = start(CheckoutActivity.class, shadowOf(second).getNextStartedActivity());
        assertEquals(Util.convertToMoneyFormat("36000"), text(checkout, R.id.checkout_total_price_textView));
        checkout.findViewById(R.id.checkout_to_editText).performClick();
        Intent pick = shadowOf(checkout).getNextStartedActivityForResult().intent;
        // The destination arrives as the picker's result, built by RideTest.picked from a name and
        // coordinates.
        shadowOf(checkout).receiveResult(pick, Activity.RESULT_OK, RideTest.picked("Kota Tua", RideTest.KOTA_LAT, RideTest.KOTA_LNG));
        waitFor(() -> !text(checkout, R.id.checkout_shipping_cost_textView).isEmpty());
        // The expected shipping price comes from repeating the last c-getprice1 request with the
        // same parameters, so the test does not fix the backend's pricing.
        String shipping = backend.call("c-getprice1", backend.lastCall("c-getprice1")).getAsJsonObject("message").get("price").getAsString();
        assertEquals(getString(R.string.label_shipping_cost) + " " + Util.convertToMoneyFormat(shipping), text(checkout, R.id.checkout_shipping_cost_textView));
        // The total is the 36000 of goods plus shipping: a shipping price of 15000 would show
        // 51000 in money format.
        assertEquals(Util.convertToMoneyFormat("" + (36000 + Integer.parseInt(shipping))), text(checkout, R.id.checkout_total_price_textView));

        checkout.findViewById(R.id.checkout_order_button).performClick();
        waitFor(checkout::isFinishing);
        assertEquals(WaitingActivity.class.getName(), shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());
        // The order request carries the products as JSON text, so the cart product's id is looked
        // for inside that string.
        assertTrue(backend.lastCall("c-order1").get("product").contains("\"product_id\":\"21\""));
        String orderId = app.getSharedPreferences("order_info", 0).getString("active_orderId", "");
        // The destination longitude must be stored under the new active order's own preferences.
        assertEquals("" + RideTest.KOTA_LNG, app.getSharedPreferences("order_info_" + orderId, 0).getString("toLng", ""));
    }

    @Test
    public void anUnreachableServerShowsTheErrorLayoutAndATapRetries() {
        // The base URL is pointed at port 1 on the local host, where the test expects no server,
        // so requests fail and the error layout shows.
        Constants.baseUrl = "http://127.0.0.1:1/sync/";
        gps(true);
        HomeActivity home = start(HomeActivity.class, null);
        View food = foodTab(home);
        View error = food.findViewById(R.id.food_error_layout);
        waitFor(() -> shown(error));
        long threads = volleyThreads();
        food.findViewById(R.id.food_error_textView).performClick();
        // An equal count of network dispatcher threads shows that the retry reused the existing
        // request queue, since a new queue would add threads.
        assertEquals(threads, volleyThreads());
        // The tap hides the error and shows the progress wheel at once, and the retry then fails
        // back into the error layout.
        assertFalse(shown(error));
        assertTrue(shown(food.findViewById(R.id.food_progress_wheel)));
        waitFor(() -> shown(error));
    }

    /**
     * Resolves a string resource through the application; used to build the expected shipping
     * label.
     */
    String getString(int id) {
        return app.getString(id);
    }
}

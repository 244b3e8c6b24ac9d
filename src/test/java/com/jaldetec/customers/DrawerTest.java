/*
 * Checks the drawer of a signed-in user on the home screen. The header shows the stored name and
 * location, and the toolbar's home item starts the drawer sliding. The first three list rows start
 * their screens in turn, and the fourth signs out by clearing the stored token and starting the
 * home screen again.
 */
package com.jaldetec.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Test;

/** Job 20: the drawer of a signed-in user. */
public class DrawerTest extends AppTest {

    @Test
    public void showsTheUserAndOpensEachScreenThenSignsOut() {
        signIn();
        // The location is written after sign-in and before the home screen starts, so the header
        // can show it as soon as the screen is set up.
        app.getSharedPreferences("user_info", 0).edit().putString("location", "Jl. Merdeka, Jakarta").commit();
        gps(true);
        HomeActivity home = start(HomeActivity.class, null);
        assertEquals("Demo Pelanggan", text(home, R.id.drawer_name_textView));
        assertEquals("Jl. Merdeka, Jakarta", text(home, R.id.drawer_location_textView));
        // The toggle in the toolbar starts sliding the drawer open.
        int[] state = {-1};
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                state[0] = newState;
            }
        });
        shadowOf(home).clickMenuItem(android.R.id.home);
        // The state starts at -1, which is no drawer state, so this proves the click changed it.
        assertEquals(DrawerLayout.STATE_SETTLING, state[0]);
        ListView items = (ListView) home.findViewById(R.id.drawer_listView);
        Class<?>[] screens = {InboxActivity.class, MessagingActivity.class, ChangePasswordActivity.class};
        for (int i = 0; i < screens.length; i++) {
            items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // screen its own click started.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        items.performItemClick(items.getAdapter().getView(3, null, items), 3, 3);
        assertNull(app.getSharedPreferences("user_info", 0).getString("token", null));
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}

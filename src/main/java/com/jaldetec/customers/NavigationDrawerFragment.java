/*
 * Shows a fixed four-entry list under a header filled from "user_info", and routes each tap: it
 * closes the drawer, tells the host activity, then opens the matching screen or ends the session.
 * The host activity must implement NavigationDrawerCallbacks, and it must call setUp only after
 * onCreateView, because setUp writes into the header TextViews that onCreateView looks up. The
 * ActionBarDrawerToggle made in setUp is then used by onOptionsItemSelected, so the home button
 * opens and closes the drawer.
 */
package com.jaldetec.customers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldetec.customers.utils.UserPreferences;

/**
 * The navigation drawer: the signed-in user's name and location, then Inbox, driver messages,
 * change password and sign out.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        /**
         * Receives the tapped list index, 0 to 3, before the fragment starts any screen for it.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * The order of these labels fixes the positions that selectItem switches on, so reordering
     * them means changing the switch as well.
     */
    private static final String[] ITEMS = {"Inbox", "Pesan Driver", "Ganti Password", "Keluar"};

    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private TextView nameTextView;
    private TextView locationTextView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement
        // NavigationDrawerCallbacks.
        callbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected is called on this fragment and can pass the home
        // button to the drawer toggle.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        nameTextView = (TextView) view.findViewById(R.id.drawer_name_textView);
        locationTextView = (TextView) view.findViewById(R.id.drawer_location_textView);
        ListView listView = (ListView) view.findViewById(R.id.drawer_listView);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, ITEMS));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return view;
    }

    /**
     * Binds the drawer toggle to the drawer and re-reads the user's name and location; the drawer
     * opens only for a signed-in user.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        this.drawerLayout = drawerLayout;
        fragmentContainerView = getActivity().findViewById(fragmentId);
        // A missing name or location shows as empty text.
        SharedPreferences sPref = getActivity().getSharedPreferences("user_info", Activity.MODE_PRIVATE);
        nameTextView.setText(sPref.getString("name", ""));
        locationTextView.setText(sPref.getString("location", ""));

        // A user counts as signed in when the stored token is not empty; otherwise the drawer is
        // locked closed, so swiping cannot open it.
        boolean signedIn = UserPreferences.getPostCredentials(getActivity()).get("token").toString().length() > 0;
        drawerLayout.setDrawerLockMode(signedIn ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Removes the toggle from an earlier setUp call, so repeated calls leave only one toggle
        // listening on the drawer.
        if (drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Sets the toggle's indicator to match the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    private void selectItem(int position) {
        // Both fields are still null until setUp runs, so a tap before that skips closing the
        // drawer.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
        // Positions follow ITEMS: 0 to 2 start their screens and 3 ends the session without
        // starting anything here. Any other position only reaches the callback.
        switch (position) {
            case 0:
                startActivity(new Intent(getActivity(), InboxActivity.class));
                break;
            case 1:
                startActivity(new Intent(getActivity(), MessagingActivity.class));
                break;
            case 2:
                startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
                break;
            case 3:
                UserPreferences.endSession(getActivity());
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the item first, which covers the home button; when it returns false, the
        // default handling decides.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }
}

package com.jaldetec.customers.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jaldetec.customers.FoodTabFragment;
import com.jaldetec.customers.HomeActivity;
import com.jaldetec.customers.RideTabFragment;

/**
 * The state adapter may destroy off-screen pages and call getItem again to recreate them.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter{
	private HomeActivity activity;
    private CharSequence Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
    private int NumbOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created
 
    // Build a Constructor and assign the passed Values to appropriate values in the class
    public ViewPagerAdapter(HomeActivity activity, FragmentManager fm,CharSequence mTitles[], int mNumbOfTabs) {
        super(fm);
        this.activity = activity;
        Titles = mTitles;
        NumbOfTabs = mNumbOfTabs;
 
    }
 
    // This method return the fragment for the every position in the View Pager
    @Override
    public Fragment getItem(int position) {
 
        
        // Each call builds a new fragment from the activity's current coordinates, so a page gets
        // the location at the time it is created.
        if(position == 0) // if the position is 0 we are returning the First tab
        {
        	
            return RideTabFragment.newInstance(activity.getLat(), activity.getLng());
        }
        else             // Any other position returns the second tab
        {         
            return FoodTabFragment.newInstance(activity.getLat(), activity.getLng());
        }
 
    }
 
    // This method return the titles for the Tabs in the Tab Strip
 
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles must hold at least NumbOfTabs entries, or this throws
        // ArrayIndexOutOfBoundsException.
        return Titles[position];
    }
 
    // This method return the Number of tabs for the tabs Strip
 
    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}

package com.jaldetec.customers;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.Toolbar;

import org.junit.Test;

public class HomeActivityTest extends AppTest {
    @Test
    public void opensWithTitleAndTabs() {
        gps(true);
        HomeActivity home = start(HomeActivity.class, null);
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.tool_bar);
        assertEquals("GET-JEK", toolbar.getTitle().toString());
    }
}

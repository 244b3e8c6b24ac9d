/*
 * Process-wide static state shared between screens: coordinates, product and message lists, view
 * settings and a visibility flag. Any class can read and write it directly; nothing here
 * synchronizes access.
 */
package com.jaldetec.customers;

import android.app.Application;

import com.jaldetec.customers.model.CustomLocation;
import com.jaldetec.customers.model.Message;
import com.jaldetec.customers.model.Product;

import java.util.ArrayList;
import java.util.Map;

public class JaldeTecApplication extends Application {

    public static double currentLat = 0;

    public static double currentLng = 0;

    public static ArrayList<Product> selectedProducts = new ArrayList<>();

    public static ArrayList<Product> allProducts = new ArrayList<>();

    public static ArrayList<Message> messages = new ArrayList<>();

    /**
     * One inner list per category, in the same order as the category rows FoodTabFragment builds.
     */
    public static ArrayList<ArrayList<Map<String, String>>> listOfProductList = new ArrayList<>();

    public static ArrayList<CustomLocation> locations = new ArrayList<>();

    /**
     * 1 for categories and 2 for nearby, as FoodTabFragment sets it from spinner position plus
     * one.
     */
    public static int viewPartnerBy = 1;

    public static boolean isRatingSent = true;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * False until activityResumed is first called.
     */
    private static boolean activityVisible;

}

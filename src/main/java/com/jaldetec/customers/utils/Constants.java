/*
 * Holds shared, non-final static strings: the app's root and sync server addresses and the Google
 * Places and Directions API base paths.
 */
package com.jaldetec.customers.utils;

public class Constants {
	
	//link to root url
	public static String rootUrl = "https://app.example/";
	public static String baseUrl = "https://app.example/sync/";
	public static String googlePlaceApiUrl = "https://maps.googleapis.com/maps/api/place/";
	public static String googleDirectionApiUrl = "https://maps.googleapis.com/maps/api/directions/";
    public static String MSG_KEY = "";
}

/*
 * Reads and writes the signed-in user's data in the private user_info SharedPreferences: API
 * credentials, saved coordinates and a location string. endSession wipes that store and returns to
 * HomeActivity.
 */
package com.jaldetec.customers.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.jaldetec.customers.HomeActivity;

import java.util.HashMap;
import java.util.Map;

public class UserPreferences {
	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	
	/**
	 * Returns token and userid for request parameters, each an empty string when absent; the log
	 * shows only whether a token exists.
	 */
	public static Map getPostCredentials(Context c){
		SharedPreferences sPref = c.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
        Map<String, String> credent = new HashMap<String, String>();
		credent.put("token", sPref.getString("token", ""));
		credent.put("userid", sPref.getString("userid", ""));
		
		// the token itself is never written to the log
		Log.d("jaldetec"," token: "+(sPref.contains("token") ? "***" : "null")+" userid: "+sPref.getString("userid", "null"));
		return credent;
	}
	
	
	/**
	 * Returns an empty string when no location has been stored.
	 */
	public static String getLocation(Context c){
		SharedPreferences sPref = c.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		return sPref.getString("location", "");
	}
	
	/**
	 * Coordinates come back as strings, each empty when never saved.
	 */
	public static Map getUserLocation(Context c){
		Map<String, String> credent = new HashMap<String, String>();
		SharedPreferences sPref = c.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		credent.put("lat", sPref.getString("lat", ""));
		credent.put("lng", sPref.getString("lng", ""));
		
		return credent;
	}
	
	public static void saveUserLocation(Context c, String lat, String lng){
		SharedPreferences sPref = c.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		editor.putString("lat", lat);
		editor.putString("lng", lng);
		// commit writes synchronously, so the values are stored before the method returns.
		editor.commit();

		
		Log.d("jaldetec","token: "+(sPref.getString("token", "").isEmpty() ? "" : "***"));
	}
	
	/**
	 * Clears every key, credentials included, then starts HomeActivity and finishes the calling
	 * activity.
	 */
	public static void endSession(Activity c){
		SharedPreferences sPref = c.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		editor.clear();
		editor.commit();
		
		Intent i = new Intent(c, HomeActivity.class);
        c.startActivity(i);
        c.finish();
	}
}

/*
 * Static helpers that unscramble an encoded string, collect device details for requests and format
 * a whole number as a rupiah price.
 */
package com.jaldetec.customers.utils;

import android.os.Build;
import android.util.Base64;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Util {
	
	/**
	 * Base64-decodes the input and splits it into its first five characters, a middle and its last
	 * five. It reverses the middle, joins the parts as last+middle+first, decodes that again and
	 * drops every run of six underscores. For a 20-character decoded text the parts are indices
	 * 0-4, 5-14 and 15-19. Empty input is returned unchanged; text under 10 characters or bad
	 * Base64 yields {}.
	 */
	public static String decrypt(String encrypted){
		if(!encrypted.equals("")){
			byte [] encrypt;
			try{
				
				encrypt  = android.util.Base64.decode(encrypted,android.util.Base64.DEFAULT);
				encrypted = new String(encrypt, "UTF-8");
				int pjglogin = encrypted.length();
			    String depan = encrypted.substring(0,5);
			    String belakang = encrypted.substring(5,pjglogin-5);
			    String kediktaan = encrypted.substring(pjglogin-5,pjglogin);
			    
			    belakang = new StringBuffer(belakang).reverse().toString();
			    
			    encrypt = android.util.Base64.decode(kediktaan+belakang+depan,android.util.Base64.DEFAULT);
			    encrypted = new String(encrypt, "UTF-8");
			    encrypted = encrypted.replace("______", "");
			}catch(Exception e){
				e.printStackTrace();
				encrypted="{}";
			}
		}
		return encrypted;
	}
	
	/**
	 * The device_imei entry carries Build.ID, the build identifier, and device_version joins the
	 * kernel version with the incremental build.
	 */
	public static Map<String, String> getDeviceInfo(){
		String osVersion = System.getProperty("os.version")+ " ("+android.os.Build.VERSION.INCREMENTAL+")";
		String model = android.os.Build.MODEL+" ("+ Build.PRODUCT+")"; 
		String imeiId = Build.ID;
		
		Map <String, String>device_info = new HashMap<String, String>();
		device_info.put("device_version", osVersion);
		device_info.put("device_imei", imeiId);
		device_info.put("device", model);
		device_info.put("device_os", "android");
		
		return device_info;
	}
	
	/**
	 * Uses French grouping with '.' forced as the separator, so "1500000" gives "Rp 1.500.000,-";
	 * non-integer text makes Long.parseLong throw NumberFormatException.
	 */
	public static String convertToMoneyFormat(String number){
		DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.FRANCE);
		DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
		symbols.setGroupingSeparator('.');
		formatter.setDecimalFormatSymbols(symbols);
		String price = formatter.format(Long.parseLong(number)); 
		return "Rp "+price+",-";
	}

}

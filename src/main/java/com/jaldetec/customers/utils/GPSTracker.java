/*
 * Locates the device through Android's LocationManager, preferring GPS, then network, then passive
 * providers, and caches the latest reading. Each lookup method fetches the manager, reads which
 * providers are enabled, registers a listener for updates and copies that provider's last known
 * location into shared fields. onLocationChanged later overwrites the same fields from live
 * updates. The getters for latitude, longitude, speed, time and provider read that shared state,
 * so they return zeros or null until a lookup or update has filled it. stopTracking or
 * stopUsingGPS removes the registered listeners.
 */
package com.jaldetec.customers.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.text.SimpleDateFormat;

/**
 * Although it is a Service, it is built directly with a caller's Context, and every system lookup
 * goes through that Context rather than the service itself.
 */
public class GPSTracker extends Service implements LocationListener  { 
    /**
     * Context used to obtain the LocationManager and to build the settings dialog.
     */
    private final Context mContext;
    /**
     * Listener passed to requestLocationUpdates by getLocation and
     * switchToNetworkOrPassiveProvider; the one-argument constructor sets it to this tracker
     * itself.
     */
    LocationListener locationListener;

    // flag for GPS status
    public boolean isGPSEnabled = false; 

    // flag for network status
    public boolean isNetworkEnabled = false; 
    /**
     * Only getInTimeLocation refreshes this from the system; getLocation,
     * switchToNetworkOrPassiveProvider and canGetLocation() read whatever value it holds, which is
     * false until then unless a caller sets it.
     */
    public boolean isPassiveProviderEnabled = false;
    
    // flag for location availability
    boolean canGetLocation = false;

    /**
     * Set to whatever the latest last-known lookup returned, which can be null, or to the reading
     * passed to onLocationChanged.
     */
    Location location; // location
    /**
     * Latitude and longitude start at 0.0 and keep their last values even when a later lookup sets
     * location to null.
     */
    double latitude; // latitude
    double longitude; // longitude
    
    /**
     * Reading time in epoch milliseconds from Location.getTime, held as a double; getTime formats
     * it.
     */
    double datetime;
    String sdatetime;
    /**
     * Set only by onLocationChanged, so last-known lookups leave it unchanged.
     */
    private float speed;

    // Declaring a Location Manager
    protected LocationManager locationManager;
    
    /**
     * One of GPS_PROVIDER, NETWORK_PROVIDER or PASIVE_PROVIDER, naming the provider of the latest
     * non-null last-known reading; null until one is found and not changed by onLocationChanged.
     */
    String ACTIVE_PROVIDER;
    
    /**
     * Run from onProviderEnabled when a provider is turned on, if one has been set.
     */
    public Runnable onProviderEnableAction = null;
    
	/**
	 * Routes the updates requested by getLocation and switchToNetworkOrPassiveProvider to the
	 * given listener, while getInTimeLocation and getAlternativeLocation still register this
	 * tracker.
	 */
	public GPSTracker(Context context, LocationListener locListener) {
        this.mContext = context;
        
        location = null; 
        latitude = 0.0;
        longitude = 0.0; 
        locationListener = locListener;
    }
	
	/**
	 * Uses the tracker itself as the listener, so every lookup feeds onLocationChanged.
	 */
	public GPSTracker(Context context) {
        this.mContext = context;
        
        location = null;  
        this.latitude = 0.0;
        this.longitude = 0.0; 
        locationListener = this; 
    }
	
	/**
	 * Picks one provider in order of preference (GPS, else network, else passive) and returns its
	 * last known location, which may be null or old; newer readings arrive later through
	 * locationListener. Any exception, including the SecurityException thrown without location
	 * permission, is swallowed and the current location field is returned.
	 */
	public  Location getLocation() {
		try {
            // One of the lookups must run before stopTracking, canGetLocation() or
            // switchToNetworkOrPassiveProvider, which use locationManager without a null check.
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            
            Log.d("jaldetec", "network status:"+isNetworkEnabled);
            
            // The passive flag is not refreshed here, so it counts only if getInTimeLocation or a
            // caller set it earlier. With nothing enabled, the listener is still registered on GPS
            // and no location is read.
            if(!isGPSEnabled && !isNetworkEnabled && !isPassiveProviderEnabled){
            	canGetLocation = false;
            	locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        1,
                        0, locationListener);
            }else{
            	canGetLocation = true;
            	 // First get location from GPS Provider
                if (isGPSEnabled) {
                	Log.d("jaldetec", "using gps");
               		// A 1 ms minimum interval and 0 m minimum distance ask for updates as often as
               		// the provider produces them.
               		locationManager.requestLocationUpdates(
                			LocationManager.GPS_PROVIDER,
                            1,
                            0, locationListener);
                	
                    if (locationManager != null) {
                        // getLastKnownLocation can return null; location then becomes null while
                        // the coordinates, time and provider label keep their previous values.
                        location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            datetime = location.getTime();
                            ACTIVE_PROVIDER = "GPS_PROVIDER";
                        }
                    }
                }else if (isNetworkEnabled) {
                		 
                	Log.d("jaldetec", "using network");
               		locationManager.requestLocationUpdates(
                		LocationManager.NETWORK_PROVIDER,
                            1,
                            0, locationListener);
                		 
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            datetime = location.getTime();
                            ACTIVE_PROVIDER = "NETWORK_PROVIDER";
                        }
                    }
                }else if (isPassiveProviderEnabled) {
                	Log.d("jaldetec", "using passive provider");
               		locationManager.requestLocationUpdates(
                		LocationManager.PASSIVE_PROVIDER,
                            1,
                            0, locationListener);
               		
               		if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            datetime = location.getTime();
                            ACTIVE_PROVIDER = "PASIVE_PROVIDER";
                        }
                    }
                	 
                }
            }
            
            
        } catch (Exception e) {
        }

        return location;
	}
	
	
	 /**
     * Function to switch to the network or passive provider
     * */
	public void switchToNetworkOrPassiveProvider(){
		// Relies on the manager and the network and passive flags left by an earlier lookup; GPS
		// is skipped, and nothing happens when both flags are false.
		Log.d("jaldetec",  "switch to passive/network");
		if(isNetworkEnabled){
    		 
        	Log.d("jaldetec", "using network");
       		locationManager.requestLocationUpdates(
        		LocationManager.NETWORK_PROVIDER,
                    1,
                    0, locationListener);
            
            if (locationManager != null) {
                location = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    datetime = location.getTime();
                    ACTIVE_PROVIDER = "NETWORK_PROVIDER";
                }
            }
        }else if(isPassiveProviderEnabled){
        	Log.d("jaldetec", "using passive provider");
       		locationManager.requestLocationUpdates(
        		LocationManager.PASSIVE_PROVIDER,
                    1,
                    0, locationListener);
       		
       		if (locationManager != null) {
                location = locationManager
                        .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    datetime = location.getTime();
                    ACTIVE_PROVIDER = "PASIVE_PROVIDER";
                }
            }
        	 
		}
		
	}
	
	/**
	 * Walks GPS, network and passive in turn, returning as soon as a step leaves a usable reading,
	 * and always registers this tracker rather than locationListener. Unlike getLocation, it reads
	 * the passive provider's state and logs errors before returning the current location.
	 */
	public Location getInTimeLocation() {
		try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            
            isPassiveProviderEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            
            // With no provider enabled nothing is registered, and the location field from earlier
            // calls is returned as it stands.
            if(!isGPSEnabled && !isNetworkEnabled && !isPassiveProviderEnabled){
            	canGetLocation = false;
            }else{
            	canGetLocation = true;
            	 // First get location from GPS Provider
                if (isGPSEnabled) {
                	
               	 	Log.d("jaldetec", "using gps");
               		locationManager.requestLocationUpdates(
                			LocationManager.GPS_PROVIDER,
                            1,
                            0, this);
                			
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            datetime = location.getTime();
                            ACTIVE_PROVIDER = "GPS_PROVIDER";
                        }
                    }
                }
                
                // The test reads the shared fields as they stand, so with GPS disabled they may
                // still hold an earlier reading. A coordinate of exactly zero counts as no
                // reading: latitude 0.0 with longitude 106.8 falls through to the network step.
                if(location != null && latitude!=0 && longitude!= 0){ //was succeed
					
					return location;
				}
                
                // Reached when GPS is off or gave no usable reading; the same non-zero test
                // decides whether to stop after this step.
                if (isNetworkEnabled) {
                		 
                	Log.d("jaldetec", "using network");
	               	locationManager.requestLocationUpdates(
	                		LocationManager.NETWORK_PROVIDER,
		                    1,
		                    0, this);	
	                    if (locationManager != null) {
	                        location = locationManager
	                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	                        if (location != null) {
		                            latitude = location.getLatitude();
		                            longitude = location.getLongitude();
		                            datetime = location.getTime();
		                            ACTIVE_PROVIDER = "NETWORK_PROVIDER";
	                        }
		                }
                    
                 	if(location != null && latitude!=0 && longitude!= 0){
                 		
    					return location;
    				}
                }
               
	              	// Last resort: whatever the location field holds afterwards is returned
	              	// without the non-zero test, so it may be null or carry zero coordinates.
	              	if (isPassiveProviderEnabled) {
	               		Log.d("jaldetec", "using passive provider");
		               	locationManager.requestLocationUpdates(
	                		LocationManager.PASSIVE_PROVIDER,
	                            1,
	                            0, this);
		              		if (locationManager != null) {
		                        location = locationManager
		                                .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		                        if (location != null) {
		                        	latitude = location.getLatitude();
		                            longitude = location.getLongitude();
		                            datetime = location.getTime();
		                            ACTIVE_PROVIDER = "PASIVE_PROVIDER";
		                        }
		                    
		              		}
	                }
               
            }
            
            
        } catch (Exception e) {
            Log.d("jaldetec", "error when getting location "+ e.getMessage());
        }

        return location;
	}
	
	/**
	 * Reads altitude from the cached reading; with none, the NullPointerException is caught and 0
	 * is returned, the same value as a real altitude of 0 m.
	 */
	public double getAltitude(){
		double alt = 0;
		try{
			alt = location.getAltitude();
		}catch(Exception e){}
		
		return alt;
	}
	
	 /**
     * Function to get alternative location
     * */
	@SuppressWarnings("deprecation")
	public double[] getAlternativeLocation() {
		
		
		// Returns {latitude, longitude} rather than a Location, falling back from GPS to network
		// to passive only while both stored coordinates are exactly zero. Because the fields keep
		// values from earlier calls, a pair stored before skips both fallbacks, and a single zero
		// such as {0.0, 106.8} also counts as found, unlike in getInTimeLocation.
		try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            
            if (isGPSEnabled) {
            	locationManager.requestLocationUpdates(
    					LocationManager.GPS_PROVIDER,
                            1,
                            0, this);
            	if (locationManager != null) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        datetime = location.getTime();
                        ACTIVE_PROVIDER = "GPS_PROVIDER";
                    }
                }
            }
            // Then get location from Network Provider
            locationManager.requestLocationUpdates(
            	LocationManager.NETWORK_PROVIDER,
                    1,
                    0, this);
           
            // Network updates were requested just above whether or not that provider is enabled;
            // its last known location is read only if no coordinates are stored yet.
            if(latitude == 0 && longitude == 0){
            	if (locationManager != null) {
	                location = locationManager
	                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	                if (location != null) {
	                    latitude = location.getLatitude();
	                    longitude = location.getLongitude();
	                    datetime = location.getTime();
	                    ACTIVE_PROVIDER = "NETWORK_PROVIDER";
	                }
	            }
            }
            if(latitude == 0 && longitude == 0){
            	locationManager.requestLocationUpdates(
                    	LocationManager.PASSIVE_PROVIDER,
                            1,
                            0, this);
                if (locationManager != null) {
                    location = locationManager
                            .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        datetime = location.getTime();
                        ACTIVE_PROVIDER = "PASIVE_PROVIDER";
                    }
                }
            }
            
            return new double[]{latitude, longitude};
        } catch (Exception e) {
        }

    	
    	
        // Reached after a swallowed exception, such as a missing permission; the coordinates
        // stored before it are returned, {0.0, 0.0} if none.
        return new double[]{latitude, longitude};
    }
	 /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopTracking(){
    	// Throws NullPointerException if no lookup has set locationManager yet. Both listeners are
    	// removed; with the one-argument constructor they are the same object.
    	locationManager.removeUpdates(locationListener);
    	locationManager.removeUpdates(this);
    }
    
    public String getActiveProvider(){
    	return ACTIVE_PROVIDER;
    }
    
    /**
     * Speed comes from the last onLocationChanged callback and is reported as 0 whenever location
     * is null, including after a lookup that set it to null.
     */
    public float getLocationSpeed(){
    	
    	return (float) ((location!=null) ? speed : 0.0);
    }
    
    /**
     * Formats datetime as day-month-year and 24-hour time in the default time zone;
     * SimpleDateFormat takes the number as epoch milliseconds, so before any reading the value 0
     * gives the epoch start.
     */
    @SuppressLint("SimpleDateFormat")
	public String getTime(){
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		return sdf.format(datetime);
	}
    
    public double getDateTime(){
    	
    	return datetime;
    }
	
	/**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS(){
        // Same removal as stopTracking, but does nothing when no lookup has set the manager yet.
        if(locationManager != null){
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(locationListener);
        }       
    }
    
    /**
     * Function to get latitude
     * */
    public double getLatitude(){
        // Refreshes the field from the cached reading when there is one; otherwise it returns the
        // stored value, 0.0 initially.
        if(location != null){
            latitude = location.getLatitude();
        }
        
        // return latitude
        return latitude;
    }
    
    /**
     * Function to get longitude
     * */
    public double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }
        
        // return longitude
        return longitude;
    }
    
    /**
     * Static check that needs no tracker instance; any exception yields false.
     */
    public static boolean isGPSEnabled(Context c){
    	boolean enabled = false;
    	try{
    		LocationManager locationManager = (LocationManager) c.getSystemService(LOCATION_SERVICE);
    		enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);  
    	}catch(Exception e){}
    	return enabled;
    }
    
    /**
     * Function to check GPS/wifi enabled
     * @return boolean
     * */
    public boolean canGetLocation() {
    	// Refreshes the GPS and network flags but not the passive flag, and returns true if any of
    	// the three is set; it leaves the canGetLocation field untouched.
    	boolean ret = false;
    	isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); 
    	isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	if(isGPSEnabled){
    		ret = true;
    	}else if(isNetworkEnabled){
    		Log.d("jaldetec", "get network");
    		ret = true;
    	}else if(isPassiveProviderEnabled){
    		ret=true;
    		Log.d("jaldetec", "get passive");
    	}
    	
        return ret;
    }
    
    /**
     * Function to show settings alert dialog
     * On pressing Settings button will lauch Settings Options
     * */
    public AlertDialog showSettingsAlertAndRecheck(final Activity activity, final int requestCode){
    	Log.d("jaldetec",  "showSettingsAlertAndRecheck");
    	
    	// The dialog is built on mContext, so that context is where it appears. The positive
    	// button opens the system location settings with startActivityForResult and requestCode,
    	// so the caller's onActivityResult can check the providers again.
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
    
        // Setting Dialog Title
        alertDialog.setTitle("GPS Tidak Aktif");
 
        // Setting Dialog Message
        alertDialog.setMessage("Untuk menggunakan aplikasi, GPS perlu aktif. Aktifkan?");
 
        // On pressing Settings button
        alertDialog.setPositiveButton("Ya", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            	// With a null activity the button only dismisses the dialog.
            	if(activity!=null){
	                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                activity.startActivityForResult(intent, requestCode);		
                }
                dialog.cancel();
            }
        });
 
        // on pressing cancel button
        alertDialog.setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            }
        });
 
        // Showing Alert Message
        return alertDialog.show();
    }

    /**
     * Ignores null updates; otherwise stores the reading and its speed, then refreshes latitude
     * and longitude through the getters, leaving ACTIVE_PROVIDER and datetime unchanged.
     */
    @Override
    public void onLocationChanged(Location location) { 
    	 if (location != null) {
             this.location = location;
             speed = location.getSpeed();
             latitude = this.getLatitude();
             longitude = this.getLongitude();
             Log.d("jaldetec", "gpstracker location changed to "+latitude+", "+longitude);
         }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    	if(onProviderEnableAction!=null){
    		onProviderEnableAction.run();
    	}
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Binding is not supported; callers use the tracker as a plain object.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    
    /**
     * Replaces any earlier action; passing null stops onProviderEnabled from running anything.
     */
    public void setProviderEnableAction(Runnable runnable){
    	this.onProviderEnableAction = runnable;
    }
}

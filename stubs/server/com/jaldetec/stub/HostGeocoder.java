/*
 * Stand-in for the device's geocoder (a Robolectric shadow, named in robolectric.properties): it
 * answers every point with a street line, the city and the country.
 */
package com.jaldetec.stub;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class HostGeocoder {
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setAddressLine(0, String.format(Locale.US, "Jl. Titik %.4f %.4f", latitude, longitude));
        address.setAddressLine(1, latitude < -6.5 ? "Bandung" : "Jakarta");
        address.setAddressLine(2, "Indonesia");
        List<Address> addresses = new ArrayList<>();
        addresses.add(address);
        return addresses;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }
}

package com.jaldetec.customers.model;

import android.location.Location;

/**
 * A partner's position that also carries its location text, location detail and open flag.
 */
public class CustomLocation extends Location {
	private String location;
	private String locationDetail;
	private String open;

	public CustomLocation(String provider) {
		super(provider);
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setLocationDetail(String locationDetail) {
		this.locationDetail = locationDetail;
	}

	public void setOpen(String open) {
		this.open = open;
	}
}

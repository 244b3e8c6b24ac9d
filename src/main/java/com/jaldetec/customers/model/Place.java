package com.jaldetec.customers.model;

/**
 * A place suggestion; the list row and the filter show its description.
 */
public class Place {
	private String description;
	private String placeId;

	public Place(String description, String placeId) {
		this.description = description;
		this.placeId = placeId;
	}

	public String getDescription() {
		return description;
	}

	public String getPlaceId() {
		return placeId;
	}

	@Override
	public String toString() {
		return description;
	}
}

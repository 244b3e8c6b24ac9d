/*
 * Stand-in for Google Play services' Marker: a position and a title on the map stand-in.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;

    public Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** The map stand-in draws no info windows. */
    public void showInfoWindow() {
    }
}

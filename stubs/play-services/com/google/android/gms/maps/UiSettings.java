/*
 * Stand-in for Google Play services' UiSettings: the map stand-in draws no controls, so these
 * settings have nothing to change.
 */
package com.google.android.gms.maps;

public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}

/*
 * Stand-in for Google Play services' UiSettings: the map's controls, kept as flags.
 */
package com.google.android.gms.maps;

public class UiSettings {
    private boolean zoomControls, myLocationButton, compass;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }
}

package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (part of the maps stand-in, see GoogleMap): the map's
 * buttons, which the stand-in doesn't draw.
 */
public final class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}

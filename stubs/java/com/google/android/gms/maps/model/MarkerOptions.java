package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' MarkerOptions (part of the maps stand-in, see com.google.android.gms.maps.GoogleMap). */
public final class MarkerOptions {

    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}

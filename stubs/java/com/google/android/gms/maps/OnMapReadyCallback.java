package com.google.android.gms.maps;

/** Stand-in for Google Maps' OnMapReadyCallback (part of the maps stand-in, see GoogleMap). */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

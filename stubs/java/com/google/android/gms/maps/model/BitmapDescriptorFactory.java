package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' BitmapDescriptorFactory (part of the maps stand-in, see com.google.android.gms.maps.GoogleMap). */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' BitmapDescriptor (part of the maps stand-in): the drawable resource of a marker's icon. */
public final class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

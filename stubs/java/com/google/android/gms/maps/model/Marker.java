package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' Marker (part of the maps stand-in, see
 * com.google.android.gms.maps.GoogleMap): a pin on the map with its position, icon and tag.
 */
public final class Marker {

    private final LatLng position;
    private final List<Marker> map;
    private BitmapDescriptor icon;
    private Object tag;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.position = options.position;
        this.icon = options.icon;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Takes it off its map. */
    public void remove() {
        map.remove(this);
    }
}

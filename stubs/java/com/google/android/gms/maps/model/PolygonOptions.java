package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Maps' PolygonOptions (part of the maps stand-in, see com.google.android.gms.maps.GoogleMap). */
public final class PolygonOptions {

    final List<LatLng> points = new ArrayList<>();
    int fillColor;
    /**
     * Unset width and stroke colour stay 0; Google Maps defaults to a 10-pixel black stroke.
     */
    int strokeColor;
    float strokeWidth;
    float zIndex;

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions addAll(Iterable<LatLng> all) {
        for (LatLng point : all) points.add(point);
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}

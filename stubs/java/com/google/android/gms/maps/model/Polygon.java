package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' Polygon (part of the maps stand-in, see
 * com.google.android.gms.maps.GoogleMap): a shape on the map, kept with its points and colours.
 */
public final class Polygon {

    private final List<LatLng> points;
    private final List<Polygon> map;
    private int fillColor;
    private int strokeColor;
    private float zIndex;

    public Polygon(PolygonOptions options, List<Polygon> map) {
        this.points = new ArrayList<>(options.points);
        this.map = map;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        zIndex = options.zIndex;
    }

    /** A copy, as callers may append to it. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /** Takes it off its map. */
    public void remove() {
        map.remove(this);
    }
}

/*
 * Computes the great-circle distance between two latitude/longitude points given in degrees, using
 * the haversine formula on a sphere of radius 6371 km, and returns kilometres or truncated whole
 * metres.
 */
package com.welreria.library.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class HaversineAlgorithm {

    static final double _d2r = (Math.PI / 180.0);

    static final double _earthRadius = 6371;

    /**
     * The int cast truncates toward zero, so one degree of longitude on the equator, about
     * 111.1949 km, becomes 111194 m.
     */
    public static int haversineInM(Location firstLocation, LatLng secondLocation) {
        return (int)(1000 * haversineInKM(
                firstLocation.getLatitude(), firstLocation.getLongitude(),
                secondLocation.latitude, secondLocation.longitude
        ));
    }

    public static double haversineInKM(double lat1, double long1, double lat2, double long2) {
        double dlong = (long2 - long1) * _d2r;
        double dlat = (lat2 - lat1) * _d2r;
        double a = Math.pow(Math.sin(dlat / 2.0), 2.0) + Math.cos(lat1 * _d2r) * Math.cos(lat2 * _d2r)
                * Math.pow(Math.sin(dlong / 2.0), 2.0);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = _earthRadius * c;
        return d;
    }

}

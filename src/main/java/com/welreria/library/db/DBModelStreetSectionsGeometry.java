/*
 * Holds one street section's attributes and outline. The two SparseArrays are keyed by polygon
 * number and hold the same points in the same order, once as LatLng and once as
 * GeomUtils.GeoPoint. toString returns the section name.
 */
package com.welreria.library.db;

import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.telvero.privatelib.api.util.GeomUtils;

import java.util.List;

public class DBModelStreetSectionsGeometry {

    public int streetSectionId;
    public String color;
    public String groupId;
    public String streetSectionName;
    public int streetId;
    public int fromNumber;
    public int toNumber;
    public int side;

    public SparseArray<List<LatLng>> streetSectionsGeometryList;
    public SparseArray<List<GeomUtils.GeoPoint>> streetSectionsGeopointList;

    public String getFullDescription () {
        return toString();
    }

    @Override
    public String toString() {
        return streetSectionName;
    }

}

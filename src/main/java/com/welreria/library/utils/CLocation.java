/*
 * Holds two coordinate pairs, "phy" and "sel", each with its own timestamp, plus a flag for
 * whether the sel position is set. All are primitive fields, so the object can be written with
 * Java serialization. Setters copy only latitude and longitude from a Location, and getters build
 * a new Location from the stored pair, so times travel separately. object2Bytes and bytes2Object
 * convert to and from a byte array.
 */
package com.welreria.library.utils;

import android.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CLocation implements Serializable {
    private double _phyPositionLongitude = 0;
    private double _phyPositionLatitude = 0;
    private long _phyPositionTime = 0;
    private double _selPositionLatitude = 0;
    private double _selPositionLongitude = 0;
    private long _selPositionTime = 0;
    /**
     * setSelLocation does not change this flag; callers set it themselves.
     */
    private boolean _IsselPositionSet = false;

    public void setPhyLocation(Location location) {
        _phyPositionLatitude = location.getLatitude();
        _phyPositionLongitude = location.getLongitude();

    }

    public void setPhyLocationTime(long value) {
        _phyPositionTime=value;
    }

    public void setSelLocation(Location location) {
        _selPositionLatitude = location.getLatitude();
        _selPositionLongitude = location.getLongitude();
    }

    public void setSelLocationTime(long value) {
        _selPositionTime=value;
    }

    public Location getPhyLocation() {

        // The returned Location is new on each call and carries only coordinates; its other fields
        // keep Location defaults rather than the stored time.
        Location ret=new Location("phyLocation");
        ret.setLatitude(_phyPositionLatitude);
        ret.setLongitude(_phyPositionLongitude);
        return ret;
    }
    public long getPhyLocationTime() {
        return _phyPositionTime;
    }

    public Location getSelLocation() {

        Location ret=new Location("selLocation");
        ret.setLatitude(_selPositionLatitude);
        ret.setLongitude(_selPositionLongitude);
        return ret;
    }

    public long getSelLocationTime() {
        return _selPositionTime;
    }

    public void setIsselPositionSet(boolean value) {
        _IsselPositionSet = value;

    }
    public boolean getIsselPositionSet() {
        return _IsselPositionSet;
    }

    public static byte[] object2Bytes( Object o ) throws java.io.IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( baos );
        oos.writeObject( o );
        return baos.toByteArray();
    }

    public static CLocation bytes2Object( byte raw[] )
            throws java.io.IOException, ClassNotFoundException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream( raw );
        ObjectInputStream ois = new ObjectInputStream( bais );
        // Throws ClassCastException if the bytes hold an object of another type.
        CLocation o = (CLocation)ois.readObject();
        return o;
    }
}

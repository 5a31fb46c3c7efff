/*
 * Tests whether a map point lies inside a polygon, and measures how far a point is from a
 * polygon's edges. The public entry points take different vertex types (LatLng, ServerGeoPoint,
 * ZonesInfoPolygonPoint, GeoPoint) and pass them to a ray-casting routine written for that type.
 * All of these routines use the same half-open crossing test; they differ in whether they copy the
 * vertex list first. Distance runs from minDistanceFromPointToPolygon through DistanceInM and
 * DistanceInKM to ClosestPoint and GetDistanceKM. The only shared state is the static
 * alternativeImplementation flag, which only isPointInGeoPolygon reads and sets.
 */
package com.telvero.privatelib.api.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.utilslib.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Set of utils for Point on Polygon detection
 */
public class GeomUtils {

    /**
     * Process-wide switch shared by every caller. It starts false and isPointInGeoPolygon sets it
     * to true when the classic routine raises NoClassDefFoundError; after that, that method no
     * longer runs the routine.
     */
    public static boolean alternativeImplementation = false;
    /**
     * Passes the vertex list from getPoints straight to the LatLng routine, so any closing vertex
     * that routine appends goes into that same list.
     */
    static public boolean isPointInPolygon(Polygon polygon, LatLng point) {
        List<LatLng> vertices = polygon.getPoints();
        return isPointInsidePolygonAlternativeImplementation(vertices, point);
    }

    /**
     * The caller's list may gain a copy of its first vertex at the end, because the LatLng routine
     * appends to the list it is given.
     */
    static public boolean isPointInsidePolygon(List<LatLng> vertices, LatLng point) {
        return isPointInsidePolygonAlternativeImplementation(vertices, point);
    }
    /**
     * Sends server zone vertices to the overload that works on a copy, so the caller's list is
     * left unchanged.
     */
    public static boolean isPointInPolygon(List<QueryLoginCityResponse.ZoneGis.ServerGeoPoint> polygon , LatLng point) {
        return isPointInPolygonAlternativeImplementation(polygon,point);
    }

    /**
     * Sends tariff zone vertices to the float-based routine, which also works on a copy.
     */
    public static boolean isPointInPolygon2(List<QueryParkingTariffsResponse.ZonesInfoPolygonPoint> vertices , LatLng point) {

        return isPointInPolygonAlternativeImplementation2(vertices ,point);
    }

    /**
     * Converts the point and runs the classic routine while alternativeImplementation is false. If
     * that call raises NoClassDefFoundError, the flag is set and the method falls through to
     * false; from then on, each call returns false without testing.
     */
    static public boolean isPointInGeoPolygon(List<GeoPoint> vertices, LatLng point) {
        if(!alternativeImplementation) {
            try {
                return isPointInPolygonClassicImplementation(vertices, toGeoPoint(point));
            } catch (NoClassDefFoundError e) {
                alternativeImplementation = true;
            }
        }
        return false;
    }

    public static GeoPoint geoPointFromDouble (double  lat, double lon) {
        return new GeoPoint(lat ,lon);
    }

    /**
     * Returns the smallest distance in metres from the point to any edge, or Double.MAX_VALUE for
     * an empty list. The index (i + 1) % size pairs the last vertex with the first, so the closing
     * edge is measured without closing the list; for three vertices the edges are 0-1, 1-2 and
     * 2-0.
     */
    public static double minDistanceFromPointToPolygon(LatLng point, List<QueryLoginCityResponse.ZoneGis.ServerGeoPoint> polygon) {
        double minDistance = Double.MAX_VALUE;
        try {
            for (int i = 0; i < polygon.size(); i++) {
                QueryLoginCityResponse.ZoneGis.ServerGeoPoint _pointStart = polygon.get(i);
                LatLng pointStart = new LatLng(_pointStart.latitude, _pointStart.longitude);
                QueryLoginCityResponse.ZoneGis.ServerGeoPoint _pointEnd = polygon.get((i + 1) % polygon.size());
                LatLng pointEnd = new LatLng(_pointEnd.latitude, _pointEnd.longitude);
                double distance = DistanceInM(pointStart, pointEnd, point);
                if (distance < minDistance) minDistance = distance;
            }
        }catch (Exception e){
            // Any exception, such as one from a null vertex, is logged, and the minimum found so
            // far is returned.
            Log.e("GeomUtils", "MinDistanceFromPointToPolygon: "+e.getMessage());
        }
        return minDistance;
    }

    static public double ConvertToRadians(double angle) {
        // Multiplies by pi/180, so 180 degrees becomes about 3.14159 radians.
        return angle * 0.0174532925199432957692222222222222;
    }

//    Returns the distance between the two points.
    static public double GetDistanceKM(LatLng pnt1 , LatLng pnt2) {
        double lat1 = pnt1.latitude;
        double lng1 = pnt1.longitude;
        double lat2 = pnt2.latitude;
        double lng2 = pnt2.longitude;

        // The trig functions below take radians, so the degrees are converted first.
        lat1 = ConvertToRadians(lat1);
        lng1 = ConvertToRadians(lng1);
        lat2 = ConvertToRadians(lat2);
        lng2 = ConvertToRadians(lng2);
        // Spherical law of cosines: this is the cosine of the central angle between the two
        // points.
        double cosDistance = Math.sin(lat1) * Math.sin(lat2)
                                        +
                            Math.cos(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1);

        // The central angle in radians times the sphere radius of 6378.137 km gives the arc length
        // in km. For points one degree of latitude apart, 0.0174533 × 6378.137 ≈ 111.3 km.
        double distance = 6378.137 * Math.acos ( cosDistance);
        return distance;
    }

    /**
     * Projects pnt onto the segment from pntStart to pntEnd, treating longitude and latitude as
     * flat x and y in degrees, and clamps the result to the segment's ends.
     */
    static public LatLng ClosestPoint(LatLng pntStart , LatLng pntEnd , LatLng pnt){
        double lon0 = pnt.longitude;
        double lon1 = pntStart.longitude;
        double lon2 = pntEnd.longitude;

        double lat0 = pnt.latitude;
        double lat1 = pntStart.latitude;
        double lat2 = pntEnd.latitude;

        double latCp,lonCp;
        double lonDelta = lon2 - lon1 ;
        double latDelta = lat2 - lat1 ;

        double LengthSquare = lonDelta * lonDelta + latDelta * latDelta;

        // U is the position along the segment, 0 at pntStart and 1 at pntEnd. A zero-length
        // segment leaves U at 0, so the start point is returned and no division by zero happens.
        double U = 0;
        if (LengthSquare != 0){
            U  = ((lon0 - lon1) * lonDelta + (lat0 - lat1) * latDelta ) / LengthSquare;
        }

        // Example: start (lat 0, lon 0), end (lat 0, lon 10) and pnt (lat 3, lon 4) give U = 40 /
        // 100 = 0.4 and closest point (0, 4). With pnt at lon -2, U = -0.2 and the start is
        // returned.
        if(U < 0.0) {
            latCp =lat1;
            lonCp =lon1;
        }
        else if ( U > 1.0 ){
            latCp = lat2;
            lonCp  = lon2;
        }
        else{
            latCp = lat1 + U * latDelta;
            lonCp = lon1 + U * lonDelta;
        }
        return new LatLng(latCp, lonCp);
    }

    static public double DistanceInKM(LatLng pntStart , LatLng pntEnd , LatLng pnt){
        // The closest point is found in flat degree space, then its distance to pnt is measured on
        // the sphere.
        LatLng closestPoint = ClosestPoint(pntStart,pntEnd,pnt);
        return GetDistanceKM(closestPoint,pnt);
    }

    static public double DistanceInM(LatLng pntStart , LatLng pntEnd , LatLng pnt) {
        return DistanceInKM(pntStart,pntEnd,pnt)*1000;
    }

    /**
     * Ray casting: each polygon edge crossed by a ray from the point toward larger longitudes
     * flips the result, so an odd count means inside. A null list or point gives false; an empty
     * list makes get(0) throw.
     */
    static public boolean isPointInsidePolygonAlternativeImplementation(List<LatLng> vertices, LatLng point) {
        if (vertices == null) return false;
        if (point == null) return false;

        // When the ends differ, the first vertex is appended to the caller's own list; LatLng
        // compares by coordinates. The appended edge has equal end latitudes, so the half-open
        // test never counts it.
        if (!vertices.get(0).equals(vertices.get(vertices.size() - 1))) {
            vertices.add(vertices.get(0));
        }

        int i,j;
        boolean result = false;

        // j trails i by one and starts at the last index, so every pair (j, i) is an edge,
        // including the one that closes the ring.
        for (i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {

            // Skipping a null vertex drops both edges that touch it.
            if (vertices.get(i) == null || vertices.get(j) == null) continue;

            double verticeX = vertices.get(i).longitude;
            double verticeY = vertices.get(i).latitude;
            double verticeXMinusOne = vertices.get(j).longitude;
            double verticeYMinusOne = vertices.get(j).latitude;

            double lat = point.latitude;
            double lon = point.longitude;

            // Half-open test: an edge counts only when lat lies in [lower end, upper end). This
            // counts a shared vertex once and skips horizontal edges. It also guarantees the two
            // end latitudes differ, so the division below never divides by zero.
            if ((verticeY <= lat && lat < verticeYMinusOne) ||
                    (verticeYMinusOne <= lat && lat < verticeY)) {
                // This is the longitude where the edge crosses the point's latitude. Example: edge
                // (lat 0, lon 0) to (lat 10, lon 10) and point (lat 5, lon 3) give a crossing at
                // 10 × 5 / 10 + 0 = 5, and 3 < 5 flips the result.
                if (lon < ((verticeXMinusOne - verticeX) * (lat - verticeY) / (verticeYMinusOne - verticeY) + verticeX)) {
                    result = !result;
                }
            }

        }

        return result;
    }

    /**
     * Same ray casting for tariff zone points. Their float coordinates widen to double when
     * compared with the point's values.
     */
    static public boolean isPointInPolygonAlternativeImplementation2(List<QueryParkingTariffsResponse.ZonesInfoPolygonPoint> polygonCopy , LatLng point){
        // Working on a shallow copy keeps the caller's list unchanged when the ring is closed. The
        // list must still be non-null and non-empty.
        List<QueryParkingTariffsResponse.ZonesInfoPolygonPoint> verticecopy = new ArrayList<>(polygonCopy);
        if (!verticecopy.get(0).equals(verticecopy.get(verticecopy.size() - 1))) {
            verticecopy.add(verticecopy.get(0));
        }

        int i,j;
        boolean result = false;

        for (i = 0, j = verticecopy.size() - 1; i < verticecopy.size(); j = i++) {

            if (verticecopy.get(i) == null || verticecopy.get(j) == null) continue;

            float  verticeX = verticecopy.get(i).getLon();
            float verticeY = verticecopy.get(i).getLat();
            float verticeXMinusOne = verticecopy.get(j).getLon();
            float verticeYMinusOne = verticecopy.get(j).getLat();

            double lat = point.latitude;
            double lon = point.longitude;

            if ((verticeY <= lat && lat < verticeYMinusOne) ||
                    (verticeYMinusOne <= lat && lat < verticeY)) {
                if (lon < ((verticeXMinusOne - verticeX) * (lat - verticeY) / (verticeYMinusOne - verticeY) + verticeX)) {
                    result = !result;
                }
            }

        }

        return result;


    }

    /**
     * Same ray casting for server zone points, whose latitude and longitude fields are read
     * directly.
     */
    public static boolean isPointInPolygonAlternativeImplementation(List<QueryLoginCityResponse.ZoneGis.ServerGeoPoint> polygonCopy , LatLng point){

         // The shallow copy keeps the caller's list unchanged when the ring is closed below.
         List<QueryLoginCityResponse.ZoneGis.ServerGeoPoint> verticecopy = new ArrayList<>(polygonCopy);
        if (!verticecopy.get(0).equals(verticecopy.get(verticecopy.size() - 1))) {
            verticecopy.add(verticecopy.get(0));
        }

        int i,j;
        boolean result = false;

        for (i = 0, j = verticecopy.size() - 1; i < verticecopy.size(); j = i++) {

            if (verticecopy.get(i) == null || verticecopy.get(j) == null) continue;

            double verticeX = verticecopy.get(i).longitude;
            double verticeY = verticecopy.get(i).latitude;
            double verticeXMinusOne = verticecopy.get(j).longitude;
            double verticeYMinusOne = verticecopy.get(j).latitude;

            double lat = point.latitude;
            double lon = point.longitude;

            if ((verticeY <= lat && lat < verticeYMinusOne) ||
                    (verticeYMinusOne <= lat && lat < verticeY)) {
                if (lon < ((verticeXMinusOne - verticeX) * (lat - verticeY) / (verticeYMinusOne - verticeY) + verticeX)) {
                    result = !result;
                }
            }

        }

        return result;


    }
    /**
     * Needs a non-null point, since its fields are read directly.
     */
    static public GeoPoint toGeoPoint (LatLng point) {
        return toGeoPoint(point.latitude, point.longitude);
    }

    /**
     * Plain mutable coordinate pair used by the classic routine. It does not override equals, so
     * two GeoPoints are equal only when they are the same object.
     */
    static public class GeoPoint {
        public double latitude;
        public double longitude;
        public GeoPoint(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    static public  GeoPoint toGeoPoint(double lat, double lon) {
        GeoPoint result = new GeoPoint(lat, lon);
        return result;
    }

    /**
     * Same crossing test as the other routines, with no null checks on the list, the point or any
     * vertex.
     */
    static public boolean isPointInPolygonClassicImplementation(List<GeoPoint> vertices, GeoPoint point) {

        // Because equality is identity, the first vertex is appended to the caller's list unless
        // the first and last entries are the same object. After one append the last entry is that
        // object, so later calls add nothing.
        if (!vertices.get(0).equals(vertices.get(vertices.size() - 1))) {
            vertices.add(vertices.get(0));
        }

        int i,j;
        boolean result = false;
        for (i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            if ((vertices.get(i).latitude <= point.latitude && point.latitude < vertices.get(j).latitude) ||
                    (vertices.get(j).latitude <= point.latitude && point.latitude < vertices.get(i).latitude)) {

                if (point.longitude < ((vertices.get(j).longitude - vertices.get(i).longitude) * (point.latitude - vertices.get(i).latitude) / (
                        vertices.get(j).latitude - vertices.get(i).latitude) + vertices.get(i).longitude)) {
                    result = !result;
                }
            }
        }

        return result;

    }
}

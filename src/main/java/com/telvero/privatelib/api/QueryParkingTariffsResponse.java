/*
 * Gson-mapped, Serializable reply to a tariffs query: a result code, an optional custom message
 * and a wrapper around the tariff list. Each tariff carries display literals, flag strings and an
 * optional zones block whose entries hold polygons and parking spaces. Helper methods derive
 * display text and flags from the raw strings, look tariffs up by id and zones by id, and parse
 * numeric strings lazily into boxed cache fields on first access.
 */
package com.telvero.privatelib.api;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class QueryParkingTariffsResponse implements Serializable {

    @SerializedName(value = "r")
    public int resultCode;

    @SerializedName(value = "ltar")
    public Tariffs tariffs;

    @SerializedName(value = "custom_message")
    public String customMessage;

    /**
     * One tariff entry; its flags arrive as strings such as "1" and are meant to be read through
     * isSelectable and isAutoStart rather than directly.
     */
    public static class Tariff implements Serializable{

        @SerializedName(value = "id")
        public int id;

        @SerializedName(value = "type")
        public String type;

        @SerializedName(value = "IdServiceType")
        public String idServiceType;

        @SerializedName(value = "desc")
        public String desc;

        @SerializedName(value = "sel")
        public String sel;

        @SerializedName(value = "lit")
        public int lit;

        // [tariff description - Primer Literal]
        @SerializedName(value = "lit1")
        public String lit1;

        @SerializedName(value = "lit2")
        public String lit2;

        @SerializedName(value = "lit3")
        public String lit3;

        @SerializedName(value = "lit4")
        public String lit4;

        @SerializedName(value = "lit5")
        public String lit5;

        @SerializedName(value = "lit6")
        public String lit6;

        @SerializedName(value = "lit7")
        public String lit7;

        @SerializedName(value = "lit8")
        public String lit8;

        @SerializedName(value = "lit9")
        public String lit9;

        @SerializedName(value = "ButtonStopLiteral")
        public String buttonStopLiteral;

        @SerializedName(value = "ButtonEndParkingLiteral")
        public String buttonEndParkingLiteral;

        @SerializedName(value ="EndParkingLiteral")
        public String endParkingLiteral;

        @SerializedName(value ="RestartTariff")
        public String restartTariff;

        @SerializedName(value ="TariffAutoStart")
        public String tariffAutoStart;

        @SerializedName(value ="OnSelectionURL")
        public String onSelectionURL;

        @SerializedName(value ="behavior")
        public int behaviour;

        @SerializedName(value ="cardPayMode")
        public int cardPayMode;

        @SerializedName(value ="UnderWheelLiteral")
        public String underWheelLiteral;

        @SerializedName(value ="SpaceAdjacentAlg")
        public int spaceAdjacentAlg;

        @SerializedName(value ="SpaceCountMax")
        public int spaceCountMax; //[máximo numero de plazas]

        @SerializedName(value ="SpaceCountMin")
        public int spaceCountMin; //[mínimo numero de plazas]

        @SerializedName(value ="szs")
        public Zones zones; //[Zonas que para aplicar la tarifa]

        @SerializedName(value ="TypeOfServiceType")
        public String typeOfServiceType;

        /**
         * Boxes the primitive id, so the result is never null; a missing JSON id gives 0.
         */
        public Integer getId() {
            return id;
        }

        /**
         * Prefers lit1 and falls back to desc when lit1 is null or empty; the result is still null
         * if desc is null too, because the initial "" is always overwritten.
         */
        public String getTariffDescription() {

            String tariffDescription = "";

            if (!TextUtils.isEmpty(lit1)) {
                tariffDescription = lit1;
            } else {
                tariffDescription = desc;

            }

            return tariffDescription;
        }

        @Override
        public String toString() {
            // Anything that renders a tariff through toString shows the same text as
            // getTariffDescription, which may be null.
            return getTariffDescription();
        }

        /**
         * Only the exact string "1" counts; null, "0" or " 1" all give false.
         */
        public boolean isSelectable() {

            if (sel != null) {

                return sel.equals("1");

            } else {

                return false;

            }

        }

        /**
         * Same rule as isSelectable applied to tariffAutoStart; the empty check also turns "" into
         * false.
         */
        public boolean isAutoStart() {

            if (!TextUtils.isEmpty(tariffAutoStart)) {

                return tariffAutoStart.equals("1");

            } else {

                return false;
            }

        }

        /**
         * True whenever the limits differ, e.g. min 1 and max 3; if both keys are missing they
         * default to 0 and the tariff counts as single-slot.
         */
        public boolean hasMultipleSlots() {
            return spaceCountMax != spaceCountMin;
        }


    }

    public static class Tariffs implements Serializable{

        @SerializedName(value = "ad")
        public List<Tariff> tariffsList;

        /**
         * Linear scan returning the first tariff with a matching id; null when the list is missing
         * or nothing matches.
         */
        public Tariff getTariffById(int id) {
            if (tariffsList != null) {
                for (Tariff tariff : tariffsList) {
                    if (tariff.id == id) {
                        return tariff;
                    }
                }
            }

            return null;
        }

        /**
         * Counts only tariffs whose sel is exactly "1"; returns 0 when the list is missing.
         */
        public int getSelectableTariffNumber() {
            int tariffNumber = 0;
            if (tariffsList != null) {
                for (Tariff tariff : tariffsList) {
                    if (tariff.isSelectable()) {
                        tariffNumber++;
                    }
                }
            }
            return tariffNumber;
        }
    }

    public class Zones implements Serializable{

        @SerializedName(value = "sz")
        public List<ZonesInfo> sz;

        // [A continuación, se encuentran las zonas según el id]
        public ZonesInfo getZoneInfo(String id) {
            // Each entry's id must be non-null because equals is called on it; a null argument
            // simply matches nothing and the method returns null.
            if (sz != null) {
                for (ZonesInfo zonesInfo : sz) {
                    if (zonesInfo.id.equals(id)) {
                        return zonesInfo;
                    }
                }
            }

            return null;
        }

    }

    /**
     * Zone entry that also serves as its own Comparator, ordering by the numeric Z value, so "2"
     * sorts before "10" unlike a plain string comparison.
     */
    public static class ZonesInfo implements Serializable, Comparator<ZonesInfo> {

        @SerializedName(value = "id")
        public String id;

        @SerializedName(value = "Z")
        public String z;

        /**
         * Cache filled by getZ on first call; null means not parsed yet.
         */
        public Integer _zInteger;

        public int getZ() {
            // Parses z once and reuses the result; null or empty gives 0, a non-numeric z throws
            // NumberFormatException, and later changes to z are not seen.
            if (_zInteger == null) {
                if (!TextUtils.isEmpty(z)) {
                    _zInteger = Integer.parseInt(z);
                } else {
                    _zInteger = 0;
                }
            }

            return _zInteger;
        }

        @SerializedName(value = "colour")
        public String colour;

        @SerializedName(value = "map_description")
        public String description;

        @SerializedName(value = "polygons")
        public ZonesInfoPolygons zonesInfoPolygons;

        /**
         * Kept private so callers reach the spaces only through getParkingSpaces, which unwraps
         * the first list element.
         */
        @SerializedName(value = "parking_spaces")
        private List<QueryLoginCityResponse.ParkingSpaceList> parkingSpaces;

        /**
         * Only the first wrapper is read and any others are ignored; a missing or empty outer list
         * gives null, and the inner list may be null as well.
         */
        public List<QueryLoginCityResponse.ParkingSpace> getParkingSpaces() {
            if (parkingSpaces != null && parkingSpaces.size() > 0) {
                return parkingSpaces.get(0).parkingSpaceList;
            } else {
                return null;
            }
        }

        public boolean zoneHasParkingSpaces() {
            List<QueryLoginCityResponse.ParkingSpace> parkingSpaceList = getParkingSpaces();
            // True only when the first wrapper holds at least one space.
            return parkingSpaceList != null && parkingSpaceList.size() > 0;
        }

        /**
         * Matches another ZonesInfo when the other's id is non-null and equal, or an Integer equal
         * to this id parsed as an int, e.g. id "12" equals Integer 12; a non-numeric id throws
         * NumberFormatException in that case.
         */
        public boolean equals(Object o) {
            if (o instanceof ZonesInfo) {
                String compareId = ((ZonesInfo)o).id;
                if (compareId != null) {
                    return compareId.equals(id);
                }
            } else if (o instanceof Integer) {
                if (id != null && !TextUtils.isEmpty(id)) {
                    return (Integer.parseInt(id) == ((Integer) o).intValue());
                }
            }
            return false;
        }

        /**
         * Uses only id, matching the ZonesInfo-to-ZonesInfo case of equals; a null id gives 17 * 7
         * = 119.
         */
        public int hashCode() {
            int hash = 7;
            hash = 17 * hash + (this.id != null ? this.id.hashCode() : 0);
            return hash;
        }

        @Override
        public int compare(ZonesInfo o1, ZonesInfo o2) {
            // Each call reads getZ, which is cached after the first parse, so repeated sorting
            // does not parse again; equal Z values return 0.
            if (o1.getZ() > o2.getZ()) {
                return 1;
            }
            if (o1.getZ() < o2.getZ()) {
                return -1;
            }
            return 0;
        }
    }

    public class ZonesInfoPolygons implements Serializable{

        @SerializedName(value = "polygon")
        public List<ZonesInfoPolygon> poligonList;


    }

    public static class ZonesInfoPolygon implements Serializable{

        @SerializedName(value = "@num")
        public String num;

        @SerializedName(value = "pos")
        public List<ZonesInfoPolygonPoint> points;


    }

    public class ZonesInfoPolygonPoint implements Serializable{

        @SerializedName(value = "@ord")
        public String ord;

        @SerializedName(value = "@lat")
        public String lat;
        /**
         * Cache filled by getLat; getLon uses _lonFloat the same way.
         */
        public Float _latFloat;

        @SerializedName(value = "@lon")
        public String lon;
        public Float _lonFloat;

        /**
         * Parses lat once; null or empty gives 0.0f, and float keeps about seven significant
         * digits, so a value such as "40.416775" comes back rounded.
         */
        public float getLat() {
            if (_latFloat == null) {
                if(TextUtils.isEmpty(lat)){
                    _latFloat = 0.0f;
                }
                else{
                    _latFloat = Float.parseFloat(lat);
                }
            }
            return _latFloat;
        }


        /**
         * Same lazy parse as getLat for lon, cached in _lonFloat; a non-numeric string throws
         * NumberFormatException.
         */
        public float getLon() {
            if (_lonFloat == null) {
                if(TextUtils.isEmpty(lon)){
                    _lonFloat = 0.0f;
                }
                else{
                    _lonFloat = Float.parseFloat(lon);
                }
            }
            return _lonFloat;
        }
    }

}

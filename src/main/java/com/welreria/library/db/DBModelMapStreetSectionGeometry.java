/*
 * Maps the mapstreetsectiongeometry table with one row per map point, all columns non-null. Each
 * row holds a generated id, the street section, polygon number, color and grid the point belongs
 * to, and its latitude and longitude.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "mapstreetsectiongeometry")
public class DBModelMapStreetSectionGeometry {

    @DatabaseField(generatedId = true) public int id;
    @DatabaseField (canBeNull = false) public int streetSectionId;
    @DatabaseField (canBeNull = false) public int polygonNumber;
    @DatabaseField (canBeNull = false) public String color;
    @DatabaseField (canBeNull = false) public int gridId;
    @DatabaseField (canBeNull = false) public double latitude;
    @DatabaseField (canBeNull = false) public double longitude;

}

/*
 * Holds one grid.txt entry: id, description, x, y, maxX and maxY.
 */
package com.welreria.library.db;

public class DBModelStreetSectionsGrid {

    public int gridId;
    public String description;
    public int x;
    public int y;
    public int maxX;
    public int maxY;

}

/*
 * Loads grid outline points from gridgeometry.txt in the given directory. The result is a
 * SparseArray mapping each grid id to its points in file order, each converted with
 * GeomUtils.geoPointFromDouble. A missing file gives an empty array, and any unparsable number or
 * read error gives null. clearAll deletes the file.
 */
package com.welreria.library.db;

import android.util.SparseArray;

import com.telvero.privatelib.api.util.GeomUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class DAOStreetSectionsGridGeometry {

    private static String FILENAME = "gridgeometry.txt";

    private static SparseArray<List<GeomUtils.GeoPoint>> mGridMapGeopoints=null;
    private File mFilesDir;

    public DAOStreetSectionsGridGeometry(File filesDir) {
        this.mFilesDir = filesDir;
    }

    public SparseArray<List<GeomUtils.GeoPoint>> getGridMapGeopoints() {
        SparseArray<List<GeomUtils.GeoPoint>> result = new SparseArray<List<GeomUtils.GeoPoint>>();
        try {
            if (fileExists()) {
                FileReader fileReader = new FileReader(getFile());
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    String[] cells = line.split(";");
                    // Lines under 4 cells are skipped, and cells past the fourth are ignored.
                    if (cells.length < 4) continue;

                    int gridId = Integer.parseInt(cells[0]);
                    // polygonNumber must parse as an integer or the whole load fails. It plays no
                    // part in grouping, so the points of every polygon of a grid go into one list.
                    int polygonNumber = Integer.parseInt(cells[1]);
                    double latitude = Double.parseDouble(cells[2]);
                    double longitude = Double.parseDouble(cells[3]);

                    // Example: the lines "2;0;1.0;3.0" and "2;1;1.5;3.5" give grid 2 one list of
                    // two points, in that order.
                    List<GeomUtils.GeoPoint> geoPoints = result.get(gridId, null);
                    if (geoPoints == null) {
                        geoPoints = new ArrayList<GeomUtils.GeoPoint>();
                        result.append(gridId, geoPoints);
                    }
                    geoPoints.add(GeomUtils.geoPointFromDouble(latitude, longitude));
                }
                } finally {
                    bufferedReader.close();
                }
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public void clear() {
        if (mGridMapGeopoints!=null) {
            mGridMapGeopoints.clear();
        }
    }

    public boolean clearAll() {
        try {
            return new File(mFilesDir, FILENAME).delete();
        } catch (Exception e) {
        }
        return false;
    }

    public boolean fileExists() {
        File file = getFile();
        return file != null ? file.exists() : false;
    }

    private File getFile() {
        return new File(mFilesDir, FILENAME);
    }


}

/*
 * Loads street-section outlines from streetssections.txt in the given directory into a lookup
 * keyed by grid id, section id and polygon number. Each semicolon-separated line carries one point
 * plus its section's attributes. The first line for a section fixes those attributes, and every
 * line adds its point to two parallel lists, one of LatLng and one of GeomUtils.GeoPoint. A
 * missing file yields an empty result, while any parse or read error discards everything and
 * yields null. clearAll deletes the file.
 */
package com.welreria.library.db;

import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.telvero.privatelib.api.util.GeomUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class DAOStreetSectionsGeometry{

    private static String FILENAME = "streetssections.txt";

    private File mFilesDir;

    public DAOStreetSectionsGeometry (File filesDir) {
        this.mFilesDir = filesDir;
    }

    public SparseArray<SparseArray<DBModelStreetSectionsGeometry>> getStreetSectionsGeometry() {
        SparseArray<SparseArray<DBModelStreetSectionsGeometry>> result=new SparseArray<SparseArray<DBModelStreetSectionsGeometry>>();
        try {
            if(fileExists()) {
                FileReader fileReader = new FileReader(getFile());
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    String[] cells = line.split(";");
                    // Lines with fewer than 12 cells are skipped, and cells past the twelfth are
                    // ignored. split drops trailing empty strings, so a line whose last field,
                    // side, is empty counts 11 cells and is skipped.
                    if(cells.length<12) continue;

                    // One bad number, such as "x" in the grid cell, throws out of the loop, and
                    // the whole method then returns null rather than skipping that line.
                    int gridId = Integer.parseInt(cells[0]);
                    int streetSectionId = Integer.parseInt(cells[1]);
                    String color = cells[2];
                    int polygonNumber = Integer.parseInt(cells[3]);
                    double latitude = Double.parseDouble(cells[4]);
                    double longitude = Double.parseDouble(cells[5]);
                    String groupId = cells[6];
                    String streetSectionName = cells[7];
                    int streetId = Integer.parseInt(cells[8]);
                    int fromNumber = Integer.parseInt(cells[9]);
                    int toNumber = Integer.parseInt(cells[10]);
                    int side = Integer.parseInt(cells[11]);

                    // Nesting is grid id, then section id, then polygon number, then points in
                    // file order.
                    SparseArray<DBModelStreetSectionsGeometry> sectionArray = result.get(gridId, null);
                    if (sectionArray==null) {
                        sectionArray=new SparseArray<DBModelStreetSectionsGeometry>();
                        result.append(gridId,sectionArray);
                    }

                    DBModelStreetSectionsGeometry sectionObject = sectionArray.get(streetSectionId, null);
                    // Color, group, name, street and house-number fields come only from a
                    // section's first line; later lines for that section add just their point.
                    if (sectionObject==null) {
                        sectionObject=new DBModelStreetSectionsGeometry();
                        sectionObject.streetSectionId=streetSectionId;
                        // The file holds the color without a hash, so "FF0000" becomes "#FF0000".
                        sectionObject.color="#"+color;
                        sectionObject.groupId=groupId;
                        sectionObject.streetSectionName=streetSectionName;
                        sectionObject.streetId=streetId;
                        sectionObject.fromNumber=fromNumber;
                        sectionObject.toNumber=toNumber;
                        sectionObject.side=side;

                        sectionObject.streetSectionsGeometryList=new SparseArray<List<LatLng>>();
                        sectionObject.streetSectionsGeopointList=new SparseArray<List<GeomUtils.GeoPoint>>();
                        sectionArray.append(streetSectionId,sectionObject);
                    }

                    List<LatLng> sectionList = sectionObject.streetSectionsGeometryList.get(polygonNumber, null);
                    if (sectionList==null) {
                        sectionList=new ArrayList<LatLng>();
                        sectionObject.streetSectionsGeometryList.append(polygonNumber,sectionList);
                    }
                    // Each point goes into both lists in file order, so index i of a polygon's
                    // LatLng list and of its GeoPoint list refer to the same point.
                    sectionList.add(new LatLng(latitude, longitude));

                    List<GeomUtils.GeoPoint> geoPoints = sectionObject.streetSectionsGeopointList.get(polygonNumber, null);
                    if (geoPoints==null) {
                        geoPoints=new ArrayList<GeomUtils.GeoPoint>();
                        sectionObject.streetSectionsGeopointList.append(polygonNumber,geoPoints);
                    }
                    geoPoints.add(GeomUtils.geoPointFromDouble(latitude, longitude));
                }
                } finally {
                    // Closing in finally releases the file even when parsing throws. If close
                    // itself throws, that also reaches the outer catch and nulls the result.
                    bufferedReader.close();
                }
            }
        } catch (Exception e) {
            result=null;
        }
        return result;
    }

    public boolean clearAll() {
        try {
            return new File(mFilesDir,FILENAME).delete();
        } catch (Exception e) {
        }
        return false;
    }

    public boolean fileExists(){
        File file=getFile();
        return file!=null?file.exists():false;
    }

    private File getFile(){
        return new File(mFilesDir,FILENAME);
    }



}

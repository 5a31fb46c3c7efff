/*
 * Loads grid cells from grid.txt in the given directory into a SparseArray keyed by grid id. Each
 * semicolon-separated line holds an id, a description, x, y, maxX and maxY. A missing file gives
 * an empty array, and any unparsable number or read error gives null. clearAll deletes the file.
 */
package com.welreria.library.db;

import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DAOStreetSectionsGrid {

    private static String FILENAME = "grid.txt";

    private File mFilesDir;

    public DAOStreetSectionsGrid (File filesDir) {
        this.mFilesDir = filesDir;
    }

    public SparseArray<DBModelStreetSectionsGrid> getStreetSectionsGridList() {
        SparseArray<DBModelStreetSectionsGrid> result=new SparseArray<DBModelStreetSectionsGrid>();
        try {
            if(fileExists()) {
                FileReader fileReader = new FileReader(getFile());
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    String[] cells = line.split(";");
                    // Lines under 6 cells are skipped. Because split drops trailing empty strings,
                    // "4;Centre;1;2;;" counts 4 cells and is skipped.
                    if(cells.length<6) continue;

                    int gridId = Integer.parseInt(cells[0]);
                    String description = cells[1];
                    int x = Integer.parseInt(cells[2]);
                    int y = Integer.parseInt(cells[3]);
                    int maxX = Integer.parseInt(cells[4]);
                    int maxY = Integer.parseInt(cells[5]);

                    DBModelStreetSectionsGrid grid = new DBModelStreetSectionsGrid();
                    grid.gridId=gridId;
                    grid.description=description;
                    grid.x=x;
                    grid.y=y;
                    grid.maxX=maxX;
                    grid.maxY=maxY;
                    // append replaces an existing key, so when two lines share a grid id the later
                    // line wins.
                    result.append(gridId, grid);
                }
                } finally {
                    bufferedReader.close();
                }
            }
        } catch (Exception e) {
            // Any failure, including the close in finally, replaces the partial result with null.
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

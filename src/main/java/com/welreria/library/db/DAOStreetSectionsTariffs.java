/*
 * Loads tariff ids per street section from streetssectionstariff.txt in the given directory into a
 * SparseArray keyed by section id. Each semicolon-separated line holds one section id and one
 * tariff id. Lines for the same section add to one list in file order. A missing file gives an
 * empty array, and a non-integer section id or a read error gives null. clearAll deletes the file.
 */
package com.welreria.library.db;

import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DAOStreetSectionsTariffs{

    private static String FILENAME = "streetssectionstariff.txt";

    private File mFilesDir;

    public DAOStreetSectionsTariffs (File filesDir) {
        this.mFilesDir = filesDir;
    }

    public SparseArray<DBModelStreetSectionsTariffs> getStreetSectionsTariffList() {
        SparseArray<DBModelStreetSectionsTariffs> result=new SparseArray<DBModelStreetSectionsTariffs>();
        try {
            if(fileExists()) {
                FileReader fileReader = new FileReader(getFile());
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    String[] cells = line.split(";");
                    if(cells.length<2) continue;

                    String streetSectionId = cells[0];
                    // The tariff id stays text and is never parsed, so any string is accepted.
                    String tariffId = cells[1];

                    int sectionId = Integer.parseInt(streetSectionId);
                    DBModelStreetSectionsTariffs tariffs = result.get(sectionId, null);
                    if (tariffs==null) {
                        tariffs=new DBModelStreetSectionsTariffs();
                        tariffs.streetSectionId=sectionId;
                        result.append(sectionId,tariffs);
                    }
                    // Duplicates are kept: the lines "12;A", "12;B" and "12;A" give section 12 the
                    // list A, B, A.
                    tariffs.tariffList.add(tariffId);
                }
                } finally {
                    // Errors from close are swallowed here, so a failed close does not discard an
                    // otherwise complete result.
                    try {
                        bufferedReader.close();
                    } catch (Exception ignored) {
                    }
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

/*
 * Loads streets from streets.txt in the given directory into a SparseArray keyed by the numeric
 * id. Each semicolon-separated line holds an id, an external id and a name. A missing file gives
 * an empty array, and a non-integer id or a read error gives null. clearAll deletes the file.
 */
package com.welreria.library.db;

import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DAOStreets{

    private static String FILENAME = "streets.txt";

    private File mFilesDir;

    public DAOStreets (File filesDir) {
        this.mFilesDir = filesDir;
    }

    public SparseArray<DBModelStreet> getStreets() {
        SparseArray<DBModelStreet> result=new SparseArray<DBModelStreet>();
        try {
            if(fileExists()) {
                FileReader fileReader = new FileReader(getFile());
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    String[] cells = line.split(";");
                    // split drops trailing empty strings, so "5;X;" with an empty name has 2 cells
                    // and is skipped.
                    if(cells.length<3) continue;

                    int id = Integer.parseInt(cells[0]);
                    // externalId stays text and is never parsed.
                    String externalId = cells[1];
                    String name = cells[2];

                    DBModelStreet streetObject = result.get(id, null);
                    // Only the first line for an id is kept and later duplicates are ignored,
                    // unlike the grid loader, where the later line wins.
                    if (streetObject==null) {
                        streetObject=new DBModelStreet();
                        streetObject.id=id;
                        streetObject.externalId=externalId;
                        streetObject.name=name;
                        result.append(id,streetObject);
                    }
                }
                } finally {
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

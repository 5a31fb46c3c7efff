/*
 * Reads an integer version from the first line of version.txt in the given directory and deletes
 * that file on request. A missing file, an empty file or an unparsable line all read as 0.
 */
package com.welreria.library.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DAOMapDataVersion {

    private static String SETTING_NAME_SYNC_VERSION = "DAOMapDataVersion";
    private static String FILENAME = "version.txt";

    private File mFilesDir;

    public DAOMapDataVersion (File filesDir) {
        this.mFilesDir = filesDir;
    }

    public int getMapDataVersion() {
        try (FileReader fileReader = new FileReader(getFile());
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line = bufferedReader.readLine();
            // parseInt accepts no padding, so a first line "7" gives 7 but " 7" reaches the catch
            // and gives 0.
            if (line!=null) return Integer.parseInt(line);
        } catch (Exception e) {
        }
        return 0;
    }

    public boolean clearAll() {
        try {
            return new File(mFilesDir,FILENAME).delete();
        } catch (Exception e) {
        }
        return false;
    }

    public void clear() {
    }

    public boolean fileExists(){
        File file=getFile();
        return file!=null?file.exists():false;
    }

    private File getFile(){
        return new File(mFilesDir,FILENAME);
    }


}

/*
 * Extracts every entry of a zip file into a destination folder, creating folders as needed and
 * overwriting existing files. Each entry's target path is resolved canonically and checked against
 * the destination before anything is written. Errors end the extraction, are logged and are not
 * reported to the caller, and files written before the error stay on disk.
 */
package com.welreria.library.utils;

import com.telvero.utilslib.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    private static String TAG = "ZipUtils";

    public static void unzip(String zipFilePath, String destDirectory){
        try (FileInputStream fileInputStream = new FileInputStream(zipFilePath);
             ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
            ZipEntry zipEntry = null;
            byte[] buffer = new byte[2048];

            // The trailing slash is needed because dirChecker joins paths by plain string
            // concatenation.
            if(!destDirectory.endsWith("/"))
                destDirectory = destDirectory+"/";

            // Resolved once, so every entry is compared with the same canonical path.
            String canonicalDestDirectory = new File(destDirectory).getCanonicalPath();

            while((zipEntry = zipInputStream.getNextEntry()) != null){

                Log.v(TAG, "Unzipping " + zipEntry.getName());

                if(zipEntry.isDirectory()){

                    // Skip entries that would be written outside the destination directory
                    if(!isInsideDirectory(canonicalDestDirectory, new File(destDirectory, zipEntry.getName()))) continue;

                    dirChecker(destDirectory, zipEntry.getName());

                } else {

                    File file = new File(destDirectory, zipEntry.getName());

                    // Skip entries that would be written outside the destination directory
                    if(!isInsideDirectory(canonicalDestDirectory, file)) continue;

                    // A file's folders are made here too, as an archive need not list them first.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {

                    int count;

                    // Reads until the current entry ends, where read returns -1.
                    while ((count = zipInputStream.read(buffer)) > 0)
                        fileOutputStream.write(buffer, 0, count);

                    zipInputStream.closeEntry();
                    fileOutputStream.close();
                    }

                }

            }
            zipInputStream.close();
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private static boolean isInsideDirectory(String canonicalDirectory, File file) throws IOException {
        String canonicalPath = file.getCanonicalPath();
        // The separator suffix stops a sibling such as /data/out2 from matching /data/out, and the
        // directory itself also counts as inside.
        return canonicalPath.equals(canonicalDirectory)
                || canonicalPath.startsWith(canonicalDirectory + File.separator);
    }

    private static void dirChecker(String destinationPath, String childPath) {
        File file = new File(destinationPath + childPath);
        if(!file.isDirectory()) {
            file.mkdirs();
        }
    }
}

/*
 * Fetches text by URL and caches it as a file in the app's files/html folder, named
 * "<tables>-<last URL segment>". With testFlight set, a cached file with that exact name is read
 * instead of downloading, and the first other file with the same prefix is deleted. In every other
 * case downloadFile replaces the file from the network. The file's lines are then joined and
 * returned, and any failure is logged and yields null.
 */
package com.welreria.library.utils;

import android.app.Activity;
import android.content.Context;

import com.telvero.utilslib.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;

public class WebUtils {

    private static String TAG = "WebUtils";

    public static String getHTMLFromURL(String infoURL, String tables, boolean testFlight, Activity activity) {

        String nameFile = null;
        File fileFolder = getHTMLFolder(activity);
        // Takes the text after the last slash, so a/b/info.html gives info.html. A slash only at
        // index 0 keeps the whole string.
        String urlName = infoURL.substring(infoURL.lastIndexOf("/") > 0 ? infoURL.lastIndexOf("/") + 1 : infoURL.lastIndexOf("/"));
        String fileToSearch = String.format("%s-%s", tables, urlName);
        String[] fileList = fileFolder.list();

        // Without testFlight the cache is never checked and the file is downloaded again.
        if(testFlight && fileList != null) {

            for(String name : fileList) {

                // Stops at the first name starting with "<tables>-". If that file belongs to a different
                // URL it is deleted, and the file is then downloaded.
                if(name.startsWith(tables + "-")) {

                    if(name.equals(fileToSearch)) {

                        nameFile = name;
                        Log.d(TAG, "Tariff info found in the cache.");
                        break;

                    } else {

                        Log.d(TAG, "Tariff info found but with different file. Removing previous file.");
                        try {

                            String deleteFile = String.format("%s/%s", fileFolder.getAbsolutePath(), name);

                            File tmpFile = new File(deleteFile);
                            tmpFile.delete();
                            break;

                        } catch (Exception e) {

                            Log.e(TAG, e.getMessage());
                            break;

                        }

                    }
                }
            }
        }

        String fileIs = String.format("%s/%s",fileFolder.getAbsolutePath(), fileToSearch);
        File file = new File(fileIs);
        try {
            if (nameFile == null) {
                Log.d(TAG, String.format("Tariff info not found in the cache. Downloading Tariff info file: %s", infoURL));
                downloadFile(infoURL, fileIs);
            }
            // The result of downloadFile is not used; whether a file exists on disk decides if
            // text is returned.
            if (file.exists()) {
                Log.d(TAG, String.format("Reading Tariff info file: %s", fileIs));
                StringBuilder text = new StringBuilder();
                FileReader fileReader = new FileReader(file);
                BufferedReader br = new BufferedReader(fileReader);
                try {
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        // readLine strips line terminators, so the returned text has no line
                        // breaks.
                        text.append(line);
                    }
                } finally {
                    br.close();
                }
                return text.toString();
            } else {
                Log.e(TAG, String.format("Tariff info file NOT FOUND: %s", fileIs));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Deletes any existing file only after the connection opens, then copies 1 KB chunks into a
     * new file. A partial file is removed if the copy throws.
     */
    private static boolean downloadFile(String fileUrl, String fileName) {
        try {
            URL url = new URL(fileUrl);
            InputStream conn = url.openStream();
            try {
                DataInputStream stream = new DataInputStream(conn);
                byte[] buffer = new byte[1024];
                File file = new File(fileName);
                if (file.exists()) {
                    file.delete();
                }
                if (file.createNewFile()) {
                    FileOutputStream fos = new FileOutputStream(file);
                    boolean done = false;
                    try {
                        int nRead;
                        while ((nRead = stream.read(buffer)) > 0) {
                            fos.write(buffer, 0, nRead);
                        }
                        fos.flush();
                        done = true;
                    } finally {
                        fos.close();
                        if (!done) {
                            file.delete();
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            } finally {
                conn.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    private static File getHTMLFolder(Context context) {
        // The result of mkdir is not checked; the caller handles list() returning null.
        File infoFolder = new File(context.getFilesDir(), "html");
        if (!infoFolder.exists()) {
            try {
                infoFolder.mkdir();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return infoFolder;
    }
}

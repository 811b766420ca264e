/*
 * Reads a map-data version number from version.txt inside the given directory. getMapDataVersion
 * parses only the first line as an int and returns 0 when the file is missing, empty or not a
 * whole number. fileExists checks the same path.
 */
package com.telvero.library.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DAOMapDataVersion {
    private static String FILENAME = "version.txt";

    private static String SETTING_NAME_SYNC_VERSION = "DAOMapDataVersion";

    private File mFilesDir;

    public DAOMapDataVersion(File filesDir) {
        mFilesDir = filesDir;
    }

    public int getMapDataVersion() {

        try {

            FileReader fileReader = new FileReader(getFile());

            try (BufferedReader bufReader = new BufferedReader(fileReader)) {

                String versionStr = bufReader.readLine();
                if (versionStr != null)
                    return Integer.parseInt(versionStr);
            }

        } catch (Exception ex) {
        }
        // Reached on every failure and on an empty file, so this 0 cannot be told apart from a
        // stored 0.
        return 0;
    }

    public boolean fileExists() {

        File file = getFile();
        if (file != null)
            return file.exists();
        else
            return false;
    }

    public void clear() {
    }

    private File getFile() {
        return new File(mFilesDir, FILENAME);
    }
}

package com.telvero.library.utils;

import com.telvero.utilslib.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    
    private static String TAG="ZipUtils";

    /**
     * Extracts every entry of zipFile under location, creating the folders it needs. Any exception
     * is only logged, so a failure partway leaves the entries already written in place.
     */
    public static void unzip(String zipFile, String location) {
        int size;
        int BUFFER_SIZE = 2048;

        try {
            FileInputStream fin = new FileInputStream(zipFile);
            ZipInputStream zipInputStream = new ZipInputStream(fin);
            ZipEntry ze = null;
            byte[] buffer = new byte[BUFFER_SIZE];
            // With the trailing slash, entry names can be joined by plain concatenation.
            location = location.endsWith("/") ? location : location + "/";
            while ((ze = zipInputStream.getNextEntry()) != null) {
                Log.v(TAG, "Unzipping " + ze.getName());
                File target = new File(location + ze.getName());
                // The appended separator keeps a sibling such as "/data/out2" from passing as a
                // child of "/data/out".
                if (!target.getCanonicalPath().startsWith(new File(location).getCanonicalPath() + File.separator)) {
                    // skip entries that would be written outside the target folder
                    continue;
                }
                if (ze.isDirectory()) {
                    _dirChecker(location, ze.getName());
                }
                else {
                    // An entry may come before any entry of its folder, so the folder is made here.
                    target.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(location + ze.getName());
                    // Copies in 2048-byte chunks until the current entry is exhausted.
                    while ((size = zipInputStream.read(buffer)) > 0) {
                        fout.write(buffer, 0, size);
                    }
                    zipInputStream.closeEntry();
                    fout.close();
                }
            }
            zipInputStream.close();
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Creates location + dir along with any missing parents. An existing directory is left as it
     * is.
     */
    private static void _dirChecker(String location, String dir) {
        File f = new File(location + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
    

}

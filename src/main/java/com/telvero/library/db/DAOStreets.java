/*
 * Loads streets from streets.txt into a static SparseArray keyed by street id, read once on first
 * use and shared by all instances. A read error throws the partial map away so the next call
 * retries. clear empties the map in memory, and clearAll deletes the file without touching the
 * cache.
 */
package com.telvero.library.db;

import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DAOStreets {

    private static String FILENAME = "streets.txt";

    private static SparseArray<DBModelStreet> mStreets;

    private File mFilesDir;

    public DAOStreets(File filesDir) {

        mFilesDir = filesDir;
    }

    public SparseArray<DBModelStreet> getStreets() {

        if (mStreets == null) {

            try {

                if (fileExists()) {

                    mStreets = new SparseArray<>();

                    FileReader fileReader = new FileReader(getFile());

                    try (BufferedReader bufReader = new BufferedReader(fileReader)) {

                        String line;

                        while ((line = bufReader.readLine()) != null) {

                            String[] items = line.split(";");

                            // Expected layout is id;externalId;name. For example, 9;EXT9;High
                            // Street gives street 9 named High Street.
                            if (items.length == 3) {

                                int streetId = Integer.parseInt(items[0]);

                                String streetExternalId = items[1];

                                String streetName = items[2];

                                // get without a default returns null for an unknown id.
                                DBModelStreet street = mStreets.get(streetId);

                                // The first line for an id wins; repeated ids are ignored.
                                if (street == null) {

                                    street = new DBModelStreet();

                                    street.id = streetId;

                                    street.externalId = streetExternalId;

                                    street.name = streetName;

                                    mStreets.append(streetId, street);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {

                // Any parse error, such as a non-numeric id, leaves no streets cached.
                mStreets = null;
            }
        }

        return mStreets;
    }

    public void clear() {

        if (mStreets != null)

            mStreets.clear();
    }

    public boolean clearAll() {

        try {

            File file = new File(mFilesDir, FILENAME);

            return file.delete();

        } catch (Exception ex) {
        }

        return false;
    }

    public boolean fileExists() {

        File file = getFile();

        if (file != null)

            return file.exists();

        else

            return false;
    }

    private File getFile() {

        return new File(mFilesDir, FILENAME);
    }
}

/*
 * Loads tariffs for each street section from streetssectionstariff.txt into a static SparseArray
 * keyed by section id, each entry holding its tariffs in file order. The map is built on first use
 * and shared by instances. Each constructor resets it to null, so creating a new DAO forces the
 * next call to read the file again. A read error also resets it, clear empties it in memory, and
 * clearAll deletes the file.
 */
package com.telvero.library.db;

import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DAOStreetSectionsTariffs {

    private static String FILENAME = "streetssectionstariff.txt";

    private static SparseArray<DBModelStreetSectionsTariffs> mStreetSectionsTariffList = null;

    private File mFilesDir;

    public DAOStreetSectionsTariffs(File filesDir) {

        // Unlike the other file-backed DAOs, construction drops the shared cache.
        mStreetSectionsTariffList = null;

        mFilesDir = filesDir;
    }

    public SparseArray<DBModelStreetSectionsTariffs> getStreetSectionsTariffList() {

        if (mStreetSectionsTariffList == null) {

            try {

                if (fileExists()) {

                    mStreetSectionsTariffList = new SparseArray<>();

                    FileReader fileReader = new FileReader(getFile());

                    try (BufferedReader bufReader = new BufferedReader(fileReader)) {

                        String line;

                        while ((line = bufReader.readLine()) != null) {

                            String[] items = line.split(";");

                            if (items.length == 2) {

                                String streetSectionId = items[0];

                                String tariff = items[1];

                                // Only the id is parsed; the tariff stays a string, so any text is
                                // accepted.
                                int streetSectionIdInt = Integer.parseInt(streetSectionId);

                                DBModelStreetSectionsTariffs sectionTariffs = mStreetSectionsTariffList.get(streetSectionIdInt, null);

                                if (sectionTariffs == null) {

                                    sectionTariffs = new DBModelStreetSectionsTariffs();

                                    sectionTariffs.streetSectionId = streetSectionIdInt;

                                    mStreetSectionsTariffList.append(streetSectionIdInt, sectionTariffs);
                                }

                                // Duplicate lines add the same tariff again rather than being
                                // merged.
                                sectionTariffs.tariffList.add(tariff);
                            }
                        }
                    }
                }
            } catch (Exception ex) {

                mStreetSectionsTariffList = null;
            }
        }

        return mStreetSectionsTariffList;
    }

    public void clear() {

        if (mStreetSectionsTariffList != null)

            mStreetSectionsTariffList.clear();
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

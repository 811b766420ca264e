/*
 * Loads grid outline points from gridgeometry.txt into a static SparseArray that maps each grid id
 * to a list of GeomUtils.GeoPoint. The file is read on the first call and the result is shared by
 * all instances. A read error discards the map so the next call retries, clear empties it, and
 * clearAll deletes the file.
 */
package com.telvero.library.db;

import android.util.SparseArray;

import com.telvero.privatelib.api.util.GeomUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class DAOStreetSectionsGridGeometry {

    private static String FILENAME = "gridgeometry.txt";

    private static SparseArray<List<GeomUtils.GeoPoint>> mGridMapGeopoints;

    private File mFilesDir;

    public DAOStreetSectionsGridGeometry(File filesDir) {

        mFilesDir = filesDir;
    }

    public SparseArray<List<GeomUtils.GeoPoint>> getGridMapGeopoints() {

        if (mGridMapGeopoints == null) {

            try {

                // A missing file returns null without caching anything, so the file is checked
                // again next time.
                if (fileExists()) {

                    mGridMapGeopoints = new SparseArray<>();

                    FileReader fileReader = new FileReader(getFile());

                    try (BufferedReader bufReader = new BufferedReader(fileReader)) {

                        String line;

                        while ((line = bufReader.readLine()) != null) {

                            String[] items = line.split(";");

                            // Expected layout is gridId;polygonNumber;latitude;longitude. For
                            // example, 4;0;1.5;2.5 adds point (1.5, 2.5) to grid 4.
                            if (items.length == 4) {

                                int gridId = Integer.parseInt(items[0]);

                                // This field is parsed, so a non-integer fails the whole load, but
                                // it is not stored: points of every polygon number of a grid go
                                // into one list.
                                int polygonNumber = Integer.parseInt(items[1]);

                                double latitude = Double.parseDouble(items[2]);

                                double longitude = Double.parseDouble(items[3]);

                                List<GeomUtils.GeoPoint> gridList = mGridMapGeopoints.get(gridId, null);

                                if (gridList == null) {

                                    gridList = new ArrayList<>();

                                    mGridMapGeopoints.append(gridId, gridList);
                                }

                                // Points keep the order of the lines in the file.
                                gridList.add(GeomUtils.geoPointFromDouble(latitude, longitude));
                            }
                        }
                    }
                }
            } catch (Exception ex) {

                mGridMapGeopoints = null;
            }
        }

        return mGridMapGeopoints;
    }

    public void clear() {

        if (mGridMapGeopoints != null) {

            mGridMapGeopoints.clear();
        }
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

/*
 * Loads street-section outlines from streetssections.txt into a static two-level SparseArray,
 * keyed first by grid id and then by street-section id. The file is read once and the result is
 * reused by every instance until cleared. Each valid line adds one point to one polygon of one
 * section, stored twice: as a LatLng and as a GeomUtils.GeoPoint. Any exception while reading
 * throws away the partial result, so the next call reads the file again. clear empties the cached
 * map in memory, while clearAll deletes the file and leaves the cache alone.
 */
package com.telvero.library.db;

import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.telvero.privatelib.api.util.GeomUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class DAOStreetSectionsGeometry {

    private static String FILENAME = "streetssections.txt";

    /**
     * Null means not loaded yet; an empty map left by clear() is returned as is, without rereading
     * the file.
     */
    private static SparseArray<SparseArray<DBModelStreetSectionsGeometry>> mStreetSectionsGeometry;

    private File mFilesDir;

    public DAOStreetSectionsGeometry(File filesDir) {

        mFilesDir = filesDir;
    }

    public SparseArray<SparseArray<DBModelStreetSectionsGeometry>> getStreetSectionsGeometry() {

        if (mStreetSectionsGeometry == null) {

            try {

                // A missing file leaves the cache null, so the method returns null and checks
                // again on the next call.
                if (fileExists()) {

                    mStreetSectionsGeometry = new SparseArray<>();

                    FileReader fileReader = new FileReader(getFile());

                    try (BufferedReader bufReader = new BufferedReader(fileReader)) {

                        String line;

                        while ((line = bufReader.readLine()) != null) {

                            // split drops trailing empty fields, so a line with an empty street
                            // name has only seven items and is skipped.
                            String[] items = line.split(";");

                            // Expected layout is
                            // gridId;streetSectionId;color;polygonNumber;latitude;longitude;groupId;streetName,
                            // and lines of any other length are ignored. For example,
                            // 2;15;00FF00;0;1.5;2.5;G1;Main gives grid 2, section 15 with color
                            // "#00FF00", and point (1.5, 2.5) in polygon 0.
                            if (items.length == 8) {

                                int gridId = Integer.parseInt(items[0]);

                                int streetSectionId = Integer.parseInt(items[1]);

                                String color = items[2];

                                int polygonnumber = Integer.parseInt(items[3]);

                                double latitude = Double.parseDouble(items[4]);

                                double longitude = Double.parseDouble(items[5]);

                                String groupId = items[6];

                                String streetName = items[7];

                                SparseArray<DBModelStreetSectionsGeometry> grid2section = mStreetSectionsGeometry.get(gridId, null);

                                if (grid2section == null) {

                                    grid2section = new SparseArray<>();

                                    mStreetSectionsGeometry.append(gridId, grid2section);
                                }

                                DBModelStreetSectionsGeometry section = grid2section.get(streetSectionId, null);

                                // Color, group and street name come only from the first line seen
                                // for a section; later lines for it add points only.
                                if (section == null) {

                                    section = new DBModelStreetSectionsGeometry();

                                    section.streetSectionId = streetSectionId;

                                    section.color = "#" + color;

                                    section.groupId = groupId;

                                    section.streetName = streetName;

                                    section.streetSectionsGeometryList = new SparseArray<List<LatLng>>();

                                    section.streetSectionsGeopointList = new SparseArray<List<GeomUtils.GeoPoint>>();

                                    grid2section.append(streetSectionId, section);
                                }

                                // Points are kept in file order within each polygon number.
                                List<LatLng> points = section.streetSectionsGeometryList.get(polygonnumber, null);
                                if (points == null) {
                                    points = new ArrayList<LatLng>();
                                    section.streetSectionsGeometryList.append(polygonnumber, points);
                                }
                                points.add(new LatLng(latitude, longitude));

                                List<GeomUtils.GeoPoint> geopoints = section.streetSectionsGeopointList.get(polygonnumber, null);
                                if (geopoints == null) {
                                    geopoints = new ArrayList<GeomUtils.GeoPoint>();
                                    section.streetSectionsGeopointList.append(polygonnumber, geopoints);
                                }
                                geopoints.add(GeomUtils.geoPointFromDouble(latitude, longitude));
                            }
                        }
                    }
                }
            } catch (Exception ex) {

                // Drops the partly built map so a malformed line never leaves half-loaded data
                // cached.
                mStreetSectionsGeometry = null;
            }
        }

        return mStreetSectionsGeometry;
    }

    public void clear() {

        if (mStreetSectionsGeometry != null) {

            mStreetSectionsGeometry.clear();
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

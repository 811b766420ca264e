/*
 * Loads grid cells from grid.txt into a static SparseArray keyed by grid id, reading the file on
 * the first call and reusing the result in every instance afterwards. It follows the same pattern
 * as the other file-backed street-section DAOs. A read error discards the map so a later call
 * retries, clear empties it in memory, and clearAll deletes the file.
 */
package com.telvero.library.db;

import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DAOStreetSectionsGrid {

    private static String FILENAME = "grid.txt";

    /**
     * Null until a successful load, and null again after a failed one.
     */
    private static SparseArray<DBModelStreetSectionsGrid> mStreetSectionsGridList;

    private File mFilesDir;

    public DAOStreetSectionsGrid(File filesDir) {

        mFilesDir = filesDir;
    }

    public SparseArray<DBModelStreetSectionsGrid> getStreetSectionsGridList() {

        if (mStreetSectionsGridList == null) {

            try {

                if (fileExists()) {

                    mStreetSectionsGridList = new SparseArray<>();

                    FileReader fileReader = new FileReader(getFile());

                    try (BufferedReader bufReader = new BufferedReader(fileReader)) {

                        String line;

                        while ((line = bufReader.readLine()) != null) {

                            String[] items = line.split(";");

                            // Expected layout is
                            // gridId;description;lineNumber;columnNumber;maxLines;maxColumns. For
                            // example, 4;North;1;2;3;5 yields grid 4 with x 1, y 2, maxX 3 and
                            // maxY 5.
                            if (items.length == 6) {

                                int gridId = Integer.parseInt(items[0]);

                                String description = items[1];

                                int lineNumber = Integer.parseInt(items[2]);

                                int columnNumber = Integer.parseInt(items[3]);

                                int maxLines = Integer.parseInt(items[4]);

                                int maxColumns = Integer.parseInt(items[5]);

                                DBModelStreetSectionsGrid grid = new DBModelStreetSectionsGrid();

                                grid.gridId = gridId;

                                grid.description = description;

                                // Line number goes to x and column number to y.
                                grid.x = lineNumber;

                                grid.y = columnNumber;

                                grid.maxX = maxLines;

                                grid.maxY = maxColumns;

                                // For a repeated grid id, SparseArray.append replaces the earlier
                                // cell, so the last line wins.
                                mStreetSectionsGridList.append(gridId, grid);
                            }
                        }
                    }
                }
            } catch (Exception ex) {

                mStreetSectionsGridList = null;
            }
        }

        return mStreetSectionsGridList;
    }

    public void clear() {

        if (mStreetSectionsGridList != null)

            mStreetSectionsGridList.clear();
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

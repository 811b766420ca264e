/*
 * Grid cell read from grid.txt; x and y take its line and column.
 */
package com.telvero.library.db;

public class DBModelStreetSectionsGrid {

    public int gridId;

    public String description;

    public int x;

    public int y;

    public int maxX;

    public int maxY;
}

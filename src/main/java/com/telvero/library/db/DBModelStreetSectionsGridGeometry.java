/*
 * Plain holder for one grid point: grid id, order and coordinates.
 */
package com.telvero.library.db;

public class DBModelStreetSectionsGridGeometry {

    public int gridId;

    public int order;

    public double latitude;

    public double longitude;
}

/*
 * One street section built by DAOStreetSectionsGeometry; both SparseArrays are keyed by polygon
 * number and hold the same points, as LatLng and as GeoPoint.
 */
package com.telvero.library.db;

import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.telvero.privatelib.api.util.GeomUtils;

import java.util.List;

public class DBModelStreetSectionsGeometry {

    public int streetSectionId;
    public String color;

    public String streetName;
    public String groupId;
    public SparseArray<List<LatLng>> streetSectionsGeometryList;
    public SparseArray<List<GeomUtils.GeoPoint>> streetSectionsGeopointList;
}

/*
 * Decides whether a position lies inside a polygon using ray casting, and picks the zone or
 * subzone of a city response that contains a location. Each public entry point first tries the
 * classic version, which works on integer GeoPoints in millionths of a degree. If that throws
 * NoClassDefFoundError, it sets the static alternativeImplementation flag, and that call and every
 * later one go straight to the double-based version on the server points. The zone search returns
 * the first zone in list order whose polygon holds the point, or the first of its subzones that
 * also holds it.
 */
package com.telvero.privatelib.api.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.telvero.privatelib.api.QueryCityResponse;
import com.telvero.utilslib.Log;

import java.util.ArrayList;
import java.util.List;

public class GeomUtils {

    /**
     * Shared by all callers and never reset once set to true.
     */
    private static boolean alternativeImplementation = false;

    public static final String TAG = "GeomUtils";

    /**
     * Coordinates are stored in millionths of a degree. GeoPoint does not override equals, so
     * equality is identity.
     */
    public static class GeoPoint {
        public int latitude;
        public int longitude;

        public GeoPoint(int lat, int lon) {
            latitude = lat;
            longitude = lon;
        }
    }

    /**
     * Once the flag is set, this returns false for every point, because no double-based path
     * exists for GeoPoint lists.
     */
    public static boolean isPointInGeoPolygon(
            List<GeoPoint> gisPolygon, LatLng markerLatLng) {
        // If the classic implementation fails to load, switch to the alternative one from now on
        if (!alternativeImplementation) {
            try {
                // The classic check may append the first point to gisPolygon, so the caller's list
                // can grow.
                return isPointInPolygonClassicImplementation(gisPolygon, toGeoPoint(markerLatLng));
            } catch(NoClassDefFoundError e) {
                alternativeImplementation = true;
            }
        }
        return false;
    }

    public static boolean isPointInPolygon(
            List<QueryCityResponse.ZoneGis.ServerGeoPoint> gisPolygon, LatLng markerPosition) {
        if (!alternativeImplementation) {
            try {
                return isPointInPolygonClassicImplementation(serverPointsToGeoPoints(gisPolygon),
                        toGeoPoint(markerPosition));
            } catch (NoClassDefFoundError e) {
                alternativeImplementation = true;
            }
        }
        // Reached directly on later calls once an earlier call has set the flag.
        return isPointInPolygonAlternativeImplementation(gisPolygon, markerPosition);
    }

    public static Integer detectZoneByLocation(QueryCityResponse pmdCityResponse, Location location) {
        if (!alternativeImplementation) {
            try {
                return detectZoneByLocationClassicImplementation(pmdCityResponse, location);
            } catch (NoClassDefFoundError e) {
                alternativeImplementation = true;
            }
        }
        return detectZoneByLocationAlternativeImplementation(pmdCityResponse, location);
    }

    public static GeomUtils.GeoPoint geoPointFromDouble(double latitude, double longitude) {
        // Casting truncates toward zero: 12.3456789 becomes 12345678.
        return new GeomUtils.GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
    }

    /**
     * Builds a new list of new GeoPoints, so the classic check never alters the server's list.
     */
    private static List<GeoPoint> serverPointsToGeoPoints(List<QueryCityResponse.ZoneGis.ServerGeoPoint> points) {
        List<GeoPoint> geoPoints = new ArrayList<>();
        for (QueryCityResponse.ZoneGis.ServerGeoPoint point : points) {
            geoPoints.add(new GeomUtils.GeoPoint(
                    (int) (point.latitude * 1e6),
                    (int) (point.longitude * 1e6)
            ));
        }
        return geoPoints;
    }

    // Ray casting: toggles the result for every polygon edge crossed by the point's ray
    private static boolean isPointInPolygonClassicImplementation(
            List<GeoPoint> gisPolygon, GeoPoint markerLatLng) {
        boolean result = false;
        // An empty polygon throws here. Because GeoPoints compare by identity, a list built by
        // serverPointsToGeoPoints always gets its first point appended. The closing edge is then
        // zero length, has equal latitudes, and never counts.
        if(!gisPolygon.get(0).equals(gisPolygon.get(gisPolygon.size() - 1))) {
            gisPolygon.add(gisPolygon.get(0));
        }
        int j = gisPolygon.size() - 1;
        // j trails i by one vertex, so each pass tests the edge (j, i). The half-open latitude
        // test counts a vertex on the ray's line for only one of its two edges, and it guarantees
        // the two latitudes differ before the division.
        for (int i = 0; i < gisPolygon.size(); i++) {
            if (        (gisPolygon.get(i).latitude <= markerLatLng.latitude && markerLatLng.latitude < gisPolygon.get(j).latitude)
                    || (gisPolygon.get(j).latitude <= markerLatLng.latitude && markerLatLng.latitude < gisPolygon.get(i).latitude)) {
                // This compares the marker with the edge's longitude at the marker's latitude.
                // With i=(0,0), j=(10,10) and a marker at latitude 5, longitude 3, the crossing is
                // 10*5/10+0 = 5, and 3 < 5 toggles the result. The casts to double keep products
                // of large micro-degree differences from overflowing int.
                if(markerLatLng.longitude < (double) (gisPolygon.get(j).longitude - gisPolygon.get(i).longitude)
                        * (double) (markerLatLng.latitude - gisPolygon.get(i).latitude)
                        / (double) (gisPolygon.get(j).latitude - gisPolygon.get(i).latitude) + gisPolygon.get(i).longitude) {
                    result = !result;
                }
            }
            j = i;
        }
        return result;
    }

    private static boolean isPointInPolygonAlternativeImplementation(
            List<QueryCityResponse.ZoneGis.ServerGeoPoint> gisPolygon, LatLng markerLatLng) {
        boolean result = false;
        if(!gisPolygon.get(0).equals(gisPolygon.get(gisPolygon.size() - 1))) {
            gisPolygon.add(gisPolygon.get(0));
        }
        int j = gisPolygon.size() - 1;
        for (int i = 0; i < gisPolygon.size(); i++) {
            if (        (gisPolygon.get(i).latitude <= markerLatLng.latitude && markerLatLng.latitude < gisPolygon.get(j).latitude)
                    || (gisPolygon.get(j).latitude <= markerLatLng.latitude && markerLatLng.latitude < gisPolygon.get(i).latitude)) {
                // Same test on raw degrees. The coordinates are already doubles, so no scaling or
                // casts are needed.
                if(markerLatLng.longitude < (gisPolygon.get(j).longitude - gisPolygon.get(i).longitude)
                        * (markerLatLng.latitude - gisPolygon.get(i).latitude)
                        / (gisPolygon.get(j).latitude - gisPolygon.get(i).latitude) + gisPolygon.get(i).longitude) {
                    result = !result;
                }
            }
            j = i;
        }
        return result;
    }

    /**
     * Zones are scanned in the order of zoneGIS.zones, and the first one that contains the point
     * decides the result.
     */
    private static Integer detectZoneByLocationClassicImplementation(QueryCityResponse pmdCityResponse, Location location) {
        GeoPoint markerPosition = getGeoPointFromLocation(location);

        for (QueryCityResponse.ZoneGis.Zone zone : pmdCityResponse.zoneGIS.zones) {
            List<QueryCityResponse.ZoneGis.ServerGeoPoint> zoneServerPoints = zone.points;

            // Zones without geometry are skipped rather than treated as empty.
            if (zoneServerPoints == null) continue;

            List<GeomUtils.GeoPoint> zonePolygon = GeomUtils.serverPointsToGeoPoints(zoneServerPoints);

            if (GeomUtils.isPointInPolygonClassicImplementation(zonePolygon, markerPosition)) {
                // Subzone membership comes from zoneTar under the same id, while each subzone's
                // polygon is looked up in zoneGIS by the subzone's id.
                QueryCityResponse.Zone filteredZone = pmdCityResponse.zoneTar.getZoneById(zone.id);
                if (filteredZone != null) {
                    List<QueryCityResponse.Zone> subzones = filteredZone.getSubzones();
                    if (subzones != null) {
                        for (QueryCityResponse.Zone subzone : subzones) {
                            QueryCityResponse.ZoneGis.Zone filteredSubzone = pmdCityResponse.zoneGIS.getZoneById(subzone.getId());
                            if (filteredSubzone == null || filteredSubzone.points == null) continue;
                            List<GeomUtils.GeoPoint> subzonePolygon = GeomUtils.serverPointsToGeoPoints(filteredSubzone.points);
                            if (GeomUtils.isPointInPolygonClassicImplementation(subzonePolygon, markerPosition)) {
                                // The first subzone in list order whose polygon holds the point
                                // wins over the parent zone.
                                return subzone.getId();
                            }
                        }
                    }
                } else {
                    pmdCityResponse.zoneTar.getSubZoneById(zone.id);
                }

                // The point is in the zone but in none of its subzones that have geometry, or the
                // zone has no zoneTar entry.
                return zone.id;
            }
        }

        // No zone contains the point, including when the zone list is empty.
        return null;
    }

    private static Integer detectZoneByLocationAlternativeImplementation(QueryCityResponse pmdCityResponse, Location location) {
        // Keeps degrees as doubles; no micro-degree conversion on this path.
        LatLng markerPosition = new LatLng(location.getLatitude(), location.getLongitude());

        for (QueryCityResponse.ZoneGis.Zone zone : pmdCityResponse.zoneGIS.zones) {
            List<QueryCityResponse.ZoneGis.ServerGeoPoint> zoneServerPoints = zone.points;

            if (zoneServerPoints == null) continue;

            // Unlike the classic path, this tests zone.points directly, so the closing point may
            // be appended to the response's own lists.
            if (GeomUtils.isPointInPolygonAlternativeImplementation(zoneServerPoints, markerPosition)) {
                QueryCityResponse.Zone filteredZone = pmdCityResponse.zoneTar.getZoneById(zone.id);
                if (filteredZone != null) {
                    List<QueryCityResponse.Zone> subzones = filteredZone.getSubzones();
                    if (subzones != null) {
                        for (QueryCityResponse.Zone subzone : subzones) {
                            QueryCityResponse.ZoneGis.Zone filteredSubzone = pmdCityResponse.zoneGIS.getZoneById(subzone.getId());
                            if (filteredSubzone == null || filteredSubzone.points == null) continue;
                            List<QueryCityResponse.ZoneGis.ServerGeoPoint> subzoneServerPoints = filteredSubzone.points;
                            if (GeomUtils.isPointInPolygonAlternativeImplementation(subzoneServerPoints, markerPosition)) {
                                return subzone.getId();
                            }
                        }
                    }
                } else {
                    pmdCityResponse.zoneTar.getSubZoneById(zone.id);
                }

                return zone.id;
            }
        }

        return null;
    }

    private static GeoPoint getGeoPointFromLocation(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        LatLng latLng = new LatLng(latitude, longitude);

        return toGeoPoint(latLng);
    }

    private static GeoPoint toGeoPoint(LatLng latLng) {
        return toGeoPoint(latLng.latitude, latLng.longitude);
    }

    private static GeoPoint toGeoPoint(double latitude, double longitude) {
        return new GeoPoint(
                (int) (latitude * 1E6),
                (int) (longitude * 1E6)
        );
    }

    private static void logDetectedZone(int zone) {
        Log.i(TAG, "Marker is in zone/subzone " + Integer.toString(zone));
    }
}

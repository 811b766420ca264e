/*
 * Maps the server's city answer through Gson: a result code, a favourite zone, per-city option
 * flags, tariffs, a tree of tariff zones (ZoneTar) and zone polygons (ZoneGis). The helper methods
 * resolve zones by id in the ZoneTar tree. They narrow that tree to the zones a user can pick by
 * collapsing single-child chains. They map a device location to a zone by finding the ZoneGis
 * polygon that contains it, then looking that polygon's id up in ZoneTar. The two
 * getCityOptsDefaults overloads supply fallback option values. getZones and getSelectableZones
 * read zoneTar without a guard, so they need it to be present.
 */
package com.telvero.privatelib.api;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.util.GeomUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QueryCityResponse {

    /**
     * These four fallbacks are public static but not final, so any code can reassign them. Both
     * getCityOptsDefaults overloads read whatever value they hold at call time.
     */
    public static int PARK_ANTIGUITY = 20000;
    public static int PARK_ACURRACY_GREEN = 10;
    public static int PARK_ACCURACY_ORANGE = 25;
    public static int PARK_ACCURACY_RED = 100;

    @SerializedName("r")
    public int result;

    /**
     * This is a boxed Integer, so it stays null when the key is absent instead of defaulting to 0.
     */
    @SerializedName("favzone")
    public Integer favoriteLocation;

    @SerializedName("CityOpt")
    public CityOpt cityOpt;

    /**
     * May be null. getCityTariffs and getTariffById then return null instead of throwing.
     */
    @SerializedName("InfoTAR")
    public QueryParkingTariffsResponse.Tariffs infoTar;

    @SerializedName("ZoneTar")
    public ZoneTar zoneTar;

    /**
     * Polygon ids here are not zones in themselves. getZoneByLocation turns them into Zone objects
     * through zoneTar, so a polygon whose id is missing from zoneTar resolves to null.
     */
    @SerializedName("ZoneGIS")
    public ZoneGis zoneGIS;

    /**
     * A tariff zone that can hold its own subzones, which makes the type recursive. The ZoneTar
     * lookups, however, search only the top level and one level below it.
     */
    public static class Zone implements Serializable {

        @SerializedName("id")
        private int id;

        @SerializedName("lit")
        private int numberOfLiteral;

        @SerializedName("desc")
        private String zoneDescription;

        @SerializedName("colour")
        private String zoneColour;

        @SerializedName("numdesc")
        private String numberDescription;

        @SerializedName("subzone")
        private List<Zone> subzones;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getNumberOfLiteral() {
            return numberOfLiteral;
        }

        public void setNumberOfLiteral(int numberOfLiteral) {
            this.numberOfLiteral = numberOfLiteral;
        }

        public String getZoneDescription() {
            return zoneDescription;
        }

        public void setZoneDescription(String zoneDescription) {
            this.zoneDescription = zoneDescription;
        }

        public List<Zone> getSubzones() {
            return subzones;
        }

        public void setSubzones(List<Zone> subzones) {
            this.subzones = subzones;
        }

        public String getNumberDescription() {
            return this.numberDescription;
        }

        public String getZoneColour() {
            return this.zoneColour;
        }

        /**
         * Joins the id and description with " - ". For example, id 3 with description "Centro"
         * gives "3 - Centro", and a null description gives "3 - null".
         */
        public String getZoneFullDescription() {
            return Integer.toString(getId()) + " - " + getZoneDescription();
        }
    }

    /**
     * This is a non-static inner class, so the instance method getCityOptsDefaults can create one
     * directly. The static overload can only adjust an instance it is given. Most int fields hold
     * small flag or count values: the defaults method assigns them 0, 1, 2 or 4.
     */
    public class CityOpt {

        @SerializedName("parken")
        public int parken;

        @SerializedName("tollen")
        public int tollEnabled;

        @SerializedName("leaven")
        public int leaven;

        @SerializedName("ticken")
        public int ticken;

        @SerializedName("rechen")
        public int rechen;

        @SerializedName("moren")
        public int moren;

        @SerializedName("curopen")
        public int curopen;

        @SerializedName("hisopen")
        public int hisopen;

        @SerializedName("ocupen")
        public int ocupen;

        @SerializedName("backen")
        public int backen;

        @SerializedName("parkpbpen")
        public int parkpbpen;

        @SerializedName("parkpblist")
        public int parkpblist;

        @SerializedName("parkbyspaceen")
        public int parkbyspaceen;

        @SerializedName("parkbyzasen")
        public int parkbyzasen;

        @SerializedName("parkbyqren")
        public int parkbyqren;

        @SerializedName("parkbymapen")
        public int parkbymapen;

        @SerializedName("parkbyspformen")
        public int parkbyspformen;

        /**
         * Unlike the int flags around it, this is a string. The defaults method sets it to "1".
         */
        @SerializedName("parkbyspform")
        public String parkbyspform;

        @SerializedName("parkbyzaszoneman")
        public int parkbyzaszoneman;

        @SerializedName("parkbyzassectorman")
        public int parkbyzassectorman;

        @SerializedName("parkbyzascrit")
        public int parkbyzascrit;

        @SerializedName("parkbyqrforman")
        public int parkbyqrforman;

        @SerializedName("parkbyqrform")
        public String parkbyqrform;

        @SerializedName("parkmultarifnum")
        public int parkmultarifnum;

        @SerializedName("ticknumen")
        public int ticknumen;

        @SerializedName("tickqren")
        public int tickqren;

        @SerializedName("rechqren")
        public int rechqren;

        @SerializedName("rechcoen")
        public int rechcoen;

        @SerializedName("rechdefen")
        public int rechdefen;

        @SerializedName("rechspoten")
        public int rechspoten;

        @SerializedName("rechpagen")
        public int rechpagen;

        /**
         * Many recharge-related fields share this wrapper type, whose JSON object keeps the number
         * list under the key "value".
         */
        @SerializedName("rechdefvalues")
        public RechargeDefaultValues rechdefvalues;

        @SerializedName("rechoxxo")
        public int rechoxxoen;

        @SerializedName("rechOxxo")
        public RechargeDefaultValues rechOxxo;

        @SerializedName("rechOxxo_barcode")
        public StringValues rechOxxo_barcode;

        @SerializedName("subscription_type")
        public GetSubPayOptionsResponse.SubscriptionType subscriptionType;

        @SerializedName("parkbycurrentlocen")
        public int parkByCurrentLocationEnabled;

        @SerializedName("parkbyfavlocen")
        public int parkByFavoriteLocationEnabled;

        @SerializedName("isGPSForParkingMandatory")
        public int isGPSForParkingMandatory;

        @SerializedName("GPSParktimeout")
        public int GPSParktimeout;

        @SerializedName("rechtransf")
        public int rechtransf;

        @SerializedName("tickqrformat")
        public int tickqrformat;

        @SerializedName("rechqrformat")
        public int rechqrformat;

        @SerializedName("rechsponen")
        public int rechsponen;

        @SerializedName("offstparkentryen")
        public int offstparkentryen;

        @SerializedName("offstparkexiten")
        public int offstparkexiten;

        @SerializedName("offstparkoccup")
        public int offstparkoccup;

        @SerializedName("rechmodif")
        public int rechmodif;

        @SerializedName("allownopaymethod")
        public int allownopaymethod;

        @SerializedName("parkzoneqrformat")
        public int parkzoneqrformat;

        @SerializedName("tollcomparequantity")
        public int tollCompareQuantity;

        @SerializedName("tollpaymode")
        public int tollPayMode;

        // General
        @SerializedName("ConfigMenu")
        public String mainMenuAsJson;

        /**
         * Boxed, so it stays null when absent. The defaults method never sets it.
         */
        @SerializedName("layout")
        public Integer layout;

        @SerializedName("allowchangesubscriptiontype")
        public int allowChangeSubscriptionType;

        @SerializedName("rechpaypal")
        public int rechpaypal;

        @SerializedName("rechOxxo_base")
        public CityOpt.RechargeDefaultValues rechOxxo_base;

        @SerializedName("rechOxxo_vat")
        public CityOpt.RechargeDefaultValues rechOxxo_vat;

        @SerializedName("rechOxxo_fee")
        public CityOpt.RechargeDefaultValues rechOxxo_fee;

        @SerializedName("rechOxxo_subtotal")
        public CityOpt.RechargeDefaultValues rechOxxo_subtotal;

        @SerializedName("rechPayPal")
        public CityOpt.RechargeDefaultValues rechPayPal;

        @SerializedName("rechPayPal_base")
        public CityOpt.RechargeDefaultValues rechPaypal_base;

        @SerializedName("rechPayPal_vat")
        public CityOpt.RechargeDefaultValues rechPayPal_vat;

        @SerializedName("rechPayPal_fee")
        public CityOpt.RechargeDefaultValues rechPayPal_fee;

        @SerializedName("transferbalancevalues")
        public CityOpt.RechargeDefaultValues transferMoneyValues;

        @SerializedName("rechusersettings")
        public RechargeSettings rechargeSettings;

        @SerializedName("rechchangepay")
        public RechargeDefaultValues rechchangepay;

        @SerializedName("rechchangepay_base")
        public RechargeDefaultValues rechchangepay_base;

        @SerializedName("rechchangepay_vat")
        public RechargeDefaultValues rechchangepay_vat;

        @SerializedName("rechchangepay_fee")
        public RechargeDefaultValues rechchangepay_fee;

        @SerializedName("rechchangepay_servfee")
        public RechargeDefaultValues rechchangepay_servfee;

        @SerializedName("rechchangepay_ccfee")
        public RechargeDefaultValues rechchangepay_ccfee;

        @SerializedName("parking_warning_minutes")
        public ParkingWarningMinutes parkingWarningMinutes;

        @SerializedName("parkbycurrentlocaccuracygreen")
        public int parkByCurrentLocationAccuracyGreen;

        @SerializedName("parkbycurrentlocaccuracyora")
        public int parkByCurrentLocationAccuracyOrange;

        @SerializedName("parkbycurrentlocaccuracyred")
        public int parkByCurrentLocationAccuracyRed;

        @SerializedName("parkbycurrentlocant")
        public int parkByCurrentLocationAntiguity;

        @SerializedName("rechdefvaluePT")
        public int rechDefValuePayByTransaction;

        @SerializedName("rechdefvalues_base")
        public RechargeDefaultValues rechdefvalues_base;

        @SerializedName("rechdefvalues_vat")
        public RechargeDefaultValues rechdefvalues_vat;

        @SerializedName("rechdefvalues_fee")
        public RechargeDefaultValues rechdefvalues_fee;

        @SerializedName("per_transaction_minimum_charge_amount")
        public int perTransactionMinimumChargeAmount;

        @SerializedName("per_transaction_minimum_charge_currency")
        public String perTransactionMinimumChargeCurrency;

        /**
         * Wraps a list of integers that the JSON nests under "value" rather than sending as a bare
         * array.
         */
        public class RechargeDefaultValues {
            @SerializedName("value")
            public List<Integer> values;
        }

        /**
         * The string counterpart of RechargeDefaultValues, using the same "value" key.
         */
        public class StringValues {
            @SerializedName("value")
            public List<String> values;
        }

        /**
         * Every field is boxed, so any setting the server leaves out stays null rather than 0.
         * Callers must check for null before unboxing.
         */
        public class RechargeSettings {

            @SerializedName("rechdefvalue")
            public Integer rechdefvalue;

            @SerializedName("rechdefvalue_base")
            public Integer rechdefvalue_base;

            @SerializedName("rechdefvalue_fee")
            public Integer rechdefvalue_fee;

            @SerializedName("rechdefvalue_vat")
            public Integer rechdefvalue_vat;

            @SerializedName("val_autbelow")
            public Integer val_autbelow;

            @SerializedName("val_autamo")
            public Integer val_autamo;
        }

        /**
         * The choices arrive two levels deep, as values.value. The default is a separate string,
         * and nothing here checks that it appears among the choices.
         */
        public class ParkingWarningMinutes {
            @SerializedName("values")
            public ParkingWarningMinutesValues values;

            @SerializedName("default")
            public String defaultValue;
        }

        public class ParkingWarningMinutesValues {
            @SerializedName("value")
            public List<String> values;
        }
    }

    /**
     * This Zone is a different type from the outer QueryCityResponse.Zone. It holds only an id and
     * a polygon, and its JSON keys use the "@" prefix.
     */
    public class ZoneGis {

        @SerializedName("zone")
        public List<Zone> zones;

        /**
         * A linear scan that returns the first polygon whose id matches. It returns null when the
         * list is missing or nothing matches.
         */
        public Zone getZoneById(int id) {
            if (zones == null) return null;
            for (Zone zone : zones) {
                if (zone.id == id) return zone;
            }
            return null;
        }

        public class Zone {
            @SerializedName("@id")
            public int id;

            @SerializedName("pos")
            public List<ServerGeoPoint> points;
        }

        public class ServerGeoPoint {
            @SerializedName("@ord")
            public int ord;

            @SerializedName("@lat")
            public double latitude;

            @SerializedName("@lon")
            public double longitude;
        }
    }

    public class ZoneTar {

        @SerializedName("zone")
        private List<Zone> zones;

        public List<Zone> getZones() {
            return zones;
        }

        /**
         * Searches top-level zones only. A subzone id returns null here, so getSubZoneById or
         * getZone is needed for those.
         */
        public Zone getZoneById(int id) {
            if (zones == null) return null;
            for (Zone z : zones) {
                if (z.getId() == id) return z;
            }
            return null;
        }

        /**
         * Looks exactly one level down and returns the first match in list order. Zones nested two
         * or more levels deep are never reached.
         */
        public Zone getSubZoneById(int id) {
            if (zones == null) return null;
            for (Zone z : zones) {
                if (z.subzones != null) {
                    for (Zone sub : z.subzones) {
                        if (sub.getId() == id) return sub;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the top-level parent rather than the match itself. With zones [A(id 1, subzones
         * [B(id 5)])], both id 1 and id 5 return A. Each parent's own id is checked before its
         * subzones, and parents are visited in list order, so the first hit wins.
         */
        public Zone getZoneBySubzoneId(int id) {
            if (zones == null) return null;
            for (Zone z : zones) {
                if (z.getId() == id) return z;
                if (z.subzones != null) {
                    for (Zone sub : z.subzones) {
                        if (sub.getId() == id) return z;
                    }
                }
            }
            return null;
        }

        /**
         * The Integer is unboxed for both lookups, so a null id throws NullPointerException. A
         * top-level match is preferred over a subzone with the same id.
         */
        public Zone getZone(Integer optionalId) {
            Zone z = getZoneById(optionalId);
            if (z == null) z = getSubZoneById(optionalId);
            return z;
        }
    }

    /**
     * Returns null when no tariff block came back, so callers must tell "no data" apart from an
     * empty list.
     */
    public List<QueryParkingTariffsResponse.Tariff> getCityTariffs() {
        if (infoTar != null) {
            return infoTar.tariffsList;
        }
        return null;
    }

    public QueryParkingTariffsResponse.Tariff getTariffById(int id) {
        if (infoTar != null) {
            return infoTar.getTariffById(id);
        }
        return null;
    }

    /**
     * Does the same as ZoneTar.getZone but first guards against a missing zoneTar. The id is still
     * unboxed, so it must be non-null.
     */
    public Zone getZoneOrSubzoneById(Integer id) {
        if (zoneTar != null) {
            Zone z = zoneTar.getZoneById(id);
            if (z == null) z = zoneTar.getSubZoneById(id);
            return z;
        }
        return null;
    }

    /**
     * Reads zoneTar with no null check, so it throws NullPointerException when the response
     * carried no ZoneTar. It can reach the private zones field directly because ZoneTar is nested
     * in this class.
     */
    public List<Zone> getZones() {
        return zoneTar.zones;
    }

    /**
     * With more than one top-level zone, the list itself is returned. With exactly one, that zone
     * is expanded through its single-child chain. A missing or empty list gives an empty new list.
     */
    public List<Zone> getSelectableZones() {
        // Dereferences zoneTar unguarded, like getZones. With more than one top-level zone it
        // returns the same list object, not a copy.
        if (zoneTar.zones!=null && zoneTar.zones.size()>0) {
            if (zoneTar.zones.size()>1) {
                return zoneTar.zones;
            } else {
                return getSelectableZones(zoneTar.zones.get(0));
            }
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Follows single-child chains down to the first level that branches. For example, A with
     * subzones [B], where B has subzones [C, D], returns [C, D]. A leaf, meaning subzones that are
     * null or empty, returns a new one-element list holding that zone. A null zone returns an
     * empty list. Recursion depth equals the length of the single-child chain.
     */
    public List<Zone> getSelectableZones(Zone zone) {
        if (zone != null && zone.getSubzones()!=null) {
            if (zone.getSubzones().size()>0) {
                if (zone.getSubzones().size() > 1) {
                    // Returns the zone's own subzone list, not a copy, so changing the result
                    // changes the response data.
                    return zone.getSubzones();
                } else {
                    return getSelectableZones(zone.getSubzones().get(0));
                }
            } else {
                // An empty subzone list is treated as a leaf, the same as a null list in the next
                // branch.
                List<Zone> zones = new ArrayList<>();
                zones.add(zone);
                return zones;
            }
        } else if (zone != null && zone.getSubzones()==null) {
            List<Zone> zones = new ArrayList<>();
            zones.add(zone);
            return zones;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * The coordinates are multiplied by 1,000,000 and truncated toward zero before the polygon
     * test. For example, 40.4167758 becomes 40416775. The first polygon that contains the point
     * wins, and its id is resolved as a zone or subzone. A null location, or no containing
     * polygon, or no polygon data, gives null.
     */
    public Zone getZoneByLocation(android.location.Location location) {
        if (location != null && getZoneGIS() != null && getZoneGIS().zones != null) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            // The LatLng is built once and reused to test each polygon in turn.
            LatLng loc = new LatLng(lat, lng);
            for (ZoneGis.Zone zone : getZoneGIS().zones) {
                // Polygons with no point list are skipped rather than tested.
                if (zone.points != null && GeomUtils.isPointInPolygon(zone.points, loc)) {
                    // Returns at the first containing polygon even when its id does not resolve in
                    // zoneTar. Any later polygons that also contain the point are never tried, so
                    // the result can be null despite a match.
                    return getZoneOrSubzoneById(zone.id);
                }
            }
        }
        return null;
    }

    public ZoneGis getZoneGIS() {
        return zoneGIS;
    }

    /**
     * Changes the given instance in place and returns that same instance. Only the three accuracy
     * thresholds and the antiguity value are touched. An exact 0 is replaced, so a green accuracy
     * of 0 becomes 10, while 7, or any negative value, is kept. A null argument throws
     * NullPointerException.
     */
    public static CityOpt getCityOptsDefaults(CityOpt result) {
        // Unset (zero) location values fall back to the defaults
        result.parkByCurrentLocationAccuracyGreen =
                result.parkByCurrentLocationAccuracyGreen == 0 ?
                        QueryCityResponse.PARK_ACURRACY_GREEN :
                        result.parkByCurrentLocationAccuracyGreen;
        result.parkByCurrentLocationAccuracyOrange =
                result.parkByCurrentLocationAccuracyOrange == 0 ?
                        QueryCityResponse.PARK_ACCURACY_ORANGE :
                        result.parkByCurrentLocationAccuracyOrange;
        result.parkByCurrentLocationAccuracyRed =
                result.parkByCurrentLocationAccuracyRed == 0 ?
                        QueryCityResponse.PARK_ACCURACY_RED :
                        result.parkByCurrentLocationAccuracyRed;
        // An antiguity of 0 becomes 20000. Any other value the server sent is kept.
        result.parkByCurrentLocationAntiguity =
                result.parkByCurrentLocationAntiguity == 0 ?
                        QueryCityResponse.PARK_ANTIGUITY :
                        result.parkByCurrentLocationAntiguity;
        return result;
    }

    /**
     * Builds a new CityOpt filled with fixed values. Fields not assigned here keep Java defaults:
     * 0 for ints, null for objects. These include tollPayMode, rechoxxoen, subscriptionType,
     * mainMenuAsJson, layout and all of the recharge value wrappers.
     */
    public CityOpt getCityOptsDefaults() {
        CityOpt result = new CityOpt();

        result.parken = 1;
        result.leaven = 0;
        result.ticken = 1;
        result.rechen = 1;
        result.moren = 0;

        result.curopen = 0;
        result.hisopen = 0;
        result.ocupen = 0;
        result.backen = 0;

        result.parkpbpen = 1;
        result.parkpblist = 4;

        result.parkbyspaceen = 1;
        result.parkbyzasen = 1;
        result.parkbyqren = 0;
        result.parkbymapen = 0;
        result.parkbyspformen = 0;
        // Both form fields default to the string "1", not to an int flag.
        result.parkbyspform = "1";
        result.parkbyzaszoneman = 0;
        result.parkbyzassectorman = 1;
        result.parkbyzascrit = 1;
        result.parkbyqrforman = 0;
        result.parkbyqrform = "1";

        result.parkmultarifnum = 2;

        result.ticknumen = 1;
        result.tickqren = 1;
        result.rechqren = 1;
        result.rechcoen = 1;
        result.rechdefen = 1;
        result.rechpagen = 1;
        result.rechspoten = 1;

        // Left null, so anything reading recharge default values must handle the missing list.
        result.rechdefvalues = null;

        result.parkByCurrentLocationEnabled = 0;
        result.parkByFavoriteLocationEnabled = 0;

        result.tollEnabled = 0;

        result.parkByCurrentLocationEnabled = 0;
        result.parkByFavoriteLocationEnabled = 0;

        result.isGPSForParkingMandatory = 0;

        result.rechpaypal = 0;

        // These match the fallbacks in the static overload, so passing this result through that
        // overload changes nothing.
        result.parkByCurrentLocationAntiguity = QueryCityResponse.PARK_ANTIGUITY;
        result.parkByCurrentLocationAccuracyRed = QueryCityResponse.PARK_ACCURACY_RED;
        result.parkByCurrentLocationAccuracyOrange = QueryCityResponse.PARK_ACCURACY_ORANGE;
        result.parkByCurrentLocationAccuracyGreen = QueryCityResponse.PARK_ACURRACY_GREEN;

        result.rechDefValuePayByTransaction = 0;

        return result;
    }

}

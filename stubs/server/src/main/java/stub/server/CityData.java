/*
 * Stand-in for the parking operator's web service (not the real service): the city data file
 * (stub/server/city.json) as the stand-in server reads it, with what is derived from it: tariff
 * prices, street-section polygons on the map grid, the map-data package and street geocoding.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CityData {

    /** Half the width of a street section's polygon, in degrees. */
    private static final double SECTION_HALF_WIDTH = 0.00012;

    public City city;
    public List<Zone> zones;
    public List<Tariff> tariffs;
    public List<Street> streets;
    public List<Section> sections;
    public List<Fine> fines;
    public List<User> users;
    public List<MeterTicket> meterTickets = new ArrayList<>();

    public static class City {
        public int id, countryCode, mapVersion, gridRows, gridColumns, serviceFee, vatPercent, layout, quoteMinutes;
        public String name, currency, legalTermsVersion, legalTerms, minAppVersion, latestAppVersion, marketUrl, marketMessage;
        public String[] occupationColours;
        public int[] occupationLevels;
        /** The city's time zone (none: this machine's); its clock gives the city time the answers carry. */
        public String timeZone;
        /** The city option that makes location services mandatory for the app. */
        public boolean gpsMandatory;
        /** Payment-gateway keys as login hands them out; values of keys ending in "_url" are paths under the server. */
        public JsonObject gateway, paymentMethods, options;
    }

    public static class Zone {
        public int id;
        public String desc, numdesc, colour;
        public double[][] polygon;
        /** Sectors inside the zone, each with its own polygon; null when it has none. */
        public List<Zone> subzones;
    }

    public static class Tariff {
        public int id, min, step, max;
        public String desc, sel;
        public List<Integer> zones;
        public boolean refundable;
        public List<Rule> rules;

        /** Price of the first minutes: each started block costs the price of the rule it starts in. */
        public int cost(int minutes) {
            int total = 0, pos = 0;
            for (Rule rule : rules) {
                for (; pos < Math.min(minutes, rule.until); pos += rule.block) {
                    total += rule.price;
                }
            }
            return total;
        }
    }

    public static class Rule {
        public int until, block, price;
    }

    public static class Street {
        public int id, numbers;
        public String name;
        public double[] from, to;

        double[] at(double fraction) {
            return new double[]{from[0] + (to[0] - from[0]) * fraction, from[1] + (to[1] - from[1]) * fraction};
        }
    }

    public static class Section {
        public int id, street, zone, capacity;
        public double from, to;
        public List<Integer> tariffs;
        /** Tariffs the time-steps answer offers beside the asked one (null: none). */
        public List<Integer> additionals;

        public boolean offers(int tariff) {
            return tariffs.contains(tariff) || additionals != null && additionals.contains(tariff);
        }
    }

    public static class Fine {
        public String number, plate, type, description, zone, sector, enforcuser;
        public int amount, issuedHoursAgo, payDays;
        public boolean payable, paid;
    }

    /** A parking paid elsewhere, at a parking meter; the app can't extend it. */
    public static class MeterTicket {
        public String plate;
        public int startedMinutesAgo, minutes;
    }

    public static class User {
        public String email, password, phone, ccpan, coname, coaddr, coaddrno, coaddrpcode, coaddrcity, coaddrvat;
        public String legalTermsAccepted, signupGuid;
        public int ccode, subscriptionType, paymeth, balance, timeBalance;
        public List<String> plates = new ArrayList<>();
    }

    public static CityData load(Reader reader) {
        return new Gson().fromJson(reader, CityData.class);
    }

    public static CityData loadDefault() {
        try (Reader reader = new InputStreamReader(CityData.class.getResourceAsStream("city.json"), StandardCharsets.UTF_8)) {
            return load(reader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The zone or subzone with that id. */
    public Zone zone(int id) {
        for (Zone zone : zones) {
            if (zone.id == id) return zone;
            if (zone.subzones != null) for (Zone subzone : zone.subzones) if (subzone.id == id) return subzone;
        }
        return null;
    }

    public Tariff tariff(int id) {
        for (Tariff tariff : tariffs) if (tariff.id == id) return tariff;
        return null;
    }

    public Street street(int id) {
        for (Street street : streets) if (street.id == id) return street;
        return null;
    }

    public Section section(int id) {
        for (Section section : sections) if (section.id == id) return section;
        return null;
    }

    /** The grid covers the zones' extent: {minLat, minLon, maxLat, maxLon}. */
    private double[] bounds() {
        double[] b = {90, 180, -90, -180};
        for (Zone zone : zones) {
            for (double[] p : zone.polygon) {
                b[0] = Math.min(b[0], p[0]); b[1] = Math.min(b[1], p[1]);
                b[2] = Math.max(b[2], p[0]); b[3] = Math.max(b[3], p[1]);
            }
        }
        return b;
    }

    /** Corners of grid cell (line, column), both counted from 1, south-west first. */
    private double[][] cell(int line, int column) {
        double[] b = bounds();
        double h = (b[2] - b[0]) / city.gridRows, w = (b[3] - b[1]) / city.gridColumns;
        double lat = b[0] + (line - 1) * h, lon = b[1] + (column - 1) * w;
        return new double[][]{{lat, lon}, {lat + h, lon}, {lat + h, lon + w}, {lat, lon + w}};
    }

    /** The grid cell holding a section's middle point. */
    private int gridId(Section section) {
        double[] mid = street(section.street).at((section.from + section.to) / 2);
        double[] b = bounds();
        int line = (int) Math.min(city.gridRows - 1, Math.floor((mid[0] - b[0]) / ((b[2] - b[0]) / city.gridRows)));
        int column = (int) Math.min(city.gridColumns - 1, Math.floor((mid[1] - b[1]) / ((b[3] - b[1]) / city.gridColumns)));
        return line * city.gridColumns + column + 1;
    }

    /** A thin rectangle around the section's stretch of its street. */
    private double[][] sectionPolygon(Section section) {
        Street street = street(section.street);
        double[] a = street.at(section.from), c = street.at(section.to);
        double len = Math.hypot(c[0] - a[0], c[1] - a[1]);
        double nLat = -(c[1] - a[1]) / len * SECTION_HALF_WIDTH, nLon = (c[0] - a[0]) / len * SECTION_HALF_WIDTH;
        return new double[][]{{a[0] + nLat, a[1] + nLon}, {c[0] + nLat, c[1] + nLon}, {c[0] - nLat, c[1] - nLon}, {a[0] - nLat, a[1] - nLon}};
    }

    private static double round(double degrees) {
        return Math.round(degrees * 1e6) / 1e6;
    }

    /** The map-data package: version.txt and the ';'-separated files the app's map DAOs read. */
    public byte[] mapPackage() throws IOException {
        StringBuilder streetsTxt = new StringBuilder(), grid = new StringBuilder(), gridGeometry = new StringBuilder();
        StringBuilder geometry = new StringBuilder(), sectionTariffs = new StringBuilder();
        for (Street street : streets) {
            streetsTxt.append(street.id).append(';').append(street.id).append(';').append(street.name).append('\n');
        }
        for (int line = 1; line <= city.gridRows; line++) {
            for (int column = 1; column <= city.gridColumns; column++) {
                int id = (line - 1) * city.gridColumns + column;
                grid.append(id).append(';').append((char) ('A' + line - 1)).append(column).append(';').append(line).append(';')
                        .append(column).append(';').append(city.gridRows).append(';').append(city.gridColumns).append('\n');
                for (double[] p : cell(line, column)) {
                    gridGeometry.append(id).append(";1;").append(round(p[0])).append(';').append(round(p[1])).append('\n');
                }
            }
        }
        for (Section section : sections) {
            String colour = zone(section.zone).colour.replace("#", "");
            for (double[] p : sectionPolygon(section)) {
                geometry.append(gridId(section)).append(';').append(section.id).append(';').append(colour).append(";1;").append(round(p[0]))
                        .append(';').append(round(p[1])).append(';').append(section.zone).append(';').append(street(section.street).name).append('\n');
            }
            for (int tariff : section.tariffs) {
                sectionTariffs.append(section.id).append(';').append(tariff).append('\n');
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String[][] files = {{"version.txt", city.mapVersion + "\n"}, {"streets.txt", streetsTxt.toString()}, {"grid.txt", grid.toString()},
                    {"gridgeometry.txt", gridGeometry.toString()}, {"streetssections.txt", geometry.toString()},
                    {"streetssectionstariff.txt", sectionTariffs.toString()}};
            for (String[] file : files) {
                zip.putNextEntry(new ZipEntry(file[0]));
                zip.write(file[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Geocodes "street[,number][,town]": the point of that number along the street (numbers run
     * evenly from its start to its end; no number gives the middle), or null when the street or
     * the number is unknown.
     */
    public double[] geocode(String address) {
        String[] parts = address == null ? new String[0] : address.split(",");
        for (Street street : streets) {
            if (parts.length > 0 && street.name.equalsIgnoreCase(parts[0].trim())) {
                if (parts.length < 2 || !parts[1].trim().matches("\\d+")) return street.at(0.5);
                int number = Integer.parseInt(parts[1].trim());
                if (number < 1 || number > street.numbers) return null;
                return street.at(street.numbers == 1 ? 0.5 : (number - 1) / (double) (street.numbers - 1));
            }
        }
        return null;
    }

    /** True when the point lies inside the zone's polygon (ray casting). */
    public static boolean inside(Zone zone, double lat, double lon) {
        boolean in = false;
        double[][] p = zone.polygon;
        for (int i = 0, j = p.length - 1; i < p.length; j = i++) {
            if ((p[i][0] > lat) != (p[j][0] > lat) && lon < (p[j][1] - p[i][1]) * (lat - p[i][0]) / (p[j][0] - p[i][0]) + p[i][1]) {
                in = !in;
            }
        }
        return in;
    }
}

/*
 * Stand-in for the parking operator's web service (not the real service): the endpoints and the
 * state behind them. Users, sessions, plates, balances, parkings, operations, fines and user
 * messages live in memory, loaded from the city data file; every answer is computed from the
 * request and that state. ParkingServer carries the calls over HTTP.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stub.server.CityData.Fine;
import stub.server.CityData.MeterTicket;
import stub.server.CityData.Section;
import stub.server.CityData.Tariff;
import stub.server.CityData.User;
import stub.server.CityData.Zone;

public class ParkingService {

    static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("HHmmssddMMyy");
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final Gson GSON = new Gson();
    /** Calls answered without a session: sign-in, the city list and the sign-up steps. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("QueryLoginJSON", "GetListOfCitiesJSON",
            "ForgetPasswordJSON", "GetSubPayOptionsJSON", "ConfirmUserDataJSON", "GetUserAmountCurrencyJSON", "ModifyCCDataNewUserJSON"));

    static class Parking {
        User user;
        String plate, section;
        int zone, tariff, paid;
        LocalDateTime start, end;
    }

    static class Operation {
        int id, ot, t, q, fee, vat;
        User user;
        Parking parking;
        String plate, zone, tariff, fine;
        LocalDateTime date, begin, end, previousEnd;
    }

    public final CityData data;
    /** The card payment gateways' pages; tests switch them to approve. */
    public final PaymentGateway gateway;
    /** Set by ParkingServer when it starts; every URL handed to the app lies under it. */
    String baseUrl = "";
    /** The HTTPS base URL, where eKashu's token URL points. */
    String secureUrl = "";
    private final LocalDateTime loaded = LocalDateTime.now().withNano(0);
    private final Map<String, User> sessions = new HashMap<>();
    private final List<Parking> parkings = new ArrayList<>();
    private final List<Operation> operations = new ArrayList<>();
    private final Set<String> hidden = new HashSet<>();
    private final Set<String> readMessages = new HashSet<>();
    /** Time of each user's last price quote per plate or fine; a confirmation needs a fresh one. */
    private final Map<String, Long> quotes = new HashMap<>();
    private int nextOperationId = 1001;

    public ParkingService(CityData data) {
        this.data = data;
        this.gateway = new PaymentGateway(data);
    }

    /** Answers one envelope call (the ipark_out object), or null for an unknown call name. */
    public synchronized JsonObject call(String name, JsonObject in) {
        User user = sessions.get(str(in, "SessionID"));
        if (user != null && !user.email.equalsIgnoreCase(String.valueOf(str(in, "u")))) user = null;
        if (!OPEN.contains(name) && user == null) return obj("r", -27);
        switch (name) {
            case "QueryLoginJSON": return login(in);
            case "GetListOfCitiesJSON": return cities(in);
            case "QueryCityJSON": return city(user, in);
            case "UpdateInfoQueryJSON": return with(userInfo(user, str(in, "SessionID")), "r", 1);
            case "QueryParkingTariffsJSON": return tariffs(in);
            case "QueryParkingOperationWithTimeStepsJSON": return timeSteps(user, in);
            case "ConfirmParkingOperationJSON": return confirmParking(user, in);
            case "QueryUnParkingOperationJSON": return unparkingQuery(user, in);
            case "ConfirmUnParkingOperationJSON": return confirmUnparking(user, in);
            case "QueryFinePaymentQuantityJSON": return fineQuery(user, in);
            case "ConfirmFinePaymentJSON": return payFine(user, in);
            case "QueryOperationListJSON": return operationList(user, in);
            case "HideOperationFromOperationListJSON": return hide(user, in);
            case "AddLicensePlateJSON": return addPlate(user, in);
            case "DeleteLicensePlateJSON": return obj("r", user.plates.remove(str(in, "license")) ? 1 : -56);
            case "QueryStreetSectionsOccupationJSON": return occupation(in);
            case "ForgetPasswordJSON": return obj("r", findUser(str(in, "email")) != null ? 1 : -26);
            case "GetSubPayOptionsJSON": return gateway(subPayOptions());
            case "ConfirmUserDataJSON": return signUp(in);
            case "GetUserAmountCurrencyJSON": return amountCurrency(user != null ? user : findUser(str(in, "u")), in);
            case "ModifyCCDataNewUserJSON": return newUserCard(in);
            case "ModifyCCDataJSON": return card(user, in);
            case "ModifyPhoneJSON": return modifyPhone(user, in);
            case "ModifyEmailJSON": return modifyEmail(user, in);
            case "ModifyPasswordJSON": return modifyPassword(user, in);
            case "ModifyBillingInfoJSON": return modifyBilling(user, in);
            case "GetUserInfoJSON": return with(billing(user), "r", 1);
            case "DeleteUserJSON": return deleteUser(user);
            default: return null;
        }
    }

    // ---- sign-in, city and user data

    private JsonObject login(JsonObject in) {
        Integer cityId = in.has("cityID") && !in.get("cityID").isJsonNull() ? in.get("cityID").getAsInt() : null;
        if (cityId != null && cityId != data.city.id) return obj("r", -25, "cities", citiesList());
        User user = findUser(str(in, "u"));
        if (user == null || !user.password.equals(str(in, "pasw"))) return obj("r", -11);
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user);
        String version = str(in, "appvers");
        int r = older(version, data.city.minAppVersion) ? -42 : older(version, data.city.latestAppVersion) ? -43 : 1;
        JsonObject out = gateway(with(userInfo(user, session), "r", r));
        if (r != 1) {
            with(out, "urlmarket", data.city.marketUrl, "urlmarketvers", data.city.latestAppVersion,
                    "urlmarketmsg", obj("msg", Collections.singletonList(data.city.marketMessage)));
        }
        return out;
    }

    private JsonObject userInfo(User user, String session) {
        JsonObject userData = with(billing(user), "userlp", obj("lp", user.plates, "confirmationtodelete", 1), "autbelow", 0,
                "autamo", 0, "paymeth", user.paymeth, "seextime", 1, "ccpan", user.ccpan, "userpreferences", preferences(user));
        List<JsonObject> messages = new ArrayList<>();
        for (Fine fine : data.fines) {
            if (user.plates.contains(fine.plate) && fineState(fine) == 1) {
                messages.add(with(fine(fine), "read", readMessages.contains(user.email + "|" + fine.number), "f", fine.number,
                        "d", issued(fine).atZone(zone()).toOffsetDateTime().toString()));
            }
        }
        String cur = data.city.currency;
        return obj("PAYSTATUS", user.balance >= 0 ? 1 : 0, "userDATA", userData, "cur", cur, "bal", user.balance,
                "baldate", LocalDate.now().toString(), "time_bal", user.timeBalance, "cityID", String.valueOf(data.city.id),
                "cityShortDesc", data.city.name, "cityVERS", String.valueOf(data.city.mapVersion), "cur_city", cur,
                "refund_balance_type", 1, "paybaldue", 0, "paymode", 0, "userMSG", obj("userticks", obj("usertick", messages)),
                "ParkingOperationReceiptURL", baseUrl + "receipt/parking?", "ParkingFinePaymentReceiptURL", baseUrl + "receipt/fine?",
                "ParkingsReportURL", baseUrl + "report?", "cityDatetime", plain(now()), "SessionID", session,
                "url1", baseUrl + "legal/terms", "url2", baseUrl + "legal/conditions", "utc_offset", utcOffset(),
                "legalterms", data.city.legalTermsVersion.equals(user.legalTermsAccepted) ? 0 : 1,
                "legaltermsver", data.city.legalTermsVersion, "StreetSectionsPackageURL", baseUrl + "mapdata?session=",
                "StreetSectionsPackageVersion", data.city.mapVersion);
    }

    /** Last used and most used plate, from the user's parkings. */
    private JsonObject preferences(User user) {
        List<String> plates = new ArrayList<>();
        for (Parking parking : parkings) if (parking.user == user && user.plates.contains(parking.plate)) plates.add(parking.plate);
        return obj("lup", plates.isEmpty() ? null : plates.get(plates.size() - 1), "mup", mostUsed(plates),
                "prefplates", obj("prefplate", new ArrayList<>()), "favareas", obj("favarea", new ArrayList<>()));
    }

    private JsonObject billing(User user) {
        return obj("phone", user.phone, "ccode", user.ccode, "coname", user.coname, "coaddr", user.coaddr, "coaddrno", user.coaddrno,
                "coaddrpcode", user.coaddrpcode, "coaddrcity", user.coaddrcity, "coaddrvat", user.coaddrvat);
    }

    /** The payment-gateway keys; URL keys point under this server (eKashu's token URL at its HTTPS side). */
    private JsonObject gateway(JsonObject out) {
        for (Map.Entry<String, JsonElement> entry : data.city.gateway.entrySet()) {
            String value = entry.getValue().getAsString();
            String base = entry.getKey().equals("get_token_url") ? secureUrl : baseUrl;
            out.addProperty(entry.getKey(), entry.getKey().endsWith("_url") ? base + value : value);
        }
        return out;
    }

    private JsonObject cities(JsonObject in) {
        JsonObject gps = in.has("gps") && in.get("gps").isJsonObject() ? in.getAsJsonObject("gps") : new JsonObject();
        int gpsCity = 0;
        if (gps.has("lat") && gps.has("long")) {
            for (Zone zone : data.zones) {
                if (CityData.inside(zone, gps.get("lat").getAsDouble(), gps.get("long").getAsDouble())) gpsCity = data.city.id;
            }
        }
        return obj("r", 1, "ccode", data.city.countryCode, "gpscity", gpsCity, "cities", citiesList(), "isGPSMandatory", data.city.gpsMandatory,
                "isGPSForParkingMandatory", false, "ComboCityCrit", 0, "GPSParktimeout", 5000, "GPSLogintimeout", 5000, "LoginAccuracy", 100);
    }

    private JsonObject citiesList() {
        return obj("city", Collections.singletonList(obj("@id", data.city.id, "#text", data.city.name)));
    }

    private JsonObject city(User user, JsonObject in) {
        if (num(in, "cityID", -1) != data.city.id) return obj("r", -25);
        if (data.city.legalTermsVersion.equals(str(in, "legaltermsver"))) user.legalTermsAccepted = data.city.legalTermsVersion;
        JsonObject options = data.city.options.deepCopy();
        options.addProperty("ConfigMenu", options.get("ConfigMenu").toString());
        List<JsonObject> tariffs = new ArrayList<>(), zones = new ArrayList<>(), polygons = new ArrayList<>();
        for (Tariff tariff : data.tariffs) tariffs.add(tariff(tariff));
        for (Zone zone : data.zones) zones.add(zone(zone, polygons));
        return obj("r", 1, "CityOpt", options, "InfoTAR", obj("ad", tariffs), "ZoneTar", obj("zone", zones), "ZoneGIS", obj("zone", polygons));
    }

    /** A zone of the ZoneTar tree, its subzones nested; its polygon and theirs go to polygons (ZoneGIS). */
    private JsonObject zone(Zone zone, List<JsonObject> polygons) {
        List<JsonObject> points = new ArrayList<>(), subzones = new ArrayList<>();
        for (double[] p : zone.polygon) points.add(obj("@ord", points.size() + 1, "@lat", p[0], "@lon", p[1]));
        polygons.add(obj("@id", zone.id, "pos", points));
        if (zone.subzones != null) for (Zone subzone : zone.subzones) subzones.add(zone(subzone, polygons));
        return obj("id", zone.id, "lit", 0, "desc", zone.desc, "colour", zone.colour, "numdesc", zone.numdesc,
                "subzone", zone.subzones != null ? subzones : null);
    }

    private JsonObject tariff(Tariff tariff) {
        return obj("desc", tariff.desc, "id", tariff.id, "sel", tariff.sel, "szs", obj("sz", tariff.zones), "lit", 0);
    }

    private JsonObject subPayOptions() {
        JsonObject options = data.city.options;
        return obj("r", 1, "subscription_type", options.get("subscription_type"), "payment_method", data.city.paymentMethods,
                "url1", baseUrl + "legal/terms", "url2", baseUrl + "legal/conditions", "legalterms", 1,
                "legaltermsver", data.city.legalTermsVersion, "per_transaction_minimum_charge_currency", data.city.currency,
                "per_transaction_minimum_charge_amount", options.get("per_transaction_minimum_charge_amount"));
    }

    // ---- parking

    private JsonObject tariffs(JsonObject in) {
        int zone = num(in, "g", -1);
        List<JsonObject> list = new ArrayList<>();
        for (Tariff tariff : data.tariffs) if (tariff.zones.contains(zone)) list.add(tariff(tariff));
        return list.isEmpty() ? obj("r", -28) : obj("r", 1, "ltar", obj("ad", list));
    }

    /**
     * The zone and tariff of a request, or an error code: -56 foreign plate, -65 the plate's parking
     * was paid at a meter, -28 no such tariff there, -2 not extendable.
     */
    private int checkParking(User user, JsonObject in) {
        if (!user.plates.contains(str(in, "p"))) return -56;
        for (MeterTicket ticket : data.meterTickets) {
            if (ticket.plate.equals(str(in, "p")) && loaded.minusMinutes(ticket.startedMinutesAgo - ticket.minutes).isAfter(now())) return -65;
        }
        Zone zone = data.zone(num(in, "g", -1));
        Tariff tariff = data.tariff(num(in, "ad", -1));
        Section section = data.section(num(in, "strse", -1));
        if (zone == null || tariff == null || !tariff.zones.contains(zone.id) || section != null && !section.offers(tariff.id)) return -28;
        Parking live = liveParking(user, str(in, "p"));
        return live != null && (live.zone != zone.id || live.tariff != tariff.id) ? -2 : 1;
    }

    private JsonObject timeSteps(User user, JsonObject in) {
        int check = checkParking(user, in);
        if (check != 1) return obj("r", check);
        Tariff tariff = data.tariff(num(in, "ad", -1));
        Parking live = liveParking(user, str(in, "p"));
        JsonObject out = parkingData(tariff, live);
        if (out == null) return obj("r", -2);
        quotes.put(user.email + "|" + str(in, "p"), System.currentTimeMillis());
        Section section = data.section(num(in, "strse", -1));
        List<JsonObject> additionals = new ArrayList<>();
        if (live == null && section != null && section.additionals != null) {
            for (int id : section.additionals) if (id != tariff.id) additionals.add(parkingData(data.tariff(id), null));
        }
        return with(out, "forcedisp", 0, "cityShortDesc", data.city.name, "numadditionals", additionals.size(),
                "additionals", additionals.isEmpty() ? null : obj("parkingdata", additionals), "time_bal", user.timeBalance,
                "refund_balance_type", 1, "utc_offset", utcOffset());
    }

    /** A tariff's part of the time-steps answer (its ad, di, amounts, times and steps) after the live parking; null when no step fits. */
    private JsonObject parkingData(Tariff tariff, Parking live) {
        LocalDateTime from = live == null ? now() : live.end;
        int already = live == null ? 0 : minutes(live.start, live.end);
        List<JsonObject> steps = new ArrayList<>();
        for (int t = live == null ? tariff.min : tariff.step; already + t <= tariff.max; t += tariff.step) {
            steps.add(step(tariff, already, t, from));
        }
        if (steps.isEmpty()) return null;
        JsonObject first = steps.get(0), last = steps.get(steps.size() - 1);
        int s = tariff.step;
        return obj("r", 1, "notrefundwarning", tariff.refundable ? "0" : "1", "cur", data.city.currency, "ad", tariff.id, "di", plain(from),
                "q1", first.get("q"), "q2", last.get("q"), "t1", first.get("d"), "t2", last.get("d"), "at", s,
                "aq", tariff.cost(already + s) - tariff.cost(already), "postpay", 0, "steps", obj("step", steps),
                "btn1step", s, "btn1steplit", "+" + s, "btn2step", 2 * s, "btn2steplit", "+" + 2 * s, "btn3step", 4 * s,
                "btn3steplit", "+" + 4 * s);
    }

    /** Price of t more minutes after the first already minutes, ending at from + t. */
    private JsonObject step(Tariff tariff, int already, int t, LocalDateTime from) {
        int q = tariff.cost(already + t) - tariff.cost(already), fee = data.city.serviceFee;
        int vat = Math.round(fee * data.city.vatPercent / 100f);
        return obj("t", t, "q", q, "q_fee", fee, "q_vat", vat, "q_subtotal", q + fee, "q_total", q + fee + vat, "qch", q,
                "qbonusam", 0, "d", plain(from.plusMinutes(t)), "time_bal_used", 0, "real_q", q);
    }

    private JsonObject confirmParking(User user, JsonObject in) {
        LocalDateTime now = now();
        String key = user.email + "|" + str(in, "p");
        if (!quoted(key)) return obj("r", -35, "cityDatetime", plain(now));
        int check = checkParking(user, in);
        if (check != 1) return obj("r", check, "cityDatetime", plain(now));
        Tariff tariff = data.tariff(num(in, "ad", -1));
        Parking live = liveParking(user, str(in, "p"));
        int already = live == null ? 0 : minutes(live.start, live.end), t = num(in, "t", 0);
        int first = live == null ? tariff.min : tariff.step;
        if (t < first || (t - first) % tariff.step != 0 || already + t > tariff.max) return obj("r", -19, "cityDatetime", plain(now));
        JsonObject step = step(tariff, already, t, now);
        int total = step.get("q_total").getAsInt();
        if (num(in, "q_total", -1) != total) return obj("r", -35, "cityDatetime", plain(now));
        if (threeDS(user, in)) return obj("r", 3, "ThreeDSURL", gateway.threeDSUrl(baseUrl, total), "cityDatetime", plain(now));
        if (prepaid(user) && user.balance < total) return obj("r", -33, "cityDatetime", plain(now));
        if (prepaid(user)) user.balance -= total;
        quotes.remove(key);
        Operation op;
        if (live == null) {
            live = new Parking();
            live.user = user;
            live.plate = str(in, "p");
            live.section = str(in, "strse");
            live.zone = num(in, "g", -1);
            live.tariff = tariff.id;
            live.start = quotedStart(in, now);
            live.end = live.start.plusMinutes(t);
            parkings.add(live);
            op = operation(1, user, live.plate, now, live.start, live.end);
        } else {
            op = operation(2, user, live.plate, now, live.end, live.end.plusMinutes(t));
            live.end = op.end;
        }
        live.paid += step.get("q").getAsInt();
        op.parking = live;
        op.zone = String.valueOf(live.zone);
        op.tariff = String.valueOf(tariff.id);
        op.t = t;
        op.q = total;
        op.fee = step.get("q_fee").getAsInt();
        op.vat = step.get("q_vat").getAsInt();
        return obj("r", 1, "newbal", user.balance, "new_time_bal", user.timeBalance, "operationid", String.valueOf(op.id),
                "utc_offset", utcOffset(), "cityDatetime", plain(now));
    }

    /** The start the quote showed (bd, sent back by the confirmation) when it lies within the quote's minutes, else now. */
    private LocalDateTime quotedStart(JsonObject in, LocalDateTime now) {
        try {
            LocalDateTime start = LocalDateTime.parse(str(in, "bd"), PLAIN);
            return start.isAfter(now) || start.isBefore(now.minusMinutes(data.city.quoteMinutes)) ? now : start;
        } catch (RuntimeException e) {
            return now;
        }
    }

    private JsonObject unparkingQuery(User user, JsonObject in) {
        String plate = str(in, "p");
        List<JsonObject> refunds = new ArrayList<>();
        for (Parking parking : parkings) {
            if (parking.user == user && parking.end.isAfter(now()) && (plate == null || plate.equals(parking.plate))) {
                refunds.add(refund(parking, now()));
            }
        }
        return refunds.isEmpty() ? obj("r", -4) : obj("r", 1, "refunds", obj("refund", refunds));
    }

    /** Leaving now: the time used is charged at the tariff (at least its minimum), the rest is refunded. */
    private JsonObject refund(Parking parking, LocalDateTime now) {
        Tariff tariff = data.tariff(parking.tariff);
        int used = (int) ((Duration.between(parking.start, now).getSeconds() + 59) / 60);
        int q = tariff.refundable ? Math.max(0, parking.paid - tariff.cost(Math.max(tariff.min, used))) : 0;
        return obj("p", parking.plate, "d1", plain(parking.start), "d2", plain(now), "d_prev_end", plain(parking.end), "t", used,
                "time_bal", 0, "q", q, "q_fee", 0, "q_vat", 0, "q_subtotal", q, "q_total", q, "g", String.valueOf(parking.zone),
                "qch", q, "qch_fee", 0, "qch_total", q, "qch_subtotal", q, "exp", 0, "refund_balance_type", 1, "layout", data.city.layout);
    }

    private JsonObject confirmUnparking(User user, JsonObject in) {
        LocalDateTime now = now();
        for (Parking parking : parkings) {
            if (parking.user == user && parking.end.isAfter(now) && parking.plate.equals(str(in, "p"))
                    && plain(parking.end).equals(str(in, "d_prev_end"))) {
                JsonObject refund = refund(parking, now);
                int q = refund.get("q_total").getAsInt();
                if (prepaid(user)) user.balance += q;
                Operation op = operation(3, user, parking.plate, now, parking.start, now);
                op.previousEnd = parking.end;
                op.zone = String.valueOf(parking.zone);
                op.tariff = String.valueOf(parking.tariff);
                op.t = refund.get("t").getAsInt();
                op.q = q;
                parking.end = now;
                parking.paid -= q;
                return obj("r", 1, "newbal", user.balance, "new_time_bal", user.timeBalance, "operationid", String.valueOf(op.id),
                        "cityDatetime", plain(now));
            }
        }
        return obj("r", -38, "cityDatetime", plain(now));
    }

    // ---- fines

    private Fine findFine(String number) {
        for (Fine fine : data.fines) if (fine.number.equals(number)) return fine;
        return null;
    }

    private LocalDateTime issued(Fine fine) {
        return loaded.minusHours(fine.issuedHoursAgo);
    }

    /** 1 payable, -5 unknown, -8 already paid, -6 not payable, -7 payment period over. */
    private int fineState(Fine fine) {
        if (fine == null) return -5;
        if (fine.paid) return -8;
        if (!fine.payable) return -6;
        return issued(fine).plusDays(fine.payDays).isBefore(now()) ? -7 : 1;
    }

    private JsonObject fine(Fine fine) {
        int fee = data.city.serviceFee, vat = Math.round(fee * data.city.vatPercent / 100f), total = fine.amount + fee + vat;
        return obj("q", fine.amount, "cur", data.city.currency, "chng", 1, "ta", fine.type, "dta", fine.description, "lit", fine.type,
                "d", plain(issued(fine)), "df", plain(issued(fine).plusDays(fine.payDays)), "lp", fine.plate, "qch", fine.amount,
                "sector", fine.sector, "zone", fine.zone, "fnumber", fine.number, "q_subtotal", fine.amount + fee,
                "q_subtotalLbl", "Subtotal", "q_fee", fee, "q_fee_lbl", "Service fee", "q_vat", vat, "q_vat_lbl", "VAT",
                "q_total", total, "q_total_lbl", "Total", "qch_total", total, "qch_fee", fee, "enforcuser", fine.enforcuser,
                "layout", data.city.layout);
    }

    private JsonObject fineQuery(User user, JsonObject in) {
        Fine fine = findFine(str(in, "f"));
        int state = fineState(fine);
        if (state != 1) return obj("r", state);
        readMessages.add(user.email + "|" + fine.number);
        quotes.put(user.email + "|fine " + fine.number, System.currentTimeMillis());
        return with(fine(fine), "r", 1, "cityShortDesc", data.city.name);
    }

    private JsonObject payFine(User user, JsonObject in) {
        Fine fine = findFine(str(in, "f"));
        int state = fineState(fine);
        if (state != 1) return obj("r", state);
        if (!quoted(user.email + "|fine " + fine.number)) return obj("r", -35);
        // q is the fine's own amount whatever the layout shows (the request has q_total apart); fee and VAT are added here.
        if (num(in, "q", -1) != fine.amount) return obj("r", -19);
        int total = fine(fine).get("q_total").getAsInt();
        if (threeDS(user, in)) return obj("r", 3, "ThreeDSURL", gateway.threeDSUrl(baseUrl, total));
        if (prepaid(user) && user.balance < total) return obj("r", -33);
        if (prepaid(user)) user.balance -= total;
        fine.paid = true;
        Operation op = operation(4, user, fine.plate, now(), null, null);
        op.fine = fine.number;
        op.q = total;
        return obj("r", 1, "newbal", user.balance, "operationid", String.valueOf(op.id));
    }

    // ---- operations, plates, occupation

    private Operation operation(int ot, User user, String plate, LocalDateTime date, LocalDateTime begin, LocalDateTime end) {
        Operation op = new Operation();
        op.id = nextOperationId++;
        op.ot = ot;
        op.user = user;
        op.plate = plate;
        op.date = date;
        op.begin = begin;
        op.end = end;
        operations.add(op);
        return op;
    }

    /** Current operations are the payments of parkings still running; the rest is history. */
    private JsonObject operationList(User user, JsonObject in) {
        boolean current = num(in, "typeoflist", 2) == 1;
        List<JsonObject> list = new ArrayList<>();
        for (int i = operations.size() - 1; i >= 0; i--) {
            Operation op = operations.get(i);
            boolean running = op.ot <= 2 && op.parking.end.isAfter(now());
            if (op.user == user && !hidden.contains(op.ot + "/" + op.id) && running == current) {
                list.add(obj("id", op.id, "ot", op.ot, "d", plain(op.date), "bd", plain(op.begin), "ed", plain(op.end),
                        "d_prev_end", plain(op.previousEnd), "p", op.plate, "lp", op.plate, "g", op.zone, "ad", op.tariff, "f", op.fine,
                        "t", op.t, "q_user", op.q, "cur_user", data.city.currency, "q_city", op.q, "cur_city", data.city.currency,
                        "q_fee", op.fee, "q_vat", op.vat, "cityID", data.city.id, "cityShortDesc", data.city.name));
            }
        }
        return obj("r", 1, "useropers", obj("userope", list));
    }

    private JsonObject hide(User user, JsonObject in) {
        for (Operation op : operations) {
            if (op.user == user && op.id == num(in, "id", -1) && op.ot == num(in, "ot", -1)) {
                hidden.add(op.ot + "/" + op.id);
                return obj("r", 1);
            }
        }
        return obj("r", -38);
    }

    private JsonObject addPlate(User user, JsonObject in) {
        String plate = str(in, "license");
        if (plate == null || plate.trim().isEmpty()) return obj("r", -19);
        for (User other : data.users) if (other != user && other.plates.contains(plate)) return obj("r", -64);
        if (!user.plates.contains(plate)) user.plates.add(plate);
        return obj("r", 1);
    }

    /** "section;capacity;occupied|..." with the parkings running in each street section. */
    private JsonObject occupation(JsonObject in) {
        if (num(in, "cityID", -1) != data.city.id) return obj("r", -25);
        StringBuilder o = new StringBuilder();
        for (Section section : data.sections) {
            int occupied = 0;
            for (Parking parking : parkings) {
                if (String.valueOf(section.id).equals(parking.section) && parking.end.isAfter(now())) occupied++;
            }
            o.append(o.length() > 0 ? "|" : "").append(section.id).append(';').append(section.capacity).append(';')
                    .append(Math.min(occupied, section.capacity));
        }
        String[] colours = data.city.occupationColours;
        return obj("r", 1, "o", o.toString(), "cl1", colours[0], "cl2", colours[1], "cl3", colours[2],
                "pl1", data.city.occupationLevels[0], "pl2", data.city.occupationLevels[1]);
    }

    // ---- sign-up, card and account changes

    private JsonObject signUp(JsonObject in) {
        String email = lower(str(in, "email")), password = str(in, "pass"), phone = str(in, "phone");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) return obj("r", -18);
        if (findUser(email) != null) return obj("r", -22);
        if (phone != null && !phone.isEmpty() && findPhone(phone) != null) return obj("r", -21);
        User user = new User();
        user.email = email;
        user.password = password;
        user.phone = phone;
        user.ccode = num(in, "ccode", data.city.countryCode);
        user.subscriptionType = num(in, "subscription_type", 1) == 2 ? 2 : 1;
        user.paymeth = user.subscriptionType == 2 ? 9 : 8;
        user.legalTermsAccepted = str(in, "legaltermsver");
        user.signupGuid = UUID.randomUUID().toString();
        String plate = str(in, "license");
        if (plate != null && !plate.trim().isEmpty()) user.plates.add(plate);
        data.users.add(user);
        return obj("r", 1, "signup_guid", user.signupGuid, "accountnotactive", "0");
    }

    /** What registering a card charges: a minimum for pay-per-use, else the first default recharge (refunded when skipped). */
    private JsonObject amountCurrency(User user, JsonObject in) {
        int type = num(in, "subscription_type", user != null ? user.subscriptionType : 1);
        JsonObject options = data.city.options;
        int quantity = type == 2 ? options.get("per_transaction_minimum_charge_amount").getAsInt()
                : options.getAsJsonObject("rechdefvalues").getAsJsonArray("value").get(0).getAsInt();
        return obj("r", 1, "quantity", quantity, "RefundMoney", type == 0 ? quantity : 0, "currency", data.city.currency,
                "rechdefvalues", options.get("rechdefvalues"), "rechdefvalues_base", options.get("rechdefvalues_base"));
    }

    private JsonObject newUserCard(JsonObject in) {
        User user = findUser(str(in, "u"));
        if (user == null || user.signupGuid == null || !user.signupGuid.equals(str(in, "signup_guid"))) return obj("r", -11);
        return card(user, in);
    }

    /** Stores the card the gateway charged, with the subscription type chosen, and credits the charge to a prepaid balance. */
    private JsonObject card(User user, JsonObject in) {
        String masked = first(in, "ekashu_masked_card_number", "stripe_masked_card_number", "iecisa_CF_PAN", "bsredsys_masked_card_number");
        String charge = first(in, "ekashu_transaction_id", "stripe_transaction_id", "iecisa_TransactionID", "bsredsys_transaction_id");
        if (masked == null || !gateway.charged(charge)) return obj("r", -58);
        user.ccpan = masked;
        user.subscriptionType = num(in, "subscription_type", user.subscriptionType) == 2 ? 2 : 1;
        user.paymeth = user.subscriptionType == 2 ? 6 : 1;
        if (prepaid(user)) user.balance += Math.max(0, num(in, "ccchargedquantity", 0));
        return obj("r", 1, "newbal", user.balance, "ccpan", masked);
    }

    private JsonObject modifyPhone(User user, JsonObject in) {
        String phone = str(in, "phone");
        User other = findPhone(phone);
        if (other != null && other != user) return obj("r", -21);
        if (phone == null || phone.isEmpty()) return obj("r", -17);
        user.phone = phone;
        user.ccode = num(in, "ccode", user.ccode);
        return obj("r", 1);
    }

    private JsonObject modifyEmail(User user, JsonObject in) {
        String email = lower(str(in, "newemail"));
        if (email == null || !email.contains("@")) return obj("r", -18);
        User other = findUser(email);
        if (other != null && other != user) return obj("r", -22);
        user.email = email;
        return obj("r", 1);
    }

    private JsonObject modifyPassword(User user, JsonObject in) {
        String old = str(in, "pass"), password = str(in, "newpass");
        if (old != null && !old.equals(user.password)) return obj("r", -11);
        if (password == null || password.isEmpty()) return obj("r", -19);
        user.password = password;
        return obj("r", 1);
    }

    private JsonObject modifyBilling(User user, JsonObject in) {
        user.coname = or(str(in, "coname"), user.coname);
        user.coaddr = or(str(in, "coaddr"), user.coaddr);
        user.coaddrno = or(str(in, "coaddrno"), user.coaddrno);
        user.coaddrpcode = or(str(in, "coaddrpcode"), user.coaddrpcode);
        user.coaddrcity = or(str(in, "coaddrcity"), user.coaddrcity);
        user.coaddrvat = or(str(in, "coaddrvat"), user.coaddrvat);
        return obj("r", 1);
    }

    private JsonObject deleteUser(User user) {
        data.users.remove(user);
        sessions.values().removeIf(u -> u == user);
        return obj("r", 1);
    }

    // ---- documents and map services (plain GETs)

    /** The map-data package for a signed-in session, or null. */
    public synchronized byte[] mapPackage(String session) throws java.io.IOException {
        return sessions.containsKey(session) ? data.mapPackage() : null;
    }

    /**
     * A plain-text document: the receipt of a parking or fine payment operation, or the report of
     * the session's operations between two dates (yyyyMMdd); null when the session or operation
     * is unknown.
     */
    public synchronized String document(String kind, Map<String, String> query) {
        User user = sessions.get(query.get("mose_session"));
        if (user == null) return null;
        StringBuilder text = new StringBuilder();
        if (kind.equals("report")) {
            LocalDate from = LocalDate.parse(query.get("date_ini"), DateTimeFormatter.BASIC_ISO_DATE);
            LocalDate to = LocalDate.parse(query.get("date_end"), DateTimeFormatter.BASIC_ISO_DATE);
            text.append(data.city.name).append(" - parkings report ").append(from).append(" to ").append(to).append("\n\n");
            for (Operation op : operations) {
                LocalDate day = op.date.toLocalDate();
                if (op.user == user && op.ot != 4 && !day.isBefore(from) && !day.isAfter(to)) describe(text, op).append('\n');
            }
            return text.toString();
        }
        String id = query.get(kind.equals("fine") ? "tck_id" : "oper_id");
        for (Operation op : operations) {
            if (op.user == user && String.valueOf(op.id).equals(id) && (op.ot == 4) == kind.equals("fine")) {
                text.append(data.city.name).append(kind.equals("fine") ? " - fine payment receipt\n\n" : " - parking receipt\n\n");
                return describe(text, op).toString();
            }
        }
        return null;
    }

    private StringBuilder describe(StringBuilder text, Operation op) {
        String[] kinds = {"", "Parking", "Parking extension", "Refund", "Fine payment"};
        text.append("Operation: ").append(op.id).append(" (").append(kinds[op.ot]).append(")\n");
        text.append("Date: ").append(op.date.format(SHOWN)).append("\nPlate: ").append(op.plate).append('\n');
        if (op.fine != null) text.append("Fine: ").append(op.fine).append('\n');
        if (op.zone != null) {
            text.append("Zone: ").append(data.zone(Integer.parseInt(op.zone)).desc).append("\nTariff: ")
                    .append(data.tariff(Integer.parseInt(op.tariff)).desc).append("\nFrom: ").append(op.begin.format(SHOWN))
                    .append("\nUntil: ").append(op.end.format(SHOWN)).append('\n');
        }
        return text.append("Amount: ").append(String.format("%d.%02d %s", op.q / 100, op.q % 100, data.city.currency)).append('\n');
    }

    /** A geocoding answer (status, results[0].geometry.location) for "street[,number],town". */
    public JsonObject geocode(String address) {
        double[] point = data.geocode(address);
        if (point == null) return obj("status", "ZERO_RESULTS", "results", new ArrayList<>());
        JsonObject result = obj("formatted_address", address, "place_id", address,
                "geometry", obj("location", obj("lat", point[0], "lng", point[1]), "location_type", "RANGE_INTERPOLATED"));
        return obj("status", "OK", "results", Collections.singletonList(result));
    }

    public String legalText() {
        return data.city.legalTerms;
    }

    // ---- helpers

    private Parking liveParking(User user, String plate) {
        for (Parking parking : parkings) {
            if (parking.user == user && parking.plate.equals(plate) && parking.end.isAfter(now())) return parking;
        }
        return null;
    }

    /** True when the quote under key was given within the city's quote minutes. */
    private boolean quoted(String key) {
        Long time = quotes.get(key);
        return time != null && System.currentTimeMillis() - time <= data.city.quoteMinutes * 60000L;
    }

    private User findUser(String email) {
        for (User user : data.users) if (user.email.equalsIgnoreCase(String.valueOf(email))) return user;
        return null;
    }

    private User findPhone(String phone) {
        for (User user : data.users) if (phone != null && phone.equals(user.phone)) return user;
        return null;
    }

    /** With the gateway's threeDSecure on, a Redsys card payment (pay-per-use) needs a passed 3-D Secure check. */
    private boolean threeDS(User user, JsonObject in) {
        return gateway.threeDSecure && !prepaid(user) && "8".equals(str(data.city.gateway, "ccprovider"))
                && !gateway.authenticated(str(in, "bsredsys_3ds_trans_id"), str(in, "bsredsys_3ds_cres"));
    }

    /** Pay-per-use users pay by card; the others pay from their balance. */
    private static boolean prepaid(User user) {
        return user.subscriptionType != 2;
    }

    private ZoneId zone() {
        return data.city.timeZone == null ? ZoneId.systemDefault() : ZoneId.of(data.city.timeZone);
    }

    private LocalDateTime now() {
        return LocalDateTime.now(zone());
    }

    static String plain(LocalDateTime time) {
        return time == null ? null : time.format(PLAIN);
    }

    private static int minutes(LocalDateTime from, LocalDateTime to) {
        return (int) Duration.between(from, to).toMinutes();
    }

    private int utcOffset() {
        return zone().getRules().getOffset(Instant.now()).getTotalSeconds() / 60;
    }

    /** True when version is below wanted, compared number by number ("1.2" < "1.10"); an empty wanted is never above. */
    private static boolean older(String version, String wanted) {
        if (wanted == null || wanted.isEmpty() || version == null) return false;
        String[] a = version.split("\\."), b = wanted.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].replaceAll("\\D", "0")) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static String mostUsed(List<String> list) {
        String best = null;
        for (String item : list) if (Collections.frequency(list, item) > Collections.frequency(list, best)) best = item;
        return best;
    }

    static String str(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static String first(JsonObject in, String... keys) {
        for (String key : keys) if (str(in, key) != null) return str(in, key);
        return null;
    }

    private static int num(JsonObject in, String key, int otherwise) {
        try {
            return Integer.parseInt(str(in, key));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String or(String value, String otherwise) {
        return value != null ? value : otherwise;
    }

    private static String lower(String text) {
        return text == null ? null : text.trim().toLowerCase();
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        return with(new JsonObject(), pairs);
    }

    static JsonObject with(JsonObject object, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) object.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return object;
    }
}

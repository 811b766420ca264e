/*
 * Stand-in for the card payment gateways (eKashu, IECISA, Stripe, Redsys): billing services, not
 * rebuilt. One plain page per provider at the token URL login hands out (gateway/ekashu/mobile.php,
 * gateway/iecisa, gateway/stripe, gateway/redsys) and the Redsys 3-D Secure check
 * (gateway/redsys/3ds). A page checks the parameters and Hash the app's gateway screen sends, then
 * redirects to the result address that screen watches for: iecisaResult, StripeResult or
 * BSRedsysResult with r = hex of the AES-CBC-encrypted result JSON (key and IV from the provider's
 * hash seed by AuthenticationHash.getKey), or eKashu's success/failure URL with the ekashu_ fields.
 * It declines every card by default; only tests set approve. The card it charges is cardNumber.
 */
package stub.server;

import com.google.gson.JsonObject;
import com.telvero.privatelib.api.util.AuthenticationHash;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PaymentGateway {

    /** Set only by tests: cards (and 3-D Secure checks) are approved instead of declined. */
    public boolean approve;
    /** Set only by tests: a Redsys card payment waits for a 3-D Secure check. */
    public boolean threeDSecure;
    /** The card the page's form is filled with. */
    public String cardNumber = "4242424242424242";

    private final CityData data;
    /** Transactions approved here, which the parking service accepts once. */
    private final Set<String> charges = new HashSet<>();
    /** 3-D Secure checks handed out, and those passed with their proof. */
    private final Set<String> pending = new HashSet<>();
    private final Map<String, String> passed = new HashMap<>();
    private int next = 1;

    PaymentGateway(CityData data) {
        this.data = data;
    }

    /** The address the page at path (under gateway/) redirects to, or null for no such page. */
    public synchronized String page(String path, Map<String, String> q, String baseUrl) {
        String[] signed = {"Guid", "Email", "Amount", "CurrencyISOCODE", "Description", "UTCDate"};
        switch (path) {
            case "ekashu/mobile.php": return ekashu(q);
            case "iecisa": return result(baseUrl + "gateway/iecisa/iecisaResult", "iecisa", q, signed);
            case "stripe": return result(baseUrl + "gateway/stripe/StripeResult", "stripe", q, signed);
            case "redsys": return result(baseUrl + "gateway/redsys/BSRedsysResult", "bsredsys", q, append(signed, "Culture"));
            case "redsys/3ds": return threeDS(baseUrl + "gateway/redsys/BSRedsysResult", q);
            default: return null;
        }
    }

    /** True once for a transaction this gateway approved. */
    synchronized boolean charged(String transaction) {
        return charges.remove(transaction);
    }

    /** A 3-D Secure check address for a payment (the app strips the "amp;" of its "&amp;"). */
    synchronized String threeDSUrl(String baseUrl, int amount) {
        String id = "3DS" + next++;
        pending.add(id);
        return baseUrl + "gateway/redsys/3ds?id=" + id + "&amp;Amount=" + amount;
    }

    /** True once for a 3-D Secure check this gateway passed, given its proof. */
    synchronized boolean authenticated(String id, String cres) {
        return id != null && cres != null && cres.equals(passed.get(id)) && passed.remove(id) != null;
    }

    private String key(String name) {
        return data.city.gateway.get(name).getAsString();
    }

    private String result(String resultUrl, String provider, Map<String, String> q, String... signed) {
        StringBuilder source = new StringBuilder();
        for (String name : signed) source.append(q.get(name));
        String seed = key(provider + "_hash_seed_key");
        boolean valid = key(provider + "_guid").equals(q.get("Guid"))
                && AuthenticationHash.generate(source.toString(), seed, AuthenticationHash.BIG_PRIME_NUMBER).equals(q.get("Hash"));
        JsonObject out = !valid ? declined("invalid_hash", "The payment request could not be verified.")
                : !approve ? declined("card_declined", "The card was declined.") : approved(provider, q);
        return resultUrl + "?r=" + encrypt(out.toString(), seed);
    }

    private JsonObject approved(String provider, Map<String, String> q) {
        String id = provider.toUpperCase() + (next++), pan = masked(), month = "12", year = String.valueOf(LocalDate.now().getYear() + 3);
        charges.add(id);
        JsonObject out = ParkingService.obj("result", "succeeded", "email", q.get("Email"), "amount", Integer.parseInt(q.get("Amount")),
                "currency", q.get("CurrencyISOCODE"));
        if (provider.equals("stripe")) {
            return ParkingService.with(out, "customerID", "cus_" + q.get("Email").hashCode(), "cardToken", "card_" + id, "cardScheme", scheme(),
                    "cardPAN", pan, "cardExpMonth", month, "cardExpYear", year, "chargeID", id, "chargeDateTime", q.get("UTCDate"));
        } else if (provider.equals("iecisa")) {
            return ParkingService.with(out, "cardCFTicketNumber", "T" + id, "cardCFAuthCode", "A" + id, "cardCFTransactionID", "CF" + id,
                    "cardPAN", pan, "cardTransactionID", id, "cardToken", "TK" + id, "cardExpirationDate", month + year.substring(2),
                    "chargeDateTime", q.get("UTCDate"), "cardScheme", scheme());
        }
        return ParkingService.with(out, "bsredsys_masked_card_number", pan, "bsredsys_card_hash", Integer.toHexString(cardNumber.hashCode()),
                "bsredsys_card_scheme", scheme(), "bsredsys_auth_code", "A" + id, "bsredsys_reference", "R" + id, "bsredsys_expires_end_year", year,
                "bsredsys_expires_end_month", month, "bsredsys_transaction_id", id, "bsredsys_auth_result", "0000",
                "bsredsys_date_time_local_fmt", q.get("UTCDate"), "bsredsys_card_reference", "C" + id);
    }

    private String threeDS(String resultUrl, Map<String, String> q) {
        String id = q.get("id"), seed = key("bsredsys_hash_seed_key");
        JsonObject out;
        if (!pending.contains(id)) {
            out = declined("invalid_request", "Unknown card validation.");
        } else if (!approve) {
            out = declined("authentication_failed", "The card could not be validated.");
        } else {
            pending.remove(id);
            String cres = AuthenticationHash.generate(id, seed, AuthenticationHash.BIG_PRIME_NUMBER2);
            passed.put(id, cres);
            out = ParkingService.obj("result", "succeeded", "bsredsys_3ds_trans_id", id, "bsredsys_3ds_cres", cres);
        }
        return resultUrl + "?r=" + encrypt(out.toString(), seed);
    }

    /** eKashu: the hash is base64(SHA-1(hash key, seller id, reference, amount)); the outcome goes back as query fields. */
    private String ekashu(Map<String, String> q) {
        String amount = q.get("ekashu_amount"), reference = q.get("ekashu_reference");
        boolean valid = key("merchantcode").equals(q.get("ekashu_seller_id")) && key("mac_key").equals(q.get("ekashu_seller_key"))
                && sha1(key("hash_key") + key("merchantcode") + reference + amount).equals(q.get("ekashu_hash_code"));
        if (!valid || !approve) {
            return q.get("ekashu_failure_url") + "?ekashu_reference=" + enc(reference) + "&ekashu_auth_result=" + (valid ? "declined" : "invalid_hash");
        }
        String id = "EKASHU" + next++;
        charges.add(id);
        String[] fields = {"ekashu_auto_confirm", q.get("ekashu_auto_confirm"), "ekashu_duplicate_check", q.get("ekashu_duplicate_check"),
                "ekashu_reference", reference, "ekashu_auth_code", "A" + id, "ekashu_auth_result", "success",
                "ekashu_card_hash", Integer.toHexString(cardNumber.hashCode()), "ekashu_card_reference", "C" + id, "ekashu_card_scheme", scheme(),
                "ekashu_date_time_local_fmt", LocalDate.now().toString(), "ekashu_masked_card_number", masked(), "ekashu_transaction_id", id,
                "ekashu_expires_end_month", "12", "ekashu_expires_end_year", String.valueOf(LocalDate.now().getYear() + 3)};
        StringBuilder url = new StringBuilder(q.get("ekashu_success_url"));
        for (int i = 0; i < fields.length; i += 2) {
            url.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(enc(fields[i + 1]));
        }
        return url.toString();
    }

    private static JsonObject declined(String code, String message) {
        return ParkingService.obj("result", "failed", "errorCode", code, "errorMessage", message);
    }

    private String masked() {
        return "************" + cardNumber.substring(cardNumber.length() - 4);
    }

    private String scheme() {
        return cardNumber.startsWith("4") ? "VISA" : cardNumber.startsWith("5") ? "MASTERCARD" : "OTHER";
    }

    /** AES-CBC with PKCS#7 padding, key and IV from the seed as the app's gateway screens decrypt it, in hex. */
    private static String encrypt(String json, String seed) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AuthenticationHash.getKey(seed, 32, AuthenticationHash.BIG_PRIME_NUMBER), "AES"),
                    new IvParameterSpec(AuthenticationHash.getKey(seed, 16, AuthenticationHash.BIG_PRIME_NUMBER2)));
            return AuthenticationHash.byteArrayToHexString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    private static String[] append(String[] names, String name) {
        String[] all = java.util.Arrays.copyOf(names, names.length + 1);
        all[names.length] = name;
        return all;
    }
}

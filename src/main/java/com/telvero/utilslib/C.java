/*
 * Holds process-wide configuration in public static fields: API access values, a map key, and
 * several groups of payment gateway settings. IntegraApp.setValues fills the API fields through
 * setApplicationConstants, and setPaymentGateway fills every payment field at once. Each of these
 * fields stays null until its setter runs, and a later call overwrites it.
 * paymentGatewayIsProperlyConfigured reads the payment fields back and reports whether a provider
 * plus at least one complete field group is present.
 */
package com.telvero.utilslib;

public class C {
    //Referency to the API
    public static String API_URL;
    public static String API_USER;
    //Password
    public static String API_PASSWORD;
    //Api Hash key to be shared with the API
    public static String API_HASH_KEY;

    /**
     * Set only together with the four API values by setApplicationConstants.
     */
    public static String GOOGLE_MAP_KEY;

    /**
     * This field and the next six form the first payment group; the three groups below it each
     * hold a token URL, a hash seed key and a GUID.
     */
    public static String PAYMENT_GATEWAY_CCPROVIDER;
    public static String PAYMENT_GATEWAY_MERCHANTCODE;
    public static String PAYMENT_GATEWAY_MERCHANTNAME;
    public static String PAYMENT_GATEWAY_GET_TOKEN_URL;
    public static String PAYMENT_GATEWAY_MAC_KEY;
    public static String PAYMENT_GATEWAY_HASH_KEY;
    public static String PAYMENT_GATEWAY_CSS_URL;

    public static String PAYMENT_GATEWAY_STRIPE_TOKEN_URL;
    public static String PAYMENT_GATEWAY_STRIPE_HASH_SEED_KEY;
    public static String PAYMENT_GATEWAY_STRIPE_GUID;

    public static String PAYMENT_GATEWAY_IECISA_TOKEN_URL;
    public static String PAYMENT_GATEWAY_IECISA_HASH_SEED_KEY;
    public static String PAYMENT_GATEWAY_IECISA_GUID;
    
    public static String PAYMENT_GATEWAY_REDSYS_TOKEN_URL;
    public static String PAYMENT_GATEWAY_REDSYS_HASH_SEED_KEY;
    public static String PAYMENT_GATEWAY_REDSYS_GUID;

    /**
     * Fixed marker strings, unlike the configurable fields above; no setter changes them.
     */
    public static final String MARKER_MAIN_MENU = "mainMenu";
    public static final String MARKER_PARKING_CONTAINER = "parkingContainer";
    public static final String MARKER_NOTIFICATIONS = "notifications";

    public static final int TKT_NUMBER_MAX_LENGTH = 15;
    //Maximum length of a car plate number
    public static final int MAX_PLATE_LENGTH = 10;



    /**
     * Overwrites all five values on every call, storing nulls as given, so a later call cannot
     * keep an earlier value for one argument.
     */
    public static void setApplicationConstants(String theApiUrl, String theApiUser, String theApiPassword, String theApiHashKey, String theGoogleMapKey) {
        C.API_URL = theApiUrl;
        C.API_USER = theApiUser;
        C.API_PASSWORD = theApiPassword;
        C.API_HASH_KEY = theApiHashKey;
        C.GOOGLE_MAP_KEY = theGoogleMapKey;
    }


    /**
     * Replaces only API_URL; user, password, hash key and map key keep whatever
     * setApplicationConstants stored.
     */
    public static void setApiUrl(String theApiUrl) {
        C.API_URL = theApiUrl;
    }

    /**
     * Arguments are positional and all strings, and each group's parameter order differs from its
     * field order (GUID first, then token URL, then hash seed key), so swapped arguments compile
     * silently into the wrong fields.
     */
    public static void setPaymentGateway(String theCCProvider, String theMerchantcode, String theMerchantname, String theGetTokenUrl, String theMacKey,
                                         String theHashKey, String theCssUrl, String theStripeGuid, String theStripeTokenUrl, String theStripeHashSeedKey,
                                         String theIecisaGuid, String theIecisaTokenUrl, String theIecisaHashSeedKey,
                                         String theRedsysGuid, String theRedsysTokenUrl, String theRedsysHashSeedKey) {
        C.PAYMENT_GATEWAY_CCPROVIDER = theCCProvider;
        C.PAYMENT_GATEWAY_MERCHANTCODE = theMerchantcode;
        C.PAYMENT_GATEWAY_MERCHANTNAME = theMerchantname;
        C.PAYMENT_GATEWAY_GET_TOKEN_URL = theGetTokenUrl;
        C.PAYMENT_GATEWAY_MAC_KEY = theMacKey;
        C.PAYMENT_GATEWAY_HASH_KEY = theHashKey;
        C.PAYMENT_GATEWAY_CSS_URL = theCssUrl;
        C.PAYMENT_GATEWAY_STRIPE_HASH_SEED_KEY = theStripeHashSeedKey;
        C.PAYMENT_GATEWAY_STRIPE_TOKEN_URL = theStripeTokenUrl;
        C.PAYMENT_GATEWAY_STRIPE_GUID = theStripeGuid;
        C.PAYMENT_GATEWAY_IECISA_TOKEN_URL = theIecisaTokenUrl;
        C.PAYMENT_GATEWAY_IECISA_HASH_SEED_KEY = theIecisaHashSeedKey;
        C.PAYMENT_GATEWAY_IECISA_GUID = theIecisaGuid;
        C.PAYMENT_GATEWAY_REDSYS_TOKEN_URL = theRedsysTokenUrl;
        C.PAYMENT_GATEWAY_REDSYS_HASH_SEED_KEY = theRedsysHashSeedKey;
        C.PAYMENT_GATEWAY_REDSYS_GUID = theRedsysGuid;
    }

    /**
     * Null and empty strings both count as missing; the groups are tried in order and the first
     * complete one returns true.
     */
    public static boolean paymentGatewayIsProperlyConfigured() {
        // The provider field gates everything: without it the result is false even if every group
        // is filled.
        if (PAYMENT_GATEWAY_CCPROVIDER != null && !PAYMENT_GATEWAY_CCPROVIDER.isEmpty()) {
            // PAYMENT_GATEWAY_HASH_KEY is not among the five checked fields, so this group passes
            // with it null. Example: provider "x" plus merchant code, name, token URL, MAC key and
            // CSS URL gives true.
            if (PAYMENT_GATEWAY_MERCHANTCODE != null && !PAYMENT_GATEWAY_MERCHANTCODE.isEmpty() && PAYMENT_GATEWAY_MERCHANTNAME != null && !PAYMENT_GATEWAY_MERCHANTNAME.isEmpty()
                    && PAYMENT_GATEWAY_GET_TOKEN_URL != null && !PAYMENT_GATEWAY_GET_TOKEN_URL.isEmpty()
                    && PAYMENT_GATEWAY_MAC_KEY != null && !PAYMENT_GATEWAY_MAC_KEY.isEmpty() && PAYMENT_GATEWAY_CSS_URL != null && !PAYMENT_GATEWAY_CSS_URL.isEmpty()) {
                return true;
            }
            // Reached only when the first group is incomplete; all three STRIPE-prefixed fields
            // must be non-empty.
            if (PAYMENT_GATEWAY_STRIPE_TOKEN_URL != null && !PAYMENT_GATEWAY_STRIPE_TOKEN_URL.isEmpty()
                    && PAYMENT_GATEWAY_STRIPE_HASH_SEED_KEY != null && !PAYMENT_GATEWAY_STRIPE_HASH_SEED_KEY.isEmpty() && PAYMENT_GATEWAY_STRIPE_GUID != null && !PAYMENT_GATEWAY_STRIPE_GUID.isEmpty()) {
                return true;
            }
            if (PAYMENT_GATEWAY_IECISA_TOKEN_URL != null && !PAYMENT_GATEWAY_IECISA_TOKEN_URL.isEmpty()
                    && PAYMENT_GATEWAY_IECISA_HASH_SEED_KEY != null && !PAYMENT_GATEWAY_IECISA_HASH_SEED_KEY.isEmpty() && PAYMENT_GATEWAY_IECISA_GUID != null && !PAYMENT_GATEWAY_IECISA_GUID.isEmpty()) {
                return true;
            }
            // The REDSYS group is the last chance, so its check is returned directly; missing any
            // one of its three fields yields false.
            return PAYMENT_GATEWAY_REDSYS_TOKEN_URL != null && !PAYMENT_GATEWAY_REDSYS_TOKEN_URL.isEmpty()
                    && PAYMENT_GATEWAY_REDSYS_HASH_SEED_KEY != null && !PAYMENT_GATEWAY_REDSYS_HASH_SEED_KEY.isEmpty() && PAYMENT_GATEWAY_REDSYS_GUID != null && !PAYMENT_GATEWAY_REDSYS_GUID.isEmpty();
        } else {
            return false;
        }
    }

}

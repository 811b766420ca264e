/*
 * Gathers the integer status codes the API layer reports: positive values for success or a
 * follow-up step, zero for a plate list edit outcome, small negatives for server errors, and a
 * -900 band for Volley network failures. They are plain int constants matched with ==, and nothing
 * here converts or validates them.
 */
package com.telvero.privatelib.api;

public class ResultCode {

    // Success codes
    public static final int OK = 1;
    /**
     * Grouped with the success codes, so a test limited to OK alone would miss this case.
     */
    public static final int OK_BUT_ACCEPT_NEW_LEGAL_TERMS = 2;

    /**
     * 3D Secure validation has its own positive code, outside both the success and error groups.
     */
    public static final int THREE_DS_VALIDATION = 3;

    // Logic/other codes
    public static final int ERROR_LICENSE_PLATE_LIST_EDIT = 0;

    // Error codes
    public static final int INVALID_AUTHENTICATION_HASH = -1;
    /**
     * The error numbering has gaps (for example, -10 and -24 have no name), so not every negative
     * integer maps to a constant.
     */
    public static final int ERROR_EXTENSION_IS_NOT_POSSIBLE = -2;
    public static final int ERROR_PLATE_HAS_NOT_WAITED_ENOUGH = -3;
    public static final int ERROR_PLATE_NO_RIGHTS_UNPARKING = -4;
    public static final int ERROR_FINE_NUMBER_NOT_FOUND = -5;
    public static final int ERROR_FINE_TYPE_IS_NOT_PAYABLE = -6;
    public static final int ERROR_PAYMENT_PERIOD_HAS_EXPIRED = -7;
    public static final int ERROR_FINE_NUMBER_ALREADY_PAID = -8;
    public static final int ERROR_GENERIC = -9;
    public static final int ERROR_INVALID_AUTHENTICATION = -11;
    public static final int ERROR_LOGIN_MAXIMUM_NUMBER_OF_TRIALS_REACHED = -12;
    public static final int ERROR_REGISTER_NEW_WRONG_FNAME = -13;
    public static final int ERROR_REGISTER_NEW_WRONG_LNAME = -14;
    public static final int ERROR_REGISTER_NEW_WRONG_CODE = -15;
    public static final int ERROR_REGISTER_NEW_WRONG_COUNTRY_CODE = -16;
    public static final int ERROR_REGISTER_NEW_WRONG_CELL_NUMBER = -17;
    public static final int ERROR_REGISTER_NEW_WRONG_EMAIL = -18;
    public static final int ERROR_INVALID_INPUT_PARAMETER = -19;
    public static final int ERROR_MISSING_INPUT_PARAMETER = -20;
    public static final int ERROR_REGISTER_NEW_CELL_NUMBER_EXISTS = -21;
    public static final int ERROR_REGISTER_NEW_EMAIL_ALREADY_EXISTS = -22;
    public static final int ERROR_RECHARGE_PAYMENT_FAILED = -23;
    public static final int ERROR_INVALID_CITY = -25;
    public static final int ERROR_USER_NOT_EXIST = -26;
    public static final int ERROR_SESSION_EXPIRED = -27;
    public static final int ERROR_TARIFFS_NOT_AVAILABLE = -28;
    public static final int ERROR_RECHARGE_INVALID_PAYMENT_MEAN = -29;
    public static final int ERROR_NOT_ENOUGH_BALANCE = -33;
    public static final int ERROR_RESIDENT_PARKING_EXHAUSTED = -34;
    public static final int ERROR_OPERATION_EXPIRED = -35;
    public static final int ERROR_INVALID_TICKET_ID = -36;
    public static final int ERROR_EXPIRED_TICKET_ID = -37;
    public static final int ERROR_OPERATION_NOTFOUND = -38;
    public static final int ERROR_OPERATION_ALREADYCLOSED = -39;
    public static final int ERROR_OPERATION_ALREADYEXISTS = -40;
    public static final int ERROR_OPERATION_CONFIRMALREADYEXECUTING = -41;
    public static final int ERROR_UPDATE_WITH_MANDATORY = -42;
    public static final int ERROR_UPDATE_WITHOUT_MANDATORY = -43;
    public static final int ERROR_INVALID_USER_RECEIVER_EMAIL = -45;
    public static final int ERROR_INVALID_USER_RECEIVER_EMAIL_DISABLED = -46;
    public static final int ERROR_PARKING_NOT_ALLOWED = -53;
    public static final int ERROR_GETTING_TRANSACTION_PARAMETERS = -58;
    /**
     * From here on, declaration order is not numeric: -58 comes before -56, and -65, -64, -63 run
     * downward, so look codes up by value rather than by position.
     */
    public static final int ERROR_INVALID_USER_PLATE = -56;
    public static final int ERROR_CROSS_SOURCE_EXTENSION_NOT_POSIBLE = -65;
    public static final int ERROR_PLATE_IS_ASSIGNED_TO_ANOTHER_USER = -64;
    public static final int ERROR_USER_IS_NOT_ACTIVATED = -63;

    // Volley error codes
    public static final int ERROR_VOLLEY_NETWORK = -902;
    /**
     * The Volley codes run from -902 to -909 with no -901. They sit far below the server error
     * codes, so the two groups cannot overlap.
     */
    public static final int ERROR_VOLLEY_SERVER = -903;
    public static final int ERROR_VOLLEY_AUTHFAILURE = -904;
    public static final int ERROR_VOLLEY_PARSE = -905;
    public static final int ERROR_VOLLEY_NOCONNECTION = -906;
    public static final int ERROR_VOLLEY_TIMEOUT = -907;
    public static final int ERROR_VOLLEY_INTERRUPTED = -908;
    public static final int ERROR_VOLLEY_EXECUTION = -909;
}

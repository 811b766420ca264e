/*
 * Login response model that Gson fills from JSON through the SerializedName keys, alongside
 * several unannotated fields. Balance, city, session and URL values sit at the top level; payment
 * and preference data sit in the nested UserData; messages sit under userMSG, then userticks, then
 * usertick. Accessors hide nulls in the nested parts by returning empty lists or false, and
 * setBalance keeps paymentStatus and balanceTimeStamp in step with the balance. The ePaymentMethod
 * codes drive the payment checks in UserData, and SyncData with SyncVersion maps a list of table
 * names with versions.
 */
package com.telvero.privatelib.api.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The User Info is the result of a login Api Call
 */
public class UserInfo {
    /**
     * Log tag used only by getIntCityId when reading the city id fails.
     */
    private final static String TAG = "TicketNumberFragment";

    /**
     * After setBalance this is 1 for a balance of zero or more and 0 for a negative one; before
     * that it holds whatever the server sent.
     */
    @SerializedName("PAYSTATUS")
    private int paymentStatus;

    @SerializedName("userDATA")
    private UserData userData;

    @SerializedName("BALCUR")
    private int balanceCurrency;

    @SerializedName("cur")
    private String currency;

    /**
     * Kept as an int. setBalance derives paymentStatus from its sign, and userWithoutBalance tests
     * it for exactly zero.
     */
    @SerializedName("bal")
    private int balance;

    @SerializedName("balaver")
    private int balanceAverage;

    /**
     * Starts as the server's baldate text, then is replaced by setBalance with the current date
     * from DateTimeUtils, or by setBalanceTimeStamp.
     */
    @SerializedName("baldate")
    private String balanceTimeStamp;

    @SerializedName("time_bal")
    private int timeBalance;

    @SerializedName("cityID")
    private String cityId;

    @SerializedName("cityShortDesc")
    private String cityDescription;

    @SerializedName("cityVERS")
    private String cityVersion;

    @SerializedName("OPEUSERID")
    private int userUniqueId;

    @SerializedName("sessiontimeout")
    private int sessiontimeout;

    @SerializedName("cur_city")
    private String cityCurrency;

    /**
     * Read only through getBalanceType, which converts this int into an Enums.eBalanceType.
     */
    @SerializedName("refund_balance_type")
    private int refundBalanceType;

    @SerializedName("cityZONES")
    private String cityZones;

    @SerializedName("paybaldue")
    private int paymentBalanceDue;

    @SerializedName("paymode")
    private int paymentMode;

    @SerializedName("userMSG")
    private UserMSG userMessages;

    @SerializedName("ParkingOperationReceiptURL")
    public String parkingOperationReceiptURL;

    @SerializedName("ParkingFinePaymentReceiptURL")
    public String parkingFinePaymentReceiptURL;

    @SerializedName("ParkingsReportURL")
    public String parkingsReportURL;

    @SerializedName("cityDatetime")
    public String cityDatetime;

    @SerializedName("@urlmarketvers")
    public Integer updateVersion;

    /**
     * Tested by thereIsWebServiceURL for being non-null and non-empty.
     */
    public String bckwsurl;

    @SerializedName("SessionID")
    public String sessionId;

    public String url1;
    public String url2;

    @SerializedName("utc_offset")
    public int utcoffset;

    /**
     * Boxed, so a missing key stays null. legaltermsIsEnabled treats null like any value other
     * than 1.
     */
    public Integer legalterms;

    public Date userDataFetchedDate;

    /**
     * Marks the terms as not accepted by nulling legaltermsver only. legalterms, and so
     * legaltermsIsEnabled, are left as they were.
     */
    public void setLegalTermsNotAccepted() {
        this.legaltermsver = null;
    }

    /**
     * The null check comes first because comparing through intValue on a null Integer would throw
     * NullPointerException. Only exactly 1 returns true.
     */
    public boolean legaltermsIsEnabled(){
     return legalterms != null && legalterms.intValue() == 1;
    }

    public String legaltermsver;

    public String urlmarketvers;

    @SerializedName("StreetSectionsPackageURL")
    public String streetSectionsPackageURL;

    /**
     * Primitive int, so it is 0 when the response has no StreetSectionsPackageVersion key.
     */
    @SerializedName("StreetSectionsPackageVersion")
    public int streetSectionsPackageVersion;


    /**
     * Set the {@link UserInfo#balance}
     */
    public void setBalance(int newBalance) {
        // The balance is stored first, then paymentStatus is derived from it. setBalance(0) gives
        // paymentStatus 1, and setBalance(-150) gives 0.
        this.balance = newBalance;
        if (this.balance >= 0) {
            paymentStatus = 1;
        } else {
            paymentStatus = 0;
        }
        // The timestamp is refreshed on every call, even when the new balance equals the old one.
        balanceTimeStamp =  DateTimeUtils.getSimplifiedPlainCurrentDate();
    }

    /**
     * get the {@link UserInfo#balance}
     */
    public int getBalance() {
        return balance;
    }

    /**
     * Returns the time_bal value, which is separate from the money balance.
     */
    public int getBalanceTime() {
        return timeBalance;
    }

    public void setBalanceTime(int newBalanceTime) {
        this.timeBalance = newBalanceTime;
    }

    /**
     * Only an exact zero counts. A negative balance such as -5 returns false here, even though
     * setBalance would set paymentStatus to 0 for it.
     */
    public boolean userWithoutBalance(){
        return this.balance == 0;
    }

    public int getSessiontimeout() {
        return sessiontimeout;
    }

    public void setSessiontimeout(int sessiontimeout) {
        this.sessiontimeout = sessiontimeout;
    }

    /**
     * get the {@link UserInfo#cityId}
     */
    public String getCityId() {
        return cityId;
    }


    /**
     * Reads the city id through UserModel.single().getUserInfo(), not from this object's own
     * cityId, so it reflects whichever UserInfo that singleton holds. "28" gives 28, and a null id
     * gives -1.
     */
    public int getIntCityId() {
        try {
            String cityId = UserModel.single().getUserInfo().getCityId();
            int city = -1;
            if (cityId != null) {
                city = Integer.parseInt(cityId);
            }
            return city;
        } catch (Exception e) {
            com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
            return -1;
        }
    }

    /**
     * get the {@link UserInfo#cityDescription}
     */
    public String getCityDescription() {
        return cityDescription;
    }

    /**
     * get the {@link UserInfo#currency}
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * get the {@link UserInfo#cityCurrency}
     */
    public String getCityCurrency() {
        return cityCurrency;
    }

    public List<UserMessage> getUserMessages() {
        // Returns a new empty list only when userMSG or its userticks is absent. Otherwise it
        // returns the usertick list as it is, which may be null, so callers check for null.
        return this.userMessages != null && this.userMessages.getUserticks() != null ? this.userMessages.getUserticks().getMessages() : new ArrayList<>();
    }

    /**
     * Counts messages whose read flag is false, and tolerates the null list that getUserMessages
     * can return. Three messages with one read give 2.
     */
    public int getUnreadUserMessagesCount() {
        int unreadMessages = 0;
        List<UserMessage> userMessages = getUserMessages();
        if (userMessages != null) {
            for (UserMessage tmpUserMessage : userMessages) {
                if (!tmpUserMessage.read) unreadMessages++;
            }
        }
        return unreadMessages;
    }

    /**
     * When userlp is present, this returns the deserialized list itself, so changes by the caller
     * alter userData, and the result can be null if userlp had no lp key. A missing userData or
     * userlp gives a fresh empty list.
     */
    public List<String> getUserPlateNumbers() {
        List<String> userPlateNumbers = new ArrayList<>();
        if (userData != null && userData.userLicensePlates != null) {
            userPlateNumbers = userData.userLicensePlates.licensePlates;
        }
        return userPlateNumbers;
    }

    /**
     * True only when confirmationtodelete is exactly 1. The null checks guard the unboxing in the
     * comparison, and a missing userData, userlp or flag gives false.
     */
    public boolean confirmBeforeRemoving() {
        boolean confirmBeforeRemoving = false;
        if (userData != null && userData.userLicensePlates != null && userData.userLicensePlates.confirmBeforeDelete != null) {
            confirmBeforeRemoving = userData.userLicensePlates.confirmBeforeDelete == 1 ? true : false;
        }
        return confirmBeforeRemoving;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public int getBalanceAverage() {
        return balanceAverage;
    }

    public String getBalanceTimeStamp() {
        return balanceTimeStamp;
    }

    public int getPaymentStatus() {
        return paymentStatus;
    }

    public int getUserUniqueId() {
        return userUniqueId;
    }

    public int getBalanceCurrency() {
        return balanceCurrency;
    }

    public void setBalanceCurrency(int balanceCurrency) {
        this.balanceCurrency = balanceCurrency;
    }

    public int getPaymentMode() {
        return paymentMode;
    }

    public int getPaymentBalanceDue() {
        return paymentBalanceDue;
    }

    public void setBalanceTimeStamp(String balanceTimeStamp) {
        this.balanceTimeStamp = balanceTimeStamp;
    }

    /**
     * refund_balance_type is 0 when absent, and that 0 is still passed to fromInteger.
     */
    public Enums.eBalanceType getBalanceType() {
        return Enums.eBalanceType.fromInteger(refundBalanceType);
    }

    /**
     * Any non-empty string counts, including one made only of spaces. Null and "" give false.
     */
    public boolean thereIsWebServiceURL() {
        boolean thereIsURL = false;
        if (this.bckwsurl != null && this.bckwsurl.compareTo("") != 0) {
            thereIsURL = true;
        }
        return thereIsURL;
    }

    /**
     * Wrapper for the userticks object inside userMSG, read only through getUserMessages.
     */
    public class UserMSG {
        @SerializedName("userticks")
        private Usertrick userticks;

        public Usertrick getUserticks() {
            return userticks;
        }
    }

    /**
     * Holds the usertick array. messages is null when that key is missing, which is why
     * getUserMessages can return null.
     */
    public class Usertrick {
        @SerializedName("usertick")
        private List<UserMessage> messages;

        public List<UserMessage> getMessages() {
            return messages;
        }
    }

    /**
     * Numeric codes matched against UserData.paymentMethod by the pay-method checks. Codes 2, 4
     * and 7 have no constant, so every check returns false for them and getSuscriptionType reports
     * Prepayment.
     */
    public enum ePaymentMethod {
        WITHOUT_SUSCRIPTIONTYPE(-1),                                // User without payment method
        PREPAY_WITHOUT_PAYMETHOD_CURRENTLY(0),                    // Prepay User without payment method currently
        PAYMENT_METHOD_CARD_RECURRENT(1),                        // User registered with credit card with recurring
        PAYMENT_METHOD_CARD(3),                         // User registered with credit card
        PAYPERTRANSACTION_WITHOUT_PAYMETHOD_CURRENTLY(5),    // User registered for a payment for each end of transaction
        PAYPERTRANSACTION_WITH_PAYMETHOD_CURRENTLY(6),       // Same as above but with payment method
        PREPAY_NEW_USER_WITHOUT_PAYMETHOD_CURRENTLY(8),        // Refill type user just created without payment method yet
        PAYPERTRANSACTION_NEW_USER_WITHOUT_PAYMETHOD_CURRENTLY(9); // Same as above but for Pay per transaction

        // declaring private variable for getting values
        private final int eValue;

        // getting the associated value
        public int getValue() {
            // The code the server uses in paymeth, compared as a plain int by the UserData checks.
            return eValue;
        }

        //enum Constructor, which will be private
        private ePaymentMethod(int Value) {
            eValue = Value;
        }
    }

    /**
     * Payment, contact, company and preference data from the userDATA object.
     */
    public static class UserData {

        @SerializedName("userlp")
        public UserLicensePlates userLicensePlates;

        @SerializedName("autbelow")
        public int autbelow;

        @SerializedName("autamo")
        public int autamo;

        /**
         * Primitive int, so a missing paymeth reads as 0, which is
         * PREPAY_WITHOUT_PAYMETHOD_CURRENTLY. isPayMethodInvalid and userWithoutPaymentMethod
         * therefore return true for it.
         */
        @SerializedName("paymeth")
        public int paymentMethod;

        /**
         * Initialised to 1, so a response without seextime keeps 1 rather than 0.
         */
        @SerializedName("seextime")
        public int settingsExpirationTime = 1;

        @SerializedName("userpreferences")
        public UserPreferences userPreferences;

        @SerializedName("ccpan")
        public String creditCardPAN;

        @SerializedName("ccode")
        public int userPhoneCountryCode;

        @SerializedName("phone")
        public String userPhone;

        @SerializedName("coname")
        public String companyName;

        @SerializedName("coaddr")
        public String companyAddress;

        @SerializedName("coaddrno")
        public String companyAddressNumber;

        @SerializedName("coaddrvat")
        public String companyAddressVat;

        /**
         * Not annotated. val_autamo and val_autbelow wrap integer lists that are read through
         * getVal_autamo and getVal_autbelow.
         */
        public Value val_autamo;

        public Value val_autbelow;

        @SerializedName("coaddrpcode")
        public String companyAddressPostalCode;

        @SerializedName("coaddrcity")
        public String companyAddressCity;

        /**
         * A local flag that makes isAutoRecharged true whatever the payment method is. Being
         * private, it is changed only by updateAutorecharge.
         */
        private boolean tempAutoRechargeUpdate = false;

        public static class FavouriteArea {
            public int city;
            public int sector;
            public int rate;

            public FavouriteArea(int city, int sector, int rate) {
                this.city = city;
                this.sector = sector;
                this.rate = rate;
            }
        }

        /**
         * A plate kept per city, with the plate text under the JSON key "lp".
         */
        public static class PreferredPlate {
            public int city;
            @SerializedName("lp")
            public String plate;

            public PreferredPlate(int city, String plate) {
                this.city = city;
                this.plate = plate;
            }
        }

        public static class PreferredPlateList {
            @SerializedName("prefplate")
            public List<PreferredPlate> preferredPlatesList;

            public PreferredPlateList(List<PreferredPlate> preferredPlatesList) {
                this.preferredPlatesList = preferredPlatesList;
            }
        }

        public static class FavouriteAreaList {
            public FavouriteAreaList(List<FavouriteArea> favouriteAreasList) {
                this.favouriteAreasList = favouriteAreasList;
            }

            @SerializedName("favarea")
            public List<FavouriteArea> favouriteAreasList;
        }

        /**
         * Holds the last-used and most-used plate, tariff and zone as strings, plus the
         * preferred-plate and favourite-area lists, which are created lazily.
         */
        public static class UserPreferences {
            @SerializedName("lup")
            public  String lastUsedPlate;
            @SerializedName("tarifluz")
            public String lastUsedTariff;
            @SerializedName("luz")
            public String lastUsedZone;
            @SerializedName("mup")
            public String mostUsedPlate;
            @SerializedName("tarifmuz")
            public String mostUsedTariff;
            @SerializedName("muz")
            public String mostUsedZone;

            @SerializedName("prefplates")
            private PreferredPlateList preferredPlates;

            public UserPreferences() {

            }

            /**
             * Never returns null, because a missing wrapper is replaced by one around an empty
             * list on first call. Unlike getFavouriteAreas, it does not fill a null inner
             * preferredPlatesList, so callers must still check that list.
             */
            public PreferredPlateList getPreferredPlates() {
                if (preferredPlates == null) {
                    this.preferredPlates = new PreferredPlateList(new ArrayList<PreferredPlate>());
                }
                return preferredPlates;
            }

            /**
             * Accepts null; the next getPreferredPlates call then replaces it with an empty
             * wrapper.
             */
            public void setPreferredPlates(PreferredPlateList preferredPlates) {
                this.preferredPlates = preferredPlates;
            }

            @SerializedName("favareas")
            private FavouriteAreaList favouriteAreas;

            /**
             * Guards both levels, so neither the wrapper nor its list is null. The objects
             * returned are the stored ones, so adding areas to the list changes these preferences
             * directly.
             */
            public FavouriteAreaList getFavouriteAreas() {
                if (this.favouriteAreas == null) {
                    this.favouriteAreas = new FavouriteAreaList(new ArrayList<FavouriteArea>());
                }
                if (this.favouriteAreas.favouriteAreasList == null) {
                    this.favouriteAreas.favouriteAreasList = new ArrayList<>();
                }
                return favouriteAreas;
            }

            public void setFavouriteAreas(FavouriteAreaList favouriteAreas) {
                this.favouriteAreas = favouriteAreas;
            }
        }

        /**
         * Plate strings under "lp", plus the confirmationtodelete flag that confirmBeforeRemoving
         * reads.
         */
        public static class UserLicensePlates {

            @SerializedName("lp")
            public List<String> licensePlates;

            @SerializedName("confirmationtodelete")
            public Integer confirmBeforeDelete;
        }

        /**
         * Code 1 (recurrent card) always gives true. Code 3 gives false until
         * updateAutorecharge(true) sets the flag, and then true.
         */
        public boolean isAutoRecharged() {
            return (paymentMethod == ePaymentMethod.PAYMENT_METHOD_CARD_RECURRENT.getValue()) || tempAutoRechargeUpdate;
        }

        /**
         * Returns the value just stored. Passing false does not make code 1 report false.
         */
        public boolean updateAutorecharge(boolean value){
            tempAutoRechargeUpdate = value;
            return tempAutoRechargeUpdate;
        }

        /**
         * True for codes -1, 9 and 8: no subscription type, or a newly created user without a
         * payment method.
         */
        public final boolean isPayMethodUnknown() {
            return ((paymentMethod == ePaymentMethod.WITHOUT_SUSCRIPTIONTYPE.getValue()) ||
                    (paymentMethod == ePaymentMethod.PAYPERTRANSACTION_NEW_USER_WITHOUT_PAYMETHOD_CURRENTLY.getValue()) ||
                    (paymentMethod == ePaymentMethod.PREPAY_NEW_USER_WITHOUT_PAYMETHOD_CURRENTLY.getValue()));
        }

        /**
         * Narrower than isPayMethodUnknown: only code -1.
         */
        public final boolean isPayMethodNotSet() {
            return ((paymentMethod == ePaymentMethod.WITHOUT_SUSCRIPTIONTYPE.getValue()));
        }

        /**
         * True for codes 0 and 5, the existing prepay and per-transaction users without a current
         * payment method.
         */
        public final boolean isPayMethodInvalid() {
            return ((paymentMethod == ePaymentMethod.PREPAY_WITHOUT_PAYMETHOD_CURRENTLY.getValue()) ||
                    (paymentMethod == ePaymentMethod.PAYPERTRANSACTION_WITHOUT_PAYMETHOD_CURRENTLY.getValue()));
        }

        /**
         * True for the three per-transaction codes 9, 5 and 6.
         */
        public final boolean isPerTransactionSuscription() {
            return ((paymentMethod == ePaymentMethod.PAYPERTRANSACTION_NEW_USER_WITHOUT_PAYMETHOD_CURRENTLY.getValue()) ||
                    (paymentMethod == ePaymentMethod.PAYPERTRANSACTION_WITHOUT_PAYMETHOD_CURRENTLY.getValue()) ||
                    (paymentMethod == ePaymentMethod.PAYPERTRANSACTION_WITH_PAYMETHOD_CURRENTLY.getValue()));
        }

        /**
         * Code 6 gives Pertransaction. Every code outside the per-transaction set, including -1,
         * 0, 1, 3 and 8, gives Prepayment.
         */
        public int getSuscriptionType() {
            if (isPerTransactionSuscription()) {
                return Enums.eSubscriptionType.Pertransaction.getValue();
            }
            return Enums.eSubscriptionType.Prepayment.getValue();
        }

        /**
         * Combines the unknown and invalid sets: true for -1, 0, 5, 8 and 9, and false for 1, 3
         * and 6.
         */
        public final boolean userWithoutPaymentMethod() {
            return isPayMethodUnknown() || isPayMethodInvalid();
        }

        public final int getPaymentMethod() {
            return paymentMethod;
        }

        /**
         * Null when either the wrapper or its list is missing, so callers must check for null.
         */
        public List<Integer> getVal_autamo() {
            return (val_autamo != null) ? val_autamo.value : null;
        }
        public List<Integer> getVal_autbelow() {
            return (val_autbelow != null) ? val_autbelow.value : null;
        }

    /**
     * Inner class whose only field holds the integer list wrapped by val_autamo and val_autbelow.
     */
    public class Value {
        public List<Integer> value;
    }
    }

    /**
     * Top-level nested holder for the syncversion array.
     */
    public static class SyncData {

        @SerializedName("syncversion")
        public List<SyncVersion> syncVersion;
    }

    /**
     * Pairs a table name with a long version number.
     */
    public static class SyncVersion {

        @SerializedName("version")
        public long version;

        @SerializedName("table")
        public String table;
    }
}

/*
 * Gson-mapped reply to the operations-list request. It holds a result code plus a list of
 * operations nested under useropers.userope, which getOperationsList unwraps. Each UserOperation
 * carries one operation's plate, dates, zone, tariff, currency amounts and balance snapshots, read
 * as the server sends them. The int constants name the operation kinds a caller can compare
 * against.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QueryOperationListResponse {

    public static final int PARKING_OPERATION = 1;
    public static final int PARKING_EXTENSION = 2;
    public static final int REFUND_OPERATION = 3;
    public static final int FINE_OPERATION = 4;

    @SerializedName("r")
    public int resultCode;

    @SerializedName("useropers")
    public UserOperations userOperations;

    /**
     * Returns null when the useropers wrapper is absent, so callers must handle null as well as an
     * empty list.
     */
    public List<UserOperation> getOperationsList() {
        if (userOperations != null) {
            return userOperations.userOperationList;
        } else {
            return null;
        }
    }


    // ---------------------- * Class Objects * ---------------------- //

    public class UserOperations {

        @SerializedName("userope")
        public List<UserOperation> userOperationList;
    }

    public class UserOperation {

        @SerializedName("id")
        public int id;

        @SerializedName("ad")
        public String tariffType;

        /**
         * Raw int flag; read it through showPreviousBalance(), which treats only the value 1 as
         * true.
         */
        @SerializedName("st")
        public int showPreviousBalance;

        @SerializedName("d")
        public String date;

        /**
         * Boxed Integer, like sourceIdentification, so a missing key stays null instead of
         * becoming 0 as the int fields do.
         */
        @SerializedName("srcType")
        public Integer typeOfSource;

        @SerializedName("ot")
        public int operationType;

        @SerializedName("p")
        public String plate;

        @SerializedName("lp")
        public String licensePlate;

        @SerializedName("t")
        public int time;

        @SerializedName("bd")
        public String beginDate;

        @SerializedName("tollid")
        public int tollId;

        @SerializedName("cityID")
        public int cityId;

        @SerializedName("tolliddesc")
        public String tollDescription;

        @SerializedName("cityShortDesc")
        public String cityDescription;

        @SerializedName("ed")
        public String endDate;

        @SerializedName("d_prev_end")
        public String previousEndDate;

        @SerializedName("tranatype")
        public int transferType;

        @SerializedName("f")
        public String fineNumber;

        /**
         * Balance after the operation; userPreviousBalance holds the balance before it, and
         * whether to show that one is decided by showPreviousBalance().
         */
        @SerializedName("q_balance")
        public int userBalance;

        @SerializedName("bal_before")
        public int userPreviousBalance;

        @SerializedName("srcIdent")
        public Integer sourceIdentification;

        @SerializedName("recType")
        public int rechargeType;

        @SerializedName("q_user")
        public int userAmount;

        @SerializedName("time_bal_used")
        public int timeBalanceUsed;

        @SerializedName("time_bal_before")
        public int timeBalanceBefore;

        @SerializedName("postpay")
        public int postpay;

        @SerializedName("tollq")
        public int tollQuantityWithOutVAT;

        @SerializedName("tollqvat")
        public int tollAssociatedVAT;

        @SerializedName("g")
        public String parkingZone;

        @SerializedName("cur_user")
        public String userCurrency;

        @SerializedName("cur_city")
        public String cityCurrency;

        @SerializedName("q_city")
        public int cityAmount;

        @SerializedName("q_fee")
        public int feeAmount;

        @SerializedName("q_vat")
        public int vatAmount;

        @SerializedName("u_aux")
        public String auxiliarUser;


        // Is used to know if the user should see the field that refers to the previous balance.
        public boolean showPreviousBalance() {
            // Any value other than 1, including the default 0 when the key is absent, gives false.
            return showPreviousBalance == 1;
        }
    }
}

/*
 * Gson-mapped reply to the time-steps query. It holds one main tariff option (amounts, times,
 * currencies, labels, quick-step buttons and a Steps list) plus optional extra options under
 * additionals.parkingdata. ParkingData copies the main option's fields so it has the same shape as
 * those extras. The static savedResponse slot keeps one reply in process-wide state.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QueryParkingOperationWithTimeStepsResponse {

    /**
     * Static and shared by the whole process. Nothing in this class writes it, so it holds
     * whatever response a caller last stored, or null.
     */
    public static QueryParkingOperationWithTimeStepsResponse savedResponse;

    @SerializedName("r")
    public int result;

    @SerializedName("rsub")
    public int resultSub;

    @SerializedName("rsubcesc")
    public String resultSubDescription;

    /**
     * Raw int; isForcedisp() treats only 1 as true.
     */
    @SerializedName("forcedisp")
    public int forcedisp;

    @SerializedName("cur")
    public String currency;

    @SerializedName("cityShortDesc")
    public String cityDescription;

    /**
     * Count sent by the server; it is not checked against the size of additionals.parkingDataList.
     */
    @SerializedName("numadditionals")
    public int numAdditionals;

    @SerializedName("additionals")
    public Additionals additionals;

    @SerializedName("ad")
    public int tariffType;

    @SerializedName("idP")
    public String operationId;

    @SerializedName("o")
    public String operationType;

    @SerializedName("coe")
    public String coefficient;

    @SerializedName("di")
    public String initialDate;

    /**
     * q1 and q2 are the minimum and maximum amounts; t1 and t2 below are the matching times, kept
     * as strings.
     */
    @SerializedName("q1")
    public int minimumAmount;

    @SerializedName("q2")
    public int maximumAmount;

    @SerializedName("t1")
    public String minimumTime;

    @SerializedName("t2")
    public String maximumTime;

    @SerializedName("aq")
    public int amountQuantity;

    @SerializedName("at")
    public int amountTime;

    /**
     * Float, so converted amounts carry float rounding; qch1 and qch2 hold the converted bounds as
     * sent.
     */
    @SerializedName("chng")
    public float exchangeRate;

    @SerializedName("qch1")
    public int minimumAmountUser;

    @SerializedName("qch2")
    public int maximumAmountUser;

    @SerializedName("notrefundwarning")
    public String notRefundWarning;

    @SerializedName("postpay")
    public int postpay;

    @SerializedName("bonusamount")
    public int bonus;

    /**
     * Boxed like the step buttons and utcOffset, so a missing key reads as null rather than 0.
     */
    @SerializedName("IsServiceCost")
    public Integer isServiceCost;

    @SerializedName("ServiceFeeLbl")
    public String serviceCostLbl;

    @SerializedName("ServiceVATLbl")
    public String serviceVATLbl;

    @SerializedName("ServiceParkingLbl")
    public String serviceParkingLbl;

    @SerializedName("ServiceTotalLbl")
    public String totalAmountLabel;

    @SerializedName("q_subtotalLbl")
    public String subtotalLabel;

    @SerializedName("time_bal")
    public int timeBalance;

    @SerializedName("carcat_desc")
    public String carCategoryDescr;

    @SerializedName("ocu_desc")
    public String occupation;

    @SerializedName("refund_balance_type")
    public int refundBalanceType;

    /**
     * Per-step breakdown read from steps.step; getTariffSteps returns this same object.
     */
    @SerializedName("steps")
    public Steps tariffSteps;

    /**
     * The three btnNstep amounts and their btnNsteplit texts describe up to three preset buttons;
     * each amount stays null when its key is absent.
     */
    @SerializedName("btn1step")
    public Integer firstStepAmount;

    @SerializedName("btn1steplit")
    public String firstStepAmountDescription;

    @SerializedName("btn2step")
    public Integer secondStepAmount;

    @SerializedName("btn2steplit")
    public String secondStepAmountDescription;

    @SerializedName("btn3step")
    public Integer thirdStepAmount;

    @SerializedName("btn3steplit")
    public String thirdStepAmountDescription;

    @SerializedName("utc_offset")
    public Integer utcOffset;


    public Steps getTariffSteps() {
        return tariffSteps;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * True only for the value 1; 0, the default when absent, and any other number give false.
     */
    public boolean isForcedisp() {
        return (forcedisp == 1);
    }

    /**
     * Compares text, not a number: only the exact string "1" gives true, so "0" or "01" gives
     * false.
     */
    public boolean showRefundWarning() {
        return notRefundWarning.equals("1");
    }


    // ------------------------- * Objects * ------------------------- //

    public class Additionals {

        /**
         * Extra tariff options, each with the same fields as the main option at the top level.
         */
        @SerializedName("parkingdata")
        public List<ParkingData> parkingDataList;
    }

    /**
     * Static nested, so it can be created from a response without an enclosing instance, as the
     * copying constructor below does.
     */
    public static class ParkingData {

        @SerializedName("r")
        public int result;

        @SerializedName("ad")
        public int tariffType;

        @SerializedName("o")
        public String operationType;

        @SerializedName("di")
        public String initialDate;

        @SerializedName("q1")
        public int minimumAmount;

        @SerializedName("q2")
        public int maximumAmount;

        @SerializedName("t1")
        public String minimumTime;

        @SerializedName("t2")
        public String maximumTime;

        @SerializedName("aq")
        public int amountQuantity;

        @SerializedName("at")
        public int amountTime;

        @SerializedName("notrefundwarning")
        public String notRefundWarning;

        @SerializedName("postpay")
        public int postpay;

        @SerializedName("cur")
        public String currency;

        @SerializedName("btn1step")
        public Integer firstStepAmount;

        @SerializedName("btn1steplit")
        public String firstStepAmountDescription;

        @SerializedName("btn2step")
        public Integer secondStepAmount;

        @SerializedName("btn2steplit")
        public String secondStepAmountDescription;

        @SerializedName("btn3step")
        public Integer thirdStepAmount;

        @SerializedName("btn3steplit")
        public String thirdStepAmountDescription;

        @SerializedName("steps")
        public Steps tariffSteps;

        /**
         * Copies the main option's fields into a ParkingData, giving it the same shape as the
         * entries in additionals. The result field is not copied and stays 0. tariffSteps is
         * assigned by reference, so both objects share one Steps list.
         */
        public ParkingData(QueryParkingOperationWithTimeStepsResponse responseObject) {
            this.tariffType = responseObject.tariffType;
            this.amountQuantity = responseObject.amountQuantity;
            this.amountTime = responseObject.amountTime;
            this.firstStepAmount = responseObject.firstStepAmount;
            this.firstStepAmountDescription = responseObject.firstStepAmountDescription;
            this.secondStepAmount = responseObject.secondStepAmount;
            this.secondStepAmountDescription = responseObject.secondStepAmountDescription;
            this.thirdStepAmount = responseObject.thirdStepAmount;
            this.thirdStepAmountDescription = responseObject.thirdStepAmountDescription;
            this.currency = responseObject.currency;
            this.initialDate = responseObject.initialDate;
            this.notRefundWarning = responseObject.notRefundWarning;
            this.operationType = responseObject.operationType;
            this.postpay = responseObject.postpay;
            this.minimumAmount = responseObject.minimumAmount;
            this.maximumAmount = responseObject.maximumAmount;
            this.minimumTime = responseObject.minimumTime;
            this.maximumTime = responseObject.maximumTime;
            this.tariffSteps = responseObject.tariffSteps;
        }
    }

    public class Steps {

        /**
         * Wrapped under the "step" key inside "steps"; getSteps returns null when that key is
         * missing.
         */
        @SerializedName("step")
        private List<Step> steps;

        public List<Step> getSteps() {
            return steps;
        }
    }

    /**
     * One tariff step: its time, the base quantity with fee, VAT, subtotal and total, the
     * user-currency quantity, any bonus and the step's date.
     */
    public class Step {

        @SerializedName("t")
        public int time;

        @SerializedName("q")
        public int quantity;

        @SerializedName("q_fee")
        public int fee;

        @SerializedName("q_vat")
        public int vat;

        @SerializedName("q_subtotal")
        public int subtotal;

        @SerializedName("q_total")
        public int total;

        @SerializedName("qch")
        public int quantityUser;

        @SerializedName("qbonusam")
        public int bonus;

        @SerializedName("d")
        public String tariffDate;

        /**
         * timeBalanceUsed and realQ are boxed, so they stay null when absent, and unlike the int
         * fields they have no getters.
         */
        @SerializedName("time_bal_used")
        public Integer timeBalanceUsed;

        @SerializedName("real_q")
        public Integer realQ;


        public int getTime() {
            return time;
        }

        public int getQuantity() {
            return quantity;
        }

        public int getFee() {
            return fee;
        }

        public int getVat() {
            return vat;
        }

        public int getSubtotal() {
            return subtotal;
        }

        public int getTotal() {
            return total;
        }

        public int getQuantityUser() {
            return quantityUser;
        }

        public String getTariffDate() {
            return tariffDate;
        }
    }
}

/*
 * Builds the payload that confirms a parking operation. The caller supplies the plate, sector,
 * street section, tariff type, amounts, times, dates and optional 3-D Secure data, and the factory
 * adds a build-time timestamp. The private constructor leaves getRequest as the only way to create
 * one from outside. getRequest re-reads the user, session, IMEI and Wi-Fi MAC from the same
 * sources that BaseRequest's initializers already used. The factory does not set gps, gpssel or
 * isGpsSelected.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.utilslib.IntegraApp;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ConfirmParkingOperationRequest extends BaseRequest
{
    @SerializedName("p")
    public String plate;

    @SerializedName("g")
    public String parkingSector;

    @SerializedName("strse")
    public String streetSection;

    @SerializedName("ad")
    public String tariffType;

    @SerializedName("d")
    public String date;

    @SerializedName("q")
    public int amount;

    @SerializedName("q_fee")
    public int serviceAmount;

    @SerializedName("q_vat")
    public int vatAmount;

    @SerializedName("q_total")
    public int totalAmount;

    /**
     * <p>Security or vigilance time. Uses XXYY format</p>
     * <ul>
     *     <li>XX: number of hours</li>
     *     <li>YY: number of minutes<li/>
     * </ul>
     */
    @SerializedName("t")
    public int time;

    /**
     * <p>Postpay. Use values:</p>
     * <ul>
     *     <li>0 no</li>
     *     <li>1 yes</li>
     * </ul>
     */
    @SerializedName("postpay")
    public int postpay;

    @SerializedName("time_bal_used")
    public int timeBalanceUsed;

    @SerializedName("real_q")
    public int realQ;

    @SerializedName("gps")
    public Location gps;

    @SerializedName("gpssel")
    public Location gpssel;

    /**
     * Never set by getRequest, so it is sent as false unless a caller assigns it afterwards.
     */
    @SerializedName("isgpsselected")
    public boolean isGpsSelected;

    /*
        Start date taken by the initial request
     */
    @SerializedName("bd")
    public String initialDate;

    /*
        EndDate taken by the initial request
     */
    @SerializedName("ed")
    public String endDate;

    /*
        Signals that last request (create session) has been done in visual mode
     */
    @SerializedName("madtarinfo")
    public int showTariffInfo = 0;

    /**
     * These four fields map to the bsredsys_3ds_* keys and are copied only when a ThreeDSDetails
     * is passed.
     */
    @SerializedName("bsredsys_3ds_trans_id")
    public String bsredsysTransId;

    @SerializedName("bsredsys_3ds_pares")
    public String bsredsysPares;

    @SerializedName("bsredsys_3ds_cres")
    public String bsredsysCres;

    @SerializedName("bsredsys_3ds_methoddata")
    public String bsredsysMethodData;

    private ConfirmParkingOperationRequest() {}

    /**
     * Copies each argument into its field without validation. The time argument uses XXYY, so 1
     * hour 30 minutes is passed as 130. Postpay is 0 for no and 1 for yes.
     */
    public static ConfirmParkingOperationRequest getRequest(String plate, String parkingSector,
                                                            String streetSection, String tariffType, int amount, int serviceAmount, int vatAmount, int totalAmount,
                                                            int time, int postpay, int timeBalanceUsed, int realQ, String initialDate, String endDate, int showTariffInfo,
                                                            ThreeDSDetails threeDSDetails)
    {
        ConfirmParkingOperationRequest confirmParkingOperationRequest = new ConfirmParkingOperationRequest();

        // Overwrites the values that BaseRequest's field initializers stored a moment earlier
        // during construction. Both reads use the same SessionManager and IntegraApp calls.
        confirmParkingOperationRequest.user = SessionManager.session().userName;
        confirmParkingOperationRequest.imei = IntegraApp.getImei();
        confirmParkingOperationRequest.wifimac = IntegraApp.getWifiMac();
        confirmParkingOperationRequest.sessionId = SessionManager.session().sessionId;

        confirmParkingOperationRequest.plate = plate;
        confirmParkingOperationRequest.parkingSector = parkingSector;
        confirmParkingOperationRequest.streetSection = streetSection;
        confirmParkingOperationRequest.tariffType = tariffType;
        // Uses the same HHmmssddMMyy pattern as the other confirm requests, on the device-local
        // clock. For example, a build at 14:05:09 starts the string with 140509.
        confirmParkingOperationRequest.date = DateTimeFormat.forPattern("HHmmssddMMyy").print(new DateTime());
        confirmParkingOperationRequest.amount = amount;
        confirmParkingOperationRequest.serviceAmount = serviceAmount;
        confirmParkingOperationRequest.vatAmount = vatAmount;
        confirmParkingOperationRequest.totalAmount = totalAmount;
        confirmParkingOperationRequest.time = time;
        confirmParkingOperationRequest.postpay = postpay;
        confirmParkingOperationRequest.timeBalanceUsed = timeBalanceUsed;
        confirmParkingOperationRequest.realQ = realQ;

        // The begin and end dates are passed through from the earlier session request and are not
        // recomputed here.
        confirmParkingOperationRequest.initialDate = initialDate;
        confirmParkingOperationRequest.endDate = endDate;

        // Replaces the field's default of 0 with the caller's flag.
        confirmParkingOperationRequest.showTariffInfo = showTariffInfo;

        // A null threeDSDetails leaves the four bsredsys 3DS fields null.
        if(threeDSDetails != null)
        {
            confirmParkingOperationRequest.bsredsysTransId = threeDSDetails.bsredsysTransId;
            confirmParkingOperationRequest.bsredsysPares = threeDSDetails.bsredsysPares;
            confirmParkingOperationRequest.bsredsysCres = threeDSDetails.bsredsysCres;
            confirmParkingOperationRequest.bsredsysMethodData = threeDSDetails.bsredsysMethodData;
        }

        return confirmParkingOperationRequest;
    }
}

/*
 * Ticket data that Gson fills from JSON through the short keys in each SerializedName, and that
 * fromBundle rebuilds from an Android Bundle. The public key constants repeat the JSON keys of the
 * fields they fill, so both paths use the same short names. The amount breakdown (subtotal, fee,
 * vat, total and the two qch_ values) uses boxed Integers that stay null when a key is absent.
 * Subtotal, fee, vat and total each also carry a separate label string.
 */
package com.telvero.privatelib.api.model;

import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.LayoutTypeResponse;

import java.io.Serializable;

public class TicketDetails extends LayoutTypeResponse implements Serializable {
    /**
     * Each constant equals the SerializedName of the field that fromBundle fills with it; for
     * example, QUANTITY is "q" for quantity. Keep the constant and the annotation in step when
     * renaming a key.
     */
    public static final String QUANTITY = "q";
    public static final String CURRENCY = "cur";
    public static final String ARTICLE_EXCHANGE = "chng";
    public static final String ARTICLE_TYPE = "ta";
    public static final String ARTICLE_DESCRIPTION = "dta";
    public static final String DATE = "d";
    public static final String LIMIT = "df";
    public static final String LICENSE_PLATE = "lp";
    public static final String ARTICLE_USER_QUANTITY = "qch";
    public static final String ARTICLE_USER_FNUMBER = "fnumber";


    /**
     * code corresponding to currency. Example: EUR for Euro;
     */
    @SerializedName("cur")
    public String currency;

    /**
     * ticket quantity
     */
    @SerializedName("q")
    public int quantity;

    /**
     * quantity available for change
     */
    @SerializedName("chng")
    public float exchange;

    /**
     * type of the ticket to be bought
     */
    @SerializedName("ta")
    public String articleType;

    /**
     * description of the ticket to be bought
     */
    @SerializedName("dta")
    public String articleDescription;

    /**
     * description of the ticket to be bought
     */
    @SerializedName("lit")
    public String articleDescriptionLiteral;

    /**
     * time and date of when the ticket was given
     */
    @SerializedName("d")
    public String date;

    /**
     * limit of the ticket
     */
    @SerializedName("df")
    public String limit;

    /**
     * License plate associated to the ticket
     */
    @SerializedName("lp")
    public String licensePlate;

    /**
     * Read from the Bundle with getInt under "qch", so it must be stored there as an int.
     */
    @SerializedName("qch")
    public int userQuantity;

    @SerializedName("sector")
    public String sector;

    @SerializedName("zone")
    public String zone;

    @SerializedName("fnumber")
    public String fnumber;

    @SerializedName("q_subtotal")
    public Integer subtotal;

    @SerializedName("q_subtotalLbl")
    public String subtotalLabel;

    @SerializedName("q_fee")
    public Integer fee;

    @SerializedName("q_fee_lbl")
    public String feeLabel;

    @SerializedName("q_vat")
    public Integer vat;

    @SerializedName("q_vat_lbl")
    public String vatLabel;

    @SerializedName("q_total")
    public Integer total;

    @SerializedName("q_total_lbl")
    public String totalLabel;

    @SerializedName("qch_total")
    public Integer qch_total;

    @SerializedName("qch_fee")
    public Integer qch_fee;


    @SerializedName("enforcuser")
    public String enforcuser;

    /**
     * Reads just the ten keyed values. articleDescriptionLiteral, sector, zone, the amount
     * breakdown and enforcuser keep their defaults. Bundle getters return null for missing string
     * keys and 0 for missing int or float keys.
     */
    public static TicketDetails fromBundle(Bundle args) {
        TicketDetails ticketData = new TicketDetails();
        // Quantity must be stored as a string holding an integer. "3" gives 3, but a missing key
        // (null) or "2.5" makes parseInt throw NumberFormatException, which aborts the whole
        // build.
        ticketData.quantity = Integer.parseInt(args.getString(QUANTITY));
        ticketData.currency = args.getString(CURRENCY);
        ticketData.licensePlate = args.getString(LICENSE_PLATE);
        ticketData.date = args.getString(DATE);
        ticketData.limit = args.getString(LIMIT);
        ticketData.articleType = args.getString(ARTICLE_TYPE);
        ticketData.articleDescription = args.getString(ARTICLE_DESCRIPTION);
        ticketData.exchange = args.getFloat(ARTICLE_EXCHANGE);
        ticketData.userQuantity = args.getInt(ARTICLE_USER_QUANTITY);
        ticketData.fnumber = args.getString(ARTICLE_USER_FNUMBER);
        return ticketData;
    }
}

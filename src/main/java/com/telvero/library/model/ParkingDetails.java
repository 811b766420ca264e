/*
 * Carries one parking's details under short keys that serve both as Gson's JSON field names and as
 * the Bundle keys it is copied into and out of. getBundle writes every value as a string, turning
 * each int into its decimal text, and fromBundle reads them back, parsing the numbers with
 * Integer.parseInt. The parking-sector key acts as the marker: fromBundle gives null for a Bundle
 * without it, while getBundle always puts it.
 */
package com.telvero.library.model;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Model holding the details of a parking, convertible to and from a Bundle.
 */

public class ParkingDetails implements Serializable
{
	// Keys used both in the Bundle and in the serialized form
	public static final String BEGINNING_DATE = "bd";
	public static final String BONUS = "bonus";
	public static final String CITY_ID = "city_id";
	public static final String CURRENCY = "cur";
	public static final String END_DATE = "ed";
	public static final String FEE = "fee";
	public static final String PARKING_SECTOR = "g";
	public static final String PAYED_TIME = "t";
	public static final String PLATE = "p";
	public static final String POSTPAY = "postpay";
	public static final String QUANTITY = "q";
	public static final String REAL_Q = "real_q";
	public static final String STREET_SECTION = "strse";
	public static final String SUBTOTAL = "sq";
	public static final String TARIFF_DESC = "adesc";
	public static final String TARIFF_TYPE = "ad";
	public static final String TIME_BALANCE_USED = "time_balance_used";
	public static final String TOTAL = "total";
	public static final String VAT = "vat";

	private static final String TAG = "ParkingDetails";

	@SerializedName(BEGINNING_DATE)
	public String beginningDate;

	@SerializedName(BONUS)
	public int bonus;

	@SerializedName(CITY_ID)
	public String cityId;

	@SerializedName(CURRENCY)
	public String currency;

	@SerializedName(END_DATE)
	public String endDate;

	@SerializedName(FEE)
	public int fee;

	// Parking Sector
	@SerializedName(PARKING_SECTOR)
	public String parkingSector;

	@SerializedName(PAYED_TIME)
	public int payedTime;

	@SerializedName(PLATE)
	public String plate;

	@SerializedName(POSTPAY)
	public int postpay;

	@SerializedName(QUANTITY)
	public int quantity;

	@SerializedName(REAL_Q)
	public int realQ;

	// Street Section
	@SerializedName(STREET_SECTION)
	public String streetSection;

	@SerializedName(SUBTOTAL)
	public int subtotal;

	// Tariff description
	@SerializedName(TARIFF_DESC)
	public String tariffDesc;

	// Tariff type
	@SerializedName(TARIFF_TYPE)
	public String tariffType;

	@SerializedName(TIME_BALANCE_USED)
	public int timeBlanaceUsed;

	@SerializedName(TOTAL)
	public int total;

	@SerializedName(VAT)
	public int vat;

	public static ParkingDetails fromBundle(Bundle bundle)
	{
		// containsKey is true even when the stored value is null, so a Bundle built by getBundle
		// passes this check whatever parkingSector held.
		if (!bundle.containsKey(PARKING_SECTOR))
		{
			return null;
		}
		ParkingDetails details = new ParkingDetails();
		// A string key that is absent from the Bundle reads as null.
		details.plate = bundle.getString(PLATE);
		details.parkingSector = bundle.getString(PARKING_SECTOR);
		details.tariffType = bundle.getString(TARIFF_TYPE);
		details.tariffDesc = bundle.getString(TARIFF_DESC);
		details.beginningDate = bundle.getString(BEGINNING_DATE);
		details.currency = bundle.getString(CURRENCY);
		details.endDate = bundle.getString(END_DATE);
		details.cityId = bundle.getString(CITY_ID);
		// All numeric fields share one try, so the first missing or non-numeric value stops
		// parsing: with FEE absent, quantity, payedTime and subtotal are set while fee and every
		// later field stay 0, and the partly filled object is still returned. Integer.parseInt
		// throws NumberFormatException for null too.
		try
		{
			details.quantity = Integer.parseInt(bundle.getString(QUANTITY));
			details.payedTime = Integer.parseInt(bundle.getString(PAYED_TIME));
			details.subtotal = Integer.parseInt(bundle.getString(SUBTOTAL));
			details.fee = Integer.parseInt(bundle.getString(FEE));
			details.vat = Integer.parseInt(bundle.getString(VAT));
			details.total = Integer.parseInt(bundle.getString(TOTAL));
			details.bonus = Integer.parseInt(bundle.getString(BONUS));
			details.postpay = Integer.parseInt(bundle.getString(POSTPAY));
			details.timeBlanaceUsed =
					Integer.parseInt(bundle
							.getString(TIME_BALANCE_USED));
			details.realQ = Integer.parseInt(bundle.getString(REAL_Q));
		}
		catch (NumberFormatException e)
		{
			com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
		}
		return details;
	}

	/**
	 * Fields are passed by position, and many adjacent parameters are ints, so a swapped argument
	 * still compiles; check names against the signature when editing. A null details throws
	 * NullPointerException.
	 */
	public static Bundle getBundle(ParkingDetails details)
	{
		return getBundle(details.plate, details.parkingSector,
				details.tariffType, details.beginningDate, details.quantity,
				details.total, details.subtotal, details.fee, details.vat,
				details.bonus, details.currency, details.payedTime,
				details.postpay, details.timeBlanaceUsed, details.realQ,
				details.endDate, details.tariffDesc, details.cityId);
	}

	public static Bundle getBundle(String plate, String parkingSector,
			String tariffType, String beginningDate, int quantity, int total,
			int subtotal, int fee, int vat, int bonus, String currency,
			int payedTime, int postpay, int timeBlanaceUsed, int realQ, String endDate,
			String tariffDesc, String cityId)
	{
		Bundle bundle = new Bundle();
		bundle.putString(PLATE, plate);
		bundle.putString(PARKING_SECTOR, parkingSector);
		bundle.putString(TARIFF_TYPE, tariffType);
		bundle.putString(TARIFF_DESC, tariffDesc);
		bundle.putString(BEGINNING_DATE, beginningDate);
		// Numbers are stored as strings because fromBundle reads them with getString and parses
		// them.
		bundle.putString(QUANTITY, Integer.toString(quantity));
		bundle.putString(FEE, Integer.toString(fee));
		bundle.putString(VAT, Integer.toString(vat));
		bundle.putString(SUBTOTAL, Integer.toString(subtotal));
		bundle.putString(TOTAL, Integer.toString(total));
		bundle.putString(BONUS, Integer.toString(bonus));
		bundle.putString(CITY_ID, cityId);
		bundle.putString(POSTPAY, Integer.toString(postpay));
		bundle.putString(TIME_BALANCE_USED, Integer.toString(timeBlanaceUsed));
		bundle.putString(REAL_Q, Integer.toString(realQ));
		// Currency is put only when non-null and non-empty; fromBundle then reads null, so a
		// currency of "" comes back as null.
		if (!TextUtils.isEmpty(currency))
		{
			bundle.putString(CURRENCY, currency);
		}
		bundle.putString(PAYED_TIME, Integer.toString(payedTime));
		bundle.putString(END_DATE, endDate);
		return bundle;
	}
}

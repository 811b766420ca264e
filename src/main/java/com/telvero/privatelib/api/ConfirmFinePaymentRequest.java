/*
 * Builds the payload that confirms payment of a fine. It adds a build-time timestamp, the city and
 * optional 3-D Secure data to the inherited session fields. The private constructor leaves
 * getRequest as the only way to create one from outside. The factory does not set gps, fee, vat or
 * total, so those objects stay null.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.UserModel;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ConfirmFinePaymentRequest extends BaseRequest
{
	@SerializedName("d")
	public String date;

	@SerializedName("f")
	public String fineNumber;

	@SerializedName("q")
	public int quantityPaid;

	@SerializedName("cityID")
	public int cityId;

	@SerializedName("gps")
	public Location gps;

	@SerializedName("q_fee")
	public Integer fee;

	@SerializedName("q_vat")
	public Integer vat;

	@SerializedName("q_total")
	public Integer total;

	@SerializedName("zone")
	public String zone;

	@SerializedName("sector")
	public String sector;

	@SerializedName("enforcuser")
	public String enforcuser;

	@SerializedName("bsredsys_3ds_trans_id")
	public String bsredsysTransId;

	@SerializedName("bsredsys_3ds_pares")
	public String bsredsysPares;

	@SerializedName("bsredsys_3ds_cres")
	public String bsredsysCres;

	@SerializedName("bsredsys_3ds_methoddata")
	public String bsredsysMethodData;

	private ConfirmFinePaymentRequest() {}

	public static ConfirmFinePaymentRequest getRequest(String fineNumber, int quantityPaid, Integer cityId, String zone, String sector, String enforcuser, ThreeDSDetails threeDSDetails)
	{
		ConfirmFinePaymentRequest confirmFinePaymentRequest = new ConfirmFinePaymentRequest();

		confirmFinePaymentRequest.fineNumber = fineNumber;
		// Takes the device clock at build time as hour, minute and second, then two-digit day,
		// month and year. For example, 09:05:03 begins the string as 090503.
		confirmFinePaymentRequest.date = DateTimeFormat.forPattern("HHmmssddMMyy").print(new DateTime());
		confirmFinePaymentRequest.quantityPaid = quantityPaid;

		// A null cityId falls back to the logged-in user's city, parsed from its string form. A
		// non-numeric city string makes Integer.parseInt throw a NumberFormatException.
		confirmFinePaymentRequest.cityId = cityId != null ? cityId : Integer.parseInt(UserModel.single().getUserInfo().getCityId());

		confirmFinePaymentRequest.zone = zone;
		confirmFinePaymentRequest.sector = sector;
		confirmFinePaymentRequest.enforcuser = enforcuser;

		// Without 3-D Secure details, the four bsredsys 3DS fields stay null.
		if(threeDSDetails != null)
		{
			confirmFinePaymentRequest.bsredsysTransId = threeDSDetails.bsredsysTransId;
			confirmFinePaymentRequest.bsredsysPares = threeDSDetails.bsredsysPares;
			confirmFinePaymentRequest.bsredsysCres = threeDSDetails.bsredsysCres;
			confirmFinePaymentRequest.bsredsysMethodData = threeDSDetails.bsredsysMethodData;
		}

		return confirmFinePaymentRequest;
	}
}

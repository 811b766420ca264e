/*
 * Builds the body of the sign-up confirmation call from a UserAccount, and Gson writes each field
 * under its @SerializedName key. getRequest copies the account data, fills the inherited app
 * version and stamps the device's UTC offset. That offset is read when getRequest runs, so it
 * reflects the clock at build time.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.IntegraApp;

public class ConfirmUserQuickDataRequest extends BaseRequest {
	
	@SerializedName("email")
	private String email;

	@SerializedName("pass")
	private String password;

	@SerializedName("phone")
	private String cellNumber;
	
	@SerializedName("ccode")
	private Integer country;

	@SerializedName("license")
	private String licensePlate;
	
	@SerializedName("subscription_type")
	private Integer subscriptionType;
	
	@SerializedName("paymeth")
	private Integer payMethod;
	
	@SerializedName("legaltermsver")
	public String legaltermsver;
	
	// Offset from UTC for timezone in minutes
	@SerializedName("utc_offset")
	public int utcoffset;

	public static ConfirmUserQuickDataRequest getRequest(
			UserAccount newUserAcc) {
		ConfirmUserQuickDataRequest request = new ConfirmUserQuickDataRequest();
		request.password = newUserAcc.password;
		request.licensePlate = newUserAcc.licensePlate;
		request.country = newUserAcc.country;
		// A null cell number becomes an empty string, so "phone" always carries text; the other
		// account fields are copied unchanged, nulls included.
		request.cellNumber = newUserAcc.cellNumber == null ? "" : newUserAcc.cellNumber;
		request.email = newUserAcc.email;
		request.legaltermsver = newUserAcc.legalTermsVers;
		request.subscriptionType = newUserAcc.subscriptionType;
		request.payMethod = newUserAcc.paymeth;
		request.appVers = IntegraApp.getAppVersion();
		request.utcoffset = DateTimeUtils.getUTCOffsetInMinutes();
		
		return request;
	}
	
}

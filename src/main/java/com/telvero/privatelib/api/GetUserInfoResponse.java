/*
 * User profile reply: the phone number with its country code, plus company billing details (name,
 * address parts, city, postal code, VAT), with the result code in "r".
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class GetUserInfoResponse {

	@SerializedName("r")
	public int result;
	
	@SerializedName("phone")
	public String userPhone;
	
	/**
	 * A primitive int, so a missing "ccode" reads as 0 rather than null.
	 */
	@SerializedName("ccode")
	public int userPhoneCountryCode;
	
	@SerializedName("coaddr")
	public String companyAddress;
	
	@SerializedName("coaddrno")
	public String companyAddressNumber;
	
	@SerializedName("coaddrcity")
	public String companyAddressCity;
	
	@SerializedName("coaddrpcode")
	public String companyAddressPostalCode;
	
	@SerializedName("coname")
	public String companyName;
	
	@SerializedName("coaddrvat")
	public String companyAddressVat;
	
	
}

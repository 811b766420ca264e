package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

/**
 * The billing details, under the keys GetUserInfoResponse reads them back from.
 */
public class ModifyBillingAddressRequest extends BaseRequest {

	@SerializedName("coname")
	public String companyName;

	@SerializedName("coaddr")
	public String companyAddress;

	@SerializedName("coaddrno")
	public String companyAddressNumber;

	@SerializedName("coaddrpcode")
	public String companyAddressPostalCode;

	@SerializedName("coaddrcity")
	public String companyAddressCity;

	@SerializedName("coaddrvat")
	public String companyAddressVat;

	public static ModifyBillingAddressRequest getRequest (String companyName, String companyAddress, String companyAddressNumber,
			String companyAddressPostalCode, String companyAddressCity, String companyAddressVat) {
		ModifyBillingAddressRequest request = new ModifyBillingAddressRequest();
		request.companyName = companyName;
		request.companyAddress = companyAddress;
		request.companyAddressNumber = companyAddressNumber;
		request.companyAddressPostalCode = companyAddressPostalCode;
		request.companyAddressCity = companyAddressCity;
		request.companyAddressVat = companyAddressVat;
		return request;
	}
}

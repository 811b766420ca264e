/*
 * Requests the subscription and payment options for one country. The boxed country id goes under
 * "ccode", and a null id is passed through unchanged.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class GetSubPayOptionsRequest extends BaseRequest {
	
	@SerializedName("ccode")
	public Integer countryId;
	
	public static GetSubPayOptionsRequest getRequest (Integer countryId) {
		GetSubPayOptionsRequest request = new GetSubPayOptionsRequest();
		request.countryId = countryId;
		
		return request;
	}

}

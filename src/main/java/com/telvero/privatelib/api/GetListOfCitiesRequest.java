/*
 * Asks for the cities around a position. The Location is sent as a nested object with "lat" and
 * "long" string values.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class GetListOfCitiesRequest extends BaseRequest {
	
	@SerializedName("gps")
	public Location gps;
	
	public static GetListOfCitiesRequest getRequest (Location gps) {
		GetListOfCitiesRequest request = new GetListOfCitiesRequest();
		request.gps = gps;
		return request;
	}
}

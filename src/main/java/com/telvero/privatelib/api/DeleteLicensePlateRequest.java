/*
 * Request naming one license plate to delete, sent under "license" next to the inherited
 * BaseRequest fields; getRequest sets only the plate.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class DeleteLicensePlateRequest extends BaseRequest {
	
	@SerializedName("license")
	public String licensePlate;
	
	public static DeleteLicensePlateRequest getRequest (String licensePlate) {
		DeleteLicensePlateRequest request = new DeleteLicensePlateRequest();
		request.licensePlate = licensePlate;
		return request;
	}

}

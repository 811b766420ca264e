/*
 * Builds the request that registers one license plate. The factory sets only the plate, and the
 * session and device fields come from BaseRequest.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class AddLicensePlateRequest extends BaseRequest
{
	@SerializedName("license")
	public String licensePlate;

	public AddLicensePlateRequest() {}

	/**
	 * Stores the plate exactly as given, with no checks, so a null or empty value goes straight
	 * into the "license" key.
	 */
	public static AddLicensePlateRequest getRequest(String licensePlate)
	{
		AddLicensePlateRequest addOrUpdateLicensePlateRequest = new AddLicensePlateRequest();

		addOrUpdateLicensePlateRequest.licensePlate = licensePlate;

		return addOrUpdateLicensePlateRequest;
	}
}

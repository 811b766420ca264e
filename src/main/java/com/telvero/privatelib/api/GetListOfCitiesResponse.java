/*
 * Reply to the city lookup: the result code, the country and city matched from the sent position,
 * the city list (typed like the login reply's), and the GPS rules, timeouts and accuracy.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class GetListOfCitiesResponse {

	@SerializedName("r")
	public int result;

	/**
	 * These fields are boxed Integers, so a key missing from the reply leaves null rather than 0.
	 */
	@SerializedName("ccode")
	public Integer gpsCountryId;

	@SerializedName("gpscity")
	public Integer cityIdByLocation;
	
	@SerializedName("cities")
	public QueryLoginResponse.Cities cities;
	
	@SerializedName("isGPSForParkingMandatory")
	public boolean isGPSForParkingMandatory;

	@SerializedName("isGPSMandatory")
	public boolean isGPSMandatory;
	
	@SerializedName("ComboCityCrit")
	public int comboCityCriteria;

	@SerializedName("GPSParktimeout")
	public int gpsParkingTimeout;
	
	@SerializedName("GPSLogintimeout")
	public int gpsLoginTimeout;
	
	@SerializedName("LoginAccuracy")
	public int loginAccuracy;
	
}

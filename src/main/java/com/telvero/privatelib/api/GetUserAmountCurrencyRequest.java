package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class GetUserAmountCurrencyRequest extends BaseRequest {

	@SerializedName("subscription_type")
	public Integer subscriptionType;

	@SerializedName("ccode")
	public Integer countryId;

	@SerializedName("gps")
	public Location gps;

	/**
	 * Without a location, gps stays null and Gson leaves it out.
	 */
	public GetUserAmountCurrencyRequest (Integer subscriptionType, Integer countryId, android.location.Location location) {
		super();
		this.subscriptionType = subscriptionType;
		this.countryId = countryId;
		if (location != null) {
			this.gps = new Location(location);
		}
	}
}

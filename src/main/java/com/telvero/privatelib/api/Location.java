/*
 * A position for requests, held as strings under "lat" and "long". It can be built from strings,
 * from doubles or from an Android Location.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class Location {
	@SerializedName("lat")
	public String latitude;

	@SerializedName("long")
	public String longtitude;
	
	public Location (String latitude, String longtitude) {
		this.latitude = latitude;
		this.longtitude = longtitude;
	}
	
	/**
	 * Doubles become text through String.valueOf, so 40.4168 gives "40.4168", but a small value
	 * such as 0.00001 gives "1.0E-5".
	 */
	public Location (double latitude, double longtitude) {
		this(String.valueOf(latitude), String.valueOf(longtitude));
	}
	
	public Location (android.location.Location location) {
		// A null Android location gives null coordinates instead of an exception.
		if (location != null) {
			latitude = String.valueOf(location.getLatitude());
			longtitude = String.valueOf(location.getLongitude());
		} else {
			latitude = null;
			longtitude = null;
		}
	}
}

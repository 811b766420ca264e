/*
 * Maps the Google Geocoding API JSON reply: a status string plus results, each with a formatted
 * address, a place id and a geometry. The geometry holds a lat/lng point and its location type.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GoogleGeocodingResponse {
	
	@SerializedName("results")
	public List<GoogleGeocodingResults> results;
	
	@SerializedName("status")
	public String status;
	
	public class GoogleGeocodingResults {
		
		@SerializedName("formatted_address")
		public String formattedAddress;
		
		@SerializedName("geometry")
		public GoogleGeocodingGeometry geometry;
		
		@SerializedName("place_id")
		public String placeId;
	}
	
	public class GoogleGeocodingGeometry {
		
		@SerializedName("location")
		public GoogleLocation location;
		
		@SerializedName("location_type")
		public String locationType;
		
	}
	
	public class GoogleLocation {
		
		/**
		 * Coordinates arrive as JSON numbers and are kept as doubles, unlike the string-based
		 * Location used in requests.
		 */
		@SerializedName("lat")
		public double lat;
		
		@SerializedName("lng")
		public double lng;
	}

}

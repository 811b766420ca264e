/*
 * Request for the user's favourite areas; it adds no fields beyond BaseRequest.
 */
package com.telvero.privatelib.api;

public class GetFavouritesAreasRequest extends BaseRequest {

	public static GetFavouritesAreasRequest getRequest () {
		return new GetFavouritesAreasRequest();
	}
}

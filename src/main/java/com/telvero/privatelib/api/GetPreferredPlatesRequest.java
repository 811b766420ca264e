/*
 * Request for the user's preferred plates; it adds no fields beyond BaseRequest.
 */
package com.telvero.privatelib.api;

public class GetPreferredPlatesRequest extends BaseRequest {

	public static GetPreferredPlatesRequest getRequest () {
		return new GetPreferredPlatesRequest();
	}
}

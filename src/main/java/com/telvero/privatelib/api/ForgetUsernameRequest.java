/*
 * Request carrying an email address for username recovery. The private constructor forces creation
 * through getRequest, which sets that email.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ForgetUsernameRequest extends BaseRequest {

	@SerializedName("email")
	public String email; 
	
	private ForgetUsernameRequest () {
		super();
	}
	
	public static ForgetUsernameRequest getRequest (String email) {
		ForgetUsernameRequest request = new ForgetUsernameRequest();
		request.email = email;
		return request;
	}
}

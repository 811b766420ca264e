/*
 * Request to change the account email: the current address goes under "email" and the new one
 * under "newemail". getRequest takes them in that order, so swapping the arguments would swap the
 * addresses.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyEmailRequest extends BaseRequest {
	
	@SerializedName("email")
	public String email;
	
	@SerializedName("newemail")
	public String newEmail;
	
	public static ModifyEmailRequest getRequest (String email, String newEmail) {
		ModifyEmailRequest request = new ModifyEmailRequest();
		request.email = email;
		request.newEmail = newEmail;
		
		return request;
	}

}

package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ForgetPasswordRequest extends BaseRequest {

	@SerializedName("email")
	public String email;

	private ForgetPasswordRequest () {
		super();
	}

	public static ForgetPasswordRequest getRequest (String email) {
		ForgetPasswordRequest request = new ForgetPasswordRequest();
		request.email = email;
		return request;
	}
}

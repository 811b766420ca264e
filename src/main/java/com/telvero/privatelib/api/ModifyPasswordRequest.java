package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyPasswordRequest extends BaseRequest {

	@SerializedName("pass")
	public String password;

	@SerializedName("newpass")
	public String newPassword;

	/**
	 * password is the current one and newPassword its replacement.
	 */
	public static ModifyPasswordRequest getRequest (String password, String newPassword) {
		ModifyPasswordRequest request = new ModifyPasswordRequest();
		request.password = password;
		request.newPassword = newPassword;

		return request;
	}
}

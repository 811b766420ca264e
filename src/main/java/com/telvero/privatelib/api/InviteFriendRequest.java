package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class InviteFriendRequest extends BaseRequest {

	@SerializedName("phone")
	public String phone;

	@SerializedName("email")
	public String email;

	public static InviteFriendRequest getRequest (String phone, String email) {
		InviteFriendRequest request = new InviteFriendRequest();
		request.phone = phone;
		request.email = email;
		return request;
	}
}

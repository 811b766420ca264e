package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class InviteFriendResponse {

	@SerializedName("r")
	public int result;
}

package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyPhoneResponse {

	@SerializedName("r")
	public int result;
}

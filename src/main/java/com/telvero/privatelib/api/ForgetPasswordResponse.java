package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ForgetPasswordResponse {

	@SerializedName("r")
	public int result;
}

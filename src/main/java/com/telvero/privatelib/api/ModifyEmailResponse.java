package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyEmailResponse {

	@SerializedName("r")
	public int result;
}

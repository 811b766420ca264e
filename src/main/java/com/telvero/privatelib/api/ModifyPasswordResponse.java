package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyPasswordResponse {

	@SerializedName("r")
	public int result;
}

package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyCCDataNewUserResponse {

	@SerializedName("r")
	public int result;

	@SerializedName("newbal")
	public int newbal;
}

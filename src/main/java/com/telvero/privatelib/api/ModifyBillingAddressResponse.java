package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyBillingAddressResponse {

	@SerializedName("r")
	public int result;
}

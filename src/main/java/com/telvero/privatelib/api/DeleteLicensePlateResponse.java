package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class DeleteLicensePlateResponse {

	@SerializedName("r")
	public int result;
}

package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ChangeCardResponse {

	@SerializedName("r")
	public int result;

	@SerializedName("newbal")
	public int newbal;

	/**
	 * Under the key UserInfo.UserData reads the stored card number from.
	 */
	@SerializedName("ccpan")
	public String maskedCardNumber;
}

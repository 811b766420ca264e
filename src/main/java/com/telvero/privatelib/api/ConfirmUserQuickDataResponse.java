/*
 * Holds the server's reply to the sign-up confirmation: the result code, the account-inactive text
 * and the sign-up GUID.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ConfirmUserQuickDataResponse {

	@SerializedName("accountnotactive")
	public String accountNotActive; 
	
	@SerializedName("r")
	public int result;
	
	@SerializedName("signup_guid")
	public String signup_guid;
}

/*
 * Gson target for the fine payment reply: result code, new balance, operation id and a 3-D Secure
 * URL.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ConfirmFinePaymentResponse
{
	@SerializedName("r")
	public int result;

	@SerializedName("newbal")
	public int newbal;

	@SerializedName("operationid")
	public String operationId;

	@SerializedName("ThreeDSURL")
	public String ThreeDSURL;
}

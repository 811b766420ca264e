/*
 * Reply to the hide-operation call, carrying only the numeric result code "r".
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class HideOperationFromOperationListResponse {
	
	@SerializedName("r")
	public int result;
}

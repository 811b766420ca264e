/*
 * Gson target that holds the server's numeric result code, read from key "r".
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class AddLicensePlateResponse
{
	@SerializedName("r")
	public int result;
}

/*
 * Reply listing preferred plates under "prefplates", reusing the PreferredPlate type nested in
 * UserInfo.UserData.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserInfo;

import java.util.List;

public class GetPreferredPlatesResponse {

	@SerializedName("r")
	public int result;
	
	@SerializedName("prefplates")
	public List<UserInfo.UserData.PreferredPlate> preferredPlates;

}

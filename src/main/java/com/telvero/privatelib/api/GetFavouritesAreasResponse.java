/*
 * Reply listing favourite areas under "favareas", reusing the FavouriteArea type nested in
 * UserInfo.UserData, next to the result code.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserInfo;

import java.util.List;

public class GetFavouritesAreasResponse {

	@SerializedName("r")
	public int result;
	
	@SerializedName("favareas")
	public List<UserInfo.UserData.FavouriteArea> favouriteAreas;
	
	
}

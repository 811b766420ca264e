/*
 * Builds the request body for saving favourite areas. getRequest wraps the given list in a
 * FavouriteAreaList, and Gson serializes that list under the key favareas.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserInfo;

import java.util.List;

public class SetFavouritesAreasRequest extends BaseRequest {

    /**
     * Gson takes the JSON name from this annotation, so renaming the field leaves the payload
     * unchanged.
     */
    @SerializedName("favareas")
    public UserInfo.UserData.FavouriteAreaList favouriteAreas;

    // please use this static method to instantiate the http model.
    public static SetFavouritesAreasRequest getRequest(List<UserInfo.UserData.FavouriteArea> areaArrayList) {
        SetFavouritesAreasRequest req = new SetFavouritesAreasRequest();
        req.favouriteAreas = new UserInfo.UserData.FavouriteAreaList(areaArrayList);
        return req;
    }
}

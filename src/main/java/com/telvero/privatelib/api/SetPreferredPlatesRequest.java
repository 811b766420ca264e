/*
 * Builds the request body for saving preferred plates. getRequest wraps the given list in a
 * PreferredPlateList, and Gson serializes that list under the key prefplates.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserInfo;

import java.util.List;

public class SetPreferredPlatesRequest extends BaseRequest {

    /**
     * Gson takes the JSON name from this annotation, so renaming the field leaves the payload
     * unchanged.
     */
    @SerializedName("prefplates")
    public UserInfo.UserData.PreferredPlateList preferredPlates;

    // please use this static method to instantiate the http model.
    public static SetPreferredPlatesRequest getRequest(List<UserInfo.UserData.PreferredPlate> preferredPlateArrayList) {
        SetPreferredPlatesRequest req = new SetPreferredPlatesRequest();
        req.preferredPlates = new UserInfo.UserData.PreferredPlateList(preferredPlateArrayList);
        return req;
    }
}

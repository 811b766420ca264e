/*
 * Builds the city query from the caller's city and tariff version numbers, plus the city id and
 * legal-terms version read from the current user's info in the UserModel singleton. The user info
 * must already be loaded, because each read goes through getUserInfo() without a null check.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserModel;

public class QueryCityRequest extends BaseRequest {

    @SerializedName("cityID")
    public int cityId;

    @SerializedName("cityVERSION")
    public int cityVersion;

    @SerializedName("tarVERSION")
    public int tarVersion;

    @SerializedName("legaltermsver")
    public String legaltermsver;

    public static QueryCityRequest getQueryCityRequest(int cityVersion, int tarVersion) {
        QueryCityRequest request = new QueryCityRequest();
        request.cityId = UserModel.single().getUserInfo().getIntCityId();
        request.cityVersion = cityVersion;
        request.tarVersion = tarVersion;
        // When legal terms are disabled, legaltermsver stays null, so under Gson's default
        // settings the key is left out of the serialized request.
        if (UserModel.single().getUserInfo().legaltermsIsEnabled()) {
            request.legaltermsver = UserModel.single().getUserInfo().legaltermsver;
        }
        return request;
    }
}

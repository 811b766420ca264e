/*
 * Builds the request for street-section occupation in one city, sending the city id as cityID on
 * top of whatever BaseRequest adds.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryStreetSectionsOccupationRequest extends BaseRequest {

    @SerializedName("cityID")
    public int cityId;


    public static QueryStreetSectionsOccupationRequest getRequest(int cityId) {

        QueryStreetSectionsOccupationRequest requestObject = new QueryStreetSectionsOccupationRequest();
        requestObject.cityId = cityId;

        return requestObject;
    }

}

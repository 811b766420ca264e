/*
 * Builds the request body for listing the user's operations, where typeoflist selects current or
 * historical ones.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryOperationListRequest extends BaseRequest {

    public static final int CURRENT_OPERATIONS = 1;
    public static final int HISTORY_OPERATIONS = 2;

    @SerializedName("typeoflist")
    private int historyType;

    /**
     * historyType is not checked against the two constants above; any int is sent as typeoflist.
     */
    public static QueryOperationListRequest getRequest(int historyType) {
        QueryOperationListRequest request = new QueryOperationListRequest();
        request.historyType = historyType;
        return request;
    }
}

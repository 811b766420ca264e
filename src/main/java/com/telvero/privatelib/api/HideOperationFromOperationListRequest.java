/*
 * Asks the server to hide one operation from the user's operation list, identified by its id and
 * operation type.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class HideOperationFromOperationListRequest extends BaseRequest {
	
	@SerializedName("ot")
	public int operationType;
	
	@SerializedName("id")
	public int operationId;
	
	/**
	 * The parameters come in the order (id, type), but the fields are declared "ot" first; callers
	 * must pass the id first.
	 */
	public static HideOperationFromOperationListRequest getRequest (int operationId, int operationType) {
		HideOperationFromOperationListRequest request = new HideOperationFromOperationListRequest();
		request.operationType = operationType;
		request.operationId = operationId;
		
		return request;
	}
}

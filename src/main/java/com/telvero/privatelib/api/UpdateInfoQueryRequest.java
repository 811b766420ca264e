package com.telvero.privatelib.api;

public class UpdateInfoQueryRequest extends BaseRequest {

	public static UpdateInfoQueryRequest getRequest () {
		return new UpdateInfoQueryRequest();
	}
}

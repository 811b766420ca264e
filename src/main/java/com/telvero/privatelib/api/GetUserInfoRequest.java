package com.telvero.privatelib.api;

public class GetUserInfoRequest extends BaseRequest {

	public static GetUserInfoRequest getRequest () {
		return new GetUserInfoRequest();
	}
}

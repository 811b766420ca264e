/*
 * Account-deletion request with no fields of its own; only the inherited BaseRequest data is sent.
 */
package com.telvero.privatelib.api;

public class DeleteUserRequest extends BaseRequest {
	
	public static DeleteUserRequest getRequest () {
		return new DeleteUserRequest();
	}
}

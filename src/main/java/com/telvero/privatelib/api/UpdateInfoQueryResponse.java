package com.telvero.privatelib.api;

/**
 * This type adds no fields and parses exactly the fields of QueryLoginResponse.
 */
public class UpdateInfoQueryResponse extends QueryLoginResponse {
    // no additional fields
}

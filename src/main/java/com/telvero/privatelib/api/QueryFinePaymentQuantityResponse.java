package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.TicketDetails;

/**
 * The fine's details (TicketDetails keys) with the result code and the city's description.
 */
public class QueryFinePaymentQuantityResponse extends TicketDetails {

	@SerializedName("r")
	public int result;

	@SerializedName("cityShortDesc")
	public String cityDescription;
}

/*
 * Extends the shared application class with static, app-wide subscription and payment selections.
 */
package com.telvero.library.utils;

import com.telvero.privatelib.api.GetSubPayOptionsResponse;

public class IntegraApp extends com.telvero.utilslib.IntegraApp {
	
	public static GetSubPayOptionsResponse.SubscriptionType subscriptionType;
	public static GetSubPayOptionsResponse.PaymentMethod paymentMethod;

}

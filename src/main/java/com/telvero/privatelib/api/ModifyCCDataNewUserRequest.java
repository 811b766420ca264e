/*
 * Builds the card-registration request that is tied to a sign-up through signup_guid, the same key
 * the confirmation reply returns. It copies every gateway's result keys into inherited
 * ChangeCardRequest fields: Ekashu, Stripe, Iecisa and Bsredsys. These keys come from a Bundle. It
 * also adds the account's automatic-recharge flags, the current date and the subscription type.
 * The provider value tells which gateway block applies. Bundle.getString returns null for absent
 * keys, so fields that the Bundle doesn't hold stay null.
 */
package com.telvero.privatelib.api;

import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;

public class ModifyCCDataNewUserRequest extends ChangeCardRequest {
	
	@SerializedName("signup_guid")
	public String signup_guid;
	
	/**
	 * data, ccProvider and user are all dereferenced, so none may be null. chargedQuantity and
	 * signup_guid are copied as they are, nulls included.
	 */
	public static ModifyCCDataNewUserRequest getRequest (Bundle data, Integer chargedQuantity, Enums.CreditCardProvider ccProvider, UserAccount user, String signup_guid) {
		ModifyCCDataNewUserRequest request = new ModifyCCDataNewUserRequest();
		request.ccprovider = ccProvider.getValue();
		request.ccchargedquantity = chargedQuantity;
		
		// Ekashu Data
		request.ekashu_auto_confirm = data.getString("ekashu_auto_confirm");
		request.ekashu_duplicate_check = data.getString("ekashu_duplicate_check");
		
		request.ekashu_reference = data.getString("ekashu_reference");			
		request.ekashu_auth_code = data.getString("ekashu_auth_code");
		request.ekashu_auth_result = data.getString("ekashu_auth_result");
		request.ekashu_card_hash = data.getString("ekashu_card_hash");
	
		request.ekashu_card_reference = data.getString("ekashu_card_reference");
		request.ekashu_card_scheme = data.getString("ekashu_card_scheme");
		request.ekashu_date_time_local_fmt = data.getString("ekashu_date_time_local_fmt");
		request.ekashu_masked_card_number = data.getString("ekashu_masked_card_number");
	
		request.ekashu_transaction_id = data.getString("ekashu_transaction_id");
		request.ekashu_expires_end_month = data.getString("ekashu_expires_end_month");
		request.ekashu_expires_end_year = data.getString("ekashu_expires_end_year");
		
		// Auto flags
		request.autamo = user._autamo;
		request.autbelow = user._autbelow;
		request.autrech = user._autrecharge;
		// The timestamp is taken when this request is built, not when the card was processed.
		request.date = DateTimeUtils.getPlainDateTime();
				
		request.signup_guid = signup_guid;
		
		// The session id is set to null and the account email is sent as the user. The request
		// therefore identifies the user by email and the sign-up GUID.
		request.sessionId = null;
		request.user = user.email;
		
		// Stripe data
		request.stripe_customer_id = data.getString("stripe_customer_id");
		request.stripe_card_reference = data.getString("stripe_card_reference");
		request.stripe_card_scheme = data.getString("stripe_card_scheme");
		request.stripe_masked_card_number = data.getString("stripe_masked_card_number");
		request.stripe_expires_end_month = data.getString("stripe_expires_end_month");
		request.stripe_expires_end_year = data.getString("stripe_expires_end_year");
		request.stripe_transaction_id = data.getString("stripe_transaction_id");
		request.stripe_date_time_utc = data.getString("stripe_date_time_utc");
		
		// Iecisa data
		request.iecisa_CF_TicketNumber = data.getString("iecisa_cf_ticket_number");
		request.iecisa_CF_AuthCode = data.getString("iecisa_cf_auth_code");
		request.iecisa_CF_Result = data.getString("iecisa_cf_result");
		request.iecisa_CF_TransactionID = data.getString("iecisa_cf_transaction_id");
		request.iecisa_TransactionID = data.getString("iecisa_transaction_id");
		request.iecisa_CF_Token = data.getString("iecisa_cf_tokent");
		request.iecisa_CF_PAN = data.getString("iecisa_cf_pan");
		
		request.iecisa_GatewayDate = data.getString("iecisa_gateway_date");
		request.iecisa_CF_ExpirationDate = data.getString("iecisa_cf_expiration_date");
		
		// Bsredsys data
		request.bsredsys_reference = data.getString("bsredsys_reference");	
		request.bsredsys_auth_code = data.getString("bsredsys_auth_code");
		request.bsredsys_auth_result = data.getString("bsredsys_auth_result");
		request.bsredsys_card_hash = data.getString("bsredsys_card_hash");
	
		request.bsredsys_card_reference = data.getString("bsredsys_card_reference");
		request.bsredsys_card_scheme = data.getString("bsredsys_card_scheme");
		request.bsredsys_date_time_local_fmt = data.getString("bsredsys_date_time_local_fmt");
		request.bsredsys_masked_card_number = data.getString("bsredsys_masked_card_number");
	
		request.bsredsys_transaction_id = data.getString("bsredsys_transaction_id");
		request.bsredsys_expires_end_month = data.getString("bsredsys_expires_end_month");
		request.bsredsys_expires_end_year = data.getString("bsredsys_expires_end_year");
		
		// Falls back to the app-wide subscription method when the account has none. For example, a
		// null subscriptionType takes IntegraApp.getSubscriptionMethod(), while an account value
		// of 2 is sent as 2.
		if (user.subscriptionType == null) {
			request.subscription_type = IntegraApp.getSubscriptionMethod();
		} else {
			request.subscription_type = user.subscriptionType;
		}
		
		return request;
	}
	
}

/*
 * Holds the outcome of an Iecisa card charge: the status text, error details, card token, masked
 * number and expiry, plus the charge time, amount, currency and payer email.
 */
package com.telvero.privatelib.api;

import android.text.TextUtils;

public class IecisaResponse {
	
	public String result;
	
	public String errorCode;

	public String errorMessage;
	
	public String cardCFTicketNumber;
	
	public String cardCFAuthCode;

	public String cardCFTransactionID;
	
	public String cardPAN;
	
	public String cardTransactionID;
	
	public String cardToken;
	
	public String cardExpirationDate;
	
	public String chargeDateTime;
	
	public String email;
	
	public int amount;
	
	public String currency;
	
    public String cardScheme;
	
	/**
	 * Success needs a result of exactly "succeeded". The isEmpty check makes a null result return
	 * false instead of throwing.
	 */
	public boolean isSuccess()
	{
		return !TextUtils.isEmpty(this.result) && this.result.equals("succeeded");
	}
	
	/**
	 * Looks only at errorCode, so a response can pass isSuccess and hasError at once.
	 */
	public boolean hasError ()
	{
		return !TextUtils.isEmpty(this.errorCode);
	}
}

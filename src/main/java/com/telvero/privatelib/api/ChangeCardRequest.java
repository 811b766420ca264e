package com.telvero.privatelib.api;

import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;

/**
 * Carries a stored-card change for whichever provider produced the callback Bundle. Fields for the
 * other providers stay null because their keys are absent from the Bundle.
 */
public class ChangeCardRequest extends BaseRequest
{
    /**
     * Boxed, so a null quantity passed to getRequest stays null rather than becoming 0.
     */
    @SerializedName("ccchargedquantity")
    public Integer ccchargedquantity;

    /**
     * Set from provider.getValue(); a null provider throws in getRequest.
     */
    @SerializedName("ccprovider")
    public int ccprovider;

    /**
     * Each PARAM_ constant is the Bundle key getRequest reads for the field below it, so it must
     * match the key the payment callback writes.
     */
    public static final String PARAM_EKASHU_REFERENCE = "ekashu_reference";
    @SerializedName("ekashu_reference")
    public String ekashu_reference;

    public static final String PARAM_EKASHU_AUTO_CONFIRM = "ekashu_auto_confirm";
    /**
     * ekashu_auto_confirm: only for Ekashu Hosted Checkout. If set to "true", then the
     * credit card will be authorized, captured and, if the user is logged in, it will be
     * autostored. If not, then the authentication will be returned to the app.
     */
    public String ekashu_auto_confirm;

    public static final String PARAM_EKASHU_DUPLICATE_CHECK = "ekashu_duplicate_check";
    /**
     * ekashu_duplicate_check: only for ekashu Hosted Checkout. Retuns a code if the creditcard
     * is already stored and associated with the current user account.
     */
    public String ekashu_duplicate_check;

    public static final String PARAM_EKASHU_TRANSACTION_ID = "ekashu_transaction_id";
    /**
     * ekashu_transaction_id: Transaction Id code for authorization.
     */
    public String ekashu_transaction_id;

    public static final String PARAM_EKASHU_AUTH_CODE = "ekashu_auth_code";
    public String ekashu_auth_code;

    public static final String PARAM_EKASHU_AUTH_RESULT = "ekashu_auth_result";
    public String ekashu_auth_result;

    public static final String PARAM_EKASHU_DATE_TIME_LOCAL_FMT = "ekashu_date_time_local_fmt";
    public String ekashu_date_time_local_fmt;

    public static final String PARAM_EKASHU_CARD_REFERENCE = "ekashu_card_reference";
    /**
     * ekashu_card_reference: only free language
     */
    public String ekashu_card_reference;

    public static final String PARAM_EKASHU_CARD_SCHEME = "ekashu_card_scheme";
    /**
     * ekashu_card_scheme: only for Ekashu Hosted Checkout when auto-store, or for Transparent Redirect.
     * If credit card is auto-stored, this value will be MASTERCARD, VISA, AMEX, ....
     */
    public String ekashu_card_scheme;

    public static final String PARAM_EKASHU_MASKED_CARD_NUMBER = "ekashu_masked_card_number";
    /**
     * ekashu_masked_card_number: only for Ekashu Hosted Checkout when auto-store, or for Transparent Redirect.
     * If credit card is auto-stored, this value will be the credit card masked number to be able to
     * retrieve the different credit cards the users have.
     */
    public String ekashu_masked_card_number;

    public static final String PARAM_EKASHU_CARD_HASH = "ekashu_card_hash";
    /**
     * ekashu_card_hash: only for Ekashu Hosted Checkout when auto-store.
     * If credit card is auto-stored, this value will be a Hash to ensure the developers that the
     * credit card is a unique one.
     */
    public String ekashu_card_hash;

    public static final String PARAM_EKASHU_EXPIRES_END_MONTH = "ekashu_expires_end_month";
    /**
     * ekashu_expires_end_month: only for Ekashu Hosted Checkout when auto-store, or for Transparent Redirect.
     * If credit card is auto-stored, this value will be the last month the credit card is valid.
     */
    public String ekashu_expires_end_month;

    public static final String PARAM_EKASHU_EXPIRES_END_YEAR = "ekashu_expires_end_year";
    /**
     * ekashu_expires_end_year: only for Ekashu Hosted Checkout when auto-store, or for Transparent Redirect.
     * If credit card is auto-stored, this value will be the last year the credit card is valid.
     */
    public String ekashu_expires_end_year;

    /**************STRIPE**************************/

    public static final String PARAM_STRIPE_TRANSACTION_ID = "stripe_transaction_id";
    /**
     * The stripe_ fields are read from Bundle keys spelled like their names; each is null when its
     * key is missing.
     */
    public String stripe_transaction_id;

    public static final String PARAM_STRIPE_CARD_REFERENCE = "stripe_card_reference";
    /**
     * stripe_card_reference: only free language
     */
    public String stripe_card_reference;

    public static final String PARAM_STRIPE_CARD_SCHEME = "stripe_card_scheme";
    /**
     * stripe_card_scheme: only for Stripe Hosted Checkout when auto-store, or for Transparent Redirect.
     * If credit card is auto-stored, this value will be MASTERCARD, VISA, AMEX, ....
     */
    public String stripe_card_scheme;

    public static final String PARAM_STRIPE_MASKED_CARD_NUMBER = "stripe_masked_card_number";
    /**
     * stripe_masked_card_number: only for Stripe when auto-store
     * If credit card is auto-stored, this value will be the credit card masked number to be able to
     * retrieve the different credit cards the users have.
     */
    public String stripe_masked_card_number;

    public static final String PARAM_STRIPE_EXPIRES_END_MONTH = "stripe_expires_end_month";
    /**
     * stripe_expires_end_month: only for Stripe when auto-store, or for Transparent Redirect.
     * If credit card is auto-stored, this value will be the last month the credit card is valid.
     */
    public String stripe_expires_end_month;

    public static final String PARAM_STRIPE_EXPIRES_END_YEAR = "stripe_expires_end_year";
    /**
     * stripe_expires_end_year: only for Stripe when auto-store, or for Transparent Redirect.
     * If credit card is auto-stored, this value will be the last year the credit card is valid.
     */
    public String stripe_expires_end_year;

    public static final String PARAM_STRIPE_CUSTOMER_ID = "stripe_customer_id";
    /**
     * stripe_customer_id: Customer id
     */
    public String stripe_customer_id;

    public static final String PARAM_STRIPE_DATE_TIME_UTC = "stripe_date_time_utc";
    public String stripe_date_time_utc;

    /**************IECISA******************************/

    public static final String PARAM_IECISA_TRANSACTION_ID = "iecisa_transaction_id";
    /**
     * Here the Bundle key and the field name differ, e.g. iecisa_transaction_id versus
     * iecisa_TransactionID, so a rename touches only one side.
     */
    public String iecisa_TransactionID;

    public static final String PARAM_IECISA_GATEWAY_DATE = "iecisa_gateway_date";
    public String iecisa_GatewayDate;

    /**
     * The key is read exactly as spelled; the Bundle producer must use this same string.
     */
    public static final String PARAM_IECISA_CF_TOKEN = "iecisa_cf_tokent";
    public String iecisa_CF_Token;

    public static final String PARAM_IECISA_CF_EXPIRATION_DATE = "iecisa_cf_expiration_date";
    public String iecisa_CF_ExpirationDate;

    public static final String PARAM_IECISA_CF_RESULT = "iecisa_cf_result";
    public String iecisa_CF_Result;

    public static final String PARAM_IECISA_CF_PAN = "iecisa_cf_pan";
    public String iecisa_CF_PAN;

    public static final String PARAM_IECISA_CF_AUTH_CODE = "iecisa_cf_auth_code";
    public String iecisa_CF_AuthCode;

    public static final String PARAM_IECISA_CF_TRANSACTION_ID = "iecisa_cf_transaction_id";
    public String iecisa_CF_TransactionID;

    public static final String PARAM_IECISA_CF_TICKET_NUMBER = "iecisa_cf_ticket_number";
    public String iecisa_CF_TicketNumber;


    /*************************REDSYS DATA*****************************/

    public static final String PARAM_REDSYS_REFERENCE = "bsredsys_reference";
    /**
     * bsredsys_reference: only free language
     */
    public String bsredsys_reference;

    /**
     * The bsredsys_ fields follow the same pattern: one Bundle key per field, null when absent.
     */
    public static final String PARAM_REDSYS_AUTH_CODE = "bsredsys_auth_code";
    public String bsredsys_auth_code;

    public static final String PARAM_REDSYS_AUTH_RESULT = "bsredsys_auth_result";
    public String bsredsys_auth_result;

    public static final String PARAM_REDSYS_CARD_HASH = "bsredsys_card_hash";
    /**
     * bsredsys_card_hash: only for Redsys Hosted Checkout when auto-store.
     * If credit card is auto-stored, this value will be a Hash to ensure the developers that the
     * credit card is a unique one.
     */
    public String bsredsys_card_hash;

    public static final String PARAM_REDSYS_CARD_REFERENCE = "bsredsys_card_reference";
    /**
     * bsredsys_card_reference: only free language
     */
    public String bsredsys_card_reference;

    public static final String PARAM_REDSYS_CARD_SCHEME = "bsredsys_card_scheme";
    /**
     * bsredsys_card_scheme: only for Redsys Hosted Checkout when auto-store, or for Transparent Redirect.
     * If credit card is auto-stored, this value will be MASTERCARD, VISA, AMEX, ....
     */
    public String bsredsys_card_scheme;

    public static final String PARAM_REDSYS_DATE_TIME_LOCAL_FMT = "bsredsys_date_time_local_fmt";
    public String bsredsys_date_time_local_fmt;

    public static final String PARAM_REDSYS_MASKED_CARD_NUMBER = "bsredsys_masked_card_number";
    /**
     * bsredsys_masked_card_number: only for Redsys Hosted Checkout when auto-store, or for Transparent Redirect.
     * If credit card is auto-stored, this value will be the credit card masked number to be able to
     * retrieve the different credit cards the users have.
     */
    public String bsredsys_masked_card_number;

    public static final String PARAM_REDSYS_TRANSACTION_ID = "bsredsys_transaction_id";
    /**
     * bsredsys_transaction_id: Transaction Id code for authorization.
     */
    public String bsredsys_transaction_id;

    public static final String PARAM_REDSYS_EXPIRES_END_MONTH = "bsredsys_expires_end_month";
    /**
     * bsredsys_expires_end_month: only for Redsys Hosted Checkout when auto-store, or for Transparent Redirect.
     * If credit card is auto-stored, this value will be the last month the credit card is valid.
     */
    public String bsredsys_expires_end_month;

    public static final String PARAM_REDSYS_EXPIRES_END_YEAR = "bsredsys_expires_end_year";
    /**
     * bsredsys_expires_end_year: only for Redsys Hosted Checkout when auto-store, or for Transparent Redirect.
     * If credit card is auto-stored, this value will be the last year the credit card is valid.
     */
    public String bsredsys_expires_end_year;

    //autrech     Integer    Autorecharge Status    1: enabled, 0: disabled
    @SerializedName("autrech")
    public Integer autrech = 0;

    //autbelow    Integer    Recharge below quantity    Minimal amount (valid if 'autrech' = 1)
    @SerializedName("autbelow")
    public Integer autbelow = 0;

    //autamo	    Integer	    Recharge quantity	      Amount to recharge (valid if 'autrech' = 1)
    @SerializedName("autamo")
    public Integer autamo = 0;

    /**
     * Filled by getRequest at build time with DateTimeUtils.getPlainDateTime(); goes out under the
     * key date.
     */
    public String date;

    @SerializedName("subscription_type")
    public int subscription_type;

    /**
     * Builds the request from the provider callback Bundle, the charged quantity, the provider and
     * the user's account. callbackResult, provider and userAccount must be non-null. Every
     * provider's keys are read, and those not in the Bundle leave their fields null. Autorecharge
     * settings and subscription type come from userAccount, not the Bundle.
     */
    public static ChangeCardRequest getRequest(Bundle callbackResult, Integer ccchargedquantity,
                                        Enums.CreditCardProvider provider, UserAccount userAccount)
    {

        ChangeCardRequest request = new ChangeCardRequest();

        // The only field naming the provider; the provider fields below are copied no matter which
        // provider this is.
        request.ccprovider = provider.getValue();
        request.ccchargedquantity = ccchargedquantity;

        // Bundle.getString returns null for a missing key, so these lines leave null in fields the
        // callback did not supply.
        request.ekashu_auto_confirm = callbackResult.getString(PARAM_EKASHU_AUTO_CONFIRM);
        request.ekashu_duplicate_check = callbackResult.getString(PARAM_EKASHU_DUPLICATE_CHECK);
        request.ekashu_reference = callbackResult.getString(PARAM_EKASHU_REFERENCE);

        request.ekashu_auth_code = callbackResult.getString(PARAM_EKASHU_AUTH_CODE);
        request.ekashu_auth_result = callbackResult.getString(PARAM_EKASHU_AUTH_RESULT);
        request.ekashu_card_hash = callbackResult.getString(PARAM_EKASHU_CARD_HASH);
        request.ekashu_card_reference = callbackResult.getString(PARAM_EKASHU_CARD_REFERENCE);
        request.ekashu_card_scheme = callbackResult.getString(PARAM_EKASHU_CARD_SCHEME);
        request.ekashu_date_time_local_fmt = callbackResult.getString(PARAM_EKASHU_DATE_TIME_LOCAL_FMT);
        request.ekashu_masked_card_number = callbackResult.getString(PARAM_EKASHU_MASKED_CARD_NUMBER);
        request.ekashu_transaction_id = callbackResult.getString(PARAM_EKASHU_TRANSACTION_ID);

        request.ekashu_expires_end_month = callbackResult.getString(PARAM_EKASHU_EXPIRES_END_MONTH);
        request.ekashu_expires_end_year = callbackResult.getString(PARAM_EKASHU_EXPIRES_END_YEAR);

        // These replace the 0 defaults declared on the fields, so the server gets the account's
        // current autorecharge settings rather than disabled.
        request.autamo = userAccount._autamo;
        request.autbelow = userAccount._autbelow;
        request.autrech = userAccount._autrecharge;

        // Timestamp taken when the request is built, not when it is sent.
        request.date = DateTimeUtils.getPlainDateTime();

        request.stripe_customer_id = callbackResult.getString(PARAM_STRIPE_CUSTOMER_ID);
        request.stripe_card_reference = callbackResult.getString(PARAM_STRIPE_CARD_REFERENCE);
        request.stripe_card_scheme = callbackResult.getString(PARAM_STRIPE_CARD_SCHEME);

        request.stripe_masked_card_number = callbackResult.getString(PARAM_STRIPE_MASKED_CARD_NUMBER);

        request.stripe_expires_end_month = callbackResult.getString(PARAM_STRIPE_EXPIRES_END_MONTH);
        request.stripe_expires_end_year = callbackResult.getString(PARAM_STRIPE_EXPIRES_END_YEAR);

        request.stripe_transaction_id = callbackResult.getString(PARAM_STRIPE_TRANSACTION_ID);


        request.stripe_date_time_utc = callbackResult.getString(PARAM_STRIPE_DATE_TIME_UTC);


        // Each assignment is independent, so the order of these lines does not matter.
        request.iecisa_CF_TicketNumber = callbackResult.getString(PARAM_IECISA_CF_TICKET_NUMBER);
        request.iecisa_CF_AuthCode = callbackResult.getString(PARAM_IECISA_CF_AUTH_CODE);
        request.iecisa_CF_Result = callbackResult.getString(PARAM_IECISA_CF_RESULT);
        request.iecisa_CF_TransactionID = callbackResult.getString(PARAM_IECISA_CF_TRANSACTION_ID);

        request.iecisa_TransactionID = callbackResult.getString(PARAM_IECISA_TRANSACTION_ID);
        request.iecisa_CF_Token = callbackResult.getString(PARAM_IECISA_CF_TOKEN);
        request.iecisa_CF_PAN = callbackResult.getString(PARAM_IECISA_CF_PAN);
        request.iecisa_GatewayDate = callbackResult.getString(PARAM_IECISA_GATEWAY_DATE);
        request.iecisa_CF_ExpirationDate = callbackResult.getString(PARAM_IECISA_CF_EXPIRATION_DATE);


        // The Bundle keys carry the bsredsys_ prefix while the constants are named PARAM_REDSYS_;
        // the key string is what the Bundle must contain.
        request.bsredsys_reference = callbackResult.getString(PARAM_REDSYS_REFERENCE);
        request.bsredsys_auth_code = callbackResult.getString(PARAM_REDSYS_AUTH_CODE);
        request.bsredsys_auth_result = callbackResult.getString(PARAM_REDSYS_AUTH_RESULT);
        request.bsredsys_card_hash = callbackResult.getString(PARAM_REDSYS_CARD_HASH);
        request.bsredsys_card_reference = callbackResult.getString(PARAM_REDSYS_CARD_REFERENCE);
        request.bsredsys_card_scheme = callbackResult.getString(PARAM_REDSYS_CARD_SCHEME);
        request.bsredsys_date_time_local_fmt = callbackResult.getString(PARAM_REDSYS_DATE_TIME_LOCAL_FMT);
        request.bsredsys_masked_card_number = callbackResult.getString(PARAM_REDSYS_MASKED_CARD_NUMBER);
        request.bsredsys_transaction_id = callbackResult.getString(PARAM_REDSYS_TRANSACTION_ID);
        request.bsredsys_expires_end_month = callbackResult.getString(PARAM_REDSYS_EXPIRES_END_MONTH);
        request.bsredsys_expires_end_year = callbackResult.getString(PARAM_REDSYS_EXPIRES_END_YEAR);

        request.subscription_type = userAccount.subscriptionType;

        return request;
    }
}

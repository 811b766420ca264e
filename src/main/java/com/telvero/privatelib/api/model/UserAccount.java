/*
 * Plain mutable holder for user account data. It covers credentials, personal and address details,
 * and subscription, payment method and tariff choices. It also holds card payment result strings
 * under the ekashu_ prefix, and a location with a DateTime. It has no behavior, and every field is
 * a public reference type, so each starts as null until assigned.
 */
package com.telvero.privatelib.api.model;

import android.location.Location;

import org.joda.time.DateTime;

/**
 * Definition of the User Account
 */
public class UserAccount {

    public String email;

    public String password;

    public String userName;

    public String firstName;

    public String lastName;

    public String number;

    public String street;

    public String city;

    public String postalCode;

    public String state;

    /**
     * The numeric fields here and below (country, legalterms, subscriptionType, paymeth, the _aut
     * values, licenseState, ccchargedquantity, RefundMoney) are boxed Integers. A null value means
     * unset and is kept distinct from 0.
     */
    public Integer country;

    public Integer legalterms;

    public String legalTermsUrl;

    public String legalTermsVers;

    public Integer subscriptionType;

    public Integer paymeth;

    public String sectorParking;

    public String sectorParkingDesc;

    public String tariffID;

    public String tariffIDDesc;

    public String licensePlate;

    public String driver;

    public String _currency;

    public Integer _autamo;

    public Integer _autbelow;

    public Integer _autrecharge;

    public String cellNumber;

    public String cellNumberCountryCode;

    public String signup_guid;

    public String license;

    public String accountNotActive;

    public String ekashu_reference;

    public Integer licenseState;

    public String conditionsOfUseUrl;

    public String ekashu_auth_code;

    public String ekashu_auth_result;

    public String ekashu_transaction_id;

    public String ekashu_card_hash;

    public String ekashu_masked_card_number;

    public String ekashu_card_reference;

    public String ekashu_card_scheme;

    public String ekashu_expires_end_month;

    public String ekashu_expires_end_year;

    public String ekashu_duplicate_check;

    public String ekashu_auto_confirm;

    public String ekashu_date_time_local_fmt;

    public Integer ccchargedquantity;

    public String ccchargerevert;

    public DateTime udatetimelocation;

    public Location ulocation;

    public Integer RefundMoney;

}

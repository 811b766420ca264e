/*
 * Builds a login request from a user, a password and a keep-alive choice, adding the push
 * registration id and device details from android.os.Build. It also adds a local timestamp, a UTC
 * timestamp and the UTC offset in minutes. The private constructor makes fromCredentials the only
 * way to create one.
 */
package com.telvero.privatelib.api;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.IntegraApp;

import org.joda.time.DateTime;

public class QueryLoginRequest extends BaseRequest {

    @SerializedName("pasw")
    public String password;

    @SerializedName("pushID")
    public String pushId;

    @SerializedName("cosvers")
    public String cosver;

    @SerializedName("cmodel")
    public String cmodel;

    @SerializedName("gps")
    public Location gps;

    @SerializedName("keepsessionalive")
    public Integer keepSessionAlive;

    @SerializedName("cityID")
    public Integer cityId;

    @SerializedName("cserialnumber")
    public String cserialnumber;

    @SerializedName("date")
    public String date;

    @SerializedName("utc_date")
    public String utc_date;

    @SerializedName("utc_offset")
    public int utcoffset;

    private QueryLoginRequest() {
    }

    public static QueryLoginRequest fromCredentials(String user, String password, boolean keepAlive) {
        QueryLoginRequest result = new QueryLoginRequest();

        result.password = password;
        // user is not declared in this class, so it comes from BaseRequest.
        result.user = user;
        result.pushId = IntegraApp.getFirebaseRegistrationId();
        result.cosver = Build.VERSION.RELEASE;
        result.cmodel = Build.MODEL;
        result.cserialnumber = Build.SERIAL;
        // The boolean is sent as 1 or 0 because the field is an Integer.
        result.keepSessionAlive = keepAlive ? 1 : 0;
        result.utcoffset = DateTimeUtils.getUTCOffsetInMinutes();
        // A single instant feeds both date strings, so the local and UTC timestamps describe the
        // same moment and cannot drift apart between two clock reads.
        DateTime now = new DateTime();
        result.date = DateTimeUtils.getPlainDateTime(now);
        result.utc_date = DateTimeUtils.getPlainUTCDateTime(now.toDate());

        return result;
    }
}

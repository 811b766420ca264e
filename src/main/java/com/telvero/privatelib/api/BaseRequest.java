/*
 * Common fields that the request classes here inherit: OS id, version strings, language, session
 * user and id, and device identifiers. Their initializers run when a subclass instance is
 * constructed.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;

public class BaseRequest
{
    @SerializedName("OSID")
    public int osid = 1;

    /**
     * These initializers read the session at construction time. A request built before login, or
     * before a session change, carries whatever user and session id were current at that moment.
     */
    @SerializedName("u")
    public String user = SessionManager.session().userName;

    @SerializedName("SessionID")
    public String sessionId = SessionManager.session().sessionId;

    @SerializedName("IMEI")
    public String imei = IntegraApp.getImei();

    @SerializedName("WIFIMAC")
    public String wifimac = IntegraApp.getWifiMac();

    @SerializedName("vers")
    public String vers = "1.0";

    @SerializedName("appvers")
    public String appVers = IntegraApp.getAppVersion();

    @SerializedName("lang")
    public Integer osLanguage = LangUtils.getSystemLanguageId();
}

/*
 * Sends the app's web service calls through one shared Volley queue and turns each reply into a
 * typed response for an ApiCallback. Each public call builds a request object; toJsonRequest adds
 * a hash of its values, wraps it under "ipark_in" and posts it as the form field "jsonIn".
 * transform cuts the reply out of its envelope, unwraps it from "ipark_out" and parses it with
 * Gson, and most calls' listeners then send a null reply or an expired session to error() and
 * anything else to callback(). Login and payment-option replies also update the stored session,
 * user data, city list and payment gateway settings. City times reach every registered
 * OnAPIEventListener.
 */
package com.telvero.privatelib.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.joda.time.DateTime;

/**
 * Holds no per-instance state: the request queue and the event listener list are static, so
 * clients built from different screens post to the same queue and notify the same listeners. Every
 * asynchronous call returns at once, and its listener runs later on the thread Volley delivers
 * responses to, which for a queue built by Volley.newRequestQueue is the main thread.
 */
@SuppressWarnings({"unused", "deprecation"})
public class IntegraApiClient {

    public final static String TAG = "IntegraApiClient";
    // Per-attempt timeout in milliseconds for ordinary calls. With DefaultRetryPolicy and a
    // backoff multiplier of 1, each retry adds the current timeout to itself, so the attempts get
    // 15, 30, 60 and 120 seconds, about 225 seconds in all across CALL_RETRY_NUM retries.
    private static final int CALL_RETRY_TIMEOUT = 15000;
    // Timeout for confirm calls. With CONFIRM_CALL_RETRY_NUM at 0, this single 25-second attempt
    // is the whole time budget of a confirmation.
    private static final int CONFIRM_CALL_RETRY_TIMEOUT = 25000;
    // Retries after the first attempt, so ordinary calls make up to four attempts. A POST that
    // reached the server but whose reply timed out is sent again.
    private static final int CALL_RETRY_NUM = 3;
    // Zero retries: a confirmation that times out is reported as a failure instead of being posted
    // a second time.
    private static final int CONFIRM_CALL_RETRY_NUM = 0;
    // Seconds doWebServiceCallSync blocks on the future. The wait covers all attempts together, so
    // with the ordinary policy the second attempt, given 30 seconds, can still be running when the
    // wait ends and the timeout path is taken.
    private static final int SYNC_CALL_TIMEOUT = 30;
    // Created by the first constructor call, from the application context so the queue does not
    // keep an Activity alive; every later instance reuses it.
    private static RequestQueue requestQueue;
    // Created lazily by addAPIEventListener and null until then, which notifyNewCityTime checks
    // for. Nothing in this class removes entries, so a listener stays registered for the life of
    // the process.
    private static List<OnAPIEventListener> listeners;
    // Base URL of the public Google Geocoding endpoint; googleGeoCodingQuery appends the address,
    // region, bounds and key parameters to it. It is a mutable static, so a change affects every
    // later query.
    public static String GOOGLE_GEOCODING_BASE_URL = "https://maps.googleapis.com/maps/api/geocode/json?";

    // The context is used only when no queue exists yet; for every later instance the argument is
    // ignored.
    public IntegraApiClient(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

//Listeners

    public void addAPIEventListener(OnAPIEventListener onAPIEventListener) {
        // Registers a listener for city time updates. contains() uses equals, so adding the same
        // listener twice keeps a single entry and it is notified once.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(onAPIEventListener))
            listeners.add(onAPIEventListener);
    }

    // Parses the server's city date-time string with DateTimeUtils and passes the same DateTime to
    // every registered listener, in registration order. A null or empty string, or no listener
    // ever added, sends nothing. Called from the login replies and the parking confirmation
    // replies.
    public void notifyNewCityTime(String cityDateTime) {
        if (listeners != null && !TextUtils.isEmpty(cityDateTime)) {
            DateTime cityNewDateTime = DateTimeUtils.getFromString(cityDateTime);
            for (OnAPIEventListener listener : listeners) {
                listener.newCityCurrentTime(cityNewDateTime);
            }
        }
    }

    // Receives the city's current time as reported by the server whenever a login or parking
    // confirmation reply carries one.
    public interface OnAPIEventListener {
        public void newCityCurrentTime(DateTime city);
    }

//Interface

    public interface ApiCallback<T> {
        /**
         * Receives the parsed reply for any outcome the server reports, including error result
         * codes other than an expired session, so callers must check the result code themselves.
         */
        void callback(T result);

        /**
         * Called with no data when the network call fails, the reply cannot be parsed, or the
         * session has expired; for an expired session it runs before the sign-out, so the caller's
         * handler still sees the old session.
         */
        void error();
    }

//Api Calls

    public void queryLogin(String username, String password, android.location.Location location, final boolean rememberMe, final ApiCallback<QueryLoginResponse> callback) {
        Response.Listener<QueryLoginResponse> listener = new Response.Listener<QueryLoginResponse>() {
            public void onResponse(QueryLoginResponse response) {
                if (response != null) {
                    // An expired session ends the flow here: the caller gets error() and none of
                    // the URL, gateway, city-time or user data updates below are applied.
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        // A reply that names another web service URL hands it to C.setApiUrl
                        // before any result handling, for every non-expired reply, whatever its
                        // result code.
                        if (response.thereIsWebServiceURL())
                            C.setApiUrl(response.bckwsurl);

                        // Payment gateway settings are read from every non-expired login reply but
                        // are only passed on when one provider's field group is complete, as the
                        // 16-argument setPaymentGateway checks.
                        setPaymentGateway(response);

                        notifyNewCityTime(response.cityDatetime);

                        // Only a plain OK reply without new legal terms signs the user in, with
                        // the username and password given here and the session id from the reply.
                        if (response.result == ResultCode.OK && !response.legaltermsIsEnabled()) {
                            UserModel.single().saveUserInfo(response);
                            SessionManager.single().signIn(username, password, response.sessionId);
                        } else if (response.result == ResultCode.OK && response.legaltermsIsEnabled()) {
                            // OK with new legal terms is rewritten to
                            // OK_BUT_ACCEPT_NEW_LEGAL_TERMS, so the caller sees a distinct result;
                            // the user info is saved but no sign-in happens.
                            response.result = ResultCode.OK_BUT_ACCEPT_NEW_LEGAL_TERMS;
                            UserModel.single().saveUserInfo(response);
                        } else if (response.result == ResultCode.ERROR_SESSION_EXPIRED || response.result == ResultCode.ERROR_INVALID_AUTHENTICATION) {
                            // Invalid credentials clear any existing session before the caller
                            // gets the reply.
                            SessionManager.single().signOut();
                        } else if (response.result == ResultCode.ERROR_INVALID_CITY) {
                            // For an invalid city the reply's city list is stored in UserModel; no
                            // user info or session is saved.
                            UserModel.single().saveCities(response.getCities());
                        }

                        // Every non-expired reply reaches the caller, error results included, with
                        // the result code possibly rewritten above.
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };


        // The location, when given, becomes string latitude and longitude; without it both are
        // null and the request still carries a Location holding two nulls.
        QueryLoginRequest request = QueryLoginRequest.fromCredentials(username, password, rememberMe);

        String latitude = null;
        if (location != null) {
            latitude = String.valueOf(location.getLatitude());
        }

        String longitude = null;
        if (location != null) {
            longitude = String.valueOf(location.getLongitude());
        }

        request.gps = new Location(latitude, longitude);

        // Sent with the ordinary policy, so a slow login can be attempted up to four times.
        doWebServiceCall("QueryLoginJSON", request, QueryLoginResponse.class, listener);
    }


    // Passes a phone number and a mail address to the invite service and relays the reply; only an
    // expired session or a failed call reach error().
    public void queryInviteFriend(String phone,String mail,final ApiCallback<InviteFriendResponse> callback) {

        Response.Listener<InviteFriendResponse> listener = new Response.Listener<InviteFriendResponse>() {
            public void onResponse(InviteFriendResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {

                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        doWebServiceCall("InviteFriendJSON",InviteFriendRequest.getRequest(phone,mail), InviteFriendResponse.class, listener);
    }


    // Same login service as queryLogin, but with a chosen city id instead of GPS, and the reply is
    // prepared further before it is stored.
    public void queryLoginWithId(String username, String password, Integer cityId, final boolean rememberMe, final ApiCallback<QueryLoginResponse> callback) {
        Response.Listener<QueryLoginResponse> listener = new Response.Listener<QueryLoginResponse>() {
            public void onResponse(QueryLoginResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        if (response.thereIsWebServiceURL())
                            C.setApiUrl(response.bckwsurl);

                        setPaymentGateway(response);

                        notifyNewCityTime(response.cityDatetime);

                        // Stamps the moment the user data was fetched, using the device clock,
                        // before the reply is saved.
                        response.userDataFetchedDate = new Date();
                        response.setBalance(response.getBalance());
                        // A reply without user data gets an empty UserData, so saving it and later
                        // reads of it do not meet null.
                        if(response.getUserData()==null) response.setUserData(new UserInfo.UserData());

                        if (response.result == ResultCode.OK && !response.legaltermsIsEnabled()) {
                            UserModel.single().saveUserInfo(response);
                            SessionManager.single().signIn(username, password, response.sessionId);
                        } else if (response.result == ResultCode.OK && response.legaltermsIsEnabled()) {
                            response.result = ResultCode.OK_BUT_ACCEPT_NEW_LEGAL_TERMS;
                            UserModel.single().saveUserInfo(response);
                        } else if (response.result == ResultCode.ERROR_SESSION_EXPIRED || response.result == ResultCode.ERROR_INVALID_AUTHENTICATION) {
                            SessionManager.single().signOut();
                        } else if (response.result == ResultCode.ERROR_INVALID_CITY) {
                            // Unlike queryLogin, an invalid city here also saves the user info
                            // along with the city list.
                            UserModel.single().saveCities(response.getCities());
                            UserModel.single().saveUserInfo(response);
                        } else if (response.result == ResultCode.ERROR_UPDATE_WITHOUT_MANDATORY) {
                            // UserLoginFragment signs in with the stored user info when this
                            // optional update was skipped before.
                            UserModel.single().saveUserInfo(response);
                        }
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        // Only cityId is set on top of the credentials; no gps is added, so request.gps stays as
        // fromCredentials left it.
        QueryLoginRequest request = QueryLoginRequest.fromCredentials(username, password, rememberMe);
        request.cityId = cityId;
        doWebServiceCall("QueryLoginJSON", request, QueryLoginResponse.class, listener);
    }

//QueryCity

    public void queryCity(final ApiCallback<QueryCityResponse> callback) {
        // Relays the city query reply unchanged; an expired session gives error() and a sign-out.
        Response.Listener<QueryCityResponse> listener = new Response.Listener<QueryCityResponse>() {
            public void onResponse(QueryCityResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        QueryCityRequest request = QueryCityRequest.getQueryCityRequest(5, 6);

        doWebServiceCall("QueryCityJSON", request, QueryCityResponse.class, listener);
    }


    // Asks for the parking tariffs of a plate in a zone, handing the raw Android location to the
    // request builder.
    public void queryParkingTariffs(String plate, int zoneId, android.location.Location locationGps, final ApiCallback<QueryParkingTariffsResponse> callback) {
        Response.Listener<QueryParkingTariffsResponse> listener = new Response.Listener<QueryParkingTariffsResponse>() {
            public void onResponse(QueryParkingTariffsResponse response) {
                if (response != null) {
                    // This reply type carries its code in resultCode rather than result, so the
                    // expiry check reads that field.
                    if (response.resultCode == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        QueryParkingTariffsRequest request = QueryParkingTariffsRequest.getQueryParkingTariffsRequest(plate, zoneId, locationGps);

        doWebServiceCall("QueryParkingTariffsJSON", request, QueryParkingTariffsResponse.class, listener);
    }


    // Asks how much is due for a fine number in a city; the caller reads the amount from the
    // reply.
    public void queryFinePaymentQuantity(String fineNumber, int cityId, final ApiCallback<QueryFinePaymentQuantityResponse> callback) {
        Response.Listener<QueryFinePaymentQuantityResponse> listener = new Response.Listener<QueryFinePaymentQuantityResponse>() {
            public void onResponse(QueryFinePaymentQuantityResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };


        QueryFinePaymentQuantityRequest request = QueryFinePaymentQuantityRequest.getRequest(fineNumber, cityId);

        doWebServiceCall("QueryFinePaymentQuantityJSON", request, QueryFinePaymentQuantityResponse.class, listener);
    }

    // Confirms a fine payment for the given amount, optionally with 3-D Secure details, and posts
    // it with the confirm policy: one 25-second attempt and no retry.
    public void confirmFinePayment(String fineNumber, int quantityPaid, Integer cityId, String zone, String sector, String enforcuser,
                                   android.location.Location locationGps, ThreeDSDetails threeDSDetails, final ApiCallback<ConfirmFinePaymentResponse> callback) {
        Response.Listener<ConfirmFinePaymentResponse> listener = new Response.Listener<ConfirmFinePaymentResponse>() {
            public void onResponse(ConfirmFinePaymentResponse response) {
                if (response != null) {
                    // Both branches pass the reply on; only an expired session, tested in the
                    // default branch, turns into error() and a sign-out.
                    switch (response.result) {
                        case ResultCode.OK:
                            callback.callback(response);
                            break;
                        default:
                            if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                                callback.error();
                                SessionManager.single().signOut();
                            } else {
                                callback.callback(response);
                            }
                    }
                } else {
                    callback.error();
                }
            }
        };


        ConfirmFinePaymentRequest request = ConfirmFinePaymentRequest.getRequest(fineNumber, quantityPaid, cityId, zone, sector, enforcuser, threeDSDetails);

        // Same conversion as in queryLogin: a missing location gives a Location with null latitude
        // and longitude.
        String latitude = null;
        if (locationGps != null) {
            latitude = String.valueOf(locationGps.getLatitude());
        }

        String longitude = null;
        if (locationGps != null) {
            longitude = String.valueOf(locationGps.getLongitude());
        }

        request.gps = new Location(latitude, longitude);


        doWebServiceConfirmCall("ConfirmFinePaymentJSON", request, ConfirmFinePaymentResponse.class, listener);
    }


    // Queries the unparking operation for the given plate and relays the reply.
    public void queryUnParkingOperation(final String plate, final ApiCallback<QueryUnParkingOperationResponse> callback) {

        Response.Listener<QueryUnParkingOperationResponse> listener = new Response.Listener<QueryUnParkingOperationResponse>() {
            public void onResponse(QueryUnParkingOperationResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        QueryUnParkingOperationRequest request = QueryUnParkingOperationRequest.getRequest(plate);

        doWebServiceCall("QueryUnParkingOperationJSON", request, QueryUnParkingOperationResponse.class, listener);
    }


    // Same query with no plate: the request builder is given null for it.
    public void queryUnParkingOperation(final ApiCallback<QueryUnParkingOperationResponse> callback) {

        Response.Listener<QueryUnParkingOperationResponse> listener = new Response.Listener<QueryUnParkingOperationResponse>() {
            public void onResponse(QueryUnParkingOperationResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        QueryUnParkingOperationRequest request = QueryUnParkingOperationRequest.getRequest(null);

        doWebServiceCall("QueryUnParkingOperationJSON", request, QueryUnParkingOperationResponse.class, listener);
    }


    // Confirms ending a parking operation with the amounts and previous end date the caller
    // supplies, posted with the confirm policy so it is sent once.
    public void confirmUnParkingOperation(String plate, int amount, int fee, int vat, int total,
                                          String previousEndDate, android.location.Location locationGps, final ApiCallback<ConfirmUnParkingOperationResponse> callback) {
        Response.Listener<ConfirmUnParkingOperationResponse> listener = new Response.Listener<ConfirmUnParkingOperationResponse>() {
            public void onResponse(ConfirmUnParkingOperationResponse response) {
                if (response != null) {
                    // For every non-expired result the reply's city time goes to the event
                    // listeners before the caller's callback, so listeners already hold the new
                    // time when the caller runs.
                    switch (response.result) {
                        case ResultCode.OK:
                            notifyNewCityTime(response.cityDatetime);
                            callback.callback(response);
                            break;
                        default:
                            if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                                callback.error();
                                SessionManager.single().signOut();
                            } else {
                                notifyNewCityTime(response.cityDatetime);
                                callback.callback(response);
                            }
                    }
                } else {
                    callback.error();
                }
            }
        };

        ConfirmUnParkingOperationRequest request = ConfirmUnParkingOperationRequest.getRequest(plate, amount, fee, vat, total, previousEndDate);

        String latitude = null;
        if (locationGps != null) {
            latitude = String.valueOf(locationGps.getLatitude());
        }

        String longitude = null;
        if (locationGps != null) {
            longitude = String.valueOf(locationGps.getLongitude());
        }

        request.gps = new Location(latitude, longitude);

        doWebServiceConfirmCall("ConfirmUnParkingOperationJSON", request, ConfirmUnParkingOperationResponse.class, listener);
    }


    // Asks for the time steps of a parking operation for a plate, parking sector, street section
    // and tariff type.
    public void queryParkingOperationWithTimeSteps(String plate, String parkingSector, String streetSector, String tariffType, final ApiCallback<QueryParkingOperationWithTimeStepsResponse> callback) {
        Response.Listener<QueryParkingOperationWithTimeStepsResponse> listener = new Response.Listener<QueryParkingOperationWithTimeStepsResponse>() {
            public void onResponse(QueryParkingOperationWithTimeStepsResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        QueryParkingOperationWithTimeStepsRequest request = QueryParkingOperationWithTimeStepsRequest.getRequest(plate, parkingSector, streetSector, tariffType);
        doWebServiceCall("QueryParkingOperationWithTimeStepsJSON", request, QueryParkingOperationWithTimeStepsResponse.class, listener);
    }


    // Confirms a parking operation. The amounts, times and dates go to the request builder as
    // given; this method only adds the two GPS locations and posts with the confirm policy.
    public void confirmParkingOperation(String plate, String parkingSector, String streetSection, String tariffType,
                                        int amount, int serviceAmount, int vatAmount, int totalAmount, int time, int postpay,
                                        int timeBalanceUsed, int realQ, String initialDate, String endDate, android.location.Location locationGps,
                                        android.location.Location locationGpsSelected, boolean isGpsSelected, int showTariffInfo, ThreeDSDetails threeDSDetails,
                                        final ApiCallback<ConfirmParkingOperationResponse> callback) {
        Response.Listener<ConfirmParkingOperationResponse> listener = new Response.Listener<ConfirmParkingOperationResponse>() {

            public void onResponse(ConfirmParkingOperationResponse response) {
                if (response != null) {
                    switch (response.result) {
                        case ResultCode.OK:
                            // Same ordering as in confirmUnParkingOperation: listeners get the
                            // city time before the caller's callback, on success and on any
                            // non-expired error.
                            notifyNewCityTime(response.cityDatetime);
                            callback.callback(response);
                            break;
                        default:
                            if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                                callback.error();
                                SessionManager.single().signOut();
                            } else {
                                notifyNewCityTime(response.cityDatetime);
                                callback.callback(response);
                            }
                    }
                } else {
                    callback.error();
                }
            }
        };

        ConfirmParkingOperationRequest request = ConfirmParkingOperationRequest.getRequest(plate, parkingSector, streetSection, tariffType,
                amount, serviceAmount, vatAmount, totalAmount, time, postpay, timeBalanceUsed, realQ, initialDate, endDate, showTariffInfo, threeDSDetails);

        // The device location becomes gps; a null location gives two null coordinates.
        String latitude = null;
        if (locationGps != null) {
            latitude = String.valueOf(locationGps.getLatitude());
        }

        String longitude = null;
        if (locationGps != null) {
            longitude = String.valueOf(locationGps.getLongitude());
        }

        request.gps = new Location(latitude, longitude);

        // The selected location is sent only when isGpsSelected is true and a location was given;
        // otherwise gpssel holds two nulls while isGpsSelected is still sent as passed. Example:
        // isGpsSelected true with a null locationGpsSelected sends gpssel (null, null) and
        // isGpsSelected true.
        String latitudeSelected = null;

        if (isGpsSelected && locationGpsSelected != null) {
            latitudeSelected = String.valueOf(locationGpsSelected.getLatitude());
        }

        String longitudeSelected = null;

        if (isGpsSelected && locationGpsSelected != null) {
            longitudeSelected = String.valueOf(locationGpsSelected.getLongitude());
        }
        request.gpssel = new Location(latitudeSelected, longitudeSelected);

        request.isGpsSelected = isGpsSelected;

        doWebServiceConfirmCall("ConfirmParkingOperationJSON", request, ConfirmParkingOperationResponse.class, listener);
    }

    // Builds the recharge request from a type id and a code and hands it to doQueryRecharge.
    public void queryRecharge(int typeId, String code, final ApiCallback<QueryRechargeResponse> callback) {
        QueryRechargeRequest request = QueryRechargeRequest.getRequest(typeId, code);
        doQueryRecharge(request, callback);
    }

    // Posts any built QueryRechargeRequest with the ordinary policy and relays the reply; an
    // expired session gives error() and a sign-out.
    private void doQueryRecharge(QueryRechargeRequest request, final ApiCallback<QueryRechargeResponse> callback) {
        Response.Listener<QueryRechargeResponse> listener = new Response.Listener<QueryRechargeResponse>() {
            public void onResponse(QueryRechargeResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        doWebServiceCall("QueryRechargeJSON", request, QueryRechargeResponse.class, listener);
    }

    // Requests update information and relays the reply unchanged.
    public void updateInfoQuery(final ApiCallback<UpdateInfoQueryResponse> callback) {
        Response.Listener<UpdateInfoQueryResponse> listener = new Response.Listener<UpdateInfoQueryResponse>() {
            public void onResponse(UpdateInfoQueryResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        doWebServiceCall("UpdateInfoQueryJSON", UpdateInfoQueryRequest.getRequest(), UpdateInfoQueryResponse.class, listener);
    }

    // Lists the user's operations for the given history type.
    public void queryOperationList(final int historyType, final ApiCallback<QueryOperationListResponse> callback) {
        Response.Listener<QueryOperationListResponse> listener = new Response.Listener<QueryOperationListResponse>() {
            public void onResponse(QueryOperationListResponse response) {
                if (response != null) {
                    // Like the tariffs reply, this reply type keeps its code in resultCode.
                    if (response.resultCode == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        QueryOperationListRequest request = QueryOperationListRequest.getRequest(historyType);
        doWebServiceCall("QueryOperationListJSON", request, QueryOperationListResponse.class, listener);
    }

    // Sends a forgotten-password request for the username; an expired-session reply still signs
    // out the current session.
    public void forgetPassword(final String username, final ApiCallback<ForgetPasswordResponse> callback) {
        Response.Listener<ForgetPasswordResponse> listener = new Response.Listener<ForgetPasswordResponse>() {
            public void onResponse(ForgetPasswordResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        doWebServiceCall("ForgetPasswordJSON", ForgetPasswordRequest.getRequest(username), ForgetPasswordResponse.class, listener);
    }

    // Posts the account data to ConfirmUserDataJSON with the confirm policy, so it is sent once;
    // the reply type is ConfirmUserQuickDataResponse.
    public void confirmUserFullData(UserAccount userAccount, final ApiCallback<ConfirmUserQuickDataResponse> callback) {
        Response.Listener<ConfirmUserQuickDataResponse> listener = new Response.Listener<ConfirmUserQuickDataResponse>() {
            public void onResponse(ConfirmUserQuickDataResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        doWebServiceConfirmCall("ConfirmUserDataJSON", ConfirmUserQuickDataRequest.getRequest(userAccount), ConfirmUserQuickDataResponse.class, listener);
    }

    // The request is built by its constructor from the subscription type, country id and raw
    // Android location, any of which may be null since all are reference types.
    public void getUserAmountCurrency(Integer subscriptionType, Integer countryId, android.location.Location location, final ApiCallback<GetUserAmountCurrencyResponse> callback) {
        Response.Listener<GetUserAmountCurrencyResponse> listener = new Response.Listener<GetUserAmountCurrencyResponse>() {
            public void onResponse(GetUserAmountCurrencyResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        GetUserAmountCurrencyRequest request = new GetUserAmountCurrencyRequest(subscriptionType, countryId, location);
        doWebServiceCall("GetUserAmountCurrencyJSON", request, GetUserAmountCurrencyResponse.class, listener);
    }

    // Asks the server to remove a licence plate and relays the reply; nothing is removed locally
    // here.
    public void deleteLicensePlate(final String licensePlate, final ApiCallback<DeleteLicensePlateResponse> callback) {

        Response.Listener<DeleteLicensePlateResponse> listener = new Response.Listener<DeleteLicensePlateResponse>() {
            public void onResponse(DeleteLicensePlateResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        DeleteLicensePlateRequest request = DeleteLicensePlateRequest.getRequest(licensePlate);
        doWebServiceCall("DeleteLicensePlateJSON", request, DeleteLicensePlateResponse.class, listener);
    }


    // Asks the server to add a licence plate and relays the reply; nothing is stored locally here.
    public void addLicensePlate(String licensePlateName, final ApiCallback<AddLicensePlateResponse> callback) {

        Response.Listener<AddLicensePlateResponse> listener = new Response.Listener<AddLicensePlateResponse>() {
            public void onResponse(AddLicensePlateResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        AddLicensePlateRequest request = AddLicensePlateRequest.getRequest(licensePlateName);

        doWebServiceCall("AddLicensePlateJSON", request, AddLicensePlateResponse.class, listener);
    }


    // Fetches the city list, near the device location when one is given.
    public void getListOfCities(android.location.Location gps, final ApiCallback<GetListOfCitiesResponse> callback) {

        Response.Listener<GetListOfCitiesResponse> listener = new Response.Listener<GetListOfCitiesResponse>() {

            public void onResponse(GetListOfCitiesResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        // Cities are stored only for an OK result; other non-expired results reach
                        // the caller without touching the stored list.
                        if (response.result == ResultCode.OK)
                            UserModel.single().saveCities(response.cities);
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        GetListOfCitiesRequest request;
        // Without a location the request builder gets null, not a Location with null fields as the
        // login calls send.
        if (gps != null) {
            Location location = new Location(String.valueOf(gps.getLatitude()), String.valueOf(gps.getLongitude()));
            request = GetListOfCitiesRequest.getRequest(location);
        } else {
            request = GetListOfCitiesRequest.getRequest(null);
        }

        doWebServiceCall("GetListOfCitiesJSON", request, GetListOfCitiesResponse.class, listener);
    }

    // Fetches the payment options for a country.
    public void getSubPayOptions(Integer countryId, final ApiCallback<GetSubPayOptionsResponse> callback) {
        Response.Listener<GetSubPayOptionsResponse> listener = new Response.Listener<GetSubPayOptionsResponse>() {
            public void onResponse(GetSubPayOptionsResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        // Gateway settings are applied before the callback, so they are in place
                        // when the caller handles the reply.
                        setPaymentGateway(response);
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        GetSubPayOptionsRequest request = GetSubPayOptionsRequest.getRequest(countryId);
        doWebServiceCall("GetSubPayOptionsJSON", request, GetSubPayOptionsResponse.class, listener);
    }

    // Sends new card details, taken from a Bundle, with the charged amount, card provider and
    // account, to ModifyCCDataJSON.
    public void queryCardReplacementWithTransactionParameters(Bundle data, Integer chargedQuantity, final UserAccount userAccount, final Enums.CreditCardProvider creditCardProvider, final ApiCallback<ChangeCardResponse> callback) {
        Response.Listener<ChangeCardResponse> listener = new Response.Listener<ChangeCardResponse>() {
            public void onResponse(ChangeCardResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        ChangeCardRequest request = ChangeCardRequest.getRequest(data, chargedQuantity, creditCardProvider, userAccount);
        doWebServiceCall("ModifyCCDataJSON", request, ChangeCardResponse.class, listener);
    }

    // Registers a card for a new user identified by signupGuid, with the charged amount, card
    // provider and account.
    public void queryCardRegistrationWithTransactionParameters(Bundle data, Integer chargedQuantity, UserAccount userAccount, String signupGuid, Enums.CreditCardProvider creditCardProvider, final ApiCallback<ModifyCCDataNewUserResponse> callback) {
        Response.Listener<ModifyCCDataNewUserResponse> listener = new Response.Listener<ModifyCCDataNewUserResponse>() {
            public void onResponse(ModifyCCDataNewUserResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else if (response.result == ResultCode.ERROR_INVALID_AUTHENTICATION) {
                        callback.error();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        ModifyCCDataNewUserRequest request = ModifyCCDataNewUserRequest.getRequest(data, chargedQuantity, creditCardProvider, userAccount, signupGuid);
        doWebServiceCall("ModifyCCDataNewUserJSON", request, ModifyCCDataNewUserResponse.class, listener);
    }

    // Sends a new phone number with its country code and the user's email, and relays the reply.
    public void modifyPhone(int countryCode, String phone, String email, final ApiCallback<ModifyPhoneResponse> callback) {
        Response.Listener<ModifyPhoneResponse> listener = new Response.Listener<ModifyPhoneResponse>() {
            public void onResponse(ModifyPhoneResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        ModifyPhoneRequest request = ModifyPhoneRequest.getRequest(countryCode, phone, email);
        doWebServiceCall("ModifyPhoneJSON", request, ModifyPhoneResponse.class, listener);
    }

    // Sends the current and the new email; the reply is relayed and nothing is stored locally.
    public void modifyEmail(String email, String newEmail, final ApiCallback<ModifyEmailResponse> callback) {
        Response.Listener<ModifyEmailResponse> listener = new Response.Listener<ModifyEmailResponse>() {
            public void onResponse(ModifyEmailResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        ModifyEmailRequest request = ModifyEmailRequest.getRequest(email, newEmail);
        doWebServiceCall("ModifyEmailJSON", request, ModifyEmailResponse.class, listener);
    }

    // Sends the current and the new password; the stored session credentials are not changed here.
    public void modifyPassword(String password, String newPassword, final ApiCallback<ModifyPasswordResponse> callback) {
        Response.Listener<ModifyPasswordResponse> listener = new Response.Listener<ModifyPasswordResponse>() {
            public void onResponse(ModifyPasswordResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        ModifyPasswordRequest request = ModifyPasswordRequest.getRequest(password, newPassword);
        doWebServiceCall("ModifyPasswordJSON", request, ModifyPasswordResponse.class, listener);
    }

    // Sends the six billing fields as given, empty or null values included.
    public void modifyBillingAddress(String companyName, String companyAddress, String companyAddressNumber,
                                     String companyAddressPostalCode, String companyAddressCity, String companyAddressVat,
                                     final ApiCallback<ModifyBillingAddressResponse> callback) {
        Response.Listener<ModifyBillingAddressResponse> listener = new Response.Listener<ModifyBillingAddressResponse>() {
            public void onResponse(ModifyBillingAddressResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        ModifyBillingAddressRequest request = ModifyBillingAddressRequest.getRequest(companyName, companyAddress, companyAddressNumber,
                companyAddressPostalCode, companyAddressCity, companyAddressVat);
        doWebServiceCall("ModifyBillingInfoJSON", request, ModifyBillingAddressResponse.class, listener);
    }

    // Fetches the user's info; the reply goes to the caller without being saved in UserModel.
    public void getUserInfo(final ApiCallback<GetUserInfoResponse> callback) {

        Response.Listener<GetUserInfoResponse> listener = new Response.Listener<GetUserInfoResponse>() {
            public void onResponse(GetUserInfoResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        GetUserInfoRequest request = GetUserInfoRequest.getRequest();
        doWebServiceCall("GetUserInfoJSON", request, GetUserInfoResponse.class, listener);
    }

    // Asks the server to delete the user; on success the reply is only relayed, with no sign-out
    // or local data change here.
    public void deleteUser(final ApiCallback<DeleteUserResponse> callback) {

        Response.Listener<DeleteUserResponse> listener = new Response.Listener<DeleteUserResponse>() {
            public void onResponse(DeleteUserResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        DeleteUserRequest request = DeleteUserRequest.getRequest();
        doWebServiceCall("DeleteUserJSON", request, DeleteUserResponse.class, listener);
    }


    // Geocodes a street address through the Google Geocoding API. Session expiry is not checked;
    // anything but a parsed reply with status "OK" becomes error(), which covers failed calls and
    // statuses such as ZERO_RESULTS.
    public void googleGeoCodingQuery(String street, String number, final ApiCallback<GoogleGeocodingResponse> callback) {
        Response.Listener<GoogleGeocodingResponse> listener = new Response.Listener<GoogleGeocodingResponse>() {
            public void onResponse(GoogleGeocodingResponse response) {
                if (response != null && response.status.equals("OK")) {
                    callback.callback(response);
                } else {
                    callback.error();
                }
            }
        };

        // Builds "street,number,Bilbao", or "street,Bilbao" when number is empty. Example: street
        // "Gran Via" and number "12" give "Gran Via,12,Bilbao".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(street);
        if (!TextUtils.isEmpty(number))
            stringBuilder.append(",").append(number);
        stringBuilder.append(",").append("Bilbao");

        // appendQueryParameter percent-encodes each value, so commas, spaces and the "|" in bounds
        // go out encoded. The bounds are two latitude,longitude corners that bias results toward
        // that box, and region biases them toward the "es" region code.
        Uri.Builder uriBuilder = Uri.parse(GOOGLE_GEOCODING_BASE_URL).buildUpon()
                .appendQueryParameter("address", stringBuilder.toString())
                .appendQueryParameter("region", "es")
                .appendQueryParameter("bounds", "43.275512,-2.990260|43.240757,-2.885203")
                .appendQueryParameter("key", C.GOOGLE_MAP_KEY);

        // Goes through doGoogleCall, which parses plain JSON and sends no Basic auth header.
        doGoogleCall(uriBuilder.build().toString(), GoogleGeocodingResponse.class, listener);
    }

    // Asks for the occupation of the street sections of a city and relays the reply.
    public void queryStreetSectionsOccupation(int cityId, final ApiCallback<QueryStreetSectionsOccupationResponse> callback) {
        Response.Listener<QueryStreetSectionsOccupationResponse> listener = new Response.Listener<QueryStreetSectionsOccupationResponse>() {
            public void onResponse(QueryStreetSectionsOccupationResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        doWebServiceCall("QueryStreetSectionsOccupationJSON", QueryStreetSectionsOccupationRequest.getRequest(cityId), QueryStreetSectionsOccupationResponse.class, listener);

    }

    // Hides one operation, identified by id and type, from the user's operation list and relays
    // the reply.
    public void hideOperationFromOperationList(int operationId, int operationType, final ApiCallback<HideOperationFromOperationListResponse> callback) {
        Response.Listener<HideOperationFromOperationListResponse> listener = new Response.Listener<HideOperationFromOperationListResponse>() {
            public void onResponse(HideOperationFromOperationListResponse response) {
                if (response != null) {
                    if (response.result == ResultCode.ERROR_SESSION_EXPIRED) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };
        doWebServiceCall("HideOperationFromOperationListJSON", HideOperationFromOperationListRequest.getRequest(operationId, operationType), HideOperationFromOperationListResponse.class, listener);

    }

    // Turns a raw web service body into clazz, or into null when any step fails; both the async
    // and the sync paths use it.
    public <T> T transform(Class<T> clazz, String response) {
        try {
            Log.d(TAG, "RESPONSE: " + response);
            int firstBracket = response.indexOf("{");
            int lastSlash = response.lastIndexOf("</");
            // The body is JSON wrapped in a markup envelope, so this keeps everything from the
            // first "{" up to, not including, the last "</". For example,
            // <string>{"ipark_out":{"x":1}}</string> becomes {"ipark_out":{"x":1}}. If either
            // marker is missing, indexOf or lastIndexOf returns -1 and substring throws; that, or
            // invalid JSON, is logged and gives null, which the listeners treat as error().
            String trimResponse = response.substring(firstBracket, lastSlash);
            JsonParser jsonParser = new JsonParser();
            JsonObject jsonObject = jsonParser.parse(trimResponse).getAsJsonObject();
            // The reply's fields sit under "ipark_out". If that key is missing, getAsJsonObject
            // gives null and Gson.fromJson returns null for a null element, so the caller gets
            // null; a non-object value throws and is caught below.
            JsonObject jsonObjectIntermediate = jsonObject.getAsJsonObject("ipark_out");
            T typeResponse = new Gson().fromJson(jsonObjectIntermediate, clazz);

            // Pretty printing here only feeds the debug log; the returned object is already built.
            Gson googleJsonObj = new GsonBuilder().setPrettyPrinting().create();
            String toJson = googleJsonObj.toJson(jsonObjectIntermediate);
            Log.d(TAG, "JSON RESPONSE: " + toJson);
            return typeResponse;
        } catch (RuntimeException e) {
            Log.e(TAG, android.util.Log.getStackTraceString(e));
            return null;
        }
    }

    // Parses the whole body as a JSON object, with no envelope stripping and no "ipark_out"
    // unwrapping. Exceptions are logged and give null, just as in transform.
    private <T> T jsonTransform(Class<T> clazz, String response) {
        try {
            Log.d(TAG, "Json RESPONSE: " + response);

            JsonParser jsonParser = new JsonParser();
            // A body that is not a JSON object makes getAsJsonObject throw, which is caught below
            // and gives null.
            JsonObject jsonObject = jsonParser.parse(response).getAsJsonObject();
            return new Gson().fromJson(jsonObject, clazz);
        } catch (RuntimeException e) {
            Log.e(TAG, android.util.Log.getStackTraceString(e));
            return null;
        }
    }

//Calls

    private <K> void doWebServiceCall(String webServiceName, Object request, final Class<K> clazz, final Response.Listener<K> responseCallback) {
        // Ordinary policy: a 15-second first attempt and three retries.
        doWebServiceCall(webServiceName, request, clazz, responseCallback, CALL_RETRY_TIMEOUT, CALL_RETRY_NUM);
    }

    private <K> void doWebServiceConfirmCall(String webServiceName, Object request, final Class<K> clazz, final Response.Listener<K> responseCallback) {
        // Confirm policy: one 25-second attempt and no retry.
        doWebServiceCall(webServiceName, request, clazz, responseCallback, CONFIRM_CALL_RETRY_TIMEOUT, CONFIRM_CALL_RETRY_NUM);
    }

    // Queues one authenticated POST and routes both outcomes to the typed listener, which always
    // gets either a parsed object or null.
    private <K> void doWebServiceCall(String webServiceName, Object request, final Class<K> clazz, final Response.Listener<K> responseCallback, int retryTimeout, int retryNum) {
        Log.d(TAG, "IntegraApi WS method: " + webServiceName);
        // The service name is appended directly to C.API_URL, read each time a call is made.
        String url = C.API_URL + webServiceName;
        IntegraRequest request1 = new IntegraRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                // On success transform can still give null for an unparseable body; either way the
                // typed listener decides, and most turn null into error().
                K typeResponse = transform(clazz, response);
                responseCallback.onResponse(typeResponse);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Network failures, HTTP error statuses and a timeout after the last retry all
                // arrive as null, so listeners cannot tell them apart from a bad body.
                responseCallback.onResponse(null);
            }
        }) {
            // Volley calls getParams through getBody when it sends the POST, on each attempt, so
            // the request object is serialized and hashed then, not when the call is queued.
            @Override
            public Map<String, String> getParams() {
                return IntegraApiClient.this.toHttpParams(request);
            }
        };
        // Basic auth goes out unless the build allows editing the API URL and a saved URL exists.
        // Editing not allowed sends the header; editing allowed with no saved URL sends it;
        // editing allowed with a saved URL leaves it out.
        request1.authenticate = !IntegraApp.allowEditAPIURL() || TextUtils.isEmpty(AppConfigurationManager.getInstance().getSavedAPIURL());
        // Timeout, retry count and a multiplier of 1; CALL_RETRY_TIMEOUT shows how the timeout
        // grows across retries.
        request1.setRetryPolicy(new DefaultRetryPolicy(retryTimeout, retryNum, 1f));
        requestQueue.add(request1);
    }

    // Blocking version with the ordinary policy; responseCallback runs on the calling thread
    // before this returns.
    public <K> void doWebServiceCallSync(String webServiceName, Object request, final Class<K> clazz, final Response.Listener<K> responseCallback) {
        doWebServiceCallSync(webServiceName, request, clazz, responseCallback, CALL_RETRY_TIMEOUT, CALL_RETRY_NUM);
    }

    // Blocking version with the confirm policy: one 25-second attempt inside the 30-second wait.
    public <K> void doWebServiceConfirmCallSync(String webServiceName, Object request, final Class<K> clazz, final Response.Listener<K> responseCallback) {
        doWebServiceCallSync(webServiceName, request, clazz, responseCallback, CONFIRM_CALL_RETRY_TIMEOUT, CONFIRM_CALL_RETRY_NUM);
    }

    // Must run off the main thread: Volley delivers results there, so a blocked main thread never
    // sees the future completed and get ends in a timeout. authenticate is never set on this path,
    // so the Basic header is always sent.
    private <K> void doWebServiceCallSync(String webServiceName, Object request, final Class<K> clazz, final Response.Listener<K> responseCallback, int retryTimeout, int retryNum) {
        Log.d(TAG, "IntegraApi WS method: " + webServiceName);
        String url = C.API_URL + webServiceName;
        // The future acts as both listener and error listener, so success and failure both surface
        // through get.
        RequestFuture<String> future = RequestFuture.newFuture();
        Request<String> requestWS = new IntegraRequest(Request.Method.POST, url, future, future) {
            @Override
            public Map<String, String> getParams() {
                return IntegraApiClient.this.toHttpParams(request);
            }
        };
        requestWS.setRetryPolicy(new DefaultRetryPolicy(retryTimeout, retryNum, 1f));
        requestQueue.add(requestWS);

        try {
            // Waits at most SYNC_CALL_TIMEOUT seconds for all attempts together; a parse failure
            // still gives null to responseCallback.
            String response = future.get(SYNC_CALL_TIMEOUT, TimeUnit.SECONDS); // this will block
            K typeResponse = transform(clazz, response);
            responseCallback.onResponse(typeResponse);
        } catch (InterruptedException e) {
            Log.d(TAG, "Sync call interrupted");
            // Each failure gives a reply built by Gson's lenient parsing, which accepts the
            // unquoted key and "=" separator, instead of null; the fixed code fills whichever
            // field of clazz maps to res. Interruption gives -908, a Volley error -909 and a
            // timeout -907.
            responseCallback.onResponse(new Gson().fromJson("{ res = -908 }", clazz));
        } catch (ExecutionException e) {
            Log.d(TAG, "Sync call execution exception");
            // ExecutionException wraps the VolleyError the future received, such as a network
            // error or an HTTP error status.
            responseCallback.onResponse(new Gson().fromJson("{ res = -909 }", clazz));
        } catch (TimeoutException e) {
            e.printStackTrace();
            responseCallback.onResponse(new Gson().fromJson("{ res = -907 }", clazz));
        }
    }

    // GET to Google through a plain StringRequest: no Authorization header, and jsonTransform
    // parses the body with no envelope or "ipark_out" step.
    private <K> void doGoogleCall(String url, final Class<K> clazz, final Response.Listener<K> responseCallback) {
        Log.d(TAG, "GoogleApi WS method: " + url);
        StringRequest request1 = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                K typeResponse = jsonTransform(clazz, response);
                responseCallback.onResponse(typeResponse);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                responseCallback.onResponse(null);
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                // Volley builds a body only for POST, PUT and PATCH, so the null returned for this
                // GET is never used.
                return null;
            }
        };
        // Same ordinary policy as the web service calls: up to four attempts with growing
        // timeouts.
        request1.setRetryPolicy(new DefaultRetryPolicy(CALL_RETRY_TIMEOUT, CALL_RETRY_NUM, 1f));
        requestQueue.add(request1);
    }


    // The whole request travels as one form field, jsonIn, holding the pretty-printed JSON;
    // StringRequest form-encodes it into the POST body.
    private Map<String, String> toHttpParams(Object obj) {
        String jsonRequestStr = toJsonRequest(obj);
        Log.d(TAG, "REQUEST: " + jsonRequestStr);
        Map<String, String> httpParams = new HashMap<String, String>();
        httpParams.put("jsonIn", jsonRequestStr);
        return httpParams;
    }

    private String toJsonRequest(Object obj) {
        // Gson leaves out null fields by default, so they are neither sent nor hashed. The request
        // must serialize to a JSON object; a null request or one that serializes to a primitive
        // makes getAsJsonObject throw.
        JsonObject objJsonObject = new Gson().toJsonTree(obj).getAsJsonObject();

        // Values are joined in the tree's field order, so renaming, reordering or adding fields in
        // a request class changes the hashed string.
        String value = concatValues(objJsonObject);
        // "ah" is added after hashing, so the hash never covers itself. Example: fields u="a" and
        // n=5 give "a5", whose hash becomes ah, and the body is
        // {"ipark_in":{"u":"a","n":5,"ah":"<hash>"}}.
        objJsonObject.addProperty("ah", AuthenticationHash.generate(value));

        JsonObject root = new JsonObject();
        root.add("ipark_in", objJsonObject);
        // Pretty printing only adds whitespace to the posted text; the hash was already taken from
        // the values.
        Gson googleJsonObj = new GsonBuilder().setPrettyPrinting().create();
        return googleJsonObj.toJson(root);
    }

    /**
     * Concatenates the primitive values of the object, recursing into nested objects and the objects inside arrays.
     */
    private String concatValues(JsonObject jsonObject) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            JsonElement value = entry.getValue();
            // JSON nulls, primitives inside arrays and arrays nested in arrays add nothing.
            // Numbers and booleans go in through getAsString, so 5 gives "5" and true gives
            // "true". Example: {"a":"x","b":{"c":1},"d":[{"e":"y"},"z"]} gives "x1y".
            if (value.isJsonPrimitive()) {
                result.append(value.getAsString());
            } else if (value.isJsonObject()) {
                result.append(concatValues(value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                for (JsonElement arrayElement : value.getAsJsonArray()) {
                    if (arrayElement.isJsonObject()) {
                        result.append(concatValues(arrayElement.getAsJsonObject()));
                    }
                }
            }
        }
        return result.toString();
    }

//Payment Gateway

    private void setPaymentGateway(final QueryLoginResponse response) {
        // Copies the login reply's sixteen gateway fields, in a fixed order, into the checking
        // overload.
        this.setPaymentGateway(response.payment_gateway_ccprovider, response.payment_gateway_merchantcode, response.payment_gateway_merchantname, response.payment_gateway_get_token_url, response.payment_gateway_mac_key, response.payment_gateway_hash_key, response.payment_gateway_css_url, response.stripe_guid, response.stripe_token_url, response.stripe_hash_seed_key, response.iecisa_guid, response.iecisa_token_url, response.iecisa_hash_seed_key, response.bsredsys_guid, response.bsredsys_token_url, response.bsredsys_hash_seed_key);
    }

    private void setPaymentGateway(final GetSubPayOptionsResponse response) {
        // Same copy for the payment options reply, in the same order.
        this.setPaymentGateway(response.payment_gateway_ccprovider, response.payment_gateway_merchantcode, response.payment_gateway_merchantname, response.payment_gateway_get_token_url, response.payment_gateway_mac_key, response.payment_gateway_hash_key, response.payment_gateway_css_url, response.stripe_guid, response.stripe_token_url, response.stripe_hash_seed_key, response.iecisa_guid, response.iecisa_token_url, response.iecisa_hash_seed_key, response.bsredsys_guid, response.bsredsys_token_url, response.bsredsys_hash_seed_key);
    }

    private void setPaymentGateway(String payment_gateway_ccprovider, String payment_gateway_merchantcode, String payment_gateway_merchantname, String payment_gateway_get_token_url, String payment_gateway_mac_key, String payment_gateway_hash_key, String payment_gateway_css_url, String stripe_guid, String stripe_token_url, String stripe_hash_seed_key, String iecisa_guid, String iecisa_token_url, String iecisa_hash_seed_key, String bsredsys_guid, String bsredsys_token_url, String bsredsys_hash_seed_key) {
        // Settings are passed on only when at least one provider's group is complete: the first
        // needs provider, merchant code, merchant name, token URL, MAC key and CSS URL, with the
        // hash key allowed to be null; each of the other three needs its guid, token URL and hash
        // seed key. Once any group qualifies, all sixteen values go through, nulls included.
        // Example: a guid and token URL with no seed key pass nothing.
        if ((payment_gateway_ccprovider != null && payment_gateway_merchantcode != null && payment_gateway_merchantname != null && payment_gateway_get_token_url != null && payment_gateway_mac_key != null && payment_gateway_css_url != null)
                || (stripe_guid != null && stripe_hash_seed_key != null && stripe_token_url != null)
                || (iecisa_guid != null && iecisa_hash_seed_key != null && iecisa_token_url != null)
                || (bsredsys_guid != null && bsredsys_hash_seed_key != null && bsredsys_token_url != null)) {
            C.setPaymentGateway(payment_gateway_ccprovider, payment_gateway_merchantcode, payment_gateway_merchantname, payment_gateway_get_token_url, payment_gateway_mac_key, payment_gateway_hash_key, payment_gateway_css_url, stripe_guid, stripe_token_url, stripe_hash_seed_key, iecisa_guid, iecisa_token_url, iecisa_hash_seed_key, bsredsys_guid, bsredsys_token_url, bsredsys_hash_seed_key);
        }
    }

    // A string request that can add HTTP Basic credentials. It is an inner class, so each request
    // keeps a reference to its IntegraApiClient.
    public class IntegraRequest extends StringRequest {
        /**
         * Defaults to true, so requests from the sync path, which never set it, always carry the
         * header.
         */
        public boolean authenticate = true;

        public IntegraRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // The returned map replaces Volley's default headers entirely; with authenticate false
            // no headers are added at all.
            Map<String, String> params = new HashMap<String, String>();
            if (authenticate) {
                // NO_WRAP keeps the Base64 text on one line, since a line break would split the
                // header. getBytes uses the platform charset, which is UTF-8 on Android.
                params.put("Authorization", "Basic " + Base64.encodeToString((C.API_USER + ":" + C.API_PASSWORD).getBytes(), Base64.NO_WRAP));
            }
            return params;
        }
    }
}

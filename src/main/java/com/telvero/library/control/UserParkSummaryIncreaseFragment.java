/*
 * Shows the summary of one parking operation and either confirms and pays for it (SUMMARY mode)
 * or, when opened from a notification, asks the server for extension time steps (EXTENDABLE mode).
 * onCreateView fills the operation fields from one of three sources: a JSON ParkingDetails
 * argument, individual argument extras, or the ParkingParamsContainer singleton together with the
 * saved time-steps response. It then renders them through fillView. On confirm,
 * detectCoordinatesAndDoRequest checks a static guard and sends confirmParkingOperation. A 3DS
 * answer opens a card validation fragment whose result comes back through onActivityResult and
 * repeats the request with the 3DS data. On success the operation is stored, an expiry alarm is
 * set, the widget is refreshed and the receipt fragment replaces this one.
 */
package com.telvero.library.control;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.library.R;
import com.telvero.library.db.DAOParking;
import com.telvero.library.db.DBModelOperation;
import com.telvero.library.db.DBModelParking;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.model.ParkingDetails;
import com.telvero.library.model.ParkingParamsContainer;
import com.telvero.library.services.DesktopWidgetUpdaterBroadcastReceiver;
import com.telvero.library.utils.CLocation;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.ParkingExpireReceiver;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.ConfirmParkingOperationResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.QueryCityResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;

import java.sql.SQLException;
import java.util.Calendar;

import org.joda.time.DateTime;

/**
 * Every navigation call casts the host activity to FragmentsSwitcher, so the fragment must be
 * hosted by an activity implementing it.
 */
public class UserParkSummaryIncreaseFragment extends Fragment {

    private static final String TAG = "UserParkSummaryIncreaseFragment";
    /**
     * Set only when the arguments contain EXTRA_NOTIFICATION_ID, and that same key selects
     * EXTENDABLE mode.
     */
    private Integer notificationId;
    /**
     * Chosen in onCreateView and read by the confirm button handler and fillView; it decides
     * whether confirm pays for the operation or queries extension steps.
     */
    private Mode mode;
    /**
     * Constants for the intent between this activity and DesktopWidgetUpdaterBroadcastReceiver component
     */
    public static final String INTENT_ACTION_PARKING_EXPIRATION = "ParkingExpirationAction";
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_PLATE = "plate";
    public static final String EXTRA_END_TIME_MILLIS = "endTimeMillis";
    public static final String EXTRA_END_DATE_TIME = "endDateTime";
    public static final String EXTRA_START_DATE_TIME = "startDateTime";
    public static final String EXTRA_END_TIME = "endTime";
    public static final String EXTRA_TARIFF_DESC = "tariffDesc";
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_FEE = "fee";
    public static final String EXTRA_VAT = "vat";
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_SUBTOTAL = "subtotal";
    public static final String EXTRA_TIME = "time";
    public static final String EXTRA_POSTPAY = "postpay";
    public static final String EXTRA_REALQ = "realq";
    public static final String EXTRA_TIME_BALANCE_USED = "time_balance_used";
    public static final String EXTRA_INITIAL_DATE = "initialDate";
    public static final String EXTRA_STEP_END_DATE = "stepEndDate";
    public static final String EXTRA_JSON_PARKING_DETAILS = "parkingDetailsJson";
    public static final String EXTRA_CITY_ID = "cityId";
    public static final String EXTRA_SHOW_RECEIPT = "showReceipt";
    public static final String EXTRA_SHOW_INCREASE = "showIncrease";

    public static final int MINUTES_BEFORE_PARKING_EXPIRE = 5;
    private AQuery aq;
    /**
     * Each of the three branches in onCreateView assigns plate, parkingSector, tariffId, amount
     * and time, so these initial values only last until the view is created.
     */
    private String parkingSector = "3";
    private String streetSection;
    /**
     * Stays empty in the JSON branch when the city data is missing, the sector is not numeric or
     * no zone matches it.
     */
    private String parkingSectorDescr = "";
    private String tariffId = "1";
    private String tariffDescription;
    private String zoneDescription;
    private String plate = "1111AAA";
    private DateTime startDateTime;
    private String startDateTimeString;
    private int cityId;
    private DateTime endDateTime;
    private String initialDate;
    private String stepEndDate;
    /**
     * Quantity in the city's currency; it is the value sent to the server, stored in the database
     * and put in the alarm bundle.
     */
    private int amount = 60;
    /**
     * Quantity in the user's currency, used only together with amount to format the displayed
     * total; the JSON branch of onCreateView does not assign it.
     */
    private int userAmount;
    private int fee;
    private int vat;
    private int total;
    private int subtotal;
    private String totalName;
    private String subtotalName;
    private String feeName;
    private String vatName;
    private int time = 60;
    private int postpay;
    private int timeBalanceUsed;
    private int realq;
    private String coefficient;
    private String cityCurrency;
    /**
     * Selects which view fillReceipt reads the amount text from; while false the total_amount view
     * is used.
     */
    private boolean useOldLayout = false;
    private IntegraApiClient client;
    private CLocation location;
    private ParkingDetails parkingDetails;
    /**
     * Sent to the server with the confirmation; onCreateView sets it to 1 and
     * detectCoordinatesAndDoRequest sets it to 0 when tariff info is not visible, and it stays 0
     * for the rest of this view's life.
     */
    private int iDismissInfo;

    // Constants used for the throw of intents
    public static final String EXTRA_TARIFF_TYPE = "tariffType";
    /**
     * Keys written by the first fillArgs overload and read back in the extras branch of
     * onCreateView.
     */
    public static final String EXTRA_PARKING_SECTOR = "parkingSector";
    public static final String EXTRA_PARKING_SECTOR_DESCR = "parkingSectorDescr";
    public static final String EXTRA_STREET_SECTION = "streetSector";
    public static final String EXTRA_CITY_CURRENCY = "cityCurrency";
    public static final String EXTRA_CLOCATION = "locationspark";

    public static final String EXTRA_CITY_AMOUNT = "cityAmount";

    /**
     * Parking operation response from API
     */
    private QueryParkingOperationWithTimeStepsResponse response;

    /**
     * Static, so it is shared by every instance; it stops a second confirmation while one is in
     * progress. onCreateView resets it to true, and so do the expired-operation and generic error
     * results.
     */
    private static Boolean isParkingConfirmationEnabled = true;

    /*
     * Activity request codes
     */
    public final static int REQUEST_CARD_VALIDATION = 3;

    /**
     * SUMMARY confirms and pays for the shown operation; EXTENDABLE queries time steps so an
     * existing operation can be extended or postpaid.
     */
    public enum Mode {SUMMARY, EXTENDABLE}

    /**
     * Packs every summary value as a separate extra; the first argument set is read by the else
     * branch of onCreateView that handles bundles without parking-details JSON.
     */
    public static Bundle fillArgs(String plate, String parkingSector, String parkingSectorDescr, String streetSector,
                                  String tariffId, String tariffDescription, int quantity, int time, int postpay, int timeBalanceUsed,
                                  int realq, String startDate, String endDate, String stepEndDate, String initialDate, String stepDate,
                                  int cityQuantity, int fee, int vat, int total, int subtotal, String cityCurrency, CLocation location) {

        Bundle args = new Bundle();

        args.putString(EXTRA_PLATE, plate);
        args.putString(EXTRA_PARKING_SECTOR, parkingSector);
        args.putString(EXTRA_PARKING_SECTOR_DESCR, parkingSectorDescr);
        args.putString(EXTRA_TARIFF_TYPE, tariffId);
        args.putString(EXTRA_TARIFF_DESC, tariffDescription);
        args.putString(EXTRA_STREET_SECTION, streetSector);
        // quantity is the user's amount, cityQuantity the amount in the city's currency.
        args.putInt(EXTRA_AMOUNT, quantity);
        args.putInt(EXTRA_TIME, time);
        args.putInt(EXTRA_POSTPAY, postpay);
        args.putInt(EXTRA_TIME_BALANCE_USED, timeBalanceUsed);
        args.putInt(EXTRA_REALQ, realq);
        args.putString(EXTRA_START_DATE_TIME, startDate);
        args.putString(EXTRA_END_DATE_TIME, endDate);
        args.putString(EXTRA_END_TIME, stepEndDate);
        args.putString(EXTRA_INITIAL_DATE, initialDate);
        args.putString(EXTRA_STEP_END_DATE, stepDate);
        args.putInt(EXTRA_CITY_AMOUNT, cityQuantity);
        args.putInt(EXTRA_FEE, fee);
        args.putInt(EXTRA_VAT, vat);
        args.putInt(EXTRA_TOTAL, total);
        args.putInt(EXTRA_SUBTOTAL, subtotal);
        args.putString(EXTRA_CITY_CURRENCY, cityCurrency);

        // If serialising the location throws, the extra is left out; onCreateView then also fails
        // to read it and location stays null.
        try {
            byte[] locationData = CLocation.object2Bytes(location);
            args.putByteArray(EXTRA_CLOCATION, locationData);
        } catch (Exception e) {

        }

        return args;
    }

    /**
     * Passes the details as Gson JSON; a non-empty EXTRA_JSON_PARKING_DETAILS makes onCreateView
     * take its JSON branch. Without a notification id the fragment still opens in SUMMARY mode.
     */
    public static Bundle fillArgs(ParkingDetails parkingDetails, int cityId) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_CITY_ID, cityId);
        // onCreateView never reads this flag; the mode depends only on whether
        // EXTRA_NOTIFICATION_ID is present.
        args.putBoolean(EXTRA_SHOW_INCREASE, true);
        args.putString(EXTRA_JSON_PARKING_DETAILS, (new Gson()).toJson(parkingDetails));
        return args;
    }

    /**
     * Adding the notification id is what puts the fragment into EXTENDABLE mode.
     */
    public static Bundle fillArgs(ParkingDetails parkingDetails, int cityId, int notificationId) {
        Bundle args = fillArgs(parkingDetails, cityId);
        args.putInt(EXTRA_NOTIFICATION_ID, notificationId);
        return args;
    }

    /**
     * Shared by back, confirm, exit, menu and coefficient buttons, which fillView registers; ids
     * not matched here, such as coefficient_info, do nothing.
     */
    private View.OnClickListener buttonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_confirm) {
                // SUMMARY sends the confirmation with the current fields. EXTENDABLE shows a
                // progress dialog, queries the time steps and, on OK, moves to the time selection
                // screen.
                switch (mode) {
                    case SUMMARY:
                        // Common method to store and validate location if available,
                        // and call confirmParkingOperation
                        detectCoordinatesAndDoRequest(plate, parkingSector, streetSection, tariffId,
                                amount, time, postpay, timeBalanceUsed, realq, location);
                        break;
                    case EXTENDABLE:
                        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
                        pd.show();

                        IntegraApiClient.ApiCallback<QueryParkingOperationWithTimeStepsResponse> apiCallback = new IntegraApiClient.ApiCallback<QueryParkingOperationWithTimeStepsResponse>() {
                            @Override
                            public void callback(QueryParkingOperationWithTimeStepsResponse response) {
                                aq.dismiss(pd);
                                switch (response.result) {
                                    case ResultCode.OK:
                                        // Stored in the static field so the next fragment, and
                                        // this class's onCreateView, can read the response without
                                        // passing it in arguments.
                                        QueryParkingOperationWithTimeStepsResponse.savedResponse = response;
                                        // Both possible next fragments receive the same
                                        // UserParkTimeFragment arguments.
                                        Bundle args = UserParkTimeFragment.fillArgs(parkingDetails, cityId);
                                        final Fragment fragment;
                                        if (response.showRefundWarning()) {
                                            fragment = new RefundWarningFragment();
                                        } else {
                                            fragment = new UserParkTimeFragment();
                                        }
                                        fragment.setArguments(args);
                                        ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
                                        break;
                                    // This result code opens a dedicated error fragment instead of
                                    // showing a toast.
                                    case ResultCode.ERROR_CROSS_SOURCE_EXTENSION_NOT_POSIBLE:
                                        gotoErrorCrossExtension();
                                        break;
                                    default:
                                        reportError(UiUtils.getErrorMessageId(response.result));
                                        break;
                                }

                            }

                            @Override
                            public void error() {
                                aq.dismiss(pd);
                                reportError(R.string.error_server);
                            }


                        };
                        // The street section is sent as null in this query.
                        new IntegraApiClient(getActivity()).queryParkingOperationWithTimeSteps(plate, parkingSector, null, tariffId, apiCallback);
                        break;
                }
            } else if (id == R.id.btn_exit) {
                getActivity().finish();
            } else if (id == R.id.btn_menu) {
                backToMainMenu();
            }
        }

    };

    /**
     * Besides inflating the layout, this loads every operation field and picks the mode, so all
     * other methods depend on it having run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Read before the arguments are parsed because the container branch needs
        // response.initialDate and response.coefficient.
        response = QueryParkingOperationWithTimeStepsResponse.savedResponse;
        Bundle args = getArguments();

        if (args != null && args.containsKey(EXTRA_NOTIFICATION_ID)) {
            notificationId = args.getInt(EXTRA_NOTIFICATION_ID);
            mode = Mode.EXTENDABLE;
        } else {
            mode = Mode.SUMMARY;
        }

        View v = inflater.inflate(R.layout.fr_user_park_summary, null);
        // Re-enables confirmation each time the view is created, because the static guard may
        // still be false from an earlier instance.
        isParkingConfirmationEnabled = true;
        FontManager.overrideFonts(v);

        aq = new AQuery(v);
        client = new IntegraApiClient(aq.getContext());

        args = getArguments();
        if (args != null) {
            String parkingDetailsJson = args.getString(EXTRA_JSON_PARKING_DETAILS);
            // JSON details take priority; individual extras are used only when the JSON string is
            // null or empty.
            if (!TextUtils.isEmpty(parkingDetailsJson)) {

                parkingDetails = (new Gson()).fromJson(parkingDetailsJson, ParkingDetails.class);
                plate = parkingDetails.plate;
                parkingSector = parkingDetails.parkingSector;
                streetSection = parkingDetails.streetSection;

                // Get the sector description from the cached city data
                QueryCityResponse cityData = CityDataSaver.getInstance().getCityData();
                // The sector is kept as a string but looked up as an integer zone id; for example
                // "12" finds zone 12, while "A1" throws NumberFormatException, is logged, and
                // leaves the description empty.
                if (cityData != null && parkingSector != null)
                    try {
                        QueryCityResponse.Zone zone = cityData.getZoneOrSubzoneById(Integer.parseInt(parkingSector));
                        if (zone != null) {
                            parkingSectorDescr = zone.getZoneDescription();
                        }
                    } catch (NumberFormatException ex) {
                        Log.e(TAG, "Failed to get the zone description: invalid number format");
                    }


                tariffId = parkingDetails.tariffType;
                tariffDescription = parkingDetails.tariffDesc;
                amount = parkingDetails.quantity;
                cityCurrency = parkingDetails.currency;
                time = parkingDetails.payedTime;
                postpay = parkingDetails.postpay;
                timeBalanceUsed = parkingDetails.timeBlanaceUsed;
                realq = parkingDetails.realQ;
                startDateTimeString = parkingDetails.beginningDate;
                startDateTime = UiUtils.getDateTimeFromString(startDateTimeString);
                endDateTime = UiUtils.getDateTimeFromString(parkingDetails.endDate);
                // cityId is only read in the JSON branch, and the EXTENDABLE query passes it on to
                // the next fragment.
                cityId = args.getInt(EXTRA_CITY_ID);
            } else {
                plate = args.getString(EXTRA_PLATE);
                parkingSector = args.getString(EXTRA_PARKING_SECTOR);
                parkingSectorDescr = args.getString(EXTRA_PARKING_SECTOR_DESCR);
                streetSection = args.getString(EXTRA_STREET_SECTION);
                tariffId = args.getString(EXTRA_TARIFF_TYPE);
                tariffDescription = args.getString(EXTRA_TARIFF_DESC);
                // EXTRA_AMOUNT holds the user's-currency quantity, while EXTRA_CITY_AMOUNT fills
                // amount, which is the value sent to the server.
                userAmount = args.getInt(EXTRA_AMOUNT);
                time = args.getInt(EXTRA_TIME);
                postpay = args.getInt(EXTRA_POSTPAY);
                timeBalanceUsed = args.getInt(EXTRA_TIME_BALANCE_USED);
                realq = args.getInt(EXTRA_REALQ);
                stepEndDate = args.getString(EXTRA_END_TIME);
                startDateTimeString = args.getString(EXTRA_START_DATE_TIME);
                startDateTime = UiUtils.getDateTimeFromString(startDateTimeString);
                // Parsed and re-formatted, so the string later stored in the database and alarm
                // bundle uses the normalized format.
                startDateTimeString = UiUtils.formatNormalizedDate(startDateTime);
                endDateTime = UiUtils.getDateTimeFromString(args.getString(EXTRA_END_DATE_TIME));
                initialDate = args.getString(EXTRA_INITIAL_DATE);
                // stepEndDate was already set from EXTRA_END_TIME above; this later read from
                // EXTRA_STEP_END_DATE overwrites it.
                stepEndDate = args.getString(EXTRA_STEP_END_DATE);
                amount = args.getInt(EXTRA_CITY_AMOUNT);
                fee = args.getInt(EXTRA_FEE);
                vat = args.getInt(EXTRA_VAT);
                total = args.getInt(EXTRA_TOTAL);
                subtotal = args.getInt(EXTRA_SUBTOTAL);
                cityCurrency = args.getString(EXTRA_CITY_CURRENCY);
                aq.id(R.id.zone_description).text(parkingSectorDescr);
                aq.id(R.id.tariff_description).text(tariffDescription);
                try {
                    // Any failure while reading or deserialising the location is swallowed,
                    // leaving location null; confirmation then sends no coordinates and
                    // isSelPositionSet false.
                    byte[] locationdata = args.getByteArray(EXTRA_CLOCATION);
                    location = CLocation.bytes2Object(locationdata);
                } catch (Exception e) {

                }
            }

        } else {
            // get data from ParkingParamsContainer if init args is null

            ParkingParamsContainer container = ParkingParamsContainer.get();
            plate = container.getPlateNumber();
            // The zone id becomes a string, so the zone and tariff must already be set in the
            // container before this fragment opens.
            parkingSector = String.valueOf(container.getZone().getId());
            parkingSectorDescr = container.getZone().getZoneDescription();
            streetSection = container.getStreetSection();
            tariffId = container.getTariff().getId().toString();
            tariffDescription = container.getTariff().getTariffDescription();
            time = container.getParkingTimeStep().getTime();
            postpay = container.getPostpay();
            timeBalanceUsed = container.getParkingTimeStep().timeBalanceUsed;
            realq = container.getParkingTimeStep().realQ;
            // In this branch both the start time and initialDate come from the saved time-steps
            // response, and the end comes from the selected time step's tariff date.
            startDateTimeString = response.initialDate;
            startDateTime = UiUtils.getDateTimeFromString(startDateTimeString);
            endDateTime = UiUtils.getDateTimeFromString(container.getParkingTimeStep().getTariffDate());
            initialDate = response.initialDate;
            stepEndDate = container.getParkingTimeStep().getTariffDate();
            amount = container.getParkingTimeStep().getQuantity();
            // The time step gives both quantities, the city-currency one for the request and the
            // user one for display.
            userAmount = container.getParkingTimeStep().getQuantityUser();
            fee = container.getParkingTimeStep().getFee();
            vat = container.getParkingTimeStep().getVat();
            total = container.getParkingTimeStep().getTotal();
            subtotal = container.getParkingTimeStep().getSubtotal();
            coefficient = response.coefficient;
            cityCurrency = container.getCityCurrency();
            location = container.getLocation();

        }

        // Labels come only from the saved response; without it they stay null.
        if (response != null) {
            feeName = response.serviceCostLbl;
            vatName = response.serviceVATLbl;
            totalName = response.totalAmountLabel;
            subtotalName = response.subtotalLabel;
        }

        // Reset to 1 on every view creation; detectCoordinatesAndDoRequest may lower it to 0
        // before sending.
        iDismissInfo = 1;
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingSummaryInfoScreen.getName());
        // Must run after the fields are loaded, because it formats them and registers the button
        // listeners.
        fillView();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingSummaryInfoScreen.getName());
    }

    /**
     * Process a result from card validation dialog
     *
     * @param requestCode integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode  integer result code returned by the child activity through its setResult().
     * @param data        Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the card validation request code is handled; any other code is ignored.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CARD_VALIDATION:
                // A cancelled or failed validation does nothing, so the user stays on the summary
                // screen.
                if (resultCode == Activity.RESULT_OK) {
                    // Passing non-null 3DS details lets the request through even though the static
                    // guard is still false from the first attempt.
                    detectCoordinatesAndDoRequest(plate, parkingSector, streetSection, tariffId,
                            amount, time, postpay, timeBalanceUsed, realq, location,
                            getThreeDSDetails(data));
                }
                break;
        }
    }

    /**
     * Fill view with data received from response
     */
    private void fillView() {
        // fill view with response data
        aq.id(R.id.zone_description).text(parkingSectorDescr);
        // Times and dates are formatted separately from the same DateTime, so one parse feeds two
        // views.
        aq.id(R.id.tariff_description).text(tariffDescription);
        aq.id(R.id.license_plate).text(plate);
        aq.id(R.id.start_time).text(UiUtils.formatTime(startDateTime));
        aq.id(R.id.start_date_time).text(UiUtils.formatDate(startDateTime));
        aq.id(R.id.end_time).text(UiUtils.formatTime(endDateTime));
        aq.id(R.id.end_date_time).text(UiUtils.formatDate(endDateTime));

        // Only EXTENDABLE changes the confirm label: an end time already past shows the postpay
        // title, otherwise the increase label.
        if (mode == Mode.EXTENDABLE) {
            if ((endDateTime.isBeforeNow())) {
                aq.id(R.id.button_text).text(R.string.upr_title_postpay);
            } else {
                aq.id(R.id.button_text).text(R.string.upsr_increase);
            }

        }

        // <total_amount>
        String totAmount = String.format("%s", UiUtils.formatMoney(userAmount, amount, cityCurrency));
        // The displayed text is what fillReceipt later copies to the receipt, so its format
        // decides the receipt amount string.
        aq.id(R.id.total_amount).text(totAmount);
        // </total_amount>
        aq.id(R.id.btn_back).clicked(buttonsListener);
        // Listeners are set here rather than in onCreateView, so fillView must run once for the
        // buttons to respond.
        aq.id(R.id.btn_confirm).clicked(buttonsListener);
        aq.id(R.id.btn_exit).clicked(buttonsListener);
        aq.id(R.id.btn_menu).clicked(buttonsListener);
        aq.id(R.id.coefficient_info).clicked(buttonsListener);

        // Postpay operation
        if (postpay == 1) {
            // A postpay value of exactly 1 replaces the screen title; any other value leaves it
            // unchanged.
            aq.id(R.id.textview_title_parking_summary_increase).text(R.string.upr_title_postpay);
        }

    }

    /**
     * Change buttons panel UI to "success" state
     *
     * @param succesMsgId resource id for success layout
     */
    private void changeUI(int historyBtnId, int succesMsgId) {
        // Hides both action buttons and reveals the view with the given id; historyBtnId is not
        // used.
        aq.id(R.id.btn_back).getView().setVisibility(View.GONE);
        aq.id(R.id.btn_confirm).getView().setVisibility(View.GONE);
        aq.id(succesMsgId).getView().setVisibility(View.VISIBLE);
    }

    /**
     * Switch fragment to display order receipt
     *
     * @param operationId api key generated by server
     */
    private void fillReceipt(String operationId) {
        // The receipt is built from the fields of this fragment, and switching fragments replaces
        // this summary.
        UserParkReceiptFragment fragment = new UserParkReceiptFragment();
        Bundle args;
        String amountStr;

        // The receipt gets the amount as the displayed text, not as a number, so currency
        // formatting carries over.
        if (useOldLayout) {
            amountStr = aq.id(R.id.amount).getText().toString();
        } else {
            amountStr = aq.id(R.id.total_amount).getText().toString();
        }

        // initialDate and stepEndDate are passed twice, in the date positions and in the step
        // positions of the receipt arguments.
        args = UserParkReceiptFragment.fillArgs(plate, initialDate, stepEndDate,
                zoneDescription, parkingSectorDescr, tariffId, tariffDescription,
                initialDate, stepEndDate, amountStr, postpay, operationId);

        fragment.setArguments(args);
        ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
    }

    /**
     * Insert to database created parking operation object
     */
    private void createParkingOperation(String serializedDetails) {
        // With no DAO nothing is stored, and the operation is still shown on the receipt.
        DAOParking dao = OpenDatabaseHelper.getHelper(getActivity()).getParkingDAO();
        if (dao != null) {
            // At most one row is kept per plate and sector: an existing row is updated in place,
            // otherwise a new one is created.
            DBModelParking model = dao.getByPlate(plate, parkingSector);
            if (model == null) {
                model = new DBModelParking();
            }
            model.tariffId = tariffId;
            model.plate = plate;
            model.zoneId = parkingSector;
            model.zoneDescription = parkingSectorDescr;
            // Every save refreshes the insertion time to now, even when an existing row is reused.
            model.insertedDate = DateTime.now();
            model.amount = amount;
            model.carDistance = 0;
            // Start and end are parsed from the strings set in onCreateView; the end uses the step
            // end date, the same value that schedules the expiry alarm.
            model.startDate = DateTimeUtils.getFromString(startDateTimeString);
            model.endDate = DateTimeUtils.getFromString(stepEndDate);
            model.user = UserLoginInformationSaver.getInstance().getCurrentUserLogin();
            model.parkingDetails = serializedDetails;

            // A write failure is only logged; the confirmed operation still reaches the receipt
            // screen.
            try {
                dao.createOrUpdate(model);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Builds the operation bundle, immediately broadcasts it to the widget receiver, schedules the
     * expiry broadcast, and returns the bundle as ParkingDetails JSON for the database row.
     */
    private String createAlarm() {

        Intent intentExpire = new Intent(getActivity(), ParkingExpireReceiver.class);
        Intent intentWidgetUpdate = new Intent(getActivity(), DesktopWidgetUpdaterBroadcastReceiver.class);
        // Current time is used only to get the device time zone offset at this moment.
        long now = (new DateTime()).getMillis();
        // The alarm is based on the step end date, the end of the time just paid for.
        long endTime = UiUtils.getDateTimeFromString(stepEndDate).getMillis();
        // City id here comes from the user's profile, not the cityId field.
        Bundle bundle = ParkingDetails.getBundle(plate,
                parkingSector,
                tariffId,
                startDateTimeString,
                amount,
                total,
                subtotal,
                fee,
                vat,
                0,
                cityCurrency,
                time,
                postpay,
                timeBalanceUsed,
                realq,
                stepEndDate,
                tariffDescription,
                UserModel.single().getUserInfo().getCityId()
        );

        // The notification text is made here, so the receiver shows the plate and end time as they
        // were at confirmation.
        String message = String.format(getString(R.string.upsr_expire_parking_message), plate, UiUtils.formatTimeDate(stepEndDate));
        // The notification type is stored as a string of the enum's integer value.
        bundle.putString(EXTRA_TYPE, Integer.toString(Enums.eNotificationsType.ParkingExhausted.getValue()));
        bundle.putString(EXTRA_MESSAGE, message);
        bundle.putString(EXTRA_PLATE, plate);
        bundle.putLong(EXTRA_END_TIME_MILLIS, endTime);
        intentExpire.putExtras(bundle);
        intentWidgetUpdate.putExtras(bundle);
        // The action lets the widget receiver tell this broadcast apart from its other inputs.
        intentWidgetUpdate.setAction(INTENT_ACTION_PARKING_EXPIRATION);
        // Both pending intents use request code 0, but they target different receivers, so they do
        // not replace each other; FLAG_CANCEL_CURRENT cancels an earlier matching pending intent,
        // so the new extras are the ones delivered.
        final PendingIntent pIntentExpire = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0, intentExpire, PendingIntent.FLAG_CANCEL_CURRENT);
        final PendingIntent pIntentLauncher = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0, intentWidgetUpdate, PendingIntent.FLAG_CANCEL_CURRENT);
        // update widget ASAP (with parking time)
        try {
            pIntentLauncher.send();
        } catch (Exception ex) {
            // ignored, failed to start widget process
        }

        AlarmManager alarms = (AlarmManager) (getActivity().getSystemService(Context.ALARM_SERVICE));
        Calendar cal = Calendar.getInstance();
        // Device offset in milliseconds at this moment, including daylight saving.
        int offset = cal.getTimeZone().getOffset(now);

        if (response != null) {
            // response.utcOffset is in minutes. For example, a device offset of 7,200,000 ms and a
            // utcOffset of 60 leave 3,600,000 ms, which is added to the end time.
            offset -= (response.utcOffset * 60000);
        }
        // trigger the configured number of minutes before expire
        long triggerMoment = endTime + (int) (offset - AppConfigurationManager.getInstance().getConfiguration().getLocalParkingExpireNotificationMinutes() * 60000L);
        // For example, with an offset of 0 and a configured 5 minutes, the trigger is endTime
        // minus 300,000 ms. The difference is cast to int before it is added, so it must stay
        // within the int range.
        alarms.set(AlarmManager.RTC_WAKEUP, triggerMoment, pIntentExpire);

        // Round-tripping through the bundle gives the database the same data the alarm and widget
        // received.
        ParkingDetails parkingDetails = ParkingDetails.fromBundle(bundle);
        return new Gson().toJson(parkingDetails);
    }

    private void showExpiredOperationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the user must pick one of the two buttons.
        builder.setMessage(R.string.error_operation_expired).setCancelable(false);
        builder.setPositiveButton(R.string.repeat_last_operation, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                // Repeating goes back to the "parkingContainer" marker so the parameters can be
                // chosen again, and the menu button goes to "mainMenu".
                d.cancel();
                ((FragmentsSwitcher) getActivity()).backToMarker("parkingContainer");
            }
        });
        builder.setNegativeButton(R.string.menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                d.cancel();
                ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Shows a dialog that informs the user about an error.
     * @param msgId message ID to show to user
     * @param repeatLastOp true if "Repeat last operation" button needed, false otherwise
     */
    private void showDialog(int msgId, boolean repeatLastOp) {
        // Not called in this class; when repeatLastOp is true a second button leads back one step
        // instead of only to the menu.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msgId).setCancelable(false);
        if (repeatLastOp) {
            builder.setPositiveButton(R.string.repeat_last_operation, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int id) {
                    d.cancel();
                    ((FragmentsSwitcher) getActivity()).back();
                }
            });
        }
        builder.setNegativeButton(R.string.menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                d.cancel();
                backToMainMenu();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns to the fragment marked "mainMenu" in the switcher's back stack.
     */
    private void backToMainMenu() {
        ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
    }

    /**
     * Returns -1 for any text that cannot be parsed, including null; for example "12" gives 12 and
     * "12a" gives -1.
     */
    private int parseInt(String amountStr) {
        int amount;

        try {
            amount = Integer.parseInt(amountStr);
        } catch (NumberFormatException e) {
            Log.d(TAG, android.util.Log.getStackTraceString(e));
            amount = -1;
        }

        return amount;
    }

    /**
     * Errors are shown as a toast; the user stays on the current screen.
     */
    private void reportError(int resId) {
        Toast.showToast(resId);
    }

    /**
     * Common method to call confirmParkingOperation after a parkingDetails has been collected
     */
    private void detectCoordinatesAndDoRequest(String plate, String parkingSector, String streetSection,
                                               String tariffType, int quantity, int time,
                                               int postPay, int timeBalanceUsed, int realQ, CLocation location) {
        // The overload without 3DS details is used for the first attempt, so it is blocked while
        // the static guard is false.
        detectCoordinatesAndDoRequest(plate, parkingSector, streetSection, tariffType, quantity, time,
                postPay, timeBalanceUsed, realQ, location, null);
    }

    /**
     * Common method to call confirmParkingOperation after a parkingDetails has been collected
     */
    private void detectCoordinatesAndDoRequest(String plate, String parkingSector, String streetSection,
                                               String tariffType, int quantity, int time,
                                               int postPay, int timeBalanceUsed, int realQ,
                                               CLocation location, ThreeDSDetails threeDSDetails) {

        Log.d(TAG, ">>detectCoordinatesAndDoRequest");
        Log.d(TAG, "isParkingConfirmationEnabled: " + Boolean.toString(isParkingConfirmationEnabled));

        // A request passes if the guard is open, or if 3DS details are present, which only happens
        // when repeating after card validation.
        if (isParkingConfirmationEnabled || threeDSDetails != null) {

            // Closed before the request is sent, so a second tap while waiting is ignored.
            isParkingConfirmationEnabled = false;
            if (!UserAccountSaver.getInstance().getTariffInfoIsVisible()) {// not show the dialog info
                iDismissInfo = 0;
            }

            // Without a location both coordinates stay null and isSelPositionSet stays false.
            Location epo = null;
            Location ipoLocation = null;
            boolean isSelPositionSet = false;

            if (location != null) {

                // The physical location is always sent when present; the selected location only
                // when the user set a position.
                ipoLocation = location.getPhyLocation();
                isSelPositionSet = location.getIsselPositionSet();
                epo = location.getIsselPositionSet() ? location.getSelLocation() : null;
            }

            // fee, vat and total come from the fields, not from parameters of this method.
            confirmParkingOperation(plate, streetSection, tariffType, quantity, fee, vat, total,
                    time, postPay, timeBalanceUsed, realQ, ipoLocation,
                    epo, isSelPositionSet, iDismissInfo, threeDSDetails);
        } else {
            Log.d(TAG, "isParkingConfirmationEnabled - false");
        }

    }

    /**
     * Perform confirm parking operation call
     */
    private void confirmParkingOperation(final String plate, String streetSection,
                                         String tariffType, int quantity, int fee, int vat,
                                         int total, int time, int postPay, int timeBalanceUsed,
                                         int realQ, Location ipoLocation, Location epoLocation,
                                         boolean isSelPositionSet, int iDismissInfo, ThreeDSDetails threeDSDetails) {
        // ProgressWindowDialog.show returns a dialog that the callback dismisses in every branch.
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
        IntegraApiClient.ApiCallback<ConfirmParkingOperationResponse> callback = new IntegraApiClient.ApiCallback<ConfirmParkingOperationResponse>() {
            @Override
            public void callback(ConfirmParkingOperationResponse response) {
                // On OK the guard stays false, because the fragment is about to be replaced by the
                // receipt.
                switch (response.result) {
                    case ResultCode.OK:
                        // The order matters: createAlarm returns the JSON that
                        // createParkingOperation stores, and fillReceipt goes last because it
                        // replaces this fragment.
                        saveOperation();
                        PlateNumbersManager pnm = PlateNumbersManager.getInstance(getActivity());
                        pnm.saveLastPlateNumber(plate);
                        // The balances are updated locally from the server's new values, without
                        // another query.
                        UserModel.single().adjustBalance(response.newBalance, response.newTimeBalance);

                        final String serializedContainer = createAlarm();
                        createParkingOperation(serializedContainer);
                        fillReceipt(response.operationId);
                        break;

                    case ResultCode.THREE_DS_VALIDATION:
                        // handle credit card 3DS validation
                        doThreeDSValidationCall(response.ThreeDSURL, UserParkSummaryIncreaseFragment.this);
                        // The guard stays false here; the repeat after validation gets through
                        // because it carries 3DS details.
                        break;

                    case ResultCode.ERROR_OPERATION_EXPIRED:
                        showExpiredOperationDialog();
                        // Re-enabled so the user can try again after choosing an option in the
                        // dialog.
                        isParkingConfirmationEnabled = true;
                        break;

                    default:
                        Toast.showToast(UiUtils.getErrorMessageId(response.result));
                        isParkingConfirmationEnabled = true;
                        break;
                }

                // Dismissed after the switch, so on OK the receipt fragment is already requested
                // while the dialog is still showing.
                aq.dismiss(pd);
            }


            // A transport failure leaves the guard false and leaves this screen for the main menu.
            @Override
            public void error() {
                Toast.showToast(R.string.error_server);
                aq.dismiss(pd);
                backToMainMenu();
            }
        };

        // parkingSector, initialDate and stepEndDate are read from the fields, not from the
        // parameters.
        client.confirmParkingOperation(plate, parkingSector, streetSection, tariffType, quantity,
                fee, vat, total, time, postPay, timeBalanceUsed, realQ, initialDate, stepEndDate,
                ipoLocation, epoLocation, isSelPositionSet, iDismissInfo, threeDSDetails, callback);
    }

    /**
     * Records only the operation type, not its details; an SQL failure is logged and does not
     * affect the confirmation.
     */
    private void saveOperation() {
        try {
            DBModelOperation model = new DBModelOperation(DBModelOperation.TYPE_PARKING);
            OpenDatabaseHelper.getHelper(getActivity()).getOperationDAO().create(model);
        } catch (SQLException e) {
            Log.d(TAG, android.util.Log.getStackTraceString(e));
        }
    }

    /**
     * Always returns a non-null object; its fields are filled only for the BSREDSYS provider, so
     * with other providers it carries only empty values.
     */
    public static ThreeDSDetails getThreeDSDetails(Intent data) {

        ThreeDSDetails threeDSDetails = new ThreeDSDetails();

        // The fields are read from the intent extras that the validation fragment returns.
        if (C.PAYMENT_GATEWAY_CCPROVIDER.equals(Enums.CreditCardProvider.BSREDSYS.getValueAsString())) {
            threeDSDetails.bsredsysTransId = data.getStringExtra("bsredsys_3ds_trans_id");
            threeDSDetails.bsredsysPares = data.getStringExtra("bsredsys_3ds_pares");
            threeDSDetails.bsredsysCres = data.getStringExtra("bsredsys_3ds_cres");
            threeDSDetails.bsredsysMethodData = data.getStringExtra("bsredsys_3ds_methoddata");
        }

        return threeDSDetails;
    }

    /**
     * Only the BSREDSYS provider opens a validation screen; for any other provider nothing happens
     * and the guard stays false.
     */
    public static void doThreeDSValidationCall(String data, Fragment sourceFragment) {

        if (C.PAYMENT_GATEWAY_CCPROVIDER.equals(Enums.CreditCardProvider.BSREDSYS.getValueAsString())) {
            Fragment fragment = RedsysCallFragment.getFragment(Enums.PaymentMethodRegistrationMode.CARD_VALIDATION, data);
            // Setting the target fragment with REQUEST_CARD_VALIDATION routes the validation
            // result back to the source fragment's onActivityResult.
            fragment.setTargetFragment(sourceFragment, REQUEST_CARD_VALIDATION);
            ((FragmentsSwitcher) sourceFragment.getActivity()).switchFragment(fragment);
        }
    }

    /**
     * Replaces the current screen with the cross-extension error fragment and passes it no
     * arguments.
     */
    private void gotoErrorCrossExtension() {
        final FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
        fragmentsSwitcher.switchFragment(new CrossExtensionErrorFragment());
    }


}

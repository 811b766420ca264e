/*
 * Shows the summary of a pending unparking refund and, once the user confirms, sends the
 * confirmation to the server and moves on to the receipt screen. The caller builds the arguments
 * with packInfoToBundle, and onCreateView reads them back, picks a display mode from the refund's
 * layout type and fills the views from the refund. Pressing confirm first looks for a location: a
 * cached one, a fresh one obtained within a timeout, or none when location settings are off.
 * doRequest then calls confirmUnParkingOperation, and on an OK result it updates the stored
 * balance, cancels the expiry alarm and notification, deletes the local parking row and shows the
 * receipt fragment. The balances captured in onCreateView become the "before" values on that
 * receipt.
 */
package com.telvero.library.control;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.db.DAOParking;
import com.telvero.library.db.DBModelOperation;
import com.telvero.library.db.DBModelParking;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.services.DesktopWidgetUpdaterBroadcastReceiver;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.LocationSmartManager;
import com.telvero.library.utils.ParkingExpireReceiver;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.ConfirmUnParkingOperationResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.QueryUnParkingOperationResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;

import java.sql.SQLException;

public class LeaveParkingFragment extends Fragment {
    public final static String TAG = "LeaveParkingFragment";


    /**
     * Chosen in onCreateView from the refund's layout type: DETAIL_FEE gives EXTENDED, SUMMARY_FEE
     * gives SUMMARIZED, and any other type gives SHORT.
     */
    public enum Mode {
        SHORT,
        SUMMARIZED,
        EXTENDED,
    }

    /**
     * Bundle keys shared by packInfoToBundle and parseInfoFromBundle, so the two methods must use
     * the same constants.
     */
    private static final String EXTRA_PLATE_NUMBER = "plateNumberparam";
    private static final String EXTRA_RESPONSE = "unparkingResponse";
    private AQuery aq;
    private IntegraApiClient client;
    private View fragmentView;
    private String plate;
    private Mode mode;
    /**
     * The refund quote read by fillLayout and doRequest; if the fragment has no arguments it stays
     * null, and the layout-type switch in onCreateView throws NullPointerException.
     */
    private QueryUnParkingOperationResponse.Refund response;
    /**
     * Snapshot of the money and time balances taken in onCreateView, before the server reply
     * changes them through adjustBalance; the receipt shows them as the previous values.
     */
    private int previousBalance = 0;
    private int previousTimeBalance = 0;

    /**
     * Back pops one screen, menu returns to the "mainMenu" marker, and confirm starts the location
     * lookup that ends in the server request.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
            } else if (id == R.id.btn_confirm) {

                detectCoordinatesAndDoRequest();
            }


        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // parse bundle
        parseInfoFromBundle(getArguments());

        // choose mode
        switch (response.getLayoutType()) {
            case DETAIL_FEE:
                mode = Mode.EXTENDED;
                break;
            case SUMMARY_FEE:
                mode = Mode.SUMMARIZED;
                break;
            default:
                mode = Mode.SHORT;
                break;
        }

        // select resource for mode; only the short mode has a layout of its own, and the others
        // use it too
        switch (mode) {
            case SUMMARIZED:
            case EXTENDED:
                fragmentView = inflater.inflate(R.layout.fr_user_leave, null);
                break;

            default:
                fragmentView = inflater.inflate(R.layout.fr_user_leave, null);
                break;
        }


        // get layout
        FontManager.overrideFonts(fragmentView);
        aq = new AQuery(fragmentView);
        client = new IntegraApiClient(aq.getContext());
        // Read at view creation, so these are the balances as they stood before this unparking was
        // confirmed.
        previousBalance = UserModel.single().getUserInfo().getBalance();
        previousTimeBalance = UserModel.single().getUserInfo().getBalanceTime();


        // setup buttons
        aq.id(R.id.btn_back).clicked(buttonListener);
        aq.id(R.id.btn_menu).clicked(buttonListener);
        aq.id(R.id.btn_confirm).clicked(buttonListener);

        // Called only after aq is built, because fillLayout writes every view through it.
        fillLayout();

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UnparkSummaryScreen.getName());
    }

    /**
     * Copies the refund's plate, tariff minutes, start and end dates onto the screen; the previous
     * end date is drawn struck through so it reads as replaced by the new end date.
     */
    private void fillLayout() {
        aq.id(R.id.ul_plate).text(response.plate);
        aq.id(R.id.ul_time).text(UiUtils.formatMinutes(response.tariffTime));

        aq.id(R.id.ul_initial_time).text(UiUtils.formatTime(response.initialDate));
        aq.id(R.id.ul_initial_date).text(UiUtils.formatDate(response.initialDate));

        aq.id(R.id.ul_end_time).text(UiUtils.formatTime(response.endDate));
        aq.id(R.id.ul_end_date).text(UiUtils.formatDate(response.endDate));

        TextView prevTime = aq.id(R.id.ul_prev_end_time).getTextView();
        prevTime.setText(UiUtils.formatTime(response.previousEndDate));
        // OR-ing the flag keeps whatever paint flags the view already has and only adds the
        // strike-through.
        prevTime.setPaintFlags(prevTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        TextView prevDate = aq.id(R.id.ul_prev_end_date).getTextView();
        prevDate.setText(UiUtils.formatDate(response.previousEndDate));
        prevDate.setPaintFlags(prevDate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Stores a local operation record of the unparking type; a SQLException is logged and not
     * rethrown.
     */
    private void saveOperation() {
        try {

            // create operation with type
            DBModelOperation operation = new DBModelOperation(DBModelOperation.TYPE_UNPARKING);

            // save it to db
            OpenDatabaseHelper.getHelper(getActivity()).getOperationDAO().create(operation);

        } catch (SQLException e) {
            com.telvero.utilslib.Log.d(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Counterpart of parseInfoFromBundle; the refund goes in as a Serializable, so the whole
     * object travels in the fragment arguments.
     */
    public static Bundle packInfoToBundle(String plateNumber, QueryUnParkingOperationResponse.Refund response) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PLATE_NUMBER, plateNumber);
        bundle.putSerializable(EXTRA_RESPONSE, response);
        return bundle;
    }

    /**
     * A null bundle leaves plate and response unchanged.
     */
    public void parseInfoFromBundle(Bundle bundle) {
        if (bundle != null) {
            plate = bundle.getString(EXTRA_PLATE_NUMBER);
            response = (QueryUnParkingOperationResponse.Refund) bundle.getSerializable(EXTRA_RESPONSE);
        }
    }


    /**
     * Tries the cheapest source first: a location the manager already holds, then a fresh fix if
     * location settings are on, and otherwise no location at all.
     */
    private void detectCoordinatesAndDoRequest() {
        com.telvero.utilslib.Log.d(TAG, ">>detectCoordinatesAndDoRequest");

        // show progress while locating
        final ProgressWindowDialog pd = ProgressWindowDialog.show(
                getString(R.string.connection_to_server), getActivity());

        // check previous location
        LocationSmartManager locationAcquirer = LocationSmartManager.getInstance();
        // A cached location skips the wait and sends the request at once.
        Location location = locationAcquirer.getLocation();
        if (location != null) {
            // Closed before doRequest, which shows its own progress dialog for the server call.
            aq.dismiss(pd);
            doRequest(location);

        } else {

            // check location services coordinates
            if (locationAcquirer.isLocationSettingsEnabled()) {

                // request new location
                locationAcquirer.addLocationUpdateListener(new LocationSmartManager.LocationUpdateListener() {
                    // Runs when the manager delivers a location; it closes the locating dialog and
                    // sends the request with that location.
                    @Override
                    public void onLocationUpdated(Location location) {

                        // do the request
                        aq.dismiss(pd);
                        doRequest(location);
                    }

                    @Override
                    public float getDessiredPrecission() {
                        // Returns 25, the precision this listener asks the manager for.
                        return 5.0f * 5f;
                    }

                    @Override
                    public int getTimeout() {
                        // Returns 3000, passed to the manager as this listener's timeout.
                        return 3000;
                    }
                });

            } else {

                // do request with null location
                aq.dismiss(pd);
                // With location settings off, the confirmation is still sent, just without
                // coordinates.
                doRequest(null);
            }
        }
    }

    private void doRequest(Location location) {
         // The location callback can arrive after the fragment has left its activity; there is
         // then no screen to update, so nothing is sent.
         if (getActivity() == null) {
            return;
        }

        // alert the waiter
        final ProgressWindowDialog pd = ProgressWindowDialog.show(
                getString(R.string.pt_summary_query), getActivity());

        // get the paramss
        final Integer amount = response.total;
        final Integer amountTime = response.timeBalance;

        // Plate, quantity, fee, VAT, total and previous end date all come from the refund quote
        // shown on screen, so the server confirms exactly what the user saw.
        client.confirmUnParkingOperation(response.plate, response.quantity, response.fee, response.vat, response.total, response.previousEndDate, location, new IntegraApiClient.ApiCallback<ConfirmUnParkingOperationResponse>() {

            @Override
            public void callback(ConfirmUnParkingOperationResponse response) {
                // Here response is the confirmation reply, not the refund field.
                if (response.result == ResultCode.OK) {

                    // update new balance (from server) and save
                    UserModel.single().adjustBalance(response.newBalance, response.newTimeBalance);

                    // 1. cancel the alarm for this expired parking
                    long endDateMillis = UiUtils.getDateTimeFromString(LeaveParkingFragment.this.response.endDate).getMillis();
                    cancelAlarm(LeaveParkingFragment.this.response.plate, endDateMillis);

                    // 2. cancel the parking operation from db
                    cancelParkingOperation(LeaveParkingFragment.this.response.plate, LeaveParkingFragment.this.response.zoneId);


                    // return a new receipt instance
                    Fragment nextscr = new LeaveParkingReceiptFragment();
                    // The receipt gets the plate, the charged money and time amounts, the balances
                    // captured before confirming, the balances returned by the server and the
                    // refund's end date.
                    nextscr.setArguments(LeaveParkingReceiptFragment.fillArgs(
                            LeaveParkingFragment.this.response.plate,
                            amount,
                            previousBalance,
                            response.newBalance,
                            amountTime,
                            previousTimeBalance,
                            response.newTimeBalance,
                            LeaveParkingFragment.this.response.endDate
                    ));
                    ((FragmentsSwitcher) getActivity()).switchFragment(nextscr);


                } else {

                    // complete with error
                    Toast.showToast(UiUtils.getErrorMessageId(response.result));
                }


                // Closes the progress dialog after both the OK and the error-code branches.
                aq.dismiss(pd);
            }

            @Override
            public void error() {
                // Called when the request gets no usable reply; only a generic server error is
                // shown and the screen stays as it was.
                Toast.showToast(R.string.error_server);
                aq.dismiss(pd);
            }

        });
    }

    /**
     * Looks up the parking by plate and zone and deletes it; any exception thrown by delete is
     * swallowed, so the caller goes on to the receipt regardless.
     */
    private void cancelParkingOperation(String plate, String zone) {
        // DAO
        DAOParking daoParking = OpenDatabaseHelper.getHelper(getActivity()).getParkingDAO();
        DBModelParking parking = daoParking.getByPlate(plate, zone);

        // cancel parking
        try {
            daoParking.delete(parking);
        } catch (Exception ex) { }
    }

    /**
     * Cancels the scheduled expiry alarm, then sends the widget receiver a parking-exhausted
     * message for this plate and end time.
     */
    private void cancelAlarm(String plate, long endDateMillis) {
        // proceed cancelling parking alarm
        Intent intent = new Intent(getActivity(), ParkingExpireReceiver.class);
        // Built with the same component and request code 0; FLAG_UPDATE_CURRENT returns the
        // matching pending intent if one exists, which is what AlarmManager.cancel needs to remove
        // the alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);

        // proceed cancelling allocated notification
        Intent widgetReceiver = new Intent(getActivity(), DesktopWidgetUpdaterBroadcastReceiver.class);
        Bundle extras = new Bundle();
        // The notification type goes in as the enum's numeric value converted to a string, next to
        // the plate and the end time in milliseconds.
        extras.putString("type", Integer.toString(Enums.eNotificationsType.ParkingExhausted.getValue()));
        extras.putString("plate", plate);
        extras.putLong("endTimeMillis", endDateMillis);
        widgetReceiver.putExtras(extras);
        widgetReceiver.setAction("ParkingExpirationAction");

        // FLAG_CANCEL_CURRENT drops any existing matching pending intent first, so the broadcast
        // carries the extras set above.
        PendingIntent widgetIntent = PendingIntent.getBroadcast(getActivity().getApplicationContext(), 0, widgetReceiver, PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            // Fires the broadcast right away; a failure to send is ignored.
            widgetIntent.send();
        } catch (Exception e) { }
    }
}

/*
 * Shows the summary of a finished parking operation and lets the user leave it or download a PDF
 * receipt. A caller builds the arguments with fillArgs, which serializes a ParkingReceipt to JSON.
 * onCreateView deserializes that JSON and fills the labels, and the receipt's operationId is later
 * used to build the download URL. Every button click first clears the static saved response held
 * by QueryParkingOperationWithTimeStepsResponse. The exit, menu and back actions all aim for the
 * screen marked "mainMenu".
 */
package com.telvero.library.control;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.library.R;
import com.telvero.library.utils.BackPressListener;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;

public class UserParkReceiptFragment extends Fragment implements BackPressListener {

    /**
     * Bundle key under which fillArgs stores the receipt as a JSON string and onCreateView reads
     * it back.
     */
    public static final String EXTRA_JSON_PARKING_RECEIPT = "parkingReceipt";

    /**
     * Set only when the argument JSON is non-empty; getParkingReceipt reads its operationId.
     */
    private ParkingReceipt parkingReceipt;
    private AQuery aq;
    private QueryParkingOperationWithTimeStepsResponse response;

    private View.OnClickListener buttonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {

            // This runs before the button is checked, so the exit, menu and receipt buttons all
            // drop the stored query response.
            QueryParkingOperationWithTimeStepsResponse.savedResponse = null;

            int id = button.getId();
            if ( id == R.id.btn_exit || id == R.id.btn_menu ) {
                // When backToMarker returns false, no "mainMenu" marker could be reached, so a new
                // main menu fragment is opened instead.
                if ( !((FragmentsSwitcher)getActivity()).backToMarker("mainMenu") ) {
                    ((FragmentsSwitcher)getActivity()).switchFragment(new MainMenuFragment());
                }
            } else if ( id == R.id.btn_receipt ) {
                getParkingReceipt();
            }

        }
    };

    /**
     * Arguments reach the ParkingReceipt constructor by position. zone and postalCode become
     * zoneDescription and sectorDescription, and amountPaid and amountToBePaid become beginDate
     * and endDate. totalAmount becomes the shown amount. A postpay value of 1 switches the screen
     * to its postpay texts.
     */
    public static Bundle fillArgs(String plateNumber,
                                   String initialDateTime,
                                   String finishDateTime,
                                   String zone,
                                   String postalCode,
                                   String tariffDescription,
                                   String tariffType,
                                   String amountPaid,
                                   String amountToBePaid,
                                   String totalAmount,
                                   int postpay,
                                   String operationId) {

        Bundle result = new Bundle();

        ParkingReceipt receipt = new ParkingReceipt(plateNumber, initialDateTime, finishDateTime,
                zone, postalCode, tariffType, tariffDescription, amountPaid, amountToBePaid, totalAmount, postpay,operationId);
        // Gson turns the public fields into one JSON string, so the whole receipt travels as a
        // single Bundle entry.
        result.putString(EXTRA_JSON_PARKING_RECEIPT, new Gson().toJson(receipt));

        return result;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured when the view is created, before any button click clears the static value.
        response = QueryParkingOperationWithTimeStepsResponse.savedResponse;
        View result = inflater.inflate(R.layout.fr_user_park_receipt, null);
        FontManager.overrideFonts(result);
        aq = new AQuery(result);

        String receiptJSON = getArguments().getString(EXTRA_JSON_PARKING_RECEIPT);

        // With an empty or missing argument the receipt stays null and the layout keeps its
        // default texts; only the buttons and the alarm text are set.
        if ( !TextUtils.isEmpty(receiptJSON) ) {

            parkingReceipt = new Gson().fromJson(receiptJSON, ParkingReceipt.class);
            aq.id(R.id.parking_plate).text(parkingReceipt.plateNumber);

            //Date / Time
            aq.id(R.id.parking_start_date).text( UiUtils.formatDate(parkingReceipt.initialDateTime) );
            aq.id(R.id.parking_start_time).text( UiUtils.formatTime(parkingReceipt.initialDateTime) );
            aq.id(R.id.parking_end_date).text( UiUtils.formatDate(parkingReceipt.finishDateTime) );
            aq.id(R.id.parking_end_time).text( UiUtils.formatTime(parkingReceipt.finishDateTime) );

            // Total Amount
            aq.id(R.id.total_amount).text( parkingReceipt.amount );

            // The sector text is shown whenever it is non-null. Through fillArgs that is the
            // postalCode argument, so the zone is shown only when postalCode is null.
            if ( parkingReceipt.sectorDescription!=null ) {
                aq.id(R.id.parking_zone).text(parkingReceipt.sectorDescription);
            } else {
                aq.id(R.id.parking_zone).text(parkingReceipt.zoneDescription);
            }

            aq.id(R.id.parking_rate).text(parkingReceipt.tariffType);

            // Only the value 1 means postpay; any other value hides the postpay message and keeps
            // the default title and subtitle.
            if ( parkingReceipt.postpay == 1 ) {
                aq.id(R.id.title).text(R.string.upr_title_postpay);
                aq.id(R.id.subtitle).text(R.string.upr_subtitle_postpay);
                aq.id(R.id.textview_postpay_message).visible();
            } else {
                aq.id(R.id.textview_postpay_message).gone();
            }

        }

        aq.id(R.id.btn_exit).clicked(buttonsListener);

        aq.id(R.id.btn_menu).clicked(buttonsListener);

        aq.id(R.id.btn_receipt).clicked(buttonsListener);

        // The alarm string is a format pattern filled with the configured number of minutes; for
        // example, a setting of 15 puts 15 into its placeholder.
        String alarm = getString(R.string.upr_alarm);
        aq.id(R.id.textview_alarm_warning).text(String.format(alarm,
                AppConfigurationManager.getInstance().getConfiguration().getLocalParkingExpireNotificationMinutes()));

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reported on every resume, so each return to this screen counts again.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingReceiptScreen.getName());
    }

    @Override
    public boolean onBackPressed() {

        // Returns true while attached even when backToMarker finds no marker, so the press is
        // consumed either way; without an activity, false is returned to the caller.
        if ( getActivity()!=null ) {
            ((FragmentsSwitcher)getActivity()).backToMarker("mainMenu");
            return true;
        }

        return false;
    }

    /**
     * Builds the receipt URL and hands it to the system DownloadManager, which fetches the file in
     * the background and notifies on completion.
     */
    private void getParkingReceipt() {

        UserInfo ui = UserModel.single().getUserInfo();

        StringBuilder url = new StringBuilder();

        // The parameters are appended directly after the stored base URL, so that URL must already
        // end where the first query parameter can start.
        url.append(ui.parkingOperationReceiptURL);
        url.append("oper_id=");
        url.append(parkingReceipt.operationId);
        url.append("&mose_session=");
        url.append(SessionManager.session().sessionId);
        url.append("&lang_id=");
        url.append(LangUtils.getSystemLanguageId());

        try {

            DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url.toString());
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDescription(getResources().getString(R.string.prerequisite_download_title));
            request.setTitle("TownMeter");

            // The file is saved in the app's own external Downloads folder under a fixed name.
            request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, "townmeter" + ".pdf");

            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Downloads may use either Wi-Fi or mobile data.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

            /*
             * Everything is OK - Download started
             */
            downloadManager.enqueue(request);
        } catch (Exception e) {
            // Any exception while getting the service, parsing the URL or enqueueing the request
            // shows a generic system error.
            Toast.showToast(R.string.error_system);
        }

    }

    /**
     * Plain holder that Gson maps by field name; beginDate, endDate and tariffDescription are
     * stored but not shown by this screen.
     */
    public static class ParkingReceipt {
        public String plateNumber;
        public String initialDateTime;
        public String finishDateTime;
        public String zoneDescription;
        public String sectorDescription;
        public String tariffType;
        public String tariffDescription;
        public String beginDate;
        public String endDate;
        public String amount;
        public int postpay;
        public String operationId;

        public ParkingReceipt(String plateNumber,
                              String initialDateTime, String finishDateTime,
                              String zoneDescription, String sectorDescription, String tariffType, String tariffDescription,
                              String beginDate, String endDate, String amount, int postpay, String operationId) {
            this.plateNumber = plateNumber;
            this.initialDateTime = initialDateTime;
            this.finishDateTime = finishDateTime;
            this.zoneDescription = zoneDescription;
            this.sectorDescription = sectorDescription;
            this.tariffType = tariffType;
            this.tariffDescription = tariffDescription;
            this.beginDate = beginDate;
            this.endDate = endDate;
            this.amount = amount;
            this.postpay = postpay;
            this.operationId = operationId;

        }
    }

}

/*
 * Lets the user pick a date range and queues a download of a parking report PDF through the system
 * DownloadManager. Tapping a date field opens DatePickerFragment. Its listener stores the chosen
 * day at midnight and refreshes both labels through showDates. Confirm runs checkDates. If the
 * range is valid, getParkingsReport builds the report URL from the user's report address, the
 * session id and the language id, and enqueues it. Otherwise a toast explains that the dates are
 * bad.
 */
package com.telvero.library.control;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.LangUtils;

import java.util.Calendar;

import org.joda.time.DateTime;

public class ParkingProofsFragment extends Fragment {
    private AQuery aq;
    private static String TAG = "ParkingProofsFragment";
    /**
     * These are the range ends. Every assignment sets them to midnight, so they compare by day
     * only.
     */
    private DateTime mDateFrom;
    private DateTime mDateTo;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fr_parking_proofs, null);
        aq = new AQuery(fragmentView);
        aq.id(R.id.btn_back).getButton().setOnClickListener(clickListener);
        aq.id(R.id.date_from).getView().setOnClickListener(clickListener);
        aq.id(R.id.date_to).getView().setOnClickListener(clickListener);
        aq.id(R.id.btn_confirm).getView().setOnClickListener(clickListener);
        // Both ends start at the same instant, so the initial range passes checkDates. Like a
        // picked date, they are set to midnight, so today picked as either end still compares
        // equal to the other.
        mDateFrom = mDateTo = new DateTime().withTimeAtStartOfDay();
        showDates();
        return fragmentView;
    }

    private View.OnClickListener clickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id  = v.getId();
            if (id == R.id.btn_back){
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.date_from){
                showDateFromPicker();
            } else if (id == R.id.date_to){
                showDateToPicker();
            } else if (id == R.id.btn_confirm){
                // An invalid range never reaches the download and shows only a toast.
                if (checkDates()) {
                    getParkingsReport();
                } else {
                    Toast.showToast(R.string.proofs_message_bad_date);
                }
            }
        }
    };

    private void showDateFromPicker() {
        DatePickerFragment datePicker = new DatePickerFragment(
                new DatePickerListener() {
                    @Override
                    public void OnDateSelected(int year, int month, int day) {
                        // DatePickerDialog gives months from 0 and Joda counts them from 1. For
                        // example, picking March arrives as 2 and is stored as 3.
                        mDateFrom = new DateTime(year, month+1, day, 0, 0);
                        showDates();
                    }
                }, mDateFrom);
        // Both pickers use the same tag, "datePicker".
        datePicker.show(getActivity().
                getSupportFragmentManager(), "datePicker");
    }

    private void showDateToPicker() {
        DatePickerFragment datePicker = new DatePickerFragment(
                new DatePickerListener() {
                    @Override
                    public void OnDateSelected(int year, int month, int day) {
                        // This applies the same 0-based to 1-based month shift as the start
                        // picker.
                        mDateTo= new DateTime(year, month+1, day, 0, 0);
                        showDates();
                    }
                }, mDateTo);
        datePicker.show(getActivity().
                getSupportFragmentManager(), "datePicker");
    }
    private void showDates(){
        // Called after every change so the labels always match the stored dates.
        aq.id(R.id.textview_date_from).text(UiUtils.formatDate(mDateFrom));
        aq.id(R.id.textview_date_to).text(UiUtils.formatDate(mDateTo));
    }

    private boolean checkDates() {
        // The range is inclusive. If from and to are both today, it passes. If from is the 5th and
        // to is the 4th, it fails.
        return mDateFrom.isBefore(mDateTo) || mDateFrom.equals(mDateTo);
    }

    private void getParkingsReport(){
        // The stored report URL is used as a prefix, and "date_ini=" is appended directly after
        // it.
        String url = UserModel.single().getUserInfo().parkingsReportURL;
        StringBuilder getUrl = new StringBuilder();
        getUrl.append(url);
        getUrl.append("date_ini=");
        // Both ends are formatted by DateTimeUtils.getSimplifiedDate. The time part is midnight in
        // both cases.
        getUrl.append(DateTimeUtils.getSimplifiedDate(mDateFrom));
        getUrl.append("&date_end=");
        getUrl.append(DateTimeUtils.getSimplifiedDate(mDateTo));
        getUrl.append("&mose_session=");
        getUrl.append(SessionManager.session().sessionId);
        getUrl.append("&lang_id=");
        getUrl.append(LangUtils.getSystemLanguageId());
        // Any exception while building or enqueuing the request shows a generic system-error
        // toast. Nothing is queued in that case.
        try {
            DownloadManager manager = (DownloadManager) getActivity().
                    getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(getUrl.toString()));
            request.setDescription(getResources().getString(R.string.prerequisite_download_title));
            request.setTitle("SampleTown");
            // The file goes into the app's external Downloads directory under a fixed file name,
            // whatever range was chosen.
            request.setDestinationInExternalFilesDir(getActivity(),
                    Environment.DIRECTORY_DOWNLOADS, "sampletown.pdf");
            request.setVisibleInDownloadsUi(true);
            // The notification stays after the download completes, so the user can open the file
            // from it.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_MOBILE |
                            DownloadManager.Request.NETWORK_WIFI);
            manager.enqueue(request);
        } catch (Exception e) {
            Toast.showToast(R.string.error_system);
        }
    }

    /**
     * The month argument is 0-based, passed through exactly as DatePickerDialog gives it.
     */
    public interface DatePickerListener {
        public void OnDateSelected(int year, int month, int day);
    }

    /**
     * Wraps DatePickerDialog in a DialogFragment and forwards the picked date to a
     * DatePickerListener.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        private DatePickerListener listener;
        private DateTime dateTime;

        /**
         * When the framework recreates the dialog with this constructor, listener and dateTime are
         * null. The picker then opens on today, and a selection is ignored.
         */
        public DatePickerFragment() {
        }

        public DatePickerFragment(DatePickerListener listener, DateTime dateTime) {
            this.listener = listener;
            this.dateTime = dateTime;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Uses a light device-default dialog theme with no title bar.
            int style = DialogFragment.STYLE_NO_TITLE, theme = android.R.style.Theme_DeviceDefault_Light_Dialog;
            setStyle(style, theme);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            if (dateTime != null) {
                year = dateTime.getYear();
                // Converts back to the 0-based month that DatePickerDialog expects.
                month = dateTime.getMonthOfYear()-1;
                day = dateTime.getDayOfMonth();
            }
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // A null listener happens after recreation through the empty constructor. In that case
            // the picked date is dropped.
            if (listener != null) {
                listener.OnDateSelected(year, month, day);
            }
        }
    }
}

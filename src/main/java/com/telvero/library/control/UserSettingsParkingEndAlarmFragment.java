/*
 * Lets the user pick how many minutes of warning to get before parking ends. loadAlarmTimes fills
 * a spinner with the configured parkingWarningMinutesValues, preselects the stored value and
 * records each selection in mSelectedTime. The confirm button then saves that value to
 * UserLoginInformationSaver and to the configuration's local notification minutes, and goes back.
 * TimeAdapter parses each value string as a number and shows it through the format_minutes string
 * resource.
 */
package com.telvero.library.control;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;

import java.util.List;

public class UserSettingsParkingEndAlarmFragment extends Fragment {

    private AQuery aq;
    /**
     * Set only by the spinner's selection listener; it stays null until that listener has run.
     */
    private String mSelectedTime;
    private static final String TAG = "UserSettingsParkingEndAlarmFragment";

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
            } else if (id == R.id.btn_confirm) {
                saveNewParkingAlarm();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fr_parking_end_alarm, null);

        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_confirm).clicked(onClickListener);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserSettingsParkingEndAlarmFragment.getName());

        loadAlarmTimes();

        return view;
    }
    /*
         Saves the new parking alarm time using {@link UserLoginInformationSaver}
         and goes back to the previous screen
     */
    private void saveNewParkingAlarm(){

        // back() comes after both saves inside the try. If either save throws, the screen stays
        // open and the exception is only logged and reported.
        try {
            UserLoginInformationSaver.getInstance().saveParkingEndAlarm(mSelectedTime);
            AppConfigurationManager.getInstance().getConfiguration()
                    .setLocalParkingExpireNotificationMinutes(mSelectedTime);
            ((FragmentsSwitcher) getActivity()).back();

        } catch (Exception e) {
            Log.e(TAG, "Error saving new parking alarm time.");
            Log.reportNonFatalException(e);

        }
    }

    /*
        Populates the spinner with all possible warning times.
        Also sets up the callback when an element is selected
     */

    private void loadAlarmTimes() {
        // Selecting the id first is what makes aq.getView return the spinner.
        aq.id(R.id.spinner_alert_time);
        final Spinner spinner = (Spinner) aq.getView();

        List<String> parkingEndTimeValues = AppConfigurationManager.getInstance().getConfiguration().parkingWarningMinutesValues;
        spinner.setAdapter(new TimeAdapter(getActivity(), parkingEndTimeValues));

        String storedParkingEndTime = UserLoginInformationSaver.getInstance().getParkingEndAlarm();
        // Finds the stored value by exact string match. For values 5, 10 and 15 with 10 stored,
        // index 1 is selected. A stored value not in the list leaves the spinner on its default
        // first item.
        int selectedIndex = 0;

        for (String item : parkingEndTimeValues) {
            if (item.equals(storedParkingEndTime)) {
                spinner.setSelection(selectedIndex);
                break;
            }
            selectedIndex++;
        }

        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                        // The item is read back from the spinner, so the saved value is one of the
                        // configured strings rather than the displayed formatted text.
                        mSelectedTime = (String)spinner.getSelectedItem();
                        Log.d(TAG, "Selected Parking End Time: " + mSelectedTime);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
    }


    /**
     * Non-static inner class that calls the fragment's getString, so it must be built while the
     * fragment is attached to its activity.
     */
    public class TimeAdapter extends ArrayAdapter<String> {
        private String formatMinutes;

        public TimeAdapter(Context context, List<String> objects) {
            super(context, R.layout.simple_spinner_item, objects);
            setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            formatMinutes = getString(R.string.format_minutes);
        }

        @Override
        public long getItemId(int position) {
            // Uses the numeric value as the item id, so every configured entry must parse as a
            // long or this throws NumberFormatException.
            return Long.parseLong(getItem(position));
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView,
                    parent);
            // The closed view and the drop-down rows show the same formatted text in the Roboto
            // typeface; the underlying string is not changed.
            v.setText(String.format(formatMinutes, Long.parseLong(getItem(position))));
            v.setTypeface(FontManager.ROBOTO);
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            TextView v = (TextView) super.getDropDownView(position, convertView,
                    parent);
            v.setText(String.format(formatMinutes, Long.parseLong(getItem(position))));
            v.setTypeface(FontManager.ROBOTO);
            return v;
        }
    }
}

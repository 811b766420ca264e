/*
 * Shows one stored parking record, passed in as JSON, and offers back, ignore, extend and unpark
 * actions. newInstance puts the JSON into the arguments, and onCreate reads it back. onCreateView
 * deserializes it into dbModelParking with a DateTime adapter and fills the views. Ignore marks
 * the record hidden in the local database and then returns to the notifications marker. Extend
 * decodes the record's own parkingDetails JSON and opens the increase screen, while unpark
 * delegates to a static query on the plate-selection fragment.
 */
package com.telvero.library.control;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telvero.library.R;
import com.telvero.library.db.DAOParking;
import com.telvero.library.db.DBModelParking;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.model.ParkingDetails;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.privatelib.api.util.JsonUtils;

import java.util.List;

import org.joda.time.DateTime;

public class NotificationDetailParkingFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the record JSON and onCreate reads it back.
     */
    private static final String ARG_MODEL_PARKING_JSON = "parking_json";
    private AQuery aq;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param modelParkingAsJson JSON with an instance of {@link DBModelParking}.
     * @return A new instance of fragment NotificationDetailParkingFragment.
     */
    public static NotificationDetailParkingFragment newInstance(String modelParkingAsJson) {
        NotificationDetailParkingFragment fragment = new NotificationDetailParkingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODEL_PARKING_JSON, modelParkingAsJson);
        fragment.setArguments(args);
        return fragment;
    }

    public NotificationDetailParkingFragment() {
    }

    /**
     * Null when no arguments were set; no view is then filled and dbModelParking stays null.
     */
    private String mModelParkingAsJson;
    private DBModelParking dbModelParking;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mModelParkingAsJson = getArguments().getString(ARG_MODEL_PARKING_JSON);

        } else {
            mModelParkingAsJson = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_notification_detail_parking, null);
        FontManager.overrideFonts(v);
        aq = new AQuery(v);
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_ignore).clicked(onClickListener);
        aq.id(R.id.btn_extend_park).clicked(onClickListener);
        aq.id(R.id.btn_unpark).clicked(onClickListener);

        // On null or empty JSON, dbModelParking stays null, so extend and unpark do nothing, and
        // ignore skips its update, because the exception is caught, and only navigates back.
        if (!TextUtils.isEmpty(mModelParkingAsJson)) {
            // The adapter lets Joda DateTime fields such as startDate and endDate round-trip; the
            // list screen serializes the record with the same adapter.
            Gson gson = new GsonBuilder().registerTypeAdapter(DateTime.class, new JsonUtils.DateTimeSerializer()).create();
            dbModelParking = gson.fromJson(mModelParkingAsJson, DBModelParking.class);

            showParkingInfo(dbModelParking);
        }

        return v;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                goToBack();

            } else if (id == R.id.btn_unpark) {
                unparkCurrentParking();

            } else if (id == R.id.btn_extend_park) {
                extendCurrentParking();

            } else if (id == R.id.btn_ignore) {
                hideNotification();
            }
        }
    };

    /**
     * Returns to the back-stack entry marked "notifications" rather than popping a single step.
     */
    private void goToBack() {
        ((FragmentsSwitcher) getActivity()).backToMarker("notifications");
    }

    /**
     * Any failure in getting the DAO or in updating is swallowed, so the screen always navigates
     * back. The list screen loads its records through getOrderedByEndDateNotHidden.
     */
    private void hideNotification() {
        try {
            dbModelParking.hiddenNotification = true;
            @SuppressWarnings("unchecked")
            DAOParking parkingDAO = OpenDatabaseHelper.getHelper(getActivity()).getParkingDAO();

            parkingDAO.update(dbModelParking);

        } catch (Exception e) {
        }

        goToBack();
    }

    private void showParkingInfo(DBModelParking m) {
        aq.id(R.id.parking_plate).text(m.plate);
        aq.id(R.id.parking_start_date).text(UiUtils.formatDate(m.startDate));
        aq.id(R.id.parking_start_time).text(UiUtils.formatTime(m.startDate));
        aq.id(R.id.parking_end_date).text(UiUtils.formatDate(m.endDate));
        aq.id(R.id.parking_end_time).text(UiUtils.formatTime(m.endDate));
        aq.id(R.id.total_amount).text(UiUtils.formatMoney(m.amount));
        aq.id(R.id.parking_zone).text(m.zoneDescription);
        // Cleared first, so the rate stays empty when no tariff matches or the city has no tariff
        // list.
        aq.id(R.id.parking_rate).text("");

        List<QueryParkingTariffsResponse.Tariff> cityTariffs = CityDataSaver.getInstance().getCityData()
                .getCityTariffs();
        if (cityTariffs != null) {
            for (QueryParkingTariffsResponse.Tariff tariff : cityTariffs) {
                // The tariff id is turned into its string form before comparing with the stored
                // tariffId. For example, id 12 matches "12" but not "012", and the first match
                // wins.
                if(String.valueOf(tariff.id).equals(m.tariffId)) {
                    aq.id(R.id.parking_rate).text(tariff.getTariffDescription());
                    break;
                }
            }
        }

    }

    /**
     * The record's parkingDetails field is itself a JSON string, decoded here with a plain Gson.
     * If decoding throws or yields null, nothing happens.
     */
    private void extendCurrentParking() {
        if(dbModelParking != null) {
            ParkingDetails parkingDetails = null;
            try {
                Gson gson = new Gson();
                parkingDetails = gson.fromJson(dbModelParking.parkingDetails, ParkingDetails.class);

            } catch (Exception e) {}

            if(parkingDetails != null) {
                // The city comes from the user's saved selection, not from the parking record.
                int cityId = UserLoginInformationSaver.getInstance().getSavedUserCitySelection();

                UserParkSummaryIncreaseFragment fr = new UserParkSummaryIncreaseFragment();
                Bundle b = UserParkSummaryIncreaseFragment.fillArgs(parkingDetails, cityId, 0);
                fr.setArguments(b);

                ((FragmentsSwitcher) getActivity()).switchFragment(fr);
            }
        }
    }

    /**
     * Acts only when a record was parsed, and the unpark request is keyed by plate alone.
     */
    private void unparkCurrentParking() {
        if(dbModelParking != null) {
            UserParkSelectPlateFragment.queryUnparkingOperation(dbModelParking.plate, getActivity());
        }
    }
}

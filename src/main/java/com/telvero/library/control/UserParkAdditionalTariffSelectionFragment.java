/*
 * Lets the user pick the main tariff or one of the additional tariffs from the saved
 * parking-operation response, then moves on to the refund-warning or parking-time screen.
 * onCreateView inflates the layout and binds the back and menu buttons. onResume reads
 * QueryParkingOperationWithTimeStepsResponse.savedResponse: with zero additionals it goes straight
 * to goToParkingTime, otherwise fillTariffs builds one clickable row per tariff. A row click
 * stores the tariff in the shared ParkingParamsContainer, rebuilds params and calls
 * goToParkingTime, which hands params to the next fragment as its arguments.
 */
package com.telvero.library.control;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.model.ParkingParamsContainer;
import com.telvero.library.utils.FontManager;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.IntegraApp;

import java.util.List;

public class UserParkAdditionalTariffSelectionFragment extends Fragment{

    private AQuery aq;
    private Bundle params;
    /**
     * Per-instance flag that keeps the main-tariff entry from being inserted again into the
     * response's list each time onResume runs.
     */
    private boolean mainTariffListed;
    /**
     * The activity must implement FragmentsSwitcher; the menu button returns to the entry marked
     * "mainMenu" instead of stepping back once.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_park_tariff_selection, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);
        // These incoming arguments are forwarded unchanged if onResume skips the selection; a row
        // click replaces them.
        params = getArguments();
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ZoneSectorSelectionScreen.getName());
        QueryParkingOperationWithTimeStepsResponse response = QueryParkingOperationWithTimeStepsResponse.savedResponse;
        // With no additionals there is nothing to choose, so the screen passes straight through
        // with the original params.
        if (response.numAdditionals == 0) {
            goToParkingTime();
        } else if (response.additionals != null) {
            List<QueryParkingOperationWithTimeStepsResponse.ParkingData> tariffs = response.additionals.parkingDataList;
            // Index 0 holds an entry built from the response itself, so the main tariff is shown
            // above the additional ones; it is added once, as onResume runs again on return.
            if (!mainTariffListed) {
                tariffs.add(0, new QueryParkingOperationWithTimeStepsResponse.ParkingData(response));
                mainTariffListed = true;
            }
            fillTariffs(tariffs);
        }
    }

    private void fillTariffs(List<QueryParkingOperationWithTimeStepsResponse.ParkingData> tariffs) {
        aq.id(R.id.tariff_list);
        LinearLayout layout = (LinearLayout) aq.getView();
        // Rows are cleared first so that repeated onResume calls do not stack duplicate rows.
        layout.removeAllViews();
        for (QueryParkingOperationWithTimeStepsResponse.ParkingData data : tariffs) {
            LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = mInflater.inflate(R.layout.v_tariff_item, null);
            FontManager.overrideFonts(view);
            AQuery itemAq = new AQuery(view);

            // The row's tariffType is matched against the city tariff list; if nothing matches,
            // the inflated row is never added to the layout.
            final QueryParkingTariffsResponse.Tariff tariff = getTariff(data.tariffType);
            if (tariff != null) {
                itemAq.id(R.id.tariff_description).text(tariff.desc);
                itemAq.id(R.id.tariff_id).tag(tariff.id).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ParkingParamsContainer.get().setTariff(tariff);
                        ParkingParamsContainer container = ParkingParamsContainer.get();
                        String tariffString = tariff.getTariffDescription();
                        // setTariff runs first, then the arguments for UserParkTimeFragment are
                        // rebuilt from the container's plate, zone id, street section and the
                        // chosen tariff id and description.
                        params = UserParkTimeFragment.fillArgs(container.getPlateNumber(), String.valueOf(container.getZone().getId()),
                                container.getStreetSection(), String.valueOf(tariff.id), tariffString);
                        goToParkingTime();
                    }
                });
                layout.addView(view);
            }
        }
    }


    /**
     * Linear scan of the city tariffs; returns an empty string when no id matches.
     */
    private String getTariffDescription(int tarifId) {
        for (QueryParkingTariffsResponse.Tariff tariff : CityDataSaver.getInstance().getCityData().getCityTariffs()) {
            if (tariff.getId() == tarifId) {
                return tariff.getTariffDescription();
            }
        }
        return "";
    }

    /**
     * Returns the first city tariff with this id, or null when none matches, which fillTariffs
     * treats as "skip this row".
     */
    private QueryParkingTariffsResponse.Tariff getTariff(int tarifId) {
        for (QueryParkingTariffsResponse.Tariff tariff : CityDataSaver.getInstance().getCityData().getCityTariffs()) {
            if (tariff.getId() == tarifId) {
                return tariff;
            }
        }
        return null;
    }


    private void goToParkingTime() {
        // Either way the next fragment receives the same params; the saved response alone decides
        // whether the refund warning comes first.
        if (QueryParkingOperationWithTimeStepsResponse.savedResponse.showRefundWarning()) {
            Fragment fragment = new RefundWarningFragment();
            fragment.setArguments(params);
            ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
        } else {
            Fragment fragment = new UserParkTimeFragment();
            fragment.setArguments(params);
            ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
        }
    }

}

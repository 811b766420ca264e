/*
 * Shows the parking tariffs that apply to the zone currently held in ParkingParamsContainer and
 * lets the user pick one. getFragment stores an optional list of tariff ids in the arguments.
 * onCreateView turns that list into a SparseArray used as a lookup set, then fillTariffs builds
 * one row per tariff that passes the id filter, covers the zone and does not have a sel flag of
 * "0". Tapping a row stores that tariff in ParkingParamsContainer and goes back. All navigation
 * casts the hosting activity to FragmentsSwitcher, so the host must implement it.
 */
package com.telvero.library.control;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.model.ParkingParamsContainer;
import com.telvero.library.utils.FontManager;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.IntegraApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying Tariff selection screen for parking
 * Use getFragment method with appropriate parameters for creating fragment instance and show this fragment in your activity
 */
public class UserParkTariffSelectionFragment extends Fragment {
	/**
	 * Argument key that getFragment writes and onCreateView reads back.
	 */
	private static String PARAM_FILTERED_TARIFF_ID = "filteredTariffId";

	/**
	 * Used as a set of allowed tariff ids, where each value equals its key; null means no
	 * filtering, so every tariff for the zone is eligible.
	 */
	private SparseArray<Integer> mFilteredTariffId;


	private AQuery aq;

	/**
	 * @param filteredTariffId list of Tariff ids for filtering
	 * @return Fragment instance with appropriate parameter values
	 */
	public static UserParkTariffSelectionFragment getFragment(ArrayList<Integer> filteredTariffId) {
		UserParkTariffSelectionFragment frag = new UserParkTariffSelectionFragment();

		Bundle args = new Bundle();
		// A null list is stored as null and read back as null, which turns filtering off.
		args.putIntegerArrayList(PARAM_FILTERED_TARIFF_ID, filteredTariffId);
		frag.setArguments(args);

		return frag;
	}

	/**
	 * Shared by the back and menu buttons; both branches cast the activity to FragmentsSwitcher,
	 * which throws ClassCastException if the host does not implement it.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				((FragmentsSwitcher) getActivity()).back();
			} else if (id == R.id.btn_menu) {
				((FragmentsSwitcher) getActivity())
						.backToMarker("mainMenu");
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fr_user_park_tariff_selection, null);
		FontManager.overrideFonts(rootView);

		aq = new AQuery(rootView);

		Bundle args = getArguments();
		if (args != null) {
			ArrayList<Integer> filteredTariffId = args.getIntegerArrayList(PARAM_FILTERED_TARIFF_ID);
			if (filteredTariffId != null) {
				mFilteredTariffId = new SparseArray<Integer>();
				for (Integer id : filteredTariffId) {
					// Duplicate ids collapse into one key; append also accepts ids that are not in
					// ascending order.
					mFilteredTariffId.append(id, id);
				}
			} else {
				mFilteredTariffId = null;
			}
		}

		// Tariffs come from the cached city data, so the list reflects whatever city data was last
		// saved.
		fillTariffs(CityDataSaver.getInstance().getCityData().getCityTariffs());

		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ZoneSectorSelectionScreen.getName());
	}
	/**
	 * Rebuilds the tariff_list rows from scratch: with filter [3, 5] and selected zone 7, tariff 5
	 * whose sz contains 7 and whose sel is "1" gets a row, while tariff 4 (filtered out) and
	 * tariff 5 with sel "0" do not.
	 */
	private void fillTariffs(List<QueryParkingTariffsResponse.Tariff> tariffsList) {
		aq.id(R.id.tariff_list);
		LinearLayout parent = (LinearLayout) aq.getView();

		// Clearing first keeps repeated calls from stacking duplicate rows.
		parent.removeAllViews();

		// With no zone chosen, the list is left empty.
		if (ParkingParamsContainer.get().getZone() != null) {
			Integer zoneId = ParkingParamsContainer.get().getZone().getId();

			for (final QueryParkingTariffsResponse.Tariff tariff : tariffsList) {
				if (mFilteredTariffId == null || mFilteredTariffId.indexOfKey(tariff.getId()) >= 0) {
					if (tariff.zones.sz.contains(zoneId)) {
						if (!tariff.sel.equals("0")) {
							LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View v = inflater.inflate(R.layout.v_tariff_item, null);
							FontManager.overrideFonts(v);
							AQuery tempAq = new AQuery(v);
							tempAq.id(R.id.tariff_description).text(tariff.desc);
							// The clickable view is tagged with the tariff id, and its listener
							// captures the final tariff of this iteration.
							tempAq.id(R.id.tariff_id).tag(tariff.id).clicked(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									ParkingParamsContainer.get().setTariff(tariff);
									((FragmentsSwitcher) getActivity())
											.back();
								}
							});
							parent.addView(v);
						}
						/**
						 * Otherwise tariff is skipped because its sel flag is "0"
						 */
					}
					/**
					 * Otherwise tariff isn't relative to chosen zone
					 */
				}
				/**
				 * Otherwise tariff is filtered
				 */

			}
		}
	}
}

/*
 * Lists parking zones for selection, either the top-level selectable zones or, when a parent zone
 * id arrives in the arguments, that zone's selectable children under a sector subtitle. Zone data
 * is read from the cached city data in CityDataSaver. The inner ZoneSectorAdapter both renders the
 * rows and handles taps. A zone with subzones opens a new instance of this fragment for that zone,
 * drilling one level deeper. A zone without subzones is stored in ParkingParamsContainer, clears
 * any chosen tariff and returns to the "parkingContainer" marker. Rows use one of two layouts
 * depending on whether the zone has subzones, and every row also shows the user's current city
 * name.
 */
package com.telvero.library.control;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.model.ParkingParamsContainer;
import com.telvero.library.utils.FontManager;
import com.telvero.privatelib.api.QueryCityResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.IntegraApp;

import java.util.List;

/**
 * Fragment for displaying Zone Selection or Sector selection.
 * If you want to show zones|subzones for the given zone you must pass zone param as Bundle
 * Use fillParameters method for this case
 */
public class UserParkZoneSelectionFragment extends Fragment {
	/**
	 * Argument key written by fillParameters and read in onCreateView.
	 */
	private static final String EXTRA_ZONE_ID = "zone";

	/*
	 ***********************************************************************
	 * Fields
	 ***********************************************************************
	 */
	private AQuery aq;
	
	/**
	 * Left null when there are no arguments, which selects the top-level zone list.
	 */
	private QueryCityResponse.Zone parentZone;

	/*
	 ***********************************************************************
	 * Constructor
	 ***********************************************************************
	 */
	public UserParkZoneSelectionFragment() {
		// Required empty public constructor
	}

	/*
	 ***********************************************************************
	 * Methods
	 ***********************************************************************
	 */

	/**
	 * @param parentZoneId
	 * @return filled Bundle for setting to fragment data
	 */
	public static Bundle fillParameters(int parentZoneId) {
		// Only the id is stored and the zone is resolved later in onCreateView; callers must pass
		// this bundle to setArguments themselves, as onItemClick does.
		Bundle data = new Bundle();
		data.putInt(EXTRA_ZONE_ID, parentZoneId);
		return data;
	}

	/*
	 ***********************************************************************
	 * Override methods
	 ***********************************************************************
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fr_user_park_zone_selection, null);
		FontManager.overrideFonts(rootView);

		aq = new AQuery(rootView);

		Bundle args = getArguments();
		if (args != null) {
            // getInt yields 0 when the key is absent, so arguments without this key still trigger
            // a lookup with id 0.
            int zoneId = args.getInt(EXTRA_ZONE_ID);
            // When the lookup gives null, the code below falls back to the top-level list.
            parentZone = CityDataSaver.getInstance().getCityData().getZoneOrSubzoneById(zoneId);
        }

        List<QueryCityResponse.Zone> zones;

		if (parentZone != null) {
			zones = CityDataSaver.getInstance().getCityData().getSelectableZones(parentZone);
			// The subtitle changes only here, so the top-level list keeps the layout's default
			// text.
			aq.id(R.id.subtitle).text(R.string.sector_selection);
		} else {
			zones = CityDataSaver.getInstance().getCityData().getSelectableZones();
		}
		
        ZoneSectorAdapter adapter = new ZoneSectorAdapter(getActivity(), zones);
        // The same adapter serves as the click listener, so the click position indexes the same
        // list that produced the row.
        aq.id(R.id.zone_list).adapter(adapter).itemClicked(adapter);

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
	 * Renders zone rows and reacts to taps; it reads the enclosing fragment's getActivity for
	 * navigation.
	 */
	public class ZoneSectorAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		/*
					 ***********************************************************************
					 * Constants
					 ***********************************************************************
					 */
		private static final int TYPE_SINGULAR_ZONE = 1;
		/**
		 * ListView requires view types in 0 to getViewTypeCount()-1, and both values fit within
		 * the count of 2.
		 */
		private static final int TYPE_PARENT_ZONE = 0;

		/*
					 ***********************************************************************
					 * Fields
					 ***********************************************************************
					 */
		private List<QueryCityResponse.Zone> list;
		private LayoutInflater inflater;
		/**
		 * Read once in the constructor, so every row shows the city name current at adapter
		 * creation.
		 */
		private String currentCity;

		/*
					 ***********************************************************************
					 * Constructor
					 ***********************************************************************
					 */
		public ZoneSectorAdapter(Context context, List<QueryCityResponse.Zone> list) {
			this.list = list;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			currentCity = UserModel.single().getCurrentCityName();
		}

		/*
					 ***********************************************************************
					 * Methods
					 ***********************************************************************
					 */
		/**
		 * @param list
		 *            set zone list
		 */
		public void setList(List<QueryCityResponse.Zone> list) {
			// Replacing the list and notifying makes the ListView requery counts and rows.
			this.list = list;
			notifyDataSetChanged();
		}

		/*
					 ***********************************************************************
					 * Override methods
					 ***********************************************************************
					 */
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public String getItem(int position) {
			return list.get(position).getZoneDescription();
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across setList.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Example: a zone with 2 subzones gives TYPE_PARENT_ZONE (0), and a zone whose
			// subzones are null or empty gives TYPE_SINGULAR_ZONE (1).
			QueryCityResponse.Zone zone = list.get(position);

			if (zone.getSubzones() != null && zone.getSubzones().size() > 0) {
				return TYPE_PARENT_ZONE;
			}

			return TYPE_SINGULAR_ZONE;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ZoneSectorViewHolder holder = null;
			View view = convertView;
			int type = getItemViewType(position);

			// ListView recycles only views of the same type, so a recycled view's tag holds a
			// holder built for this layout.
			if (view == null) {
				switch (type) {
				case TYPE_SINGULAR_ZONE: {
					view = inflater.inflate(R.layout.v_sector_item, parent, false);
				}
					break;
				case TYPE_PARENT_ZONE: {
					view = inflater.inflate(R.layout.v_zone_item, parent, false);
				}
					break;
				}

				if (view != null) {
					holder = new ZoneSectorViewHolder();

					switch (type) {
						case TYPE_SINGULAR_ZONE: {
							holder.zoneName = (TextView) view.findViewById(R.id.zone_name);
							// Only the singular layout's holder looks up parentZoneName; a
							// parent-type holder leaves it null, and the parent branch below never
							// touches it.
							holder.parentZoneName = (TextView) view.findViewById(R.id.parent_zone_name);
							holder.cityName = (TextView) view.findViewById(R.id.city_name);
						}
						break;
						case TYPE_PARENT_ZONE: {
							holder.zoneName = (TextView) view.findViewById(R.id.zone_name);
							holder.cityName = (TextView) view.findViewById(R.id.city_name);
						}
						break;
					}

					view.setTag(holder);
					FontManager.overrideFonts(view);
				}
			} else {
				holder = (ZoneSectorViewHolder) view.getTag();
			}

			QueryCityResponse.Zone zone = list.get(position);

			switch (type) {
				case TYPE_PARENT_ZONE: {
					// Parent-type rows show their own description, also when this screen lists the
					// children of a parent.
					if (zone != null) {
						holder.zoneName.setText(zone.getZoneDescription());
					}
				}
				break;
				case TYPE_SINGULAR_ZONE: {
					holder.zoneName.setText(zone.getZoneDescription());
					// The parent name is always hidden in singular rows.
					holder.parentZoneName.setVisibility(View.GONE);
				}
				break;
			}

			// The null check covers a layout that has no city_name view, since findViewById then
			// returns null.
			if(holder.cityName != null) {
				holder.cityName.setText(currentCity);
			}

			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			QueryCityResponse.Zone zone = list.get(position);

			// Same test as getItemViewType, so parent-type rows drill down and singular rows
			// select.
			if (zone.getSubzones() != null && zone.getSubzones().size() > 0) {
				UserParkZoneSelectionFragment frag = new UserParkZoneSelectionFragment();
				// The child fragment receives only the id and resolves it again through
				// getZoneOrSubzoneById in its own onCreateView.
				frag.setArguments(fillParameters(zone.getId()));
				((FragmentsSwitcher) getActivity()).switchFragment(frag);
			} else {
				ParkingParamsContainer.get().setZone(zone);
				// Clears the tariff because any tariff picked earlier was chosen for the previous
				// zone.
				ParkingParamsContainer.get().setTariff(null);
				((FragmentsSwitcher) getActivity())
						.backToMarker("parkingContainer");
			}
		}
	}

	/*
				 ***********************************************************************
				 * Inner classes
				 ***********************************************************************
				 */

	public static class ZoneSectorViewHolder {
		/**
		 * Set by getView for both row types.
		 */
		public TextView zoneName;
		/**
		 * Set only for singular rows and null in parent-type holders.
		 */
		public TextView parentZoneName;
		/**
		 * May be null when the inflated layout lacks city_name.
		 */
		public TextView cityName;
	}

	/*
	 ***********************************************************************
	 * Listeners
	 ***********************************************************************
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
}

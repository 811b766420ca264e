/*
 * Lets the user choose a street from a searchable spinner and type a building number, geocodes
 * that address, and stores the coordinates in ParkingParamsContainer before returning to the
 * "parkingContainer" marker. onCreateView binds the buttons and starts loadStreets, which reads
 * streets from the local database on a background thread, drops names containing "unknown",
 * prepends an empty placeholder, sorts by name and attaches adapters on the UI thread.
 * checkInfoIsComplete runs after a spinner selection, on focus loss and on editor actions, and
 * shows the confirm button only for a real street with a non-blank building number. The zone menu
 * item opens UserParkZoneSelectionFragment.
 */
package com.telvero.library.control;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.google.android.gms.maps.model.LatLng;
import com.telvero.library.R;
import com.telvero.library.db.DAOStreets;
import com.telvero.library.db.DBModelStreet;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.model.ParkingParamsContainer;
import com.telvero.library.utils.FontManager;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.SearchSpinner;
import com.telvero.library.view.StreetsAdapter;
import com.telvero.library.view.StreetsAutoCompleteAdapter;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.GoogleGeocodingResponse;
import com.telvero.privatelib.api.IntegraApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserParkLocationFragment extends Fragment {

    private final String TAG = "UserParkLocationFragment";
    private SearchSpinner mSearchSpinnerStreets;
    /**
     * Null until the spinner reports a selection; an id of 0 marks the empty placeholder, which
     * counts as no selection.
     */
    private DBModelStreet selectedStreet;
    /**
     * Filled on the loader thread; its indexes must match the spinner's positions, because the
     * selection listener looks streets up by position.
     */
    private List<DBModelStreet> mStreetList;
    private AQuery aq;
    private DAOStreets mDAOStreets;

    public UserParkLocationFragment() {
    }

    public static UserParkLocationFragment getFragment() {
        return new UserParkLocationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_parking_location, null);
        FontManager.overrideFonts(view);

        aq = new AQuery(view);
        mSearchSpinnerStreets = (SearchSpinner) aq.id(R.id.search_street).getView();


        aq.id(R.id.menu_select_zone).clicked(clickListener);
        aq.id(R.id.btn_back).clicked(clickListener);
        aq.id(R.id.btn_confirm).clicked(clickListener);


        // loadStreets returns at once while streets load in the background; the final
        // checkInfoIsComplete hides confirm because nothing is selected yet.
        loadStreets();
        configureSpinner();
        configureEditText();
        checkInfoIsComplete();

        return view;
    }


    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.menu_select_zone) {
                ((FragmentsSwitcher) getActivity()).switchFragment(new UserParkZoneSelectionFragment());
            } else if (id == R.id.btn_back) {
                gotoBack();
            } else if (id == R.id.btn_confirm) {
                confirm();
            }
        }
    };


    private void gotoBack() {
        ((FragmentsSwitcher) getActivity()).backToMarker("parkingContainer");
    }

    private void confirm() {

        String buildingNum = aq.id(R.id.editText_building_number).getText().toString().trim();

        // Nothing happens unless a real street and a non-blank building number are present.
        if (selectedStreet.id != 0 && !TextUtils.isEmpty(buildingNum)) {
            final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.ul_query), getActivity());
            IntegraApiClient api = new IntegraApiClient(getActivity());
            api.googleGeoCodingQuery(selectedStreet.name, buildingNum, new IntegraApiClient.ApiCallback<GoogleGeocodingResponse>() {
                @Override
                public void callback(GoogleGeocodingResponse result) {
                    aq.dismiss(pd);
                    if (getActivity() == null) return;
                    // Coordinates are stored only when the status is "OK" and the first result
                    // carries a location; any other reply just closes the dialog and leaves the
                    // user on this screen.
                    if (result.status.equals("OK")) {
                        if (result.results != null && result.results.size() > 0) {
                            GoogleGeocodingResponse.GoogleGeocodingResults googleGeocodingResults = result.results.get(0);
                            if (googleGeocodingResults.geometry != null && googleGeocodingResults.geometry.location != null) {
                                GoogleGeocodingResponse.GoogleLocation location = googleGeocodingResults.geometry.location;
                                LatLng latLng = new LatLng(location.lat, location.lng);
                                ParkingParamsContainer.get().setSelectedStretSectionLatLng(latLng);
                                // Return happens only after the coordinates are stored, so the
                                // earlier screen can read them.
                                gotoBack();
                            }
                        }
                    }
                }

                @Override
                public void error() {
                    Toast.showToast(R.string.error_server);
                    aq.dismiss(pd);
                }
            });
        }
    }

    private void configureSpinner() {
        mSearchSpinnerStreets.setOnItemSelectedListener(new SearchSpinner.OnItemSelectedListener() {
            @Override
            public void OnItemSelected(View view, int position) {
                // position indexes mStreetList; the placeholder stays at index 0 after sorting,
                // since "" compares below any non-empty name.
                selectedStreet = mStreetList.get(position);
                // For a real street, focus and the soft keyboard move on to the building-number
                // field.
                if (selectedStreet.id != 0) {
                    EditText editText = aq.id(R.id.editText_building_number).getEditText();
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
                checkInfoIsComplete();
            }
        });
    }

    private void configureEditText() {
        EditText editText = aq.id(R.id.editText_building_number).getEditText();
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus is the point at which a typed number is re-checked, since there is
                // no text watcher on this field.
                if (!hasFocus) {
                    checkInfoIsComplete();
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    checkInfoIsComplete();
                }
                // Returning false lets the editor carry on with its default handling of the
                // action.
                return false;
            }
        });
    }


    private void loadStreets() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File filesDir = getActivity().getFilesDir();
                    mDAOStreets = OpenDatabaseHelper.getHelper(getActivity()).getStreetsDAO(filesDir);
                    SparseArray<DBModelStreet> streets = mDAOStreets.getStreets();
                    mStreetList = convertToList(streets);

                    // Placeholder entry with an empty name and id 0, so the spinner can show
                    // "nothing chosen".
                    DBModelStreet street = new DBModelStreet();
                    street.name = "";
                    street.id = 0;
                    mStreetList.add(0, street);

                    // compareTo is case-sensitive, so "Zeta" sorts before "alpha" because
                    // uppercase letters compare lower.
                    Collections.sort(mStreetList, new Comparator<DBModelStreet>() {
                        @Override
                        public int compare(DBModelStreet streetA, DBModelStreet streetB) {
                            return streetA.name.compareTo(streetB.name);
                        }
                    });

                    // The adapter is built on the loader thread, but it is attached to the spinner
                    // only inside runOnUiThread.
                    final StreetsAdapter streetsAdapter = new StreetsAdapter(getActivity(), mStreetList);
                    showStreets(streetsAdapter);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    private void showStreets(final StreetsAdapter streetsAdapter) {
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // A second adapter over the same list is handed to the spinner together with the
                // first.
                StreetsAutoCompleteAdapter originalStreetsAdapter =
                        new StreetsAutoCompleteAdapter(getActivity(), mStreetList);
                mSearchSpinnerStreets.setAdapter(streetsAdapter, originalStreetsAdapter);
            }
        });
    }


    public void checkInfoIsComplete() {
        // The text is trimmed, so a number made only of spaces counts as missing.
        String building_number = aq.id(R.id.editText_building_number).getText().toString().trim();
        if (selectedStreet == null || selectedStreet.id == 0 || TextUtils.isEmpty(building_number)) {
            aq.id(R.id.textView_location_info).visible();
            aq.id(R.id.btn_confirm).invisible();
        } else {
            aq.id(R.id.textView_location_info).gone();
            aq.id(R.id.btn_confirm).visible();
        }
    }


    /**
     * Returns null for null input; otherwise it keeps the values in the SparseArray's key order
     * and keeps only DBModelStreet elements.
     */
    public static <C> List<C> convertToList(SparseArray<C> sparseArray) {
        if (sparseArray == null) {
            return null;
        }

        List<C> arrayList = new ArrayList<C>(sparseArray.size());
        for (int i = 0; i < sparseArray.size(); i++) {
            C object = sparseArray.valueAt(i);
            if (object instanceof DBModelStreet) {
                // Lower-casing first means names such as "Unknown Road" or "UNKNOWN" are both
                // dropped.
                if (!((DBModelStreet) object).name.toLowerCase().contains("unknown")) {
                    arrayList.add(sparseArray.valueAt(i));
                }
            }
        }
        return arrayList;
    }

}

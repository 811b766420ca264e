/*
 * Lets the user change their mobile number and its country code. A spinner backed by
 * CountriesAdapter lists the countries, preselects the saved code and records the chosen item in
 * selectedCountryItem, while the number field is prefilled from UserModel's cached UserInfo.
 * Confirm requires a non-empty number, then sends the selected country id, the number and the
 * session user name through the API client behind a progress dialog. On an OK result, both values
 * are written into the cached user data and saved through UserModel, the keyboard is hidden and
 * the screen goes back; other results and network errors show a toast.
 */
package com.telvero.library.control;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.CountriesLoader;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.ModifyPhoneResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;

import java.util.ArrayList;
import java.util.List;

public class UserSettingsModifyPhoneFragment extends Fragment {

    private static final String TAG = UserSettingsModifyPhoneFragment.class.getSimpleName();

    private AQuery aq;

    /**
     * Snapshot taken in onCreateView; it is read to prefill the form and, after a successful
     * update, changed and saved back.
     */
    private UserInfo userInfo;

    /**
     * Follows the spinner: the item-selected listener sets it, and saveData reads its id as the
     * area code.
     */
    private CountriesLoader.Country selectedCountryItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_modify_mobile, null);

        FontManager.overrideFonts(view);

        aq = new AQuery(view);
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_confirm).clicked(onClickListener);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserSettingsModifyPhone.getName());

        // userInfo must be assigned before loadUserInformation, which reads its user data for both
        // the spinner preselection and the number.
        userInfo = UserModel.single().getUserInfo();
        loadUserInformation();

        return view;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
            } else if (id == R.id.btn_confirm) {
                if (correctData()) {
                    saveData();
                }
            }
        }
    };

    private boolean correctData() {
        // Only emptiness is checked; the number has no format or length rule, and the country
        // always comes from the spinner.
        return checkField(R.id.editText_mobile_number);
    }

    private void saveData() {
        final String newMobileNumber = aq.id(R.id.editText_mobile_number).getText().toString();
        // The country's id is what the API receives as the area code and what is stored as
        // userPhoneCountryCode.
        final int newMobileAreaCode = selectedCountryItem.getId();

        IntegraApiClient apiClient = new IntegraApiClient(getActivity());
        final ProgressWindowDialog progressDialog =
                ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
        apiClient.modifyPhone(newMobileAreaCode, newMobileNumber,
                SessionManager.single().getSession().userName,
                new IntegraApiClient.ApiCallback<ModifyPhoneResponse>() {
                    @Override
                    public void callback(ModifyPhoneResponse response) {
                        aq.dismiss(progressDialog);
                        final int errCode = response.result;
                        if(errCode == ResultCode.OK) {
                            // The cached data changes only after the server returns OK, then the
                            // whole UserInfo is persisted.
                            userInfo.getUserData().userPhone = newMobileNumber;
                            userInfo.getUserData().userPhoneCountryCode = newMobileAreaCode;
                            UserModel.single().saveUserInfo(userInfo);
                            // Hides the keyboard for whatever view currently has focus;
                            // hideKeyboard skips a null focus.
                            hideKeyboard(getActivity().getCurrentFocus());
                            ((FragmentsSwitcher)getActivity()).back();
                        } else {
                            Toast.showToast(UiUtils.getErrorMessageId(errCode));
                        }
                    }

                    @Override
                    public void error() {
                        aq.dismiss(progressDialog);
                        Toast.showToast(R.string.upzz_toast_network_error);
                    }
                });
    }

    private boolean checkField(int resId) {
        View v = aq.id(resId).getView();
        if (v != null && v instanceof EditText && TextUtils.isEmpty(((EditText) v).getText())) {
            v.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Does nothing for a null view, so it is harmless when nothing has focus.
     */
    private void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void loadUserInformation() {
        // Builds and preselects the spinner first, then fills the number field from the saved
        // data.
        loadCountries();
        aq.id(R.id.editText_mobile_number).getEditText().setText(userInfo.getUserData().userPhone);
    }

    private void loadCountries() {
        final Spinner spinner = (Spinner) aq.id(R.id.spinner_area_code).getView();
        final ArrayList<CountriesLoader.Country> countries = CountriesLoader.getCountries(getResources());
        final CountriesAdapter adapter = new CountriesAdapter(getActivity(), countries);
        spinner.setAdapter(adapter);
        // Android also reports the initial selection through this listener, so selectedCountryItem
        // tracks the item shown, including the first one.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedCountryItem = (CountriesLoader.Country) spinner.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Preselect the country saved for the user's phone, if any
        final int savedItemId = userInfo.getUserData().userPhoneCountryCode;
        // Zero means no saved country. The loop selects the first country whose id equals the
        // saved code, for example saved 34 at index 5 selects 5. With no match the spinner keeps
        // its first item.
        if (savedItemId != 0) {
            for (int i = 0, n = countries.size(); i < n; i++) {
                if (countries.get(i).getId() == savedItemId) {
                    spinner.setSelection(i);
                    return;
                }
            }
        }
    }

    /**
     * Spinner adapter whose rows show each country's formatted text in Roboto and whose item ids
     * are the country ids.
     */
    public class CountriesAdapter extends ArrayAdapter<CountriesLoader.Country> {

        public CountriesAdapter(Context context, List<CountriesLoader.Country> countries) {
            super(context, R.layout.simple_spinner_item, countries);
            setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public long getItemId(int position) {
            // Returning the country id makes the spinner's id argument equal the country code
            // rather than the position.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base view from simple_spinner_item is reused and its text replaced, so the row
            // shows getFormattedCountry rather than the item's default string.
            TextView tv = (TextView) super.getView(position, convertView, parent);
            tv.setText(getItem(position).getFormattedCountry());
            tv.setTypeface(FontManager.ROBOTO);
            return tv;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows get the same text and font as the closed spinner, so both show the
            // same label.
            TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
            tv.setText(getItem(position).getFormattedCountry());
            tv.setTypeface(FontManager.ROBOTO);
            return tv;
        }

    }
}

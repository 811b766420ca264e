/*
 * Shows the account information menu, with entries leading to the phone, email and password
 * editing screens; the billing address entry is wired but hidden at creation. On every resume it
 * checks whether the cached user data has outlived its server-given expiration. If so, it fetches
 * the data again from the API behind a progress dialog, copies the phone and company fields into
 * the cached UserData and saves it with a new fetch timestamp. userInfo is captured in
 * onCreateView, which the fragment lifecycle runs before onResume, so the refresh works on that
 * snapshot.
 */
package com.telvero.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.privatelib.api.GetUserInfoResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;

import java.util.Date;

public class UserSettingsMyAccountInfoFragment extends Fragment {

    private AQuery aq;
    private static final String TAG = "UserSettingsMyAccountFragment";
    /**
     * Cached user info, read once in onCreateView. The refresh writes into this same object before
     * saving it through UserModel.
     */
    private UserInfo userInfo;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
            } else {
                jumpOnFragment(id);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fr_my_account_info, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);
        aq.id(R.id.menu_modify_phone).clicked(onClickListener);
        aq.id(R.id.menu_modify_email).clicked(onClickListener);
        aq.id(R.id.menu_modify_password).clicked(onClickListener);
        aq.id(R.id.menu_modify_address).clicked(onClickListener);

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        userInfo = UserModel.single().getUserInfo();

        aq.id(R.id.menu_modify_address).gone();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserSettingsMyAccount.getName());

        return view;
    }

    /**
     * Running the check here rather than at creation repeats it each time the screen comes back
     * from one of the editing screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        showUserInformation();
    }

    private void jumpOnFragment(int id) {
        if (id == R.id.menu_modify_phone) {
            ((FragmentsSwitcher) getActivity()).switchFragment(new UserSettingsModifyPhoneFragment());

        } else if (id == R.id.menu_modify_email) {
            ((FragmentsSwitcher) getActivity()).switchFragment(new UserSettingsModifyEmailFragment());

        } else if (id == R.id.menu_modify_password) {
            //goToModifyPassword
            ((FragmentsSwitcher) getActivity()).switchFragment(new UserSettingsModifyPasswordFragment());
        } else if (id == R.id.menu_modify_address) {

            ((FragmentsSwitcher) getActivity()).switchFragment(new UserSettingsModifyBillingAddressFragment());
        }
    }


    private void showUserInformation() {
        if (needToReloadUserData()) {
            final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.usettings_my_account_info_loading), getActivity());
            IntegraApiClient apiClient = new IntegraApiClient(getActivity());
            apiClient.getUserInfo(new IntegraApiClient.ApiCallback<GetUserInfoResponse>() {
                @Override
                public void callback(GetUserInfoResponse response) {
                    // A non-OK result leaves the cached data and its timestamp untouched, so the
                    // next resume tries the fetch again.
                    if (response.result == ResultCode.OK) {
                        UserInfo.UserData userData = userInfo.getUserData();
                        userData.userPhone = response.userPhone;
                        userData.userPhoneCountryCode = response.userPhoneCountryCode;
                        userData.companyAddress = response.companyAddress;
                        userData.companyAddressCity = response.companyAddressCity;
                        userData.companyAddressNumber = response.companyAddressNumber;
                        userData.companyAddressPostalCode = response.companyAddressPostalCode;
                        userData.companyAddressVat = response.companyAddressVat;
                        userData.companyName = response.companyName;

                        // Stamping the fetch time makes needToReloadUserData return false on later
                        // resumes until the expiration passes again.
                        userInfo.userDataFetchedDate = new Date();
                        userInfo.setUserData(userData);
                        UserModel.single().saveUserInfo(userInfo);
                    }
                    // The dialog is dismissed in both callbacks, whatever the result code.
                    aq.dismiss(pd);
                }

                @Override
                public void error() {
                    aq.dismiss(pd);
                }
            });
        }
    }

    private boolean needToReloadUserData() {
        boolean needReload = false;
        // Returns false when there is no user data.
        UserInfo.UserData userData = userInfo.getUserData();
        if (userData != null) {
            // Example: an expiration of 300 seconds gives 300000 ms. Data fetched 400000 ms ago is
            // older than now minus 300000, so a reload is needed.
            long expirationTime = userData.settingsExpirationTime * 1000; // Seconds to miliseconds
            Date currentDate = new Date();
            long currentTime = currentDate.getTime();
            // Without a recorded fetch date the current time is used, which makes the comparison
            // false and skips the reload.
            long userDataFetchedTime = userInfo.userDataFetchedDate != null ? userInfo.userDataFetchedDate.getTime() : currentDate.getTime();
            needReload = userDataFetchedTime < (currentTime - expirationTime);
        }

        return needReload;
    }


}

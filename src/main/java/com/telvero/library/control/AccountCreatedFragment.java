/*
 * Shows the confirmation screen after a new account is created. It inflates the layout, applies
 * the app fonts, fills in the email of the account held by UserAccountSaver and reports the screen
 * to analytics. The login button is the only handled click: it turns that account into saved login
 * details and asks the host activity, which must implement FragmentsSwitcher, to show
 * UserLoginFragment.
 */
package com.telvero.library.control;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;

public class AccountCreatedFragment extends Fragment {

    private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (v.getId() == R.id.btn_login) {
                UserAccountSaver.getInstance().clearAll();
                // Reads email and password from the userAccount field fetched in onCreateView, not
                // from the saver it just cleared, so a click depends on onCreateView having run
                // first.
                UserLoginInformationSaver.getInstance().saveUserData(userAccount.email, userAccount.password);
                UserLoginInformationSaver.getInstance().setSaveInfo(true);
                ((FragmentsSwitcher) getActivity()).switchFragment(new UserLoginFragment());
            }
        }
    };
    private AQuery aq;
    private UserAccount userAccount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_account_created, null);
        FontManager.overrideFonts(v);
        aq = new AQuery(v);

        userAccount = UserAccountSaver.getInstance().getUserAccount();
        aq.id(R.id.user_name).text(userAccount.email);

        aq.id(R.id.btn_login).clicked(bottomButtonsListener);

        // Only the exact value "1" shows the notice; null, empty or any other value such as "0"
        // hides it.
        if (TextUtils.isEmpty(userAccount.accountNotActive) == false && (userAccount.accountNotActive.equals("1"))) {
            aq.id(R.id.tv_account_not_active).visible();
        } else {
            aq.id(R.id.tv_account_not_active).invisible();
        }
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.NewUserSuccessScreen.getName());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

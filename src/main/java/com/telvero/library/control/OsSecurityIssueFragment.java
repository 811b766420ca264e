/*
 * Shows a notice about a security issue with the device operating system, then lets the user
 * continue to AccountCreatedFragment through the host's FragmentsSwitcher. PaymentMethodFragment
 * opens it by class name on devices older than KitKat.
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
import com.telvero.utilslib.IntegraApp;

public class OsSecurityIssueFragment extends Fragment{

    private final String TAG = "OsSecurityIssueFragment";
    private AQuery aq;

    private View.OnClickListener onCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_continue) {
                goToFinish();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fr_os_security_issue, null);
        FontManager.overrideFonts(fragmentView);
        aq = new AQuery(fragmentView);
        aq.id(R.id.btn_continue).clicked(onCLickListener);
        // This is sent from onCreateView, so it fires once each time the view is created, not on
        // every resume.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.NewUserOsSecurityIssueScreen.getName());
          return fragmentView;
    }

    /**
     * Replaces this screen with the account-created screen. Nothing is reported back to the
     * caller.
     */
    private void goToFinish(){
        ((FragmentsSwitcher) getActivity()).switchFragment(new AccountCreatedFragment());
    }
}

/*
 * Screen with two buttons, retry and back, that share one click listener. Each button hands
 * control to the hosting activity, cast to FragmentsSwitcher, through backWithRetry or back. The
 * screen is also reported to analytics each time its view is built.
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

/**
 * Shown when confirming a new user failed; lets the user retry or go back.
 */
public class NewUserConfirmErrorFragment extends Fragment {

    private final String TAG = NewUserConfirmErrorFragment.class.getSimpleName();
    private AQuery aq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_new_user_confirm_error, null);
        FontManager.overrideFonts(v);
        aq = new AQuery(v);
        aq.id(R.id.btn_retry).clicked(onCLickListener);
        aq.id(R.id.btn_back).clicked(onCLickListener);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.NewUserConfirmErrorScreen.getName());

        return v;
    }

    /**
     * Dispatches on the clicked view's id, so a click from any other view does nothing.
     */
    private View.OnClickListener onCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.btn_retry) {
                registerUser();

            } else if (viewId == R.id.btn_back) {
                goToBack();
            }
        }
    };

    /**
     * Registers nothing itself; it asks the host to go back with a retry. The host must implement
     * FragmentsSwitcher, or the cast throws ClassCastException.
     */
    private void registerUser() {
        ((FragmentsSwitcher) getActivity()).backWithRetry();
    }

    private void goToBack() {
        ((FragmentsSwitcher) getActivity()).back();
    }
}

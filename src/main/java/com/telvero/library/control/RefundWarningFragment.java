/*
 * Warns about a refund for a given plate and lets the user go back or continue. The arguments
 * Bundle must contain "plate", and it fills the message template. On continue, the same Bundle
 * object is set as the arguments of UserParkTimeFragment, so every argument is carried onward.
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

public class RefundWarningFragment extends Fragment {
    private final String TAG = "RefundWarningFragment";

    private AQuery aq;

    private Bundle params;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fr_refund_warning, null);

        FontManager.overrideFonts(v);

        aq = new AQuery(v);
        // Arguments must be non-null, because getString below is called on them directly.
        params = getArguments();

        aq.id(R.id.btn_back).clicked(bottomButtonsListener);
        aq.id(R.id.btn_continue).clicked(bottomButtonsListener);

        String plate = params.getString("plate");

        String message = getString(R.string.rw_message1);
        aq.id(R.id.tv_message).text(String.format(message, plate));

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.RefundWarning.getName());

        return v;
    }

    /**
     * Shared by both buttons; the clicked view's id picks back navigation or moving on to the park
     * time screen.
     */
    public View.OnClickListener bottomButtonsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_continue) {
                Fragment f = new UserParkTimeFragment();
                f.setArguments(params);
                ((FragmentsSwitcher) getActivity()).switchFragment(f);
            }
        }

    };

}

/*
 * Shows the masked card number passed in its arguments after a card replacement and lets the user
 * return to the main menu.
 */
package com.telvero.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.utilslib.IntegraApp;

/**
 * Presents the masked credit card number to the user after the card has been replaced.
 */
public class CardReplacementReceiptFragment extends Fragment {

	private AQuery aq;
	private String maskedCreditCard;

    private static String PARAM_MASKED_CARD_NUMBER = "masked_card_number";

    /**
     * Stores the masked number in the arguments, so it survives recreation and onCreateView can
     * read it back.
     */
    public static CardReplacementReceiptFragment getFragment(String maskedCreditCard) {
        CardReplacementReceiptFragment f = new CardReplacementReceiptFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_MASKED_CARD_NUMBER, maskedCreditCard);
        f.setArguments(args);

        return f;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fr_modify_card_receipt, null);

        ((HomeActivity)getActivity()).setBottomBarVisibility(View.VISIBLE);


		aq = new AQuery(view);

		// Pull out the masked card name
		Bundle args = getArguments();
		// With no arguments the label is set to an empty string rather than left with its layout
		// text.
		if (args != null) {
            maskedCreditCard = args.getString(PARAM_MASKED_CARD_NUMBER);
		} else {

			maskedCreditCard = "";
		}

		aq.id(R.id.credit_card_label).text(maskedCreditCard);

	    aq.id(R.id.btn_menu).clicked(onClickListener);
	    aq.id(R.id.btn_exit).clicked(onClickListener);

	    return view;
	}

    /**
     * Both buttons try to pop back to the "mainMenu" marker. If that returns false, a new
     * MainMenuFragment is switched in. result starts true, so clicks from any other view do
     * nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            boolean result = true;

            int id = v.getId();

            if (id == R.id.btn_menu) {

                result = ((FragmentsSwitcher)getActivity()).backToMarker("mainMenu");

            } else if (id == R.id.btn_exit) {

                result = ((FragmentsSwitcher)getActivity()).backToMarker("mainMenu");

            }

            if (!result) {

                // Go to main menu fragment
                ((FragmentsSwitcher)getActivity()).switchFragment(new MainMenuFragment());
            }
        }
    };

	// Log analytics
	@Override
	public void onResume() {
		super.onResume();

        // Reported on every resume, so returning to this screen counts again.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.CardReplacementScreen.getName());
	}
}

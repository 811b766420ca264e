/*
 * Info screen about the minimum recharge amount, shown with the amount, a title picked by
 * registration mode and an extra message only for new users. Arguments come from fillParameters
 * and are read in onCreateView. Confirm passes the saved user account's subscription type and the
 * mode to SubscriptionTypeFragment, which chooses the next screen, and back returns through the
 * host's FragmentsSwitcher.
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
import com.telvero.library.utils.UiUtils;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.Enums;

public class RechargePerTransactionInfoMinimumAmountFragment extends Fragment {

	private final String TAG = "RechargePerTransactionInfoMinimumAmountFragment";

	/**
	 * The keys and types match RechargePerTransactionInfoFragment's, so a bundle built by either
	 * class can be read by both.
	 */
	private static final String EXTRA_AMOUNT = "amount";
	private static final String EXTRA_CURRENCY = "currency";
	private static final String EXTRA_MODE = "type";

	private Integer quantity = null;
	private String currency = null;
	private Enums.PaymentMethodRegistrationMode mode;

	private AQuery aq;

	/**
	 * putInt unboxes quantity, so callers must pass a non-null amount.
	 */
	public static Bundle fillParameters(Integer quantity, String currency, Enums.PaymentMethodRegistrationMode mode) {
		Bundle mBundle = new Bundle();
		mBundle.putInt(EXTRA_AMOUNT, quantity);
		mBundle.putSerializable(EXTRA_CURRENCY, currency);
		mBundle.putSerializable(EXTRA_MODE, mode);
		return mBundle;
	}

	public RechargePerTransactionInfoMinimumAmountFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_recharge_pertransaction_info_minimum_amount, null);
		FontManager.overrideFonts(v);
		aq = new AQuery(v);
		aq.id(R.id.btn_back).clicked(buttonClickListener);
		// Only back and confirm get the listener here.
		aq.id(R.id.btn_confirm).clicked(buttonClickListener);

		// Logic
		Bundle parameters = getArguments();
		if (parameters != null) {
			quantity = parameters.getInt(EXTRA_AMOUNT);
			currency = parameters.getString(EXTRA_CURRENCY);
			mode = (Enums.PaymentMethodRegistrationMode) parameters.getSerializable(EXTRA_MODE);
		}
		// NEW_CARD and NEW_USER get the add-new-card text; every other mode, null included, gets
		// the change-card text.
		if (mode == Enums.PaymentMethodRegistrationMode.NEW_CARD || mode == Enums.PaymentMethodRegistrationMode.NEW_USER) {
			aq.id(R.id.label_title).text(getText(R.string.urech_add_new_card));
			aq.id(R.id.label_info).text(getText(R.string.urech_add_new_card));
		} else {
			aq.id(R.id.label_title).text(getText(R.string.urech_menu_change_card));
			aq.id(R.id.label_info).text(getText(R.string.urech_menu_change_card));
		}

		// invisible keeps the message's space in the layout, so every mode keeps the same
		// arrangement.
		if (mode == Enums.PaymentMethodRegistrationMode.NEW_USER) {
			aq.id(R.id.tv_pertransaction_info_minimum_amount_message4).visible();
		} else {
			aq.id(R.id.tv_pertransaction_info_minimum_amount_message4).invisible();
		}

		aq.id(R.id.tv_pertransaction_info_minimum_amount_message2).text(UiUtils.formatMoney(quantity, currency));

		return v;
	}

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int btnClicked = v.getId();
			if (btnClicked == R.id.btn_confirm) {
				goToNextFragmentForNewUser(mode);
			} else if (btnClicked == R.id.btn_back) {
				goToBack();
			}
		}
	};

	private void goToBack() {
		((FragmentsSwitcher) getActivity()).back();
	}

	/**
	 * The subscription type is read from UserAccountSaver at click time, not from the arguments;
	 * only the mode comes from them.
	 */
	private void goToNextFragmentForNewUser(Enums.PaymentMethodRegistrationMode mode) {
		SubscriptionTypeFragment.goToNextFragmentWithSubscription(UserAccountSaver.getInstance().getUserAccount().subscriptionType, getActivity(), mode);
	}
}

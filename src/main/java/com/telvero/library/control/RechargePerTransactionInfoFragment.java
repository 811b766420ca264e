/*
 * Info screen shown before registering a card for per-transaction recharge, with the amount and a
 * title chosen by registration mode. Callers build its arguments with fillParameters; onCreateView
 * reads them into fields that onActivityCreated and the button listener then use. Confirm, or an
 * amount of 0 as soon as the activity is created, hands the amount, currency and mode to the
 * payment-gateway fragment picked by the configured credit-card provider. Back and menu go through
 * the host's FragmentsSwitcher.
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
import com.telvero.library.view.Toast;
import com.telvero.utilslib.C;
import com.telvero.utilslib.Enums;

public class RechargePerTransactionInfoFragment extends Fragment {

	private final String TAG = "RechargePerTransactionInfoFragment";

	/**
	 * Bundle keys shared by fillParameters and onCreateView.
	 */
	private static final String EXTRA_AMOUNT = "amount";
	private static final String EXTRA_CURRENCY = "currency";
	private static final String EXTRA_MODE = "type";

	/**
	 * Filled from the arguments in onCreateView and read by onActivityCreated and the confirm
	 * button.
	 */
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

	public RechargePerTransactionInfoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_recharge_pertransaction_info, null);
		FontManager.overrideFonts(v);
		aq = new AQuery(v);
		// All three buttons share one listener that switches on the view id.
		aq.id(R.id.btn_back).clicked(buttonClickListener);
		aq.id(R.id.btn_confirm).clicked(buttonClickListener);
		aq.id(R.id.btn_menu).clicked(buttonClickListener);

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

		// formatMoney combines the amount and currency read from the arguments for display.
		aq.id(R.id.tv_pertransaction_info_message2).text(UiUtils.formatMoney(quantity, currency));

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// An amount of 0 skips this screen: the provider fragment is switched in right away,
		// without waiting for confirm.
		if (quantity == 0) {

			goToCardCallFragment(quantity, currency, mode);
		}
	}

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int btnClicked = v.getId();
			if (btnClicked == R.id.btn_confirm) {
				goToCardCallFragment(quantity, currency, mode);
			} else if (btnClicked == R.id.btn_back) {
				goToBack();
			} else if (btnClicked == R.id.btn_menu) {
				goToMainMenu();
			}
		}
	};

	private void goToBack() {
		((FragmentsSwitcher) getActivity()).back();
	}

	private void goToMainMenu() {
		((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
	}

	/**
	 * The provider string is compared with four enum values in turn. A provider matching none of
	 * them leaves the screen unchanged, and a gateway that is not properly configured only shows
	 * error_system.
	 */
	private void goToCardCallFragment(int preloadAmount, String currency, Enums.PaymentMethodRegistrationMode mode) {
		if (C.paymentGatewayIsProperlyConfigured()) {
			if (C.PAYMENT_GATEWAY_CCPROVIDER.equals(Enums.CreditCardProvider.EKASHU.getValueAsString())) {
				Fragment mFragment = new CardCallFragment();
				// preloadAmount fills both amount parameters of every provider fragment.
				Bundle parameters = CardCallFragment.fillParameters(preloadAmount, preloadAmount, currency, mode);
				mFragment.setArguments(parameters);
				((FragmentsSwitcher) getActivity()).switchFragment(mFragment, false);
			} else if (C.PAYMENT_GATEWAY_CCPROVIDER.equals(Enums.CreditCardProvider.STRIPE.getValueAsString())) {
				StripeCallFragment mFragment = StripeCallFragment.getFragment(preloadAmount, preloadAmount, currency, mode);
				((FragmentsSwitcher) getActivity()).switchFragment(mFragment, false);
			} else if (C.PAYMENT_GATEWAY_CCPROVIDER.equals(Enums.CreditCardProvider.IECISA.getValueAsString())) {
				IecisaCallFragment mFragment = IecisaCallFragment.getFragment(preloadAmount, preloadAmount, currency, mode);
				((FragmentsSwitcher) getActivity()).switchFragment(mFragment, false);
			} else if (C.PAYMENT_GATEWAY_CCPROVIDER.equals(Enums.CreditCardProvider.BSREDSYS.getValueAsString())) {
				RedsysCallFragment mFragment = RedsysCallFragment.getFragment(preloadAmount, preloadAmount, currency, mode);
				((FragmentsSwitcher) getActivity()).switchFragment(mFragment, false);
			}
		} else {
			Toast.showToast(R.string.error_system);
		}
	}
}

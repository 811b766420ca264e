/*
 * Shows a progress animation while a card registration or card replacement request runs, then
 * moves to a success or error screen. onCreateView reads mode, provider and base quantity from the
 * arguments. After a one-second delay, startConfirmUserData picks a path by provider, then by
 * mode: NEW_USER goes to callCardChangeNewUser, and NEW_CARD or CARD_CHANGE go to callCardChange.
 * On an OK result, the stored payment method is remapped and saved, the balance is adjusted and
 * the success screen is shown. Any other result, or a failed call, opens the error screen. The
 * inherited retry flag decides whether onCreateView or onResume sends the request.
 */
package com.telvero.library.control;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.controlBase.RetryFragment;
import com.telvero.library.utils.FontManager;
import com.telvero.privatelib.api.ChangeCardResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.ModifyCCDataNewUserResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;

public class ChargeAuthorizedFragment extends RetryFragment
{
	private final String TAG = ChargeAuthorizedFragment.class.getSimpleName();
	private AQuery aq;
	/**
	 * Argument keys: getFragment writes these and onCreateView reads them back.
	 */
	private static final String PARAM_MODE         = "param_mode";
	private static final String PARAM_PROVIDER         = "param_provider";
	private static final String PARAM_QUANTITY_BASE = "param_quantity_base";
	/**
	 * Kept so that onResume can resend the same bundle, transaction entries included, on a retry.
	 */
	private Bundle args;
	/**
	 * Bundle.getInt returns 0 for a missing key, so this value is 0 rather than null whenever the
	 * arguments exist but lack the entry.
	 */
	private Integer quantity_base = null;

	private Enums.PaymentMethodRegistrationMode mode;
	private Enums.CreditCardProvider provider;
	private UserAccount userAccount;

	/**
	 * The caller's bundle is written into and becomes the arguments. Entries it already holds,
	 * such as the transaction ids read in callCardChange, are passed on to the API calls.
	 * quantity_base must be non-null, because putInt takes a primitive int.
	 */
	public static ChargeAuthorizedFragment getFragment(Bundle args, Integer quantity_base, Enums.PaymentMethodRegistrationMode mode, Enums.CreditCardProvider provider)
	{
		ChargeAuthorizedFragment result = new ChargeAuthorizedFragment();
		args.putInt(PARAM_MODE, mode.getValue());
		args.putInt(PARAM_PROVIDER, provider.getValue());
		args.putInt(PARAM_QUANTITY_BASE, quantity_base);
		result.setArguments(args);
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fr_charge_authorized, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);

		args = getArguments();

		if(args != null)
		{
			// When there are no arguments, mode stays null and the branch below only logs without
			// sending a request.
			mode = Enums.PaymentMethodRegistrationMode.fromInteger(args.getInt(PARAM_MODE));
			provider = Enums.CreditCardProvider.fromInteger(args.getInt(PARAM_PROVIDER));
			quantity_base = args.getInt(PARAM_QUANTITY_BASE);
		}


		if(mode == null)
		{
			Log.reportNonFatalException("Received unknown mode in ChargeAuthorizedFragment");
		}
		else
		{
			// Loaded once per view creation and used by both request methods.
			userAccount = UserAccountSaver.getInstance().getUserAccount();
			// On a retry the view is built again and onResume sends the request: only once.
			if(!retry)
			{
				startConfirmUserData(args);
			}
		}

		aq.id(R.id.progress_balance_update);
		// The drawable of the progress image must be an AnimationDrawable, or this cast throws.
		AnimationDrawable	progressAnimation = (AnimationDrawable) aq.getImageView().getDrawable();
		progressAnimation.start();

		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ChargeAuthorizedScreen.getName());

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Clear the flag before resending, so that a later resume does not send the request a
		// second time.
		if(retry)
		{
			retry = false;
			startConfirmUserData(args);
		}
	}

	private void startConfirmUserData(final Bundle args)
	{
		aq.id(R.id.progress_balance_update).visible();
		// The handler is created on the UI thread, so the request starts there one second later,
		// unless the activity is gone by then. A provider outside the four cases below sends
		// nothing and the progress stays visible.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (getActivity() == null) return;

				switch(provider)
				{
					case EKASHU:
						manageEkashu(args);
						break;
					case STRIPE:
						manageStripe(args);
						break;
					case IECISA:
						manageIecisa(args);
						break;
					case BSREDSYS:
						manageBsredsys(args);
						break;
				}

			}
		}, 1000);
	}

	/**
	 * manageEkashu and the three manage methods below all share one mapping: NEW_USER registers a
	 * card for a new user, and NEW_CARD or CARD_CHANGE replace the card. Any other mode sends
	 * nothing.
	 */
	private void manageEkashu(Bundle args) {

		switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
                callCardChange(args);
                break;
		}
	}

	private void manageStripe(Bundle args) {

        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
                callCardChange(args);
                break;
        }
	}

	private void manageIecisa(Bundle args) {

        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
                callCardChange(args);
                break;
        }
	}

	private void manageBsredsys(Bundle args) {

        switch (mode) {
            case NEW_USER:
                callCardChangeNewUser(args);
                break;
            case NEW_CARD:
            case CARD_CHANGE:
                callCardChange(args);
                break;
        }
	}


	/**
	 * Registration request that also sends the account's signup_guid. The response may carry a new
	 * balance, which is applied on success.
	 */
	private void callCardChangeNewUser(Bundle args) {
		IntegraApiClient apiClient = new IntegraApiClient(getActivity());
		apiClient.queryCardRegistrationWithTransactionParameters(
				args, quantity_base,
				userAccount, userAccount.signup_guid,
				provider,
				new IntegraApiClient.ApiCallback<ModifyCCDataNewUserResponse>()
				{
					@Override
					public void callback(ModifyCCDataNewUserResponse response)
					{
						UserInfo userInfo = UserModel.single().getUserInfo();
						UserInfo.UserData userData = userInfo.getUserData();
						// A missing UserData is replaced by an empty one, so the mapping and the
						// save below can still run.
						if(userData == null) userData = new UserInfo.UserData();

						// The stored payment method changes only once the server accepts the card.
						if (response.result == ResultCode.OK)
						{
							//Estaba en un tipo de pago "Pague por usar" actualizo su pasarela de pago:
							if (userData.paymentMethod == UserInfo.ePaymentMethod.PAYPERTRANSACTION_WITH_PAYMETHOD_CURRENTLY.getValue() ||
									userData.paymentMethod == UserInfo.ePaymentMethod.PAYPERTRANSACTION_NEW_USER_WITHOUT_PAYMETHOD_CURRENTLY.getValue() ||
									userData.paymentMethod == UserInfo.ePaymentMethod.PAYPERTRANSACTION_WITHOUT_PAYMETHOD_CURRENTLY.getValue())
							{
								// Any of the three pay-per-transaction states becomes the "with
								// payment method" state. For example,
								// PAYPERTRANSACTION_WITHOUT_PAYMETHOD_CURRENTLY becomes
								// PAYPERTRANSACTION_WITH_PAYMETHOD_CURRENTLY.
								userData.paymentMethod = UserInfo.ePaymentMethod.PAYPERTRANSACTION_WITH_PAYMETHOD_CURRENTLY.getValue();

								//Estaba en un tipo de pago "Prepago" actualizo su pasarela de pago:
							}
							else if (userData.paymentMethod == UserInfo.ePaymentMethod.PREPAY_WITHOUT_PAYMETHOD_CURRENTLY.getValue() ||
									userData.paymentMethod == UserInfo.ePaymentMethod.PREPAY_NEW_USER_WITHOUT_PAYMETHOD_CURRENTLY.getValue() ||
									userData.paymentMethod == UserInfo.ePaymentMethod.PAYMENT_METHOD_CARD_RECURRENT.getValue())
							{
								// The prepay states, and the recurrent state itself, all become
								// PAYMENT_METHOD_CARD_RECURRENT. A value matching neither group is
								// left as it was but is still saved.
								userData.paymentMethod = UserInfo.ePaymentMethod.PAYMENT_METHOD_CARD_RECURRENT.getValue();

							}

							userInfo.setUserData(userData);

							UserModel.single().saveUserInfo(userInfo);
						}

						// The progress is hidden on both outcomes before the fragment is replaced.
						aq.id(R.id.progress_balance_update).invisible();
						if (response.result == ResultCode.OK)
						{
							// The server-reported balance is applied to the user model before
							// navigating.
							UserModel.single().adjustBalance(response.newbal);

							// An empty number is passed here, since for NEW_USER the success
							// screen ignores it.
							switchToSuccessScreen("");
						} else {
							goToErrorScreen();
						}
					}

					@Override
					public void error()
					{
						aq.id(R.id.progress_balance_update).invisible();
						goToErrorScreen();
					}
				}
		);
	}

	/**
	 * Replacement request for an existing card. Unlike registration, an OK result also stores the
	 * card number returned by the server.
	 */
	private void callCardChange(final Bundle args) {
		IntegraApiClient apiClient = new IntegraApiClient(getActivity());
		apiClient.queryCardReplacementWithTransactionParameters(
				args, quantity_base, userAccount, provider,
				new IntegraApiClient.ApiCallback<ChangeCardResponse>()
				{
					@Override
					public void callback(ChangeCardResponse response)
					{
						UserInfo userInfo = UserModel.single().getUserInfo();
						UserInfo.UserData userData = userInfo.getUserData();
						// The stored payment method and card change only once the server accepts the card.
						if (response.result == ResultCode.OK)
						{
							//Estaba en un tipo de pago "Pague por usar" actualizo su pasarela de pago:
							if(userData.paymentMethod == UserInfo.ePaymentMethod.PAYPERTRANSACTION_WITH_PAYMETHOD_CURRENTLY.getValue() ||
							   userData.paymentMethod == UserInfo.ePaymentMethod.PAYPERTRANSACTION_NEW_USER_WITHOUT_PAYMETHOD_CURRENTLY.getValue() ||
							   userData.paymentMethod == UserInfo.ePaymentMethod.PAYPERTRANSACTION_WITHOUT_PAYMETHOD_CURRENTLY.getValue())
							{
								userData.paymentMethod = UserInfo.ePaymentMethod.PAYPERTRANSACTION_WITH_PAYMETHOD_CURRENTLY.getValue();

								//Estaba en un tipo de pago "Prepago" actualizo su pasarela de pago:
							} else if (userData.paymentMethod == UserInfo.ePaymentMethod.PREPAY_WITHOUT_PAYMETHOD_CURRENTLY.getValue() ||
									   userData.paymentMethod == UserInfo.ePaymentMethod.PREPAY_NEW_USER_WITHOUT_PAYMETHOD_CURRENTLY.getValue() ||
									   userData.paymentMethod == UserInfo.ePaymentMethod.PAYMENT_METHOD_CARD_RECURRENT.getValue())
							{
								userData.paymentMethod = UserInfo.ePaymentMethod.PAYMENT_METHOD_CARD_RECURRENT.getValue();
							}

							// The stored PAN is overwritten with the response's masked number.
							userData.creditCardPAN = response.maskedCardNumber;
							userInfo.setUserData(userData);

							UserModel.single().saveUserInfo(userInfo);
						}

						aq.id(R.id.progress_balance_update).invisible();
						if (response.result == ResultCode.OK)
						{
							UserModel.single().adjustBalance(response.newbal);
							// The receipt screen receives the number exactly as the server
							// returned it.
							switchToSuccessScreen(response.maskedCardNumber);
						} else {

							// For this result code, the Stripe transaction id is logged if
							// present; otherwise the eKashu id is logged, which may itself be
							// null.
							if(response.result == ResultCode.ERROR_GETTING_TRANSACTION_PARAMETERS){
								Log.reportNonFatalException("TRANSACTION ID ERROR: " + (args.getString("stripe_transaction_id") != null? args.getString("stripe_transaction_id") : args.getString("ekashu_transaction_id")));
							}

							goToErrorScreen();
						}
					}

					@Override
					public void error()
					{
						aq.id(R.id.progress_balance_update).invisible();
						goToErrorScreen();
					}
				}
		);
	}

	/**
	 * maskedCardNumber is the full masked card number and is passed unchanged to the receipt.
	 */
	private void switchToSuccessScreen(String maskedCardNumber)
	{
		// NEW_USER leads to the account-created screen, and NEW_CARD or CARD_CHANGE lead to the
		// replacement receipt. Any other mode leaves the current screen as it is.
		if(mode == Enums.PaymentMethodRegistrationMode.NEW_USER)
		{
			((FragmentsSwitcher) getActivity()).switchFragment(new AccountCreatedFragment(), false);
		}
		else if(mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE || mode == Enums.PaymentMethodRegistrationMode.NEW_CARD)
		{
			((FragmentsSwitcher) getActivity()).switchFragment(CardReplacementReceiptFragment.getFragment(maskedCardNumber), false);
		}
	}

	/**
	 * The error screen gets the mode so its continue button can choose where to go. The host
	 * activity must implement FragmentsSwitcher.
	 */
	private void goToErrorScreen()
	{
		ConfirmUserBalanceErrorFragment f = ConfirmUserBalanceErrorFragment.getInstance(mode);
		((FragmentsSwitcher) getActivity()).switchFragment(f);
	}
}

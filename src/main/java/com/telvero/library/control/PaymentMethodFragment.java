/*
 * Lets the user choose how to pay: by bank card or "do it later". It has three modes: NEW_USER,
 * NEW_CARD and CARD_CHANGE. configureButtonState shows each button only if the shared payment
 * options enable it for the current subscription method. Choosing a card stores the method, fills
 * any missing account fields from the user info and saved login, saves the account and calls
 * QuickBasicUserInformationFragment.callGetUserAmountCurrency. A fragment built with a preset
 * method skips the choice and runs that step right away while its view is created.
 */
package com.telvero.library.control;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.privatelib.api.GetSubPayOptionsResponse;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;

import java.util.List;

public class PaymentMethodFragment extends Fragment
{
	private static final String TAG = "PaymentMethodFragment";
	private AQuery aq;
	private Enums.PaymentMethodRegistrationMode mode;
	/**
	 * -1 means no method has been chosen. Any other value is used as the method id.
	 */
	private int paymentMethod;

    /**
     * Defaults to NEW_USER mode, with no method chosen yet (-1).
     */
    public PaymentMethodFragment() {
        this.mode = Enums.PaymentMethodRegistrationMode.NEW_USER;
        this.paymentMethod = -1;
    }

	public PaymentMethodFragment(Enums.PaymentMethodRegistrationMode mode) {
		this.mode = mode;
		paymentMethod = -1;
	}

	/**
	 * Used when the method is already known, so the screen moves on immediately.
	 */
	public PaymentMethodFragment(Enums.PaymentMethodRegistrationMode mode, int payMethod) {
		this.mode = mode;
		this.paymentMethod = payMethod;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fr_payment_method, null);
		FontManager.overrideFonts(fragmentView);
		aq = new AQuery(fragmentView);
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_paymeth_bank_card).clicked(onClickListener);
		aq.id(R.id.btn_paymeth_do_it_later).clicked(onClickListener);
		configureButtonState();
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PaymentMethod.getName());
		// With a preset method, configureButtonState leaves both buttons gone. The next step is
		// then started from inside onCreateView.
		if (paymentMethod != -1){
			goToNextFragmentWithPaymentMethod(paymentMethod);
		}

		// In NEW_USER mode the account-created panel replaces the navigation bar, unless
		// subscription-type selection is enabled. Every other mode shows the navigation bar.
		if (mode == Enums.PaymentMethodRegistrationMode.NEW_USER) {
			if (IntegraApp.IsSubTypeSelEnabled()){
				aq.id(R.id.linear_layout_account_created).gone();
				aq.id(R.id.linear_layout_navigation_bar).visible();
			} else {
				aq.id(R.id.linear_layout_account_created).visible();
				aq.id(R.id.linear_layout_navigation_bar).gone();
			}
		} else {
			aq.id(R.id.linear_layout_account_created).gone();
			aq.id(R.id.linear_layout_navigation_bar).visible();
		}


		return fragmentView;
	}

	private void configureButtonState() {
		// The options are read from com.telvero.library.utils.IntegraApp. This is not the utilslib
		// IntegraApp imported above.
		GetSubPayOptionsResponse.PaymentMethod paymentMethod = com.telvero.library.utils.IntegraApp.paymentMethod;
		
		// Default state of payment btns is Gone.
		
		boolean isCreditCardBtnEnable = false;
		boolean isDoItLaterBtnEnable = false;
		
		// The enablement checks below run only when no method is preset.
		if (this.paymentMethod == -1) {

			if (paymentMethod != null) {
				List<GetSubPayOptionsResponse.PaymentMethodSt> paymentMethodStList = paymentMethod.paymentMethodStList;
				if (paymentMethodStList != null) {
					for (GetSubPayOptionsResponse.PaymentMethodSt subscriptionPaymentMethod : paymentMethodStList) {
						
						// Only entries whose id matches the current subscription method count.
						// Items with other ids are ignored. For example, if CreditCard is enabled
						// and Skipped is disabled, only the card button is shown.
						if ( subscriptionPaymentMethod.id == IntegraApp.getSubscriptionMethod() ) {
							
							for (GetSubPayOptionsResponse.PaymentMethodItem payMethodItem : subscriptionPaymentMethod.paymentMethodList ) {
								
								if (payMethodItem.id == Enums.ePaymentMethod.CreditCard.getValue()) {
									isCreditCardBtnEnable = payMethodItem.isEnabled(); 
								}else if (payMethodItem.id == Enums.ePaymentMethod.Skipped.getValue()) {
									isDoItLaterBtnEnable = payMethodItem.isEnabled();
								}
							}
						}
					}
				}
			}

		}
		if (isCreditCardBtnEnable) {
			aq.id(R.id.btn_paymeth_bank_card).visible();
		}else {
			aq.id(R.id.btn_paymeth_bank_card).gone();
		}
		
		if (isDoItLaterBtnEnable) {
			aq.id(R.id.btn_paymeth_do_it_later).visible();
		}else {
			aq.id(R.id.btn_paymeth_do_it_later).gone();
		}
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				((FragmentsSwitcher) getActivity()).back();
			} else if (id == R.id.btn_paymeth_bank_card) {
				// Devices older than KitKat are sent to the security issue screen
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					goToOsSecurityIssue();
				} else {
                    goToNextFragmentWithPaymentMethod(Enums.ePaymentMethod.CreditCard.getValue());
                }
			} else if (id == R.id.btn_paymeth_do_it_later) {
				// NEW_CARD falls through to CARD_CHANGE, so both return to the main menu marker.
				// NEW_USER finishes account creation. Any other mode does nothing.
				switch (mode) {
                case NEW_USER: {
                    goToFinish();
                };break;
                case NEW_CARD: ;
                case CARD_CHANGE: {
                    goToRechargeMenu();
                };break;
                default:
                    break;
                }
			}
		}
	};

	private void goToOsSecurityIssue(){
		// The fragment is looked up by class name. If the lookup returns null, the click has no
		// effect.
		Fragment fragment = ClassUtils.getFragmentWithClassName("OsSecurityIssueFragment");
		if (fragment != null){
			((FragmentsSwitcher)getActivity()).switchFragment(fragment);
		}
	}

	private void goToFinish(){
		((FragmentsSwitcher) getActivity()).switchFragment(new AccountCreatedFragment());
	}

	private void goToRechargeMenu() {
		((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
	}

	private void goToNextFragmentWithPaymentMethod(int paymentMethod) {
		// The stored value is read back immediately, so the account gets whatever IntegraApp now
		// holds.
		IntegraApp.setPaymentMethod(paymentMethod);
		UserAccount userAccount = UserAccountSaver.getInstance().getUserAccount();
		userAccount.paymeth = IntegraApp.getPaymentMethod();
		Integer countryCode = userAccount.country;
		// A null country is taken to mean the account has not been filled yet. In that case
		// contact data, login and plate are copied in.
		if (countryCode == null){
			UserInfo.UserData  userData = UserModel.single().getUserInfo().getUserData();
			UserLoginInformationSaver userLoginSaver = UserLoginInformationSaver.getInstance();
			String licensePlate = "";
			// If userData is null, the country stays null, the cell number is left unchanged and
			// the plate is empty.
			if (userData != null) {

				if (userData.userLicensePlates != null) {
					if (userData.userLicensePlates.licensePlates != null
							&& userData.userLicensePlates.licensePlates.size() > 0) {
						// Only the first registered plate is used. With no plates, the plate stays
						// "".
						licensePlate = userData.userLicensePlates.licensePlates.get(0);
					}
				}
				countryCode =  userData.userPhoneCountryCode;
				userAccount.cellNumber = userData.userPhone;
			}
			userAccount.country = countryCode;
			userAccount.email = userLoginSaver.getCurrentUserLogin();
			userAccount.password = userLoginSaver.getCurrentUserPass();
			userAccount.licensePlate = licensePlate;
		}
		// The account is saved first. Then the currency request is made with countryCode, which
		// can still be null here.
		UserAccountSaver.getInstance().saveUserAccount(userAccount);
		QuickBasicUserInformationFragment.callGetUserAmountCurrency(IntegraApp.getSubscriptionMethod(), countryCode, null, getActivity(), userAccount, mode);
	}
}

/*
 * Builds the account settings menu and routes its taps to sub-screens, and exposes static helpers
 * that start adding or replacing a credit card. onCreateView hides the add-card and modify-card
 * entries based on configuration flags and on whether the cached user data shows a payment method.
 * Both card helpers first rewrite the stored UserAccount through configureUserAccount. They then
 * read the cached UserInfo from the UserModel singleton to pick the next screen. Every navigation
 * casts the hosting activity to FragmentsSwitcher, so the fragment works only inside an activity
 * that implements it.
 */
package com.telvero.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;

public class UserSettingsMyAccountFragment extends Fragment {

    private AQuery aq;
    private static final String TAG = "UserSettingsMyAccountFragment";

    /**
     * Back and menu are handled here. Any other view id goes to jumpOnFragment, which ignores ids
     * it does not know.
     */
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

    /**
     * Only opens the per-transaction explanation, in card-change mode. For users on any other
     * subscription type, or with no cached user info or data, it just updates the stored account
     * and does nothing else.
     */
    public static void goToCardReplacement(Activity context) {
        configureUserAccount();
        UserInfo userInfo = UserModel.single().getUserInfo();
        if (userInfo != null) {
            UserInfo.UserData userData = userInfo.getUserData();
            if (userData != null) {

                if (userData.isPerTransactionSuscription()) {
                    goToTransactionSubscription(Enums.PaymentMethodRegistrationMode.CARD_CHANGE, context);

                }
            }
        }
    }

    /**
     * Chooses among three paths, each started in NEW_CARD mode. Users with no payment method set
     * go to the subscription type choice, and per-transaction users go to the per-transaction
     * explanation. All others go to the currency lookup with the account's subscription type.
     */
    public static void goToAddCreditCard(Activity activity) {
        UserAccount userAccount = configureUserAccount();
        UserInfo userInfo = UserModel.single().getUserInfo();
        if (userInfo != null) {
            UserInfo.UserData userData = userInfo.getUserData();
            if (userData != null) {

                // The stored account's country wins over the phone country code. For example, a
                // null country and a phone country code of 34 passes 34.
                Integer countryCode = userAccount.country != null ? userAccount.country : userData.userPhoneCountryCode;

                Enums.PaymentMethodRegistrationMode paymentMethodRegistrationMode = Enums.PaymentMethodRegistrationMode.NEW_CARD;

                if (userData.isPayMethodNotSet()) {
                    SubscriptionTypeFragment fragment = new SubscriptionTypeFragment(paymentMethodRegistrationMode);
                    ((FragmentsSwitcher) activity).switchFragment(fragment);
                } else {
                    if (userData.isPerTransactionSuscription()) {
                        goToTransactionSubscription(paymentMethodRegistrationMode, activity);

                    } else {
                        QuickBasicUserInformationFragment.callGetUserAmountCurrency(userAccount.subscriptionType
                                , countryCode, null, activity, userAccount, paymentMethodRegistrationMode);

                    }
                }

            }
        }
    }

    /**
     * Returns true when the cached user data has a payment method, and also copies the user's
     * subscription type into IntegraApp, where configureUserAccount later reads it. With no cached
     * info or data it returns false and leaves IntegraApp unchanged.
     */
    public static boolean userHasPaymentMethod() {
        boolean result = false;
        UserInfo userInfo = UserModel.single().getUserInfo();
        if (userInfo != null) {
            UserInfo.UserData userData = userInfo.getUserData();
            if (userData != null) {
                result = !userData.userWithoutPaymentMethod();
                IntegraApp.setSubscriptionMethod(userData.getSuscriptionType());
            }
        }
        return result;
    }

    public static boolean userCanAddNewCreditCard() {
        // This needs no payment method and userCanModifyCreditCard needs one, so the add and
        // modify entries are never both visible for the same cached user data.
        return AppConfigurationManager.getInstance().getConfiguration().isAddNewCardEnabled() && !userHasPaymentMethod();
    }

    public static boolean userCanModifyCreditCard() {
        return AppConfigurationManager.getInstance().getConfiguration().isCardModificationEnabled() && userHasPaymentMethod();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fr_my_account, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);
        aq.id(R.id.menu_account_info).clicked(onClickListener);
        aq.id(R.id.menu_settings_modify_credit_card).clicked(onClickListener);

        aq.id(R.id.menu_add_credit_card).clicked(onClickListener);
        aq.id(R.id.menu_remove_account).clicked(onClickListener);
        aq.id(R.id.menu_parking_end_alarm).clicked(onClickListener);

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);

        // These checks run userHasPaymentMethod, so the subscription type in IntegraApp is
        // refreshed before any card helper is tapped from this menu.
        if (!userCanAddNewCreditCard()) {
            aq.id(R.id.menu_add_credit_card).gone();
        }

        if (!userCanModifyCreditCard()) {
            aq.id(R.id.menu_settings_modify_credit_card).gone();
        }

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserSettingsMyAccount.getName());

        return view;
    }

    private void jumpOnFragment(int id) {
        if (id == R.id.menu_account_info) {
            ((FragmentsSwitcher) getActivity()).switchFragment(new UserSettingsMyAccountInfoFragment());

        } else if (id == R.id.menu_settings_modify_credit_card) {
            goToCardReplacement(getActivity());

        } else if (id == R.id.menu_add_credit_card) {
            goToAddCreditCard(getActivity());

        } else if (id == R.id.menu_remove_account) {

            goToRemoveUserAccount();

        } else if (id == R.id.menu_parking_end_alarm) {
            goToParkingEndAlarm();
        }
    }

    private void goToParkingEndAlarm() {
        ((FragmentsSwitcher) getActivity()).switchFragment(new UserSettingsParkingEndAlarmFragment());
    }

    private Integer getQRActivityActionCode() {
        return 2;
    }

    private String getQRActivityScannedCode() {
        return "extra_scanned_data";
    }


    private void goToRemoveUserAccount() {
        ((FragmentsSwitcher) getActivity()).switchFragment(new DeleteUserAccountFragment());
    }


    /**
     * Uses the configured per-transaction default value and the user's currency. With no cached
     * user info, nothing is opened.
     */
    private static void goToTransactionSubscription(Enums.PaymentMethodRegistrationMode paymentMethodRegistrationMode, Activity context) {
        UserInfo userInfo = UserModel.single().getUserInfo();
        if (userInfo != null) {
            int rechDefValuePayByTransaction = AppConfigurationManager.getInstance().getConfiguration().rechDefValuePayByTransaction;
            String currencyCode = userInfo.getCurrency();
            QuickBasicUserInformationFragment.goToPerTransactionExplanation(rechDefValuePayByTransaction, currencyCode,
                    context, paymentMethodRegistrationMode);
        }
    }

    /**
     * Forces the payment method in IntegraApp to credit card and copies it, with the current email
     * and subscription type, into the stored account. The account is saved before it is returned.
     */
    private static UserAccount configureUserAccount() {
        UserAccount userAccount = UserAccountSaver.getInstance().getUserAccount();
        IntegraApp.setPaymentMethod(Enums.ePaymentMethod.CreditCard.getValue());
        userAccount.paymeth = IntegraApp.getPaymentMethod();
        userAccount.email = UserAccountSaver.getCurrentUserEmail();
        userAccount.subscriptionType = IntegraApp.getSubscriptionMethod();
        UserAccountSaver.getInstance().saveUserAccount(userAccount);
        return userAccount;
    }
}

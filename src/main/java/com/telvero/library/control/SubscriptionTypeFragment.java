/*
 * Lets the user pick a prepayment or per-transaction subscription and routes to the next step of
 * payment method registration. Each button is shown only when the subscription options held by the
 * library's IntegraApp mark that type as enabled. Either choice first stores the type in
 * IntegraApp and in the saved user account. Prepayment then goes to payment method selection or
 * straight to the amount and currency query; per-transaction goes to the minimum-amount info
 * screen. The mode, kept in the fragment arguments, decides whether the account-created banner or
 * the navigation bar is shown.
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
import com.telvero.privatelib.api.GetSubPayOptionsResponse;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;

import java.util.List;

public class SubscriptionTypeFragment extends Fragment {

    private final static String TAG = "SubscriptionTypeFragment";
    private static final String ARG_MODE = "mode";

    private AQuery aq;
    private Enums.PaymentMethodRegistrationMode mode;

    public SubscriptionTypeFragment(Enums.PaymentMethodRegistrationMode mode) {
        this.mode = mode;
        // Kept in the arguments, which come back when the framework recreates the fragment.
        Bundle args = new Bundle();
        args.putSerializable(ARG_MODE, mode);
        setArguments(args);
    }

    /**
     * Used when the framework recreates the fragment; onCreateView takes the mode from the
     * arguments the other constructor set.
     */
    public SubscriptionTypeFragment() {
        // Only a default. onCreateView replaces it with the mode from the arguments whenever
        // arguments are present, so NEW_USER remains only when there are none.
        this.mode = Enums.PaymentMethodRegistrationMode.NEW_USER;
    }

    /**
     * Stores the chosen subscription type and moves on to the payment method selection
     * or to the amount/currency query.
     */
    public static void goToNextFragmentWithSubscription(int subscriptionType, Activity activity, Enums.PaymentMethodRegistrationMode mode) {

        IntegraApp.setSubscriptionMethod(subscriptionType);

        UserAccount uacc = UserAccountSaver.getInstance().getUserAccount();

        // The account reads the type back from IntegraApp rather than from the parameter, so the
        // global setting and the saved account hold the same value.
        uacc.subscriptionType = IntegraApp.getSubscriptionMethod();
        UserAccountSaver.getInstance().saveUserAccount(uacc);

        // The country is used only by the amount/currency query. When the account has none, the
        // phone country code from the user info is used instead.
        Integer country = uacc.country;

        if (country == null){
            country = Integer.valueOf(UserModel.single().getUserInfo().getUserData().userPhoneCountryCode);
        }

        // When payment method selection is on, the country computed above is not used. Otherwise
        // the query is called with null as its third argument.
        if (IntegraApp.IsPayMethSelEnabled()) {

            PaymentMethodFragment nextFragment = new PaymentMethodFragment(mode);
            ((FragmentsSwitcher) activity).switchFragment(nextFragment);

        } else {

            QuickBasicUserInformationFragment.callGetUserAmountCurrency(uacc.subscriptionType, country,null, activity, uacc, mode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fr_subscription_type, null);
        if (getArguments() != null) {
            // Overrides the constructor's value, so a recreated fragment keeps the mode it was
            // first built with.
            mode = (Enums.PaymentMethodRegistrationMode) getArguments().getSerializable(ARG_MODE);
        }

        FontManager.overrideFonts(v);

        aq = new AQuery(v);

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_prepayment).clicked(onClickListener);
        aq.id(R.id.btn_pertransaction).clicked(onClickListener);

        configureButtonState();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.SubscriptionType.getName());

        // NEW_USER shows the account-created layout and hides the navigation bar; every other mode
        // does the reverse.
        if (mode == Enums.PaymentMethodRegistrationMode.NEW_USER) {

            aq.id(R.id.linear_layout_navigation_bar).gone();
            aq.id(R.id.linear_layout_account_created).visible();

        } else {

            aq.id(R.id.linear_layout_navigation_bar).visible();
            aq.id(R.id.linear_layout_account_created).gone();
        }

        return v;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int id = v.getId();

            if (id == R.id.btn_back) {

                ((FragmentsSwitcher) getActivity()).back();

            } else if (id == R.id.btn_prepayment) {

                // Prepayment goes through the public static helper and per-transaction through the
                // private method below; both save the subscription type before navigating.
                goToNextFragmentWithSubscription(Enums.eSubscriptionType.Prepayment.getValue(), getActivity(), mode);

            } else if (id == R.id.btn_pertransaction) {

                goToNextFragmentForPerTransactionSubscription(Enums.eSubscriptionType.Pertransaction.getValue());
            }
        }
    };

    private void configureButtonState() {

        // Read from the IntegraApp in the library's utils package, not from the utilslib
        // IntegraApp imported at the top.
        GetSubPayOptionsResponse.SubscriptionType subscriptionType = com.telvero.library.utils.IntegraApp.subscriptionType;

        boolean isPrepaymentEnabled = false;
        boolean isPerTransactionPaymentEnabled = false;

        // If the options or their list are null, both flags stay false and both buttons are
        // hidden. If an id is listed twice, its last entry wins, and unknown ids are ignored.
        if (subscriptionType != null) {

            List<GetSubPayOptionsResponse.SubscriptionTypeSt> list = subscriptionType.subscriptionTypeStList;

            if (list != null) {

                for (GetSubPayOptionsResponse.SubscriptionTypeSt subscriptionTypeSt : list) {

                    int id = subscriptionTypeSt.id;

                    if (id == Enums.eSubscriptionType.Prepayment.getValue()) {

                        isPrepaymentEnabled = subscriptionTypeSt.isEnabled();

                        continue;
                    }

                    if (id == Enums.eSubscriptionType.Pertransaction.getValue()) {

                        isPerTransactionPaymentEnabled = subscriptionTypeSt.isEnabled();

                        continue;
                    }
                }
            }
        }

        if (isPrepaymentEnabled) {

            aq.id(R.id.btn_prepayment).visible();

        } else {

            aq.id(R.id.btn_prepayment).gone();
        }

        if (isPerTransactionPaymentEnabled) {

            aq.id(R.id.btn_pertransaction).visible();

        } else {

            aq.id(R.id.btn_pertransaction).gone();
        }
    }

    private void goToNextFragmentForPerTransactionSubscription(int subscriptionType) {

        IntegraApp.setSubscriptionMethod(subscriptionType);

        UserAccount uacc = UserAccountSaver.getInstance().getUserAccount();

        uacc.subscriptionType = IntegraApp.getSubscriptionMethod();
        UserAccountSaver.getInstance().saveUserAccount(uacc);

        // The minimum charge amount and currency come from IntegraApp; fillParameters bundles them
        // with the mode for the info screen.
        Bundle args = RechargePerTransactionInfoMinimumAmountFragment.fillParameters(IntegraApp.getPerTransactionMinimumChargeAmount(), IntegraApp.getPerTransactionMinimumChargeCurrency(), mode);

        Fragment nextFragment = new RechargePerTransactionInfoMinimumAmountFragment();
        nextFragment.setArguments(args);

        ((FragmentsSwitcher) getActivity()).switchFragment(nextFragment);
    }
}

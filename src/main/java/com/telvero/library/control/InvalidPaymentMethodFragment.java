/*
 * Screen telling the user that their payment method is invalid, with a single button that starts a
 * card change. goToChangeCard sets the stored account's payment method to credit card, refreshes
 * its subscription type from the user model and saves it. It then asks
 * QuickBasicUserInformationFragment for the amount and currency in CARD_CHANGE mode.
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
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;

public class InvalidPaymentMethodFragment extends Fragment {

    private AQuery aq;
    private UserAccount userAccount;

    private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if( id == R.id.btn_continue ){
                goToChangeCard();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate( R.layout.fr_invalid_payment_method, null);

        FontManager.overrideFonts(v);

        aq = new AQuery(v);
        userAccount = UserAccountSaver.getInstance().getUserAccount();

        aq.id(R.id.btn_continue).clicked(bottomButtonsListener);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.InvalidPaymentMethod.getName());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.NewUserSuccessScreen.getName());
    }

    private void goToChangeCard(){
        // Reads the account again from the saver rather than using the field filled in
        // onCreateView.
        UserAccount userAccount = UserAccountSaver.getInstance().getUserAccount();
        IntegraApp.setPaymentMethod(Enums.ePaymentMethod.CreditCard.getValue());
        // Set from the global value just written, so the account and IntegraApp hold the same
        // payment method.
        userAccount.paymeth = IntegraApp.getPaymentMethod();
        userAccount.subscriptionType = UserModel.single().getUserInfo().getUserData().getSuscriptionType();
        UserAccountSaver.getInstance().saveUserAccount(userAccount);
        Integer userCountry = userAccount.country;
        // An account without a country falls back to the phone country code in the user data.
        if(userCountry == null){
            userCountry = Integer.valueOf(UserModel.single().getUserInfo().getUserData().userPhoneCountryCode);
        }
        QuickBasicUserInformationFragment.callGetUserAmountCurrency(userAccount.subscriptionType,
                userCountry, null, getActivity(), userAccount, Enums.PaymentMethodRegistrationMode.CARD_CHANGE);
    }
}

/*
 * Runs the new-user sign-up form that collects email, password and mobile number, prefilled from
 * the saved account. When the view is created, a background thread fetches subscription and
 * payment options. A successful answer stores the options and terms links, sets payOptionsLoaded
 * and shows the clickable terms text; until then the continue button does nothing. On continue,
 * the fields are validated, the account is saved and sent to the server with confirmUserFullData,
 * and the reply picks the next screen. Static helpers fetch the charge amount for a subscription
 * type and route to an explanation screen or to the screen of the configured card provider.
 */
package com.telvero.library.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.ConfirmUserQuickDataResponse;
import com.telvero.privatelib.api.GetSubPayOptionsResponse;
import com.telvero.privatelib.api.GetUserAmountCurrencyResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.C;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;

import java.util.regex.Pattern;

/**
 * Shared state lives in the saved account from UserAccountSaver and in the app-wide settings. Most
 * steps re-read and re-save that account rather than relying only on the userAccount field.
 */
public class QuickBasicUserInformationFragment extends Fragment {

    public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-.]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * This is checked against the confirm-password field only after both password fields are known
     * to be equal, so it bounds both.
     */
    public static final int MIN_PASSWORD_LENGTH = 5;
    private AQuery aq;
    private UserAccount userAccount;
    /**
     * Set only by the options callback after an OK result; until then bottomButtonsListener
     * ignores continue.
     */
    private boolean payOptionsLoaded = false;

    /**
     * Both links are copied from the account in initTermsText and read by the clickable spans when
     * tapped.
     */
    private String legalTermsUrl;
    private String conditionsOfUseUrl;

    /**
     * One listener serves both bottom buttons and tells them apart by view id.
     */
    private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).backWithoutFinish();
            } else if (id == R.id.btn_continue) {
                // If the options fetch failed or returned a non-OK result, this stays false and
                // continue has no effect on this screen.
                if ( payOptionsLoaded ) {
                    checkUserData();
                }
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent, so the root has no container layout params.
        View view = inflater.inflate(R.layout.fr_user_new, null);
        ((HomeActivity) getActivity()).setBottomBarVisibility(View.GONE);

        // Applies the font override to the inflated tree; it is applied again further down, after
        // listeners and filters are attached.
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        // Needs aq to exist because it writes into the fields. It also sets userAccount and its
        // country, which the background fetch below reads.
        initUserAcc();

        // Tapping the background hides the soft keyboard and clears focus. Returning true consumes
        // the touch.
        aq.id(R.id.full_layout).getView().setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
                return true;
            }
        });
        aq.id(R.id.btn_back).clicked(bottomButtonsListener);
        aq.id(R.id.btn_continue).clicked(bottomButtonsListener);

        // Input caps: 254 characters for both email fields, 30 for both passwords and 15 for the
        // phone number.
        UiUtils.addLengthFilter(aq.id(R.id.et_email).getEditText(), 254);
        UiUtils.addLengthFilter(aq.id(R.id.et_confirm_email).getEditText(), 254);
        UiUtils.addLengthFilter(aq.id(R.id.et_password).getEditText(), 30);
        UiUtils.addLengthFilter(aq.id(R.id.et_confirm_password).getEditText(), 30);
        UiUtils.addLengthFilter(aq.id(R.id.et_mobile_phone).getEditText(), 15);

        // Leaving the confirm-email field runs the email check, so a format or mismatch error
        // appears before continue is pressed.
        aq.id(R.id.et_confirm_email).getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkUserEmail();
                }
            }
        });
        // Leaving the confirm-password field runs the match and minimum-length check the same way.
        aq.id(R.id.et_confirm_password).getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkPassword();
                }
            }
        });

        FontManager.overrideFonts(view);


        // Hidden until the options reply brings the terms links; initTermsText makes it visible.
        aq.id(R.id.legal_terms_info).invisible();


        // The request is started from a new thread. getActivity() is evaluated on that thread when
        // it runs, and the country is the one initUserAcc just set.
        new Thread(new Runnable() {
            public void run() {
                getSubPayOptions(getActivity(), userAccount, userAccount.country);
            }
        } ).start();

        // Reports this screen to analytics each time the view is created.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.QuickBasicUserInformationFragment.getName());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds "by_clicking + legal_terms + and + conditions_of_use" with a clickable span over each
     * link text. Each span starts at the builder length before its text is appended. For example,
     * a 12-character prefix and an 11-character link text give a span from 12 to 23.
     */
    private void initTermsText() {
        legalTermsUrl = userAccount.legalTermsUrl;
        conditionsOfUseUrl = userAccount.conditionsOfUseUrl;

        aq.id(R.id.legal_terms_info).visible();
        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        TextView text = aq.id(R.id.legal_terms_info).getTextView();

        //arrange strings in proper way and make them clickable
        text.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.by_clicking));

        int start = ssb.length();

        String termsLegalString = getString(R.string.legal_terms);
        ssb.append(termsLegalString);

        // Flag 0 is passed for the span mode.
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // A null or empty link shows the failure alert instead of opening the web view.
                if (TextUtils.isEmpty(legalTermsUrl)) {
                    alertUrlIsInvalid();
                } else {
                    ((FragmentsSwitcher) getActivity()).switchFragment(new WebViewFragment(legalTermsUrl, WebViewFragment.WebViewScreenName.LEGAL_TERMS));
                }
            }
        }, start, start + termsLegalString.length(), 0);

        ssb.append(getString(R.string.and));

        start = ssb.length();

        String conditionsOfUse = getString(R.string.conditions_of_use);
        // Appends a fresh getString of the same resource, so its length equals conditionsOfUse and
        // the span end below lines up.
        ssb.append(getString(R.string.conditions_of_use));

        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (TextUtils.isEmpty(conditionsOfUseUrl)) {
                    alertUrlIsInvalid();
                } else {
                    ((FragmentsSwitcher) getActivity()).switchFragment(new WebViewFragment(conditionsOfUseUrl, WebViewFragment.WebViewScreenName.CONDITIONS_OF_USE));
                }
            }
        }, start, start + conditionsOfUse.length(), 0);

        // The spanned text is set only after both spans are attached.
        aq.id(R.id.legal_terms_info).text(ssb);
    }

    /**
     * Shows a message-only dialog whose single button just dismisses it.
     */
    private void alertUrlIsInvalid (){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.legal_terms_browser_fail)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }





    /**
     * Loads the saved account and replaces its country with the app default for new users. It then
     * copies email into both email fields, password into both password fields, and the cell number
     * into the phone field.
     */
    private void initUserAcc() {
        userAccount = UserAccountSaver.getInstance().getUserAccount();
        userAccount.country = IntegraApp.getDefaultNewUserCountryId();
        aq.id(R.id.et_email).text(userAccount.email);
        aq.id(R.id.et_confirm_email).text(userAccount.email);
        aq.id(R.id.et_password).text(userAccount.password);
        aq.id(R.id.et_confirm_password).text(userAccount.password);
        aq.id(R.id.et_mobile_phone).text(userAccount.cellNumber);
    }

    /**
     * Walks the fields in form order (email, confirm email, password, confirm password, phone) and
     * focuses the first empty one; id 0 starts the walk at email. For example, with email filled
     * and confirm email empty: performCheck(0) leads to checkField(email), which is non-empty and
     * calls performCheck(email), then checkField(confirm email), which is empty and takes focus.
     */
    private void performCheck(int id) {
        if (id == 0) {
            checkField(R.id.et_email);
            return;
        } else if (id == R.id.et_email) {
            checkField(R.id.et_confirm_email);
            return;
        } else if (id == R.id.et_confirm_email) {
            checkField(R.id.et_password);
            return;
        } else if (id == R.id.et_password) {
            checkField(R.id.et_confirm_password);
            return;
        } else if (id == R.id.et_confirm_password) {
            checkField(R.id.et_mobile_phone);
        }

        // Reached only when every field in the chain has text; focus then moves to the fragment's
        // root view.
        if (id == R.id.et_mobile_phone) {
            getView().requestFocus();
        }
    }

    /**
     * Mutually recursive with performCheck. A non-empty field hands its own id back so the next
     * field in order is checked; a missing or non-EditText view ends the walk.
     */
    private void checkField(int id) {
        View field = aq.id(id).getView();
        if (field != null && field instanceof EditText) {
            EditText editField = (EditText) field;
            if (TextUtils.isEmpty(editField.getText())) {
                field.requestFocus();
            } else {
                performCheck(id);
            }
        }
    }




    /**
     * Phone is not part of the emptiness test, so it may be left empty. An empty one of the other
     * four only moves focus, with no error text.
     */
    private void checkUserData() {
        String email = aq.id(R.id.et_email).getText().toString();
        String confirmEmail = aq.id(R.id.et_confirm_email).getText().toString();
        String password = aq.id(R.id.et_password).getText().toString();
        String confirmPassword = aq.id(R.id.et_confirm_password).getText().toString();
        String phoneNumber = aq.id(R.id.et_mobile_phone).getText().toString();

        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(confirmEmail) ||
                TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmPassword)) {
            performCheck(0);
            return;
        }

        // The password is checked only after the email passes, so one continue press sets at most
        // one of these inline errors.
        boolean isValid = checkUserEmail();

        if (isValid) {
            isValid = checkPassword();
        }

        if (isValid) {
            // Re-reads the saved account before overwriting contact fields and clearing the
            // licence plate to "" and the licence state to null. Saving here comes before
            // registerUser, which reads the account back.
            userAccount = UserAccountSaver.getInstance().getUserAccount();
            userAccount.cellNumber = phoneNumber;
            userAccount.email = email;
            userAccount.password = password;
            userAccount.licensePlate = "";
            userAccount.licenseState = null;

            UserAccountSaver.getInstance().saveUserAccount(userAccount);

            registerUser();
        }
    }

    private boolean checkUserEmail() {
        boolean isValid = false;

        String email = aq.id(R.id.et_email).getText().toString();
        String confirmEmail = aq.id(R.id.et_confirm_email).getText().toString();


        if (!Pattern.compile(EMAIL_PATTERN).matcher(email).matches()) {
            reportError(R.id.et_email, R.string.qs_email_format_error);
        } else if (!Pattern.compile(EMAIL_PATTERN).matcher(confirmEmail).matches()) {
            reportError(R.id.et_confirm_email, R.string.qs_email_format_error);
        } else if (!email.toLowerCase().equals(confirmEmail.toLowerCase())) {
            reportError(R.id.et_confirm_email, R.string.qs_email_error);
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Equality is tested before length. For example, "abcd" twice fails the minimum of 5 with the
     * length message, while "abcde" twice passes.
     */
    private boolean checkPassword() {
        boolean isValid = false;

        String password = aq.id(R.id.et_password).getText().toString();
        String confirmPassword = aq.id(R.id.et_confirm_password).getText().toString();

        if (!password.equals(confirmPassword)) {
            reportError(R.id.et_confirm_password, R.string.qs_confirm_password_error);
        } else if (confirmPassword.length() < MIN_PASSWORD_LENGTH) {
            reportError(R.id.et_confirm_password, R.string.qs_min_password_error);
        } else {
            isValid = true;
        }

        return isValid;
    }




    /**
     * On a transport error a server-error toast is shown. On an OK reply, options are worked out
     * and saved, the terms links are stored, and payOptionsLoaded is set. The terms text is then
     * built on the UI thread.
     */
    private void getSubPayOptions(final Activity context, final UserAccount userAccount, Integer iCountryId) {
        IntegraApiClient queryHelper = new IntegraApiClient(context);
        queryHelper.getSubPayOptions(iCountryId, new IntegraApiClient.ApiCallback<GetSubPayOptionsResponse>() {
            @Override
            public void error() {
                reportError(R.string.error_server);
            }

            @Override
            public void callback(GetSubPayOptionsResponse subPay) {
                // The answer can arrive after the activity has gone (the device turned, say); the
                // form asks again when it is opened again.
                if (getActivity() == null) {
                    return;
                }
                // A non-OK result is dropped silently, which leaves continue inactive.
                if (subPay.result != ResultCode.OK) {
                    return;
                }
                // This call saves the account once with the options; the links copied below
                // trigger a second save.
                manageSubscriptionPaymentOptions(userAccount, subPay);
                userAccount.legalTermsUrl = subPay.legalTermsUrl;
                userAccount.conditionsOfUseUrl = subPay.conditionsOfUseUrl;
                userAccount.legalTermsVers = subPay.legalTermsServer;

                UserAccountSaver.getInstance().saveUserAccount(userAccount);
                payOptionsLoaded = true;

                // initTermsText touches views, so it is posted to the activity's UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initTermsText();
                    }
                });
            }
        });
    }

    /**
     * Works out the subscription type and payment method from the server's options
     * and stores them in the application and in the user account.
     *
     * @param mUserAccount account to update
     * @param pSubPay      subscription and payment options returned by the server
     */
    private static void manageSubscriptionPaymentOptions(UserAccount mUserAccount, GetSubPayOptionsResponse pSubPay) {
        int iSubsciptionMethod;
        int iPaymentMethod;
        boolean bSubEn, bPayEn;

        // When subscription-type selection is off, the server's selected type is used and the
        // payment method is checked against that type. Otherwise the app's current type is kept
        // and the method is checked on its own.
        bSubEn = GetSubPayOptionsResponse.isSubscriptionTypeEnabled(pSubPay.subscriptionType);
        if (bSubEn == false) {
            //use default subscription type
            iSubsciptionMethod = GetSubPayOptionsResponse.getSelectedSubscriptionType(pSubPay.subscriptionType);
            //Check if default paymentmethod is compatible with default subscription type
            bPayEn = GetSubPayOptionsResponse.isPaymentMethodEnabled(pSubPay.paymentMethod, iSubsciptionMethod);
        } else {
            //use current user subscription type
            iSubsciptionMethod = IntegraApp.getSubscriptionMethod();
            //Check if default paymentMethod is enabled
            bPayEn = GetSubPayOptionsResponse.isPaymentMethodEnabled(pSubPay.paymentMethod);
        }

        // When the payment method is not enabled, the enabled method for the chosen subscription
        // type is taken. Otherwise the app's current method is kept.
        if (bPayEn == false) {
            //use default payment method (related with default subscription type)
            iPaymentMethod = GetSubPayOptionsResponse.getPaymentMethodEnabledId(pSubPay.paymentMethod, iSubsciptionMethod);
        } else {
            //use current user payment method
            iPaymentMethod = IntegraApp.getPaymentMethod();
        }

        //Set getsubpayoptions return parameters on the application
        IntegraApp.setbSubPayOptions(bSubEn, bPayEn);
        //Set the calculated payment method
        IntegraApp.setPaymentMethod(iPaymentMethod);
        //Set the calculated subscription type
        IntegraApp.setSubscriptionMethod(iSubsciptionMethod);

        // The raw server fields go into the library-side IntegraApp statics, which
        // switchToSuccessScreen reads later.
        com.telvero.library.utils.IntegraApp.subscriptionType = pSubPay.subscriptionType;
        com.telvero.library.utils.IntegraApp.paymentMethod = pSubPay.paymentMethod;

        IntegraApp.setPerTransactionMinimumChargeAmount(pSubPay.perTransactionMinimumChargeAmount);
        IntegraApp.setPerTransactionMinimumChargeCurrency(pSubPay.perTransactionMinimumChargeCurrency);

        //Store calculated subscription type in userAccount object
        mUserAccount.paymeth = -1;
        // The subscription type is read back from the app after being set above, so the account
        // holds what the app now reports.
        mUserAccount.subscriptionType = IntegraApp.getSubscriptionMethod();
        UserAccountSaver.getInstance().saveUserAccount(mUserAccount);
    }

    /**
     * Inline error on an edit field. The one-argument static reportError shows a toast instead;
     * the two are picked by argument count.
     */
    private void reportError(int id, int messageId) {
        aq.id(id).getEditText().setError(getActivity().getResources().getString(messageId));
    }




    /**
     * Sends the account just saved by checkUserData, read back from the saver.
     */
    private void registerUser() {
        callConfirmUserFullData(UserAccountSaver.getInstance().getUserAccount());
    }

    /**
     * Shows a progress dialog, saves the account again and sends it. A transport error or an
     * unlisted result goes to the retry screen. Duplicate phone or email gives a toast naming the
     * field and keeps the form open. OK stores the signup id and activity flag and moves on.
     */
    private void callConfirmUserFullData(final UserAccount userAccount) {
        final ProgressWindowDialog pd = ProgressWindowDialog.show(
                getString(R.string.pt_summary_query), getActivity());

        UserAccountSaver.getInstance().saveUserAccount(userAccount);

        IntegraApiClient queryHelper = new IntegraApiClient(aq.getContext());
        queryHelper.confirmUserFullData(userAccount, new IntegraApiClient.ApiCallback<ConfirmUserQuickDataResponse>() {
            @Override
            public void error() {
                aq.dismiss(pd);
                goToRetryScreen();
            }

            @Override
            public void callback(ConfirmUserQuickDataResponse confirmUser) {
                // Hides an inline progress view if the layout has one; the dialog is dismissed
                // either way.
                aq.id(R.id.progress).gone();
                aq.dismiss(pd);
                if ( confirmUser.result == ResultCode.OK ) {
                    // The reply fields are written into a freshly read saved account, not the
                    // parameter, and saved before navigating.
                    UserAccount savedAccount = UserAccountSaver
                            .getInstance().getUserAccount();
                    savedAccount.signup_guid = confirmUser.signup_guid;
                    savedAccount.accountNotActive = confirmUser.accountNotActive;

                    UserAccountSaver.getInstance().saveUserAccount(savedAccount);

                    switchToSuccessScreen();
                } else if (confirmUser.result == ResultCode.ERROR_REGISTER_NEW_CELL_NUMBER_EXISTS) {
                    reportError(R.string.cc_phone);
                } else if (confirmUser.result == ResultCode.ERROR_REGISTER_NEW_EMAIL_ALREADY_EXISTS) {
                    reportError(R.string.cc_email);
                } else {
                    goToRetryScreen();
                }
            }
        });
    }

    /**
     * Stores the login email and password, then routes, each time popping one previous fragment.
     * It goes to subscription-type choice when that is enabled. Otherwise it goes to
     * payment-method choice when the stored method is enabled for the current type. When neither
     * selection is enabled, it goes to payment choice with the account's paymeth if any method is
     * enabled, or else to the account-created screen.
     */
    private void switchToSuccessScreen () {
        UserAccount mUserAccount = UserAccountSaver.getInstance().getUserAccount();
        UserLoginInformationSaver.getInstance().saveUserData(mUserAccount.email, mUserAccount.password);

        if (IntegraApp.IsSubTypeSelEnabled())
            ((FragmentsSwitcher) getActivity()).switchFragmentPoppingPreviousFragmentCount(new SubscriptionTypeFragment(Enums.PaymentMethodRegistrationMode.NEW_USER), 1);
        else if (GetSubPayOptionsResponse.isPaymentMethodEnabled(com.telvero.library.utils.IntegraApp.paymentMethod, IntegraApp.getSubscriptionMethod()))
            ((FragmentsSwitcher) getActivity()).switchFragmentPoppingPreviousFragmentCount(new PaymentMethodFragment(Enums.PaymentMethodRegistrationMode.NEW_USER), 1);
        else if (!IntegraApp.IsSubTypeSelEnabled() && !IntegraApp.IsPayMethSelEnabled()) {
            if ( GetSubPayOptionsResponse.thereIsAnyPaymentMethodEnabled(com.telvero.library.utils.IntegraApp.paymentMethod, mUserAccount.subscriptionType) ) {
                ((FragmentsSwitcher) getActivity()).switchFragmentPoppingPreviousFragmentCount(new PaymentMethodFragment(Enums.PaymentMethodRegistrationMode.NEW_USER, mUserAccount.paymeth), 1);
            } else {
                switchToProcessFinishedScreen();
            }
        }
    }

    /**
     * Replaces this form with the account-created screen, popping one fragment.
     */
    private void switchToProcessFinishedScreen () {
        ((FragmentsSwitcher) getActivity()).switchFragmentPoppingPreviousFragmentCount( new AccountCreatedFragment(), 1 );
    }


    /**
     * Replaces this form with the confirm-error screen, popping one fragment.
     */
    private void goToRetryScreen()
    {
        ((FragmentsSwitcher) getActivity()).switchFragmentPoppingPreviousFragmentCount( new NewUserConfirmErrorFragment(), 1 );
    }




    //Shows the per-transaction recharge explanation screen
    public static void goToPerTransactionExplanation(Integer amount, String currency, Activity ctx, Enums.PaymentMethodRegistrationMode nextMode)
    {
        // Amount, currency and the next mode travel as fragment arguments built by fillParameters.
        Fragment f = new RechargePerTransactionInfoFragment();
        f.setArguments(RechargePerTransactionInfoFragment.fillParameters(amount, currency, nextMode));
        ((FragmentsSwitcher) ctx).switchFragment(f);
    }




    /**
     * Static, so it works from any host activity that is a FragmentsSwitcher. On OK it stores
     * quantity, refund and currency, zeroes the three _aut fields and saves. It then routes by
     * subscription type: Skipped goes to the card provider, Pertransaction to the explanation
     * screen, and Prepayment stays put.
     */
    public static void callGetUserAmountCurrency(final Integer subscriptionType, final Integer countryId,
                                                 Location loc, final Activity activity, final UserAccount userAccount,
                                                 final Enums.PaymentMethodRegistrationMode nextMode) {
        // The same progress dialog pattern as registration. Both callbacks dismiss it before
        // anything else.
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getResources().getString( R.string.pt_summary_query ), activity);

        IntegraApiClient queryHelper = new IntegraApiClient(activity);
        queryHelper.getUserAmountCurrency(subscriptionType, countryId, loc,
                new IntegraApiClient.ApiCallback<GetUserAmountCurrencyResponse>() {
                    @Override
                    public void error() {
                        if (pd != null)
                            pd.dismiss();
                        reportError(R.string.error_server);

                    }

                    @Override
                    public void callback(GetUserAmountCurrencyResponse response) {
                        if (pd != null)
                            pd.dismiss();

                        if (response.result == ResultCode.OK) {
                            userAccount.ccchargedquantity = response.quantity;
                            userAccount.RefundMoney = response.RefundMoney;
                            userAccount._currency = response.currency;
                            userAccount._autamo = 0;
                            userAccount._autbelow = 0;
                            userAccount._autrecharge = 0;

                            UserAccountSaver.getInstance().saveUserAccount(userAccount);

                            if (subscriptionType.intValue() == Enums.eSubscriptionType.Skipped.getValue())
                                goToCardCallFragment(response, activity, nextMode);
                            else if (subscriptionType.intValue() == Enums.eSubscriptionType.Prepayment.getValue()) {
                                // nothing to show for prepayment
                            } else if (subscriptionType.intValue() == Enums.eSubscriptionType.Pertransaction.getValue()) {
                                goToPerTransactionExplanation(response.quantity, response.currency, activity, nextMode);
                            }
                        } else {
                            // A non-OK result is shown as a toast with the message mapped from the
                            // result code.
                            reportError(UiUtils.getErrorMessageId(response.result));
                        }
                    }
                });
    }




    /**
     * The provider is chosen by comparing the configured gateway string with each enum's string
     * value. Four providers are handled; any other value leads to no navigation. Each screen gets
     * the charged quantity and its base amount.
     */
    private static void goToCardCallFragment(GetUserAmountCurrencyResponse response, Activity activity, Enums.PaymentMethodRegistrationMode nextMode) {
        int iBaseQuantity = getAmountBase(response);
        if ( C.PAYMENT_GATEWAY_CCPROVIDER.equals(Enums.CreditCardProvider.EKASHU.getValueAsString()) ) {
            Fragment f = new CardCallFragment();
            f.setArguments( CardCallFragment.fillParameters(response.quantity, iBaseQuantity, response.currency, nextMode) );
            ((FragmentsSwitcher) activity).switchFragment(f);
        } else if ( C.PAYMENT_GATEWAY_CCPROVIDER.equals(Enums.CreditCardProvider.STRIPE.getValueAsString()) ) {
            StripeCallFragment f = StripeCallFragment.getFragment(response.quantity, iBaseQuantity, response.currency, nextMode);
            ((FragmentsSwitcher) activity).switchFragment(f);
        } else if ( C.PAYMENT_GATEWAY_CCPROVIDER.equals(Enums.CreditCardProvider.IECISA.getValueAsString()) ) {
            IecisaCallFragment f = IecisaCallFragment.getFragment( response.quantity, iBaseQuantity, response.currency, nextMode );
            ((FragmentsSwitcher) activity).switchFragment(f);
        } else if ( C.PAYMENT_GATEWAY_CCPROVIDER.equals(Enums.CreditCardProvider.BSREDSYS.getValueAsString()) ) {
            RedsysCallFragment f = RedsysCallFragment.getFragment( response.quantity, iBaseQuantity, response.currency, nextMode );
            ((FragmentsSwitcher) activity).switchFragment(f);
        }
    }

    /**
     * rechdefvalues.value and rechdefvalues_base.value are read as parallel lists. The base at the
     * index where the quantity is found is returned. For example, values [10, 20, 50], bases [8,
     * 16, 40] and quantity 20 give index 1 and return 16. A null list or no match returns the
     * quantity itself.
     */
    private static int getAmountBase(GetUserAmountCurrencyResponse response) {
        if(response.rechdefvalues != null) {
            int index = 0;
            for(Integer value : response.rechdefvalues.value) {
                if (value == response.quantity)
                    return response.rechdefvalues_base.value.get(index);
                index++;
            }
        }
        return response.quantity;
    }

    /**
     * Used both from the static amount request and from instance callbacks for server and
     * duplicate-field errors.
     */
    private static void reportError(int messageId)
    {
        Toast.showToast(messageId);
    }

}

/*
 * Builds a request for the payment gateway's hosted card page, loads it in a WebView, and turns
 * the gateway's redirect into stored card and transaction details. onCreateView reads the amount,
 * base amount, currency and mode from the arguments made by fillParameters, then calls
 * invokeeKashu. invokeeKashu copies the seller settings from C into the static fields, assembles
 * the query parameters, adds a SHA-1 hash when a hash key is set, and loads the URL.
 * MyWebViewClient catches the redirect to the paybyapp-hosted scheme. With a transaction id,
 * getTransactionInfo and onDeliverTransactionDetails save the account and open the
 * charge-authorized screen; without one, a failure message replaces the page.
 */
package com.telvero.library.control;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.C;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the eKashu hosted card page in a WebView and stores the returned transaction details on
 * the user account. The static seller fields are overwritten from C each time the page is built.
 */
public final class CardCallFragment extends Fragment {

    // Payment gateway settings
    public static String SELLER_ID;
    public static String SELLER_NAME;
    public static String SELLER_KEY;
    public static String HASH_KEY;
    public static String STYLE_SHEET;
    private static final String TAG = "CardCallFragment";
    private static final String SAVED_BUNDLE_PAYMETH = "paymeth";
    private static final String EXTRA_AMOUNT = "amount";
    private static final String EXTRA_CURRENCY = "currency";
    private static final String EXTRA_MODE = "type";
    private static final String EXTRA_AMOUNT_BASE = "amount_base";
    private Intent requestIntent;
    /**
     * Amount sent to the gateway, in hundredths of the currency unit (1234 is sent as 12.34);
     * stays null when the fragment has no arguments.
     */
    private Integer quantity = null;
    /**
     * Not sent to the gateway; it is stored as the account's ccchargedquantity and handed on to
     * ChargeAuthorizedFragment.
     */
    private Integer quantity_base = null;
    private String currency = null;
    private UserAccount userAccount;
    // View items.
    private WebView webView;
    private ProgressBar pb;
    private AQuery aq;
    private String baseUrl;
    /**
     * The base URL with https replaced by paybyapp-hosted. The gateway's success, failure and
     * return URLs all point at it, so MyWebViewClient can tell the end of the flow apart from
     * ordinary page loads.
     */
    private String outcomeUrl;
    private Enums.PaymentMethodRegistrationMode mode;
    private Uri uri;
    /**
     * -1 means not yet known. onCreateView fills it from saved state, the account or the user
     * data, and onResume compares it with Skipped.
     */
    private int mPaymeth = -1;

    /**
     * Packs the values onCreateView reads back under the same keys. quantity and quantity_base are
     * unboxed, so neither may be null. currency is stored with putSerializable and read back with
     * getString.
     */
    public static Bundle fillParameters(final Integer quantity,
                                        final Integer quantity_base, final String currency,
                                        final Enums.PaymentMethodRegistrationMode mode) {

        final Bundle args = new Bundle();
        args.putInt(EXTRA_AMOUNT, quantity.intValue());
        args.putInt(EXTRA_AMOUNT_BASE, quantity_base.intValue());
        args.putSerializable(EXTRA_CURRENCY, currency);
        args.putSerializable(EXTRA_MODE, mode);

        return args;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fr_card_call, null);

        ((HomeActivity)getActivity()).setBottomBarVisibility(View.GONE);

        FontManager.overrideFonts(view);

        aq = new AQuery(view);

        // Below KitKat no payment page is built: the OS-security screen replaces this one and the
        // bare layout is returned early, so the analytics call at the end is skipped too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

            // OS Security no longer up to date. Can't do payments.
            goToOsSecurityIssue();
            return view;

        } else {
            this.userAccount = UserAccountSaver.getInstance().getUserAccount();
            final UserInfo user_info = UserModel.single().getUserInfo();

            // Pull out the passed CC parameters.
            final Bundle args = getArguments();
            // Without arguments only ccchargedquantity is set, to 0; quantity, currency and mode
            // keep their null defaults.
            if (null != args) {
                quantity = args.getInt(EXTRA_AMOUNT);
                quantity_base = args.getInt(EXTRA_AMOUNT_BASE);
                currency = args.getString(EXTRA_CURRENCY);
                mode = (Enums.PaymentMethodRegistrationMode)args
                        .getSerializable(EXTRA_MODE);

                Log.d(TAG, "Currency: " + currency.toString());
                Log.d(TAG, "Quantity: " + Integer.toString(quantity.intValue()));
                Log.d(TAG, "Quantity Base: " + Integer.toString(quantity_base.intValue()));

                this.userAccount.ccchargedquantity = quantity_base;
            } else {

                this.userAccount.ccchargedquantity = 0;
            }

            pb = aq.id(R.id.progress).getProgressBar();
            webView = aq.id(R.id.webview).getWebView();

            // A saved value takes priority, so a recreated fragment keeps the method it started
            // with. Only while it is still -1 does the code fall back to the account's paymeth,
            // then to the user data's paymentMethod.
            if (null != savedInstanceState) {
                mPaymeth = savedInstanceState.getInt(SAVED_BUNDLE_PAYMETH, -1);
            }
            if (-1 == mPaymeth) {
                mPaymeth = null != userAccount && null != userAccount.paymeth ? userAccount.paymeth.intValue()
                        : user_info.getUserData().paymentMethod;
            }

            webView.requestFocus();

            // A card change gets its own title, and the menu button is hidden and made unclickable
            // so the flow can't be left that way.
            if (mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE) {

                aq.id(R.id.card_title).text(R.string.urech_menu_change_card);
                aq.id(R.id.btn_menu).invisible().clickable(false);
            }

            // Load the eKashu payment page
            invokeeKashu(quantity, currency);

            aq.id(R.id.btn_back).clicked(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goToBack();
                }
            });

            // The menu button leaves the payment page by switching to the login screen.
            aq.id(R.id.btn_menu).clicked(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((FragmentsSwitcher)getActivity()).switchFragment(new UserLoginFragment());

                }
            });



        }
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.CardValidationScreen.getName());
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the resolved payment method across recreation; onCreateView reads it back under
        // the same key.
        outState.putInt(SAVED_BUNDLE_PAYMETH, mPaymeth);
        super.onSaveInstanceState(outState);
    }

    private void goToBack() {
        ((FragmentsSwitcher)getActivity()).back();
    }

    @Override
	public void onResume() {
		super.onResume();

		// Checked on every resume, not only at creation. Unless the payment method is Skipped, an
		// unconfigured gateway sends the user back, since invokeeKashu returns without loading
		// anything in that case.
		if (mPaymeth != Enums.ePaymentMethod.Skipped.getValue() && !C.paymentGatewayIsProperlyConfigured()) {
			// If the payment gateway isn't yet configured, back out.
			goToBack();
		}
	}

    private void goToOsSecurityIssue() {

        ((FragmentsSwitcher)getActivity()).switchFragment(new OsSecurityIssueFragment());

    }

    /**
     * Passes the ekashu_ fields of the outcome URL on as the transaction details.
     *
     * @param outcome
     */
    private void getTransactionInfo(final Uri outcome) {

        // Every query parameter is copied, whatever its prefix. For a name that repeats,
        // getQueryParameter keeps only the first value.
        Bundle bundle = new Bundle();
        for (String name : outcome.getQueryParameterNames()) {
            bundle.putString(name, outcome.getQueryParameter(name));
        }

        onDeliverTransactionDetails(bundle);
    }

    /**
     * Used for generating payment information for ekashu credit authentication.
     *
     * @param quantity
     * @param chosenCurrency
     */
    private void invokeeKashu(Integer quantity, String chosenCurrency) {

        // Default locale sent to the gateway; the checks below only replace it.
        String language = "en_US";

        Locale locale = Locale.getDefault();
        // Locale.toString gives a language and country key such as "fr_CA", which the mapping
        // below compares against.
        String countryCode = locale.toString();

        baseUrl = C.PAYMENT_GATEWAY_GET_TOKEN_URL;

        // Pull out merchant code, keys, name and stylesheet of the payment provider
        SELLER_ID = C.PAYMENT_GATEWAY_MERCHANTCODE;
        SELLER_KEY = C.PAYMENT_GATEWAY_MAC_KEY;
        HASH_KEY = C.PAYMENT_GATEWAY_HASH_KEY;
        SELLER_NAME = C.PAYMENT_GATEWAY_MERCHANTNAME;
        STYLE_SHEET = C.PAYMENT_GATEWAY_CSS_URL;

        // Hashing is turned on only when HASH_KEY is non-null and non-empty; otherwise no
        // ekashu_hash_code parameters are sent.
        final boolean enabled_hash_key = HASH_KEY != null && !HASH_KEY.equals("") ? true : false;

        // Returns after the static seller fields are set but before the WebView gets a URL, so the
        // page stays blank; onResume handles backing out.
        if (!C.paymentGatewayIsProperlyConfigured()) {

            return;
        }

        // String.replace changes every occurrence of "https" in the base URL, not only the scheme.
        outcomeUrl = baseUrl.replace("https", "paybyapp-hosted");

        // Base language on current application locale
        if (null != countryCode) {
            // Examples: fr_CA and fr_FR give fr_FR, es_MX gives es_ES, en_GB stays en_GB, en_US
            // keeps the default, and any other key, such as de_DE, gives es_ES.
            if (countryCode.equals("fr_CA") || countryCode.equals("fr_FR")) {
                language = "fr_FR";
            } else if (countryCode.equals("es_MX")) {
                language = "es_ES";
            } else if (countryCode.equals("en_GB")) {
                language = "en_GB";
            } else if (!countryCode.equals("en_US")) {
                language = "es_ES"; // Fall back to Spanish
            }
        } else {
            language = "es_ES";
        }

        Log.d("CardCall", "language: " + language);

        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        // This reference is sent as ekashu_reference and is also part of the hashed message, so
        // the same value has to be used in both places.
        String acRef = UiUtils.getReference();
        String requestType;

        List<Parameter> parameters = new ArrayList<Parameter>();

        //
        // Specify mobile device...
        //

        parameters.add(new Parameter("ekashu_device", "mobile"));

        //
        // Supply their registration string and merchant name
        //

        parameters.add(new Parameter("ekashu_seller_id", SELLER_ID));

        parameters.add(new Parameter("ekashu_seller_key", SELLER_KEY));

        parameters.add(new Parameter("ekashu_seller_name", SELLER_NAME));

        //
        // Style sheet information
        //

        parameters.add(new Parameter("ekashu_style_sheet", STYLE_SHEET));

        // Supply amount and currency to authenticate, as a two digit fixed
        //   point amount.
        String value = String.format("%.2f", quantity.intValue() / 100.0).replace(",", ".");

        // String.format follows the default locale, so the comma is replaced with a dot. For
        // example, 1234 gives "12.34" even where the locale would print "12,34".
        parameters.add(new Parameter("ekashu_amount", value));

        parameters.add(new Parameter("ekashu_currency", chosenCurrency));

        // Only the success URL has a trailing "?"; all three go to the paybyapp-hosted URL that
        // MyWebViewClient intercepts.
        parameters.add(new Parameter("ekashu_success_url", outcomeUrl + "?"));

        parameters.add(new Parameter("ekashu_failure_url", outcomeUrl));

        parameters.add(new Parameter("ekashu_return_url", outcomeUrl));

        parameters.add(new Parameter("ekashu_auto_confirm", "False"));

        parameters.add(new Parameter("ekashu_duplicate_check", "resend"));

        parameters.add(new Parameter("ekashu_reference", acRef));

        //
        // Disable control over address verification
        //

        parameters.add(new Parameter("ekashu_card_address_verify", "False"));
        parameters.add(new Parameter("ekashu_card_zip_code_verify", "False"));

        //
        // Make windows appear in the language of the app.
        //
        parameters.add(new Parameter("ekashu_locale", language));

        // Support only credit cards.

        parameters.add(new Parameter("ekashu_payment_method", "1"));
        // Both the single and the list parameter are set to "1", so only that one payment method
        // is offered.
        parameters.add(new Parameter("ekashu_payment_methods", "1"));

        // Email of the current user.

        parameters.add(new Parameter("ekashu_card_email_address", UserAccountSaver.getCurrentUserEmail()));

        // Address is required but not editable.

        parameters.add(new Parameter("ekashu_card_address_required", "true"));
        parameters.add(new Parameter("ekashu_card_address_editable", "false"));

        // Use preauth when there is money to refund, auth otherwise.

        if (null != this.userAccount.RefundMoney) {

            Log.d("CardCall", "RefundMoney: "
                    + Integer.toString(userAccount.RefundMoney.intValue()));

            // RefundMoney of 0, like a null RefundMoney in the branch below, gives auth; any other
            // value, for example 500, gives preauth.
            if (this.userAccount.RefundMoney.intValue() == 0) {
                requestType = "auth";
            } else {
                requestType = "preauth";
            }
            parameters.add(new Parameter("ekashu_request_type", requestType));
        } else {

            requestType = "auth";
            parameters.add(new Parameter("ekashu_request_type", requestType));
        }

        if (enabled_hash_key) {
            // Generate hash code.
            String message = HASH_KEY + SELLER_ID + acRef + String.format("%.2f", quantity.intValue() / 100.0).replace(",", ".");

            try {

                // The message is HASH_KEY, SELLER_ID, acRef and the same two-decimal amount joined
                // with no separators, so it has to match the ekashu_reference and ekashu_amount
                // sent. SHA-1 gives 20 bytes, which Base64 with NO_WRAP turns into a 28-character
                // string.
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(message.getBytes("UTF-8"));
                byte[] digest = md.digest();

                // Base64-encode the digest, on one line without a trailing newline
                String hash_code = android.util.Base64.encodeToString(digest, android.util.Base64.NO_WRAP);

                if (null != hash_code) {
                    parameters.add(new Parameter("ekashu_hash_code", hash_code));
                    parameters.add(new Parameter("ekashu_hash_code_result_format", "base64"));
                    parameters.add(new Parameter("ekashu_hash_code_result_type", "SHA1"));
                    parameters.add(new Parameter("ekashu_hash_code_result_version", "1.0.0"));
                }
            } catch (NoSuchAlgorithmException e) {
                // On either failure a toast is shown, the exception is reported, and the method
                // returns before loading, so the WebView never receives a URL.
                reportError(R.string.error_server);
                Log.d(TAG, "Device does not support required CC crypto!!");

                Log.reportNonFatalException(e);
                return;
            } catch (UnsupportedEncodingException e) {
                reportError(R.string.error_server);
                Log.d(TAG, "Device does not support required CC encoding!!");

                Log.reportNonFatalException(e);
                return;
            }
        }

        // Add path to end of URL
        builder.appendPath("mobile.php");

        // Build request

        for (Parameter parameter : parameters) {

            // Parameters are appended in list order, and Uri.Builder encodes each value.
            // mobile.php is added after the base URL's own path.
            builder.appendQueryParameter(parameter.name, parameter.value);
        }

        this.uri = builder.build();
        String url = uri.toString();

        // JavaScript is enabled for the hosted page, and clearCache(true) also drops disk-cached
        // files, so the page is fetched fresh on each load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
        webView.clearCache(true);
        webView.loadUrl(url);
    }

    /**
     * A name and value pair, kept in a list so the query parameters stay in the order they were
     * added.
     */
    public class Parameter {

        public String name;
        public String value;

        private Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public class MyWebViewClient extends WebViewClient {
        private MyWebViewClient() {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The progress bar is shown for every page load, including the gateway's own internal
            // navigation.
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pb.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            boolean result = false;
            Uri newUri = Uri.parse(url);

            // True when the redirect's scheme is contained in "paybyapp-hosted", as the outcomeUrl
            // scheme is. Every other URL returns false and loads normally in the WebView.
            if ("paybyapp-hosted".contains(newUri.getScheme().toString())) {
                pb.setVisibility(View.GONE);

                String transactionId = newUri.getQueryParameter("ekashu_transaction_id");
                // Only a non-empty transaction id ends the flow with a charge. Without one (a
                // declined card or a cancel) the failure is shown in place of the page.
                if (!TextUtils.isEmpty(transactionId)) {
                    webView.setVisibility(View.INVISIBLE);

                    getTransactionInfo(newUri);

                    // Returning true in both branches stops the WebView from trying to load the
                    // custom-scheme URL itself.
                    result = true;
                } else {
                    showError(R.string.urech_summary_error_payment_failed);
                    result = true;
                }
            }

            return result;
        }
    }


    /**
     * Any field the redirect didn't include is stored as null, because Bundle.getString returns
     * null for a missing key.
     */
    private void onDeliverTransactionDetails(Bundle results) {

        // Store out final transaction details
        this.userAccount.ekashu_auto_confirm = results.getString("ekashu_auto_confirm");
        this.userAccount.ekashu_duplicate_check = results.getString("ekashu_duplicate_check");
        this.userAccount.ekashu_reference = results.getString("ekashu_reference");
        this.userAccount.ekashu_auth_code = results.getString("ekashu_auth_code");
        this.userAccount.ekashu_auth_result = results.getString("ekashu_auth_result");
        this.userAccount.ekashu_card_hash = results.getString("ekashu_card_hash");
        this.userAccount.ekashu_card_reference = results.getString("ekashu_card_reference");
        this.userAccount.ekashu_card_scheme = results.getString("ekashu_card_scheme");
        this.userAccount.ekashu_date_time_local_fmt = results.getString("ekashu_date_time_local_fmt");
        this.userAccount.ekashu_masked_card_number = results.getString("ekashu_masked_card_number");
        this.userAccount.ekashu_transaction_id = results.getString("ekashu_transaction_id");
        this.userAccount.ekashu_expires_end_month = results.getString("ekashu_expires_end_month");
        this.userAccount.ekashu_expires_end_year = results.getString("ekashu_expires_end_year");

        // The account is saved before the user data is updated and before navigation, so the card
        // details persist even if the later steps do nothing.
        UserAccountSaver.getInstance().saveUserAccount(this.userAccount);

        UserInfo user_info = UserModel.single().getUserInfo(false);
        UserInfo.UserData ud = user_info.getUserData();
        // Without user data the masked card number isn't copied into creditCardPAN, but the
        // charge-authorized screen still opens.
        if (null != ud) {
            ud.creditCardPAN = this.userAccount.ekashu_masked_card_number;
            user_info.setUserData(ud);
            UserModel.single().saveUserInfo(user_info);
        }

        // The whole redirect bundle goes on with quantity_base and mode, not only the fields
        // stored above.
        ChargeAuthorizedFragment charge_authorized_fragment =
                ChargeAuthorizedFragment
                        .getFragment(results, quantity_base,
                                mode, Enums.CreditCardProvider.EKASHU);

        ((FragmentsSwitcher)getActivity()).switchFragment(charge_authorized_fragment);
    }

    /**
     * Goes back if the fragment is attached to an activity.
     */
    private void back() {

        if (getActivity() != null) {
            ((FragmentsSwitcher)getActivity()).back();
        }
    }

    /**
     * Displays an error message as a toast on the UI thread.
     *
     * @param message
     * string resource id
     */
    private void reportError(final int message) {

        // The toast is posted to the UI thread, so this can be called from any thread as long as
        // the fragment is attached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.showToast(message);
            }
        });
    }

    /**
     * Shows an error message in the bottom message area and hides the webview
     *
     * @param stringResource
     */
    private void showError(int stringResource) {

        // GONE removes the WebView from the layout so the bottom message area takes its place.
        webView.setVisibility(View.GONE);

        aq.id(R.id.bottom_message).visible();
        aq.id(R.id.message).text(stringResource).visible();

    }

}

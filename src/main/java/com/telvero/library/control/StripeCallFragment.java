/*
 * Shows a payment gateway card form in a WebView and turns its redirect result into the next
 * screen. getFragment packs the amount, base amount, currency and mode into arguments. One second
 * after onCreateView reads them, the fragment loads a token URL whose query carries those values
 * plus a hash over them. MyWebViewClient shows the progress bar around page loads and intercepts
 * any URL containing StripeResult. Its hex r parameter is AES/CBC-decrypted with a key and IV
 * derived from the gateway seed key, parsed with Gson into a StripeResponse, and routed to the
 * charge-authorized screen, to back navigation, or to an error screen.
 */
package com.telvero.library.control;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.StripeResponse;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;

import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

public class StripeCallFragment extends Fragment {

    private final String TAG = "StripeCallFragment";

    private static final String EXTRA_AMOUNT = "amount";
    private static final String EXTRA_AMOUNT_BASE = "amount_base";
    private static final String EXTRA_CURRENCY = "currency";
    private static final String EXTRA_MODE = "type";

    private AQuery aq;
    private WebView webView;
    private ProgressBar pb;
    /**
     * amount is sent to the gateway page and is part of the hash. amount_base is never sent; it is
     * only passed on to ChargeAuthorizedFragment on success.
     */
    private int amount, amount_base;
    private String amount_currency;
    private Enums.PaymentMethodRegistrationMode mode;



    /**
     * amount and amountBase are unboxed by putInt, so neither may be null. mode is stored as its
     * integer value and turned back into the enum with fromInteger in onCreateView.
     */
    public static StripeCallFragment getFragment(Integer amount, Integer amountBase, String currency, Enums.PaymentMethodRegistrationMode mode){
        StripeCallFragment f = new StripeCallFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_AMOUNT, amount);
        args.putInt(EXTRA_AMOUNT_BASE, amountBase);
        args.putString(EXTRA_CURRENCY, currency);
        args.putInt(EXTRA_MODE,mode.getValue());
        f.setArguments(args);
        return f;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fr_card_call, null);

        ((HomeActivity) getActivity()).setBottomBarVisibility(View.GONE);

        // Without arguments the fragment falls back to amount 0, an empty currency and NEW_USER,
        // and the gateway URL is still built with those values.
        Bundle b = getArguments();
        if(b != null){
            amount = b.getInt(EXTRA_AMOUNT);
            amount_base = b.getInt(EXTRA_AMOUNT_BASE);
            amount_currency = b.getString(EXTRA_CURRENCY);
            mode = Enums.PaymentMethodRegistrationMode.fromInteger(b.getInt(EXTRA_MODE));
        }else{
            amount = 0;
            amount_base = 0;
            amount_currency = "";
            mode = Enums.PaymentMethodRegistrationMode.NEW_USER;
        }

        FontManager.overrideFonts(v);
        aq = new AQuery(v);

        aq.id(R.id.webview);
        webView = aq.getWebView();

        aq.id(R.id.progress);
        pb = aq.getProgressBar();

        aq.id(R.id.upper_bar).gone();

        aq.id(R.id.btn_back).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBack();
            }
        });


        // Kept invisible until the delayed runnable has started loading the URL; it is made
        // visible there.
        aq.id(R.id.webview).invisible();

        Handler h = new Handler();
        // The URL is built and loaded one second after the view is created, through a handler on
        // the thread that runs onCreateView.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the delay, and getString needs an
                // attached context, so the load is dropped in that case.
                if (getActivity() == null) return;

                String description;
                // The description changes with the mode and enters both the hash and the query, so
                // editing these strings changes the signed value.
                if (mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE){
                    description = getString(R.string.urech_menu_change_card);
                }else {
                    description = getString(R.string.payment_details);
                }


                String email = UserAccountSaver.getCurrentUserEmail();
                String utcDate = DateTimeUtils.getPlainUTCDateTime();

                // The fields are concatenated without separators, in the same order as the query
                // parameters below. The hash therefore covers exactly the values sent, and a
                // parameter changed in only one of the two places makes them disagree.
                String hashSource = C.PAYMENT_GATEWAY_STRIPE_GUID
                        + email
                        + String.valueOf(amount)
                        + amount_currency
                        + description
                        + utcDate;
                String hash = AuthenticationHash.generate(hashSource, C.PAYMENT_GATEWAY_STRIPE_HASH_SEED_KEY, AuthenticationHash.BIG_PRIME_NUMBER);



                // Uri.Builder percent-encodes each value, so an email or description containing
                // spaces or symbols is sent intact; Hash carries the value computed above.
                Uri uri = Uri.parse(C.PAYMENT_GATEWAY_STRIPE_TOKEN_URL).buildUpon()
                        .appendQueryParameter("Guid", C.PAYMENT_GATEWAY_STRIPE_GUID)
                        .appendQueryParameter("Email", email)
                        .appendQueryParameter("Amount", String.valueOf(amount))
                        .appendQueryParameter("CurrencyISOCODE", amount_currency)
                        .appendQueryParameter("Description", description)
                        .appendQueryParameter("UTCDate", utcDate)
                        .appendQueryParameter("Hash", hash)
                        .build();


                WebSettings ws = webView.getSettings();
                ws.setJavaScriptEnabled(true);
                // The client is set before loadUrl so that the first page start already shows the
                // progress bar and result redirects are already intercepted.
                webView.setWebViewClient(new MyWebViewClient());

                // Passing true also clears disk files, so the page is fetched fresh each time this
                // screen opens.
                webView.clearCache(true);
                webView.loadUrl(uri.toString());

                aq.id(R.id.webview).visible();
            }
        }, 1000);



        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.StripeCallScreen.getName());
        return v;
    }



    private void goToBack(){
        ((FragmentsSwitcher)getActivity()).back();
    }



    /**
     * Holds no state of its own. It reads pb, mode and amount_base from the fragment and navigates
     * through the hosting activity, which must implement FragmentsSwitcher.
     */
    public class MyWebViewClient extends WebViewClient {

        private MyWebViewClient() {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pb.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Any URL containing StripeResult is handled in code and not loaded (true is
            // returned); every other URL loads in the WebView as usual.
            if (url.contains("StripeResult")) {
                getTransactionInfo(url);
                return true;
            }

            return false;
        }



        /**
         * window_closed only goes back. Any other code first shows the server message as a toast,
         * then goes back.
         */
        private void manageErrorCode(String errorCode, String message){
            if (errorCode.equals("window_closed")){
                goToBack();
            }else{
                reportError(message);
                goToBack();
            }
        }

        /**
         * Copies the response fields into a Bundle under fixed keys. ChargeAuthorizedFragment
         * receives it along with the base amount, the mode and the STRIPE provider.
         */
        private void manageSuccess(StripeResponse response){
            Bundle chargeInfo = new Bundle();
            chargeInfo.putString("stripe_customer_id", response.customerID);
            chargeInfo.putString("stripe_card_reference", response.cardToken);
            chargeInfo.putString("stripe_card_scheme", response.cardScheme);
            chargeInfo.putString("stripe_masked_card_number", response.cardPAN);
            chargeInfo.putString("stripe_expires_end_month", response.cardExpMonth);
            chargeInfo.putString("stripe_expires_end_year", response.cardExpYear);
            chargeInfo.putString("stripe_transaction_id", response.chargeID);
            chargeInfo.putString("stripe_date_time_utc", response.chargeDateTime);

            ChargeAuthorizedFragment fr = ChargeAuthorizedFragment.getFragment(chargeInfo, amount_base, mode, Enums.CreditCardProvider.STRIPE);

            ((FragmentsSwitcher) getActivity()).switchFragment(fr);
        }

        private void getTransactionInfo(String url) {

            Uri urlParsed = Uri.parse(url);
            // The result arrives as a hex string in the r query parameter. If r is absent nothing
            // happens, and the WebView stays on its current page because the URL was not loaded.
            String resultEncoded = urlParsed.getQueryParameter("r");

            if (resultEncoded != null) {

                byte[] result = AuthenticationHash.hexStringToByteArray(resultEncoded);

                // A 32-byte key selects AES-256; the 16-byte IV derived inside decrypt matches the
                // AES block size.
                byte[] keyVal = AuthenticationHash.getKey(C.PAYMENT_GATEWAY_STRIPE_HASH_SEED_KEY, 32, AuthenticationHash.BIG_PRIME_NUMBER);

                // decrypt returns null when any cipher step throws, for example on bad padding
                // from wrong or malformed input, which leads to the error screen below.
                byte[] plainText = decrypt(result, keyVal);

                if (plainText != null) {

                    try {
                        String response = new String(plainText);

                        // Cut the decrypted text at the first NUL character
                        int index = response.indexOf(0);
                        // decrypt returns a buffer sized for the whole input. The bytes after the
                        // real plaintext are never written and stay zero, so without this cut Gson
                        // would see trailing NUL characters.
                        if (index >= 0)
                            response = response.substring(0, index);

                        Gson gson = new Gson();
                        // Gson returns null for an empty string, for instance when the first
                        // decrypted byte is zero. sr.isSuccess then throws, and the catch below
                        // opens the error screen.
                        StripeResponse sr = gson.fromJson(response, StripeResponse.class);
                        // There are three outcomes: success opens the charge-authorized screen, a
                        // reported error goes through manageErrorCode, and a response that is
                        // neither is logged, shown as a server error and sends the user back.
                        if (sr.isSuccess()){   // OK

                            manageSuccess(sr);

                        }else if (sr.hasError()){

                            manageErrorCode(sr.errorCode, sr.errorMessage);

                        }else{  // problem with data coming from server

                            Log.reportNonFatalException("Stripe result UNKNOWN!");

                            reportError(R.string.error_server);
                            goToBack();
                        }
                    }catch (Exception e){

                        // Parsing failures, such as text that is not valid JSON, are logged and
                        // end on the same error screen as a failed decryption.
                        Log.reportNonFatalException(e);
                        goToErrorScreen();

                    }
                } else {
                    goToErrorScreen();
                }
            }
        }

        private void goToErrorScreen() {
            // Replaces this screen with the balance-error fragment built for the current mode.
            ConfirmUserBalanceErrorFragment fragment = ConfirmUserBalanceErrorFragment.getInstance(mode);
            ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
        }


        private void reportError(int resId) {
            Toast.showToast(resId);
        }

        private void reportError(String str) {
            Toast.showToast(str);
        }

        /**
         * Decrypts (init false) with AES in CBC mode, using PaddedBufferedBlockCipher's default
         * PKCS7 padding. Returns the whole output buffer rather than only the written length, or
         * null if any step throws.
         */
        private byte[] decrypt(byte[] bytes, byte[] key) {

            BufferedBlockCipher cipher;
            CipherParameters params;

            try {
                cipher = new PaddedBufferedBlockCipher(
                        new CBCBlockCipher(new AESFastEngine()));

                // The IV comes from the same seed key, but with BIG_PRIME_NUMBER2 and a length of
                // 16 bytes.
                byte[] ivKey = AuthenticationHash.getKey(C.PAYMENT_GATEWAY_STRIPE_HASH_SEED_KEY, 16, AuthenticationHash.BIG_PRIME_NUMBER2);

                params = new ParametersWithIV(new KeyParameter(key), ivKey);

                cipher.init(false, params);
                // getOutputSize leaves room for the full input length. The count returned by
                // doFinal is not used, so bytes past the real plaintext remain zero.
                byte[] buffer = new byte[cipher.getOutputSize(bytes.length)];
                int tam = cipher.processBytes(bytes, 0, bytes.length, buffer, 0);
                cipher.doFinal(buffer, tam);
                return buffer;

            } catch (Exception e) {
                Log.reportNonFatalException(e);
                return null;
            }
        }

    }
}

/*
 * Shows a payment-gateway page in a WebView to register or change a card, then turns the gateway's
 * encrypted redirect into the next screen. onCreateView reads the arguments written by getFragment
 * and hides the bottom bar. After a one-second delay it builds a signed token URL and loads it.
 * MyWebViewClient intercepts any URL containing "iecisaResult", hex-decodes its "r" parameter,
 * decrypts it with AES-CBC and parses the JSON into an IecisaResponse. The response is kept in
 * mIecisaResponse so onResume can route it again. Routing goes to ChargeAuthorizedFragment on
 * success and back on cancel or error; an error screen follows when decryption or parsing fails.
 */
package com.telvero.library.control;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.IecisaResponse;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.telvero.utilslib.Log;

import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

public class IecisaCallFragment extends Fragment {
    private final String TAG = "IecisaCallFragment";

    private AQuery aq;

    private WebView webView;
    private ImageView pb;
    /**
     * Kept separate from amount: amount is signed and sent to the gateway, while amount_base is
     * only passed on to ChargeAuthorizedFragment after a successful result.
     */
    private int amount_base;
    private Enums.PaymentMethodRegistrationMode mode;

    private static final String EXTRA_AMOUNT = "amount";
    private static final String EXTRA_AMOUNT_BASE = "amount_base";
    private static final String EXTRA_CURRENCY = "currency";
    private static final String EXTRA_MODE = "type";

    /**
     * Packs the values into the arguments bundle, which the framework keeps across fragment
     * re-creation. putInt unboxes amount and amount_base, so a null Integer throws a
     * NullPointerException here. mode is stored as its integer value and restored with fromInteger
     * in onCreateView.
     */
    public static IecisaCallFragment getFragment(final Integer amount, final Integer amount_base, final String amount_currency,
                                                 final Enums.PaymentMethodRegistrationMode mode) {
        IecisaCallFragment iecisaCallFragment = new IecisaCallFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_AMOUNT, amount);
        args.putInt(EXTRA_AMOUNT_BASE, amount_base);
        args.putString(EXTRA_CURRENCY, amount_currency);
        args.putInt(EXTRA_MODE, mode.getValue());
        iecisaCallFragment.setArguments(args);
        return iecisaCallFragment;
    }


    private int amount;
    private String amount_currency;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_gateway_call, null);

        ((HomeActivity) getActivity()).setBottomBarVisibility(View.GONE);

        // Without arguments the page still loads, using zero amounts, an empty currency and
        // NEW_USER mode.
        Bundle args = getArguments();
        if (args != null) {
            this.amount = args.getInt(EXTRA_AMOUNT);
            this.amount_base = args.getInt(EXTRA_AMOUNT_BASE);
            this.amount_currency = args.getString(EXTRA_CURRENCY);
            this.mode = Enums.PaymentMethodRegistrationMode.fromInteger(args.getInt(EXTRA_MODE));
        } else {
            this.amount = 0;
            this.amount_base = 0;
            this.amount_currency = "";
            this.mode = Enums.PaymentMethodRegistrationMode.NEW_USER;
        }

        FontManager.overrideFonts(v);


        aq = new AQuery(v);

        aq.id(R.id.webview);
        webView = aq.getWebView();

        aq.id(R.id.progress);
        pb = aq.getImageView();
        ((AnimationDrawable) pb.getDrawable()).start();

        aq.id(R.id.upper_bar).gone();
        aq.id(R.id.btn_back).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBack();
            }
        });

        // Stays hidden until the delayed task below has started loading the gateway URL.
        aq.id(R.id.webview).invisible();

        // The load runs one second later on the thread that created the view. The getActivity
        // check skips it if the fragment was detached in the meantime, which also keeps getString
        // from failing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    String description = "";
                    if (mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE) {
                        description = getString(R.string.urech_menu_change_card);//Description: if changing card show this text
                    } else {
                        description = getString(R.string.payment_details);
                    }
                    String email = UserAccountSaver.getCurrentUserEmail();
                    String dateUTC = DateTimeUtils.getPlainUTCDateTime();
                    // The hash covers the same values, in the same order, that are sent as query
                    // parameters below: GUID, email, amount, currency, description and UTC date.
                    // Culture is not part of it. For example, amount 500 with currency EUR
                    // contributes "500EUR" between the email and the description. Changing a
                    // parameter without changing this string breaks the signature.
                    String strToHash = C.PAYMENT_GATEWAY_IECISA_GUID +
                            email +
                            String.valueOf(amount) +
                            amount_currency +
                            description +
                            dateUTC;
                    String hash = AuthenticationHash.generate(strToHash, C.PAYMENT_GATEWAY_IECISA_HASH_SEED_KEY, AuthenticationHash.BIG_PRIME_NUMBER);
                    String url = Uri.parse(C.PAYMENT_GATEWAY_IECISA_TOKEN_URL)
                            .buildUpon()
                            .appendQueryParameter("Guid", C.PAYMENT_GATEWAY_IECISA_GUID)
                            .appendQueryParameter("Email", email)
                            .appendQueryParameter("Amount", String.valueOf(amount))
                            .appendQueryParameter("CurrencyISOCODE", amount_currency)
                            .appendQueryParameter("Description", description)
                            .appendQueryParameter("UTCDate", dateUTC)
                            .appendQueryParameter("Hash", hash)
                            .appendQueryParameter("Culture", LangUtils.getValidLocale(UserLoginInformationSaver.getInstance().getUserLocale()).toString())
                            .build()
                            .toString();

                    // JavaScript is enabled for the gateway page, and the cache is cleared before
                    // each load.
                    webView.getSettings().setJavaScriptEnabled(true);
                    mWebClient = new MyWebViewClient();
                    webView.setWebViewClient(mWebClient);
                    webView.clearCache(true);
                    webView.loadUrl(url);
                    aq.id(R.id.webview).visible();
                }
            }
        }, 1000);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.IecisaCallScreen.getName());

        return v;
    }

    /**
     * Stays null until the delayed task runs, so onResume checks it before replaying a response.
     */
    private MyWebViewClient mWebClient;
    /**
     * Set only after a result decrypts and parses. Each later onResume passes it through
     * parseResponse again.
     */
    private IecisaResponse mIecisaResponse = null;

    @Override
    public void onResume() {
        super.onResume();
        if (mIecisaResponse != null && mWebClient != null) {
            mWebClient.parseResponse(mIecisaResponse);
        }
    }

    private void goToBack() {
        ((FragmentsSwitcher) getActivity()).back();
    }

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
            // A URL containing the marker anywhere is consumed here and never loaded. Returning
            // false lets the WebView load every other URL itself.
            if (url.contains("iecisaResult")) {
                getTransactionInfo(url);
                return true;
            } else {
                return false;
            }
        }

        /**
         * window_closed and TransactionCancelled go back without a message. Any other code shows
         * the gateway's message as a toast first, then goes back.
         */
        private void manageErrorCode(String code, String errorMessage) {
            if (code.equals("window_closed") || code.equals("TransactionCancelled")) {
                goToBack();
            } else {
                reportError(errorMessage);
                goToBack();
            }
        }

        /**
         * Copies the card and transaction fields into a bundle under fixed keys. Together with
         * amount_base, mode and the provider, the bundle goes to ChargeAuthorizedFragment.
         */
        private void manageSuccess(IecisaResponse response) {


            Bundle b = new Bundle();
            b.putString("iecisa_cf_ticket_number", response.cardCFTicketNumber);
            b.putString("iecisa_cf_auth_code", response.cardCFAuthCode);
            b.putString("iecisa_cf_result", response.result);
            b.putString("iecisa_cf_transaction_id", response.cardCFTransactionID);
            b.putString("iecisa_transaction_id", response.cardTransactionID);
            b.putString("iecisa_cf_tokent", response.cardToken);
            b.putString("iecisa_cf_pan", response.cardPAN);
            b.putString("iecisa_gateway_date", response.chargeDateTime);
            b.putString("iecisa_cf_expiration_date", response.cardExpirationDate);
            ChargeAuthorizedFragment freg = ChargeAuthorizedFragment
                    .getFragment(b, amount_base, mode, Enums.CreditCardProvider.IECISA);
            ((FragmentsSwitcher) getActivity()).switchFragment(freg);

        }

        /**
         * If the URL has no "r" parameter, nothing happens. The navigation was already cancelled
         * by shouldOverrideUrlLoading, so the page stays as it was.
         */
        private void getTransactionInfo(String url) {
            Uri uri = Uri.parse(url);
            String cipheredEncodedHexResult = uri.getQueryParameter("r");

            if (cipheredEncodedHexResult != null) {
                byte[] cipheredResult = AuthenticationHash.hexStringToByteArray(cipheredEncodedHexResult);
                String key = C.PAYMENT_GATEWAY_IECISA_HASH_SEED_KEY;
                // Requests a 32-byte key from the seed using BIG_PRIME_NUMBER. decrypt derives its
                // 16-byte IV from the same seed using BIG_PRIME_NUMBER2.
                byte[] keyBytes = AuthenticationHash.getKey(key,
                        32, AuthenticationHash.BIG_PRIME_NUMBER);
                byte[] decryptedResult = decrypt(cipheredResult, keyBytes);

                if (decryptedResult != null) {
                    try {
                        // Decodes with the platform default charset.
                        String resultJson = new String(decryptedResult);
                        // cut the text at the first NUL character
                        int ix = resultJson.indexOf(0);
                        // The buffer from decrypt has the length given by getOutputSize, not the
                        // real text length. After padding is removed, its tail stays zero bytes,
                        // for example 48 bytes of ciphertext holding 40 bytes of JSON. Those zeros
                        // would break Gson parsing.
                        if (ix >= 0) {
                            resultJson = resultJson.substring(0, ix);
                        }
                        IecisaResponse response = new Gson().fromJson(resultJson, IecisaResponse.class);
                        // Stored before routing so that onResume can route the same response
                        // again.
                        mIecisaResponse = response;
                        parseResponse(response);
                    } catch (Exception e) {
                        Log.reportNonFatalException(e);
                        goToErrorScreen();
                    }
                } else {
                    goToErrorScreen();
                }
            }
        }

        /**
         * Public because onResume calls it on the stored response. Success is checked before
         * error, so a response that reports both counts as success.
         */
        public void parseResponse(IecisaResponse response) {
            if (response.isSuccess()) {
                manageSuccess(response);
            } else if (response.hasError()) {
                manageErrorCode(response.errorCode, response.errorMessage);
            } else {
                // Neither success nor error: reported as a non-fatal, shown as a generic server
                // error, then the page goes back.
                Log.reportNonFatalException("IECISA result UNKNOWN!");
                reportError(R.string.error_server);
                goToBack();
            }
        }

        /**
         * Opens ConfirmUserBalanceErrorFragment for the outer fragment's mode. It is used when
         * decryption or JSON parsing fails, not for error codes sent by the gateway.
         */
        private void goToErrorScreen() {
            Fragment errorFreg = ConfirmUserBalanceErrorFragment.getInstance(IecisaCallFragment.this.mode);
            ((FragmentsSwitcher) getActivity()).switchFragment(errorFreg);

        }

        private void reportError(int resStr) {
            Toast.showToast(resStr);
        }

        private void reportError(String str) {
            Toast.showToast(str);
        }


        /**
         * Decrypts AES in CBC mode with block padding; init(false, …) selects decryption. It
         * returns null on any failure, such as a wrong key length or bad padding, and
         * getTransactionInfo treats null as a reason for the error screen.
         */
        private byte[] decrypt(final byte[] encoded, byte[] keyArray) {
            try {
                PaddedBufferedBlockCipher byteCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));

                String key = C.PAYMENT_GATEWAY_IECISA_HASH_SEED_KEY;
                byte[] ivCodes = AuthenticationHash.getKey(key,
                        16, AuthenticationHash.BIG_PRIME_NUMBER2);
                byteCipher.init(false, new ParametersWithIV(new KeyParameter(keyArray), ivCodes));

                // getOutputSize gives an upper bound on the plaintext, so the buffer can be longer
                // than the decrypted text.
                byte[] plainBytes = new byte[byteCipher.getOutputSize(encoded.length)];
                final int processLength = byteCipher.processBytes(encoded, 0, encoded.length, plainBytes, 0);
                // The byte count returned here is ignored. The full buffer is returned with zero
                // bytes after the text, and getTransactionInfo trims them.
                byteCipher.doFinal(plainBytes, processLength);

                return plainBytes;
            } catch (Exception e) {
                Log.reportNonFatalException(e);
                return null;
            }
        }
    }

}

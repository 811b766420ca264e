/*
 * Hosts a web page for a card payment or a card validation with the BSRedsys gateway, and turns
 * the page's final redirect into an app result. The factory methods put the mode and either an
 * amount or a ready URL into the arguments, and onCreateView reads them into fields. After a 500
 * ms delay, onActivityCreated builds or cleans the URL and loads it in the WebView. The inner web
 * client catches any URL containing "BSRedsysResult" and decrypts its r parameter with AES-CBC
 * into a RedsysResponse. It dispatches the response right away only while the fragment is resumed;
 * the response is also kept in mRedsysResponse, and onResume handles it when set.
 */
package com.telvero.library.control;

import android.app.Activity;
import android.content.Intent;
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
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.RedsysResponse;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.telvero.utilslib.Log;

import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

public class RedsysCallFragment extends Fragment {
	private final String TAG = "RedsysCallFragment";

	private AQuery aq;
	private WebView webView;
	private MyWebViewClient mWebClient;
	private ImageView pb;
	/**
	 * Page to load: in card validation mode it comes from the arguments, otherwise
	 * onActivityCreated rebuilds it from the token endpoint with signed query parameters.
	 */
	private String url;

	private Enums.PaymentMethodRegistrationMode mode;
	/**
	 * Charge amount and currency sent to the gateway. All three are zeroed or emptied in card
	 * validation mode or when there are no arguments; amount_base is not sent but is passed to
	 * ChargeAuthorizedFragment after success.
	 */
	private int amount;
	private int amount_base;
	private String amount_currency;
	/**
	 * Last decoded gateway response, kept so that onResume can handle a result that arrived while
	 * the fragment was not resumed.
	 */
	private RedsysResponse mRedsysResponse = null;

	private static final String EXTRA_AMOUNT = "amount";
	private static final String EXTRA_AMOUNT_BASE = "amount_base";
	private static final String EXTRA_CURRENCY = "currency";
	private static final String EXTRA_MODE = "type";
	private static final String EXTRA_URL = "url";

	/**
	 * Builds a fragment for a charge flow; amount and amount_base are unboxed by putInt, so both
	 * must be non-null.
	 */
	public static RedsysCallFragment getFragment(Integer amount,
			Integer amount_base, String amount_currency,
			Enums.PaymentMethodRegistrationMode mode) {
		RedsysCallFragment fr = new RedsysCallFragment();
		final Bundle extras = new Bundle();
		extras.putInt(EXTRA_AMOUNT, amount);
		extras.putInt(EXTRA_AMOUNT_BASE, amount_base);
		extras.putString(EXTRA_CURRENCY, amount_currency);
		extras.putInt(EXTRA_MODE, mode.getValue());
		fr.setArguments(extras);
		return fr;
	}

	/**
	 * Builds a fragment that loads the given URL; onCreateView reads EXTRA_URL only in
	 * CARD_VALIDATION mode, so other modes ignore it.
	 */
	public static RedsysCallFragment getFragment(
			Enums.PaymentMethodRegistrationMode mode, String url) {
		RedsysCallFragment fr = new RedsysCallFragment();
		final Bundle extras = new Bundle();
		extras.putInt(EXTRA_MODE, mode.getValue());
		extras.putString(EXTRA_URL, url);
		fr.setArguments(extras);
		return fr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_gateway_call, null);

		((HomeActivity) getActivity()).setBottomBarVisibility(View.GONE);

		final Bundle extras = getArguments();

		// Without arguments the fragment falls back to NEW_USER mode with zero amount and empty
		// currency, and the signed URL is built from those values.
		if (extras != null) {
			mode = Enums.PaymentMethodRegistrationMode.fromInteger(extras
					.getInt(EXTRA_MODE));
			// Card validation charges nothing, so the amounts are cleared and the caller's URL is
			// used.
			if (mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION) {
				amount = 0;
				amount_base = 0;
				amount_currency = "";

				url = extras.getString(EXTRA_URL);
			} else {
				amount = extras.getInt(EXTRA_AMOUNT);
				amount_base = extras.getInt(EXTRA_AMOUNT_BASE);
				amount_currency = extras.getString(EXTRA_CURRENCY);
			}
		} else {
			amount = 0;
			amount_base = 0;
			amount_currency = "";
			mode = Enums.PaymentMethodRegistrationMode.NEW_USER;
		}

		FontManager.overrideFonts(view);

		aq = new AQuery(view);
		aq.id(R.id.webview);
		webView = aq.getWebView();
		aq.id(R.id.progress);
		pb = aq.getImageView();
		((AnimationDrawable) pb.getDrawable()).start();
		aq.id(R.id.upper_bar).gone();

		if (mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION) {
			aq.id(R.id.card_title).text(
					getString(R.string.validate_credit_card_operation));
		}

		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.BSRedsysCallScreen.getName());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		aq.id(R.id.btn_back).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToBack();
			}
		});

		// The WebView stays hidden until the delayed task below has set its client and started
		// loading.
		aq.id(R.id.webview).invisible();

		// Waits 500 ms before building the URL; the getActivity check skips all work if the
		// fragment was detached meanwhile.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(getActivity() != null){

					if (mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION) {
						// Removes every "amp;", so an escaped "&amp;" becomes "&"; for example
						// "a=1&amp;b=2" turns into "a=1&b=2".
						url = url.replace("amp;", "");
					} else {
						String type;
						// The description sent to the gateway is a localized label: the
						// change-card text for CARD_CHANGE, and the payment-details text for every
						// other charge mode.
						if(mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE){
							type = getString(R.string.urech_menu_change_card);
						} else {
							type = getString(R.string.payment_details);
						}

						String email = UserAccountSaver.getCurrentUserEmail();
						String UTCDate = DateTimeUtils.getPlainUTCDateTime();

						String language = LangUtils.getValidLocale(UserLoginInformationSaver.getInstance().getUserLocale()).toString();


						// The hash covers GUID, email, amount, currency, description, UTC date and
						// language, joined in this exact order with no separators. The query below
						// sends the same values, so changing one side alone makes them disagree.
						String hash = AuthenticationHash.generate(C.PAYMENT_GATEWAY_REDSYS_GUID + email + String.valueOf(amount)
								+ amount_currency + type + UTCDate + language, C.PAYMENT_GATEWAY_REDSYS_HASH_SEED_KEY, AuthenticationHash.BIG_PRIME_NUMBER);

						// Uri.Builder URL-encodes each query value, while the hash above is
						// computed over the raw values.
						url = Uri.parse(C.PAYMENT_GATEWAY_REDSYS_TOKEN_URL).buildUpon()
								.appendQueryParameter("Guid",C.PAYMENT_GATEWAY_REDSYS_GUID)
								.appendQueryParameter("Email", email)
								.appendQueryParameter("Amount", String.valueOf(amount))
								.appendQueryParameter("CurrencyISOCODE",amount_currency)
								.appendQueryParameter("Description", type)
								.appendQueryParameter("UTCDate", UTCDate)
								.appendQueryParameter("Culture", language)
								.appendQueryParameter("Hash", hash)
								.build().toString();
					}

					webView.getSettings().setJavaScriptEnabled(true);
					mWebClient = new MyWebViewClient();
					webView.setWebViewClient(mWebClient);
					// The cache is cleared before each load, so earlier gateway pages are not
					// reused.
					webView.clearCache(true);
					webView.loadUrl(url);

					aq.id(R.id.webview).visible();
				}
			}
		}, 500);

	}

	@Override
	public void onResume() {
		super.onResume();

		// A response decoded while the fragment was paused is handled here on resume; mWebClient
		// is still null if the delayed load never ran.
		if(mRedsysResponse!=null && mWebClient!=null){
			mWebClient.parseResponse(mRedsysResponse);
		}
	}

	private void goToBack() {
		((FragmentsSwitcher) getActivity()).back();
	}

	/**
	 * Shows the spinner while pages load and intercepts the gateway's result redirect. As an inner
	 * class it reads the fragment's mode, amounts and pb.
	 */
	public class MyWebViewClient extends WebViewClient {
		private MyWebViewClient() {}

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
			boolean isResult = false;
			// A URL containing BSRedsysResult is consumed and not loaded; for all other URLs false
			// is returned, so the WebView loads them normally.
			if (url.contains("BSRedsysResult")) {
				isResult = true;

				getTransactionInfo(url);
			}
			return isResult;
		}
		/**
		 * The cancellation codes "window_closed" and "transaction_cancelled" go back silently,
		 * while every other code shows its message first; code must be non-null.
		 */
		private void manageErrorCode(String code, String message) {
			if (code.equals("window_closed")
					|| code.equals("transaction_cancelled")) {
			} else {
				reportError(message);
			}
			goToBack();
		}
		private void manageSuccess(RedsysResponse rr) {
			// Card validation passes the 3DS fields to the target fragment through
			// onActivityResult with RESULT_OK and goes back. Charge modes copy the payment fields
			// into a Bundle and open ChargeAuthorizedFragment.
			if (mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION) {
				// guardar info de BSRedsys y volver atras

				if (RedsysCallFragment.this.getTargetFragment() != null) {
					RedsysCallFragment.this.getTargetFragment().onActivityResult(
							RedsysCallFragment.this.getTargetRequestCode(), Activity.RESULT_OK,
							new Intent()
									.putExtra(
											"bsredsys_3ds_trans_id",
											rr.bsredsys_3ds_trans_id)
									.putExtra(
											"bsredsys_3ds_pares",
											rr.bsredsys_3ds_pares)
									.putExtra(
											"bsredsys_3ds_cres",
											rr.bsredsys_3ds_cres)
									.putExtra(
											"bsredsys_3ds_methoddata",
											rr.bsredsys_3ds_methoddata));
				}
				((FragmentsSwitcher) getActivity()).back();
			} else {
				Bundle b = new Bundle();
				b.putString(
						"bsredsys_reference",
						rr.bsredsys_reference);
				b.putString("bsredsys_auth_code",
						rr.bsredsys_auth_code);
				b.putString("bsredsys_auth_result",
						rr.bsredsys_auth_result);
				b.putString("bsredsys_card_hash",
						rr.bsredsys_card_hash);
				b.putString(
						"bsredsys_card_reference",
						rr.bsredsys_card_reference);
				b.putString(
						"bsredsys_card_scheme",
						rr.bsredsys_card_scheme);
				b.putString(
						"bsredsys_date_time_local_fmt",
						rr.bsredsys_date_time_local_fmt);
				b.putString(
						"bsredsys_masked_card_number",
						rr.bsredsys_masked_card_number);
				b.putString(
						"bsredsys_transaction_id",
						rr.bsredsys_transaction_id);
				b.putString(
						"bsredsys_expires_end_month",
						rr.bsredsys_expires_end_month);
				b.putString(
						"bsredsys_expires_end_year",
						rr.bsredsys_expires_end_year);

				// amount_base, not amount, is handed on here along with the provider BSREDSYS.
				final Fragment fr = ChargeAuthorizedFragment.getFragment(
						b, amount_base, mode,
						Enums.CreditCardProvider.BSREDSYS);
				((FragmentsSwitcher) getActivity()).switchFragment(fr);
			}
		}

		/**
		 * Decrypts the parameters received from BSRedsys
		 *
		 * @param url
		 */
		private void getTransactionInfo(String url) {
			// r carries the encrypted response as a hex string; without r the redirect is
			// swallowed and nothing more happens.
			String codeEncoded = Uri.parse(url).getQueryParameter("r");
			if(codeEncoded!=null){
				byte[] encrypted = AuthenticationHash.hexStringToByteArray(codeEncoded);
				// The key is 32 bytes derived from the seed with BIG_PRIME_NUMBER, giving AES-256.
				// The IV in decrypt uses the same seed with BIG_PRIME_NUMBER2.
				byte[] ekb = AuthenticationHash.getKey(
						C.PAYMENT_GATEWAY_REDSYS_HASH_SEED_KEY,
                        32,
						AuthenticationHash.BIG_PRIME_NUMBER);

				byte[] decrypted = decrypt(encrypted, ekb);
				String dec = null;
				// A null result means decrypt failed; that case also ends quietly, with no error
				// screen.
				if (decrypted != null) {
					try {
						dec = new String(decrypted);
						// The output buffer can be longer than the plaintext, so the text stops at
						// the first NUL character; e.g. "{..}\0\0" keeps only "{..}".
						int trimIndex = dec.indexOf((char) 0);
						if (trimIndex >= 0)
							dec = dec.substring(0, trimIndex);
						RedsysResponse rr = new Gson().fromJson(dec,
								RedsysResponse.class);

						// Stored before the resumed check, so onResume can replay it later.
						RedsysCallFragment.this.mRedsysResponse = rr;
						if(isResumed()){
							parseResponse(rr);
						}
					} catch (Exception e) {
						Log.reportNonFatalException(e);
						goToErrorScreen();
					}
				}
			}
		}
		/**
		 * Success is checked before error; a response with neither shows a generic server error
		 * and goes back.
		 */
		public void parseResponse(RedsysResponse rr) {
			if (rr.isSuccess()) {
				manageSuccess(rr);
			} else if (rr.hasError()) {
				manageErrorCode(rr.errorCode, rr.errorMessage);
			} else {
				Log.reportNonFatalException("BSRedsys result UNKNOWN!");
				reportError(R.string.error_server);
				goToBack();
			}
		}

		private void goToErrorScreen() {
			final FragmentActivity activity = getActivity();

			// Skips navigation if the fragment is no longer attached to an activity.
			if (activity != null && isAdded()) {
				final Fragment fr = ConfirmUserBalanceErrorFragment
						.getInstance(mode);

				if (fr != null)
					((FragmentsSwitcher) activity).switchFragment(fr);
			}
		}
		private void reportError(int res) {
			Toast.showToast(res);
		}
		private void reportError(String message) {
			Toast.showToast(message);
		}
		/**
		 * Decrypts {@param crypted} using {@param key}.
		 *
		 * @param crypted
		 * @param key
		 * @return byte array with decrypted array or null to indicate error.
		 */
		private byte[] decrypt(byte[] crypted, byte[] key) {
			// Returns the whole output buffer rather than olen plus the doFinal count, so trailing
			// bytes stay zero and callers cut at the first NUL; null signals any failure.
			byte[] retorno = null;
			try {
				PaddedBufferedBlockCipher blockCipher = new PaddedBufferedBlockCipher(
						new CBCBlockCipher(new AESFastEngine()));
				// Initialization vector
				byte[] iv = AuthenticationHash.getKey(
						C.PAYMENT_GATEWAY_REDSYS_HASH_SEED_KEY, 16,
						AuthenticationHash.BIG_PRIME_NUMBER2);
				CipherParameters cp = new ParametersWithIV(
						new KeyParameter(key), iv);
				blockCipher.init(false, cp);
				// getOutputSize gives an upper bound on the plaintext length; doFinal strips the
				// block padding from the end.
				byte[] decrypted = new byte[blockCipher.getOutputSize(crypted.length)];
				int olen = blockCipher.processBytes(crypted, 0, crypted.length,
						decrypted, 0);
				blockCipher.doFinal(decrypted, olen);

				retorno = decrypted;
			} catch (Exception e) {
				Log.reportNonFatalException(e);
			}
			return retorno;
		}
	}
}

/*
 * Lets a user ask the server to restore a forgotten password by e-mail. The restore button and the
 * keyboard's done action both call attemptRestorePassword, which checks that the e-mail field is
 * not empty before restorePassword sends the request. A progress dialog stays up until either
 * callback runs and dismisses it. The answer is shown as a toast. On success the host activity,
 * reached through FragmentsSwitcher, goes back.
 */
package com.telvero.library.control;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.ForgetPasswordResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.utilslib.IntegraApp;

public class ForgotPasswordFragment extends Fragment {
	public AQuery aq;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root layout parameters are not applied against
		// a container.
		View v = inflater.inflate(R.layout.fr_forgot_password, null);
		FontManager.overrideFonts(v);
		aq = new AQuery(v);
		aq.id(R.id.btn_restore).clicked(listener);
		aq.id(R.id.btn_back).clicked(listener);
		// Every editor action returns true, so the event is always consumed; only IME_ACTION_DONE
		// also starts the restore.
		aq.id(R.id.fp_edit_email).getTextView().setOnEditorActionListener(
				new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						switch (actionId) {
						case EditorInfo.IME_ACTION_DONE:
							attemptRestorePassword();
						default:
							return true;
						}
					}
				});
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ForgotPasswordScreen.getName());
	}

	/**
	 * Reads the field's current text; an empty string puts an error mark on the field and sends
	 * nothing, so the server never gets a blank address.
	 */
	private void attemptRestorePassword() {
		String email = aq.id(R.id.fp_edit_email).getEditText().getText().toString();
		if (TextUtils.isEmpty(email))
			aq.id(R.id.fp_edit_email).getEditText().setError(getActivity().getResources().getString(R.string.ul_error_empty_request_parameter));
		else
			restorePassword(email);

	}

	public View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View b) {
			int id = b.getId();
			if (id == R.id.btn_restore) {
				attemptRestorePassword();
			} else if (id == R.id.btn_back) {
				((FragmentsSwitcher) getActivity()).back();
			}
		}
	};

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				aq.id(R.id.edit_password).getView().getWindowToken(), 0);
	}

	private void restorePassword(String email) {
		// The dialog reference is final so both callbacks below can dismiss it, whichever one
		// runs.
		final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.ul_query), getActivity());

		IntegraApiClient client = new IntegraApiClient(getActivity());

		client.forgetPassword(email,
				new IntegraApiClient.ApiCallback<ForgetPasswordResponse>() {
					@Override
					public void callback(ForgetPasswordResponse obj) {
						aq.dismiss(pd);
						// The answer can arrive after the activity has gone (the device turned, say);
						// there is then no activity to go back in.
						if (getActivity() == null)
							return;
						// The server's result code picks the message. OK shows the check-mail
						// notice and then leaves the screen. An invalid authentication and an
						// unknown user both get the same general failure text. Any other code is
						// mapped to a message id by UiUtils.
						int errCode = obj.result;
						switch (errCode) {
							case ResultCode.OK:
								reportError(R.string.ul_check_email);
								((FragmentsSwitcher) getActivity()).back();
								break;
							// These two cases share one message, so the screen does not tell
							// whether the address belongs to an account.
							case ResultCode.ERROR_INVALID_AUTHENTICATION:
							case ResultCode.ERROR_USER_NOT_EXIST:
								reportError(R.string.ul_error_fail);
								break;
							default:
								reportError(UiUtils.getErrorMessageId(errCode));
								break;
						}

					}

					// Runs when no usable answer came back; the user stays on this screen and can
					// try again.
					@Override
					public void error() {
						reportError(R.string.error_server);
						aq.dismiss(pd);
					}
				});
	}

	/**
	 * Despite the name, also used for the success notice.
	 */
	private void reportError(int res) {
		Toast.showToast(res);
	}
}

/*
 * Confirmation screen for deleting the user's account. Accept shows a progress dialog and calls
 * deleteUser. On OK, the session is signed out and the saved login data cleared; any other result
 * shows a toast chosen by result code, and a failed call shows the server error toast. The screen
 * itself does not navigate after success. The explanatory text holds a tappable privacy phrase
 * that opens url2 in a WebViewFragment, or an alert when that URL is empty.
 */
package com.telvero.library.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.DeleteUserResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;

public class DeleteUserAccountFragment extends Fragment
{
	private AQuery aq;
	private static final String TAG = DeleteUserAccountFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
									  Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fr_delete_user_account, null);
		FontManager.overrideFonts(view);

		aq = new AQuery(view);
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_accept).clicked(onClickListener);

		initTermsText();

		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.CityNotFound.getName());

		return view;
	}

	//**************
	// View events *
	//**************

	private  View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if(id == R.id.btn_accept)
			{
				proceedWithAccountDeletion();
			}
			else if(id == R.id.btn_back)
			{
				goToBack();
			}
		}
	};

	//***************
	// Private logic *
	//***************

	private void goToBack(){

		((FragmentsSwitcher) getActivity()).back();
	}

	private void proceedWithAccountDeletion()
	{
		// The dialog is dismissed in both callbacks, whether the call succeeds or fails.
		final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.ul_query), getActivity());
		IntegraApiClient apiClient = new IntegraApiClient(getActivity());
		apiClient.deleteUser(
				new IntegraApiClient.ApiCallback<DeleteUserResponse>()
				{
					@Override
					public void callback(DeleteUserResponse response)
					{
						aq.dismiss(pd);

						// Only an OK result clears the session and the stored login information.
						if(response.result == ResultCode.OK)
						{
							//Desconectamos al usuario del login
							SessionManager.single().signOut();

							//Borramos todos los Savers que contienen la información del usuario
							UserLoginInformationSaver.getInstance().clearAll();
						}
						else
						{
							// The result code is mapped to a string resource for the toast.
							Toast.showToast(UiUtils.getErrorMessageId(response.result));
						}
					}

					@Override
					public void error()
					{
						Toast.showToast(R.string.error_server);
						aq.dismiss(pd);
					}
				});
	}
	
	//**************
	// UI Elements *
	//**************
	
	private void initTermsText()
	{
		// The URL is read once while the view is built and captured by the span, so later changes
		// to the user info are not seen.
		final String legalTermsUrl = UserModel.single().getUserInfo().url2;
		
		// ra_message must contain a format placeholder; if it does not, indexOf returns -1 and
		// setSpan throws. For example, with "See %s." and "privacy", the span covers the
		// characters from 4 to 11.
		String fullMessage = String.format(getString(R.string.ra_message), getString(R.string.ra_privacy));
		int privacyStart = fullMessage.indexOf(getString(R.string.ra_privacy));
		SpannableStringBuilder legalTermsText = new SpannableStringBuilder();
		// LinkMovementMethod is what lets the ClickableSpan receive taps on this TextView.
		aq.id(R.id.legal_terms_info).getTextView().setMovementMethod(LinkMovementMethod.getInstance());
		legalTermsText.append(fullMessage);
		legalTermsText.setSpan(new ClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				// A null or empty URL leads to an alert instead of opening the web view.
				if(TextUtils.isEmpty(legalTermsUrl))
				{
					alertUrlIsInvalid();
				}
				else
				{
					((FragmentsSwitcher) getActivity()).switchFragment(new WebViewFragment(legalTermsUrl, WebViewFragment.WebViewScreenName.LEGAL_TERMS));
				}
			}
		}, privacyStart, privacyStart + getString(R.string.ra_privacy).length(), 0);
		aq.id(R.id.legal_terms_info).text(legalTermsText);
	}

	/**
	 * Simple message dialog whose single button only dismisses it.
	 */
	private void alertUrlIsInvalid()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.legal_terms_browser_fail).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
}

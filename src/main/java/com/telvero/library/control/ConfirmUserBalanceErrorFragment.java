/*
 * Error screen shown after a failed card request, offering retry or continue. The mode comes from
 * the arguments and falls back to NEW_USER when there are none. Retry asks the host activity to go
 * back with a retry. Continue goes to the account-created screen for NEW_USER, or back to the
 * "mainMenu" marker for NEW_CARD and CARD_CHANGE. Every action casts the host activity to
 * FragmentsSwitcher.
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
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;

public class ConfirmUserBalanceErrorFragment extends Fragment
{
	private final String TAG = "ConfirmUserBalanceFragment";
	private AQuery aq;
	private static final String PARAM_MODE         = "param_mode";
	private Enums.PaymentMethodRegistrationMode mode;

	/**
	 * The mode is stored as its integer value, because a Bundle cannot hold the enum directly.
	 */
	public static ConfirmUserBalanceErrorFragment getInstance(Enums.PaymentMethodRegistrationMode mode)
	{
		ConfirmUserBalanceErrorFragment result = new ConfirmUserBalanceErrorFragment();
		Bundle params = new Bundle();
		params.putInt(PARAM_MODE, mode.getValue());
		result.setArguments(params);
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fr_confirm_user_balance_error, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);

		Bundle args = getArguments();
		if(args != null)
		{
			mode = Enums.PaymentMethodRegistrationMode.fromInteger(args.getInt(PARAM_MODE));
		}
		else
		{
			// Without arguments, the continue button behaves as it does for a new user.
			mode = Enums.PaymentMethodRegistrationMode.NEW_USER;
		}

		aq.id(R.id.btn_retry).clicked(onCLickListener);
		aq.id(R.id.btn_continue).clicked(onCLickListener);

		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ConfirmUserBalanceErrorScreen.getName());

		return view;
	}

	//******************
	// Button Listener *
	//******************

	private View.OnClickListener onCLickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if(id == R.id.btn_retry)
			{
				retry();
			}
			else if(id == R.id.btn_continue)
			{
				// Modes other than these three do nothing on continue.
				switch(mode)
				{
					case NEW_USER:
						goToFinish();
						break;
					case NEW_CARD:
					case CARD_CHANGE:
						goToRechargeMenu();
						break;
				}
			}
		}
	};

	//****************
	// Private Logic *
	//****************

	private void retry()
	{
		((FragmentsSwitcher) getActivity()).backWithRetry();
	}

	private void goToFinish()
	{
		((FragmentsSwitcher) getActivity()).switchFragment(new AccountCreatedFragment());
	}

	/**
	 * Returns to the back-stack marker named "mainMenu", not to a fresh menu screen.
	 */
	private void goToRechargeMenu()
	{
		((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
	}
}

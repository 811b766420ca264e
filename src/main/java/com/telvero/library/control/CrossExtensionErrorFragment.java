/*
 * Static error screen with two buttons: back returns to the previous screen through the host
 * activity, and menu goes to the main menu. The host activity must implement FragmentsSwitcher.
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
import com.telvero.utilslib.IntegraApp;

public class CrossExtensionErrorFragment extends Fragment
{
	private final String TAG = CrossExtensionErrorFragment.class.getSimpleName();
	private AQuery aq;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fr_error_cross_source_extension, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);

		aq.id(R.id.btn_back).clicked(bottomButtonsListener);
		aq.id(R.id.btn_menu).clicked(bottomButtonsListener);

		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.CrossExtensionError.getName());

		return view;
	}

	//*******************
	//Bottom Buttons Act
	//*******************

	public View.OnClickListener bottomButtonsListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// A single listener serves both buttons and tells them apart by view id; any other id
			// is ignored.
			int id = v.getId();
			if(id == R.id.btn_back)
			{
				((FragmentsSwitcher) getActivity()).back();
			}
			else if(id == R.id.btn_menu)
			{
				((FragmentsSwitcher) getActivity()).gotoMainMenu();
			}
		}
	};
}

/*
 * Presents a small legal menu whose two buttons open the legal terms page or the conditions of use
 * page in a WebViewFragment, alongside back and main-menu navigation. onCreateView attaches one
 * shared click listener to all four buttons, sends the screen name to analytics and caches the
 * user info. Each link button passes one URL from that cached user info to showURL, which switches
 * the host activity to the web view.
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
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;

/**
 * Create an instance of this fragment and show it from the activity
 */
public class UserSettingsLegalTermsFragment extends Fragment {


	/*
	 ***********************************************************************
	 * Constants
	 ***********************************************************************
	 */
	private static final String TAG = "UserSettingsLegalTermsFragment";

	/*
	 ***********************************************************************
	 * Fields
	 ***********************************************************************
	 */
	private AQuery aq;
	/**
	 * Assigned in onCreateView before the view is returned, so it is set by the time any button
	 * can be tapped.
	 */
	private UserInfo userInfo;

	/*
	 ***********************************************************************
	 * Override methods
	 ***********************************************************************
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_legal_terms_menu, null);
		FontManager.overrideFonts(v);

		aq = new AQuery(v);

		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		
		aq.id(R.id.btn_legal_terms).clicked(onClickListener);
		aq.id(R.id.btn_conditions).clicked(onClickListener);
		// Sent from onCreateView rather than onResume, so each view creation reports the screen
		// once, while returning to an existing view does not report it again.
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserSettingsLegalTerms.getName());

		userInfo = UserModel.single().getUserInfo();

		return v;
	}

	/*
	 ***********************************************************************
	 * Additional methods
	 ***********************************************************************
	 */
	private void showURL(String url, WebViewFragment.WebViewScreenName screenName) {
		// The URL and screen name go to the WebViewFragment constructor, and the host activity
		// must implement FragmentsSwitcher.
		WebViewFragment frag = new WebViewFragment(url, screenName);
		((FragmentsSwitcher) getActivity()).switchFragment(frag);
	}
	
	
	/*
	 ***********************************************************************
	 * Listeners
	 ***********************************************************************
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				((FragmentsSwitcher) getActivity()).back();
			} else if (id == R.id.btn_menu) {
				((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
			} else if (id == R.id.btn_legal_terms) {
				// url1 backs the legal terms button and url2 the conditions of use button.
				showURL(userInfo.url1, WebViewFragment.WebViewScreenName.LEGAL_TERMS);
			} else if (id == R.id.btn_conditions) {
				showURL(userInfo.url2, WebViewFragment.WebViewScreenName.CONDITIONS_OF_USE);
			}
		}
	};
}

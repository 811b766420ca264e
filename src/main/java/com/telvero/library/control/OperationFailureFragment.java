/*
 * Shows an error screen whose title and message come from the arguments built by fillArgs. Its
 * back and main-menu buttons pass navigation to the hosting activity, which must implement
 * FragmentsSwitcher. The analytics screen name is sent every time the fragment resumes.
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

public class OperationFailureFragment extends Fragment {    
    private String title;
    private String description;
	private View fragmentView;
	private AQuery aq;	
	public static final String TAG = "LeaveParkingReceiptFragment";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_DESCRIPTION = "description";
	
	/**
	 * Builds the bundle that onCreateView reads. Pass it to setArguments before the fragment is
	 * shown.
	 */
	public static Bundle fillArgs(String title, String description) {
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_TITLE, title);
		bundle.putString(EXTRA_DESCRIPTION, description);
		return bundle;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fr_operation_failure, null);		
        FontManager.overrideFonts(fragmentView);
		aq = new AQuery(fragmentView);			
		// Without arguments, title and description keep their current values, which are null on
		// first creation.
		Bundle bundle = getArguments();
		if (bundle != null) {
			description = bundle.getString(EXTRA_DESCRIPTION);
			title = bundle.getString(EXTRA_TITLE);
		}
		// Both buttons share one listener, which tells them apart by view id.
		aq.id(R.id.btn_back).clicked(bottomButtonsListener);
		aq.id(R.id.btn_menu).clicked(bottomButtonsListener);
		aq.id(R.id.text_title).text(title);
		aq.id(R.id.of_warning).text(description);
		return fragmentView;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.OperationFailure.getName());
	}
	
	private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // The host activity must implement FragmentsSwitcher, or the cast throws
            // ClassCastException. These are two separate ifs, and a view matches at most one id.
            if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
            }
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            }
        }
    };

}

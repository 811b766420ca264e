/*
 * Edits the user's billing address. onCreateView fills six text fields from the locally stored
 * user data. Confirm first checks that the five required fields are non-empty (VAT is not
 * checked). It then sends all six values through IntegraApiClient.modifyBillingAddress while a
 * progress dialog is shown. An OK result copies the field text into the stored user info and goes
 * back. Any other result shows a toast with an error message chosen from the result code, and a
 * network error shows a network toast, so local data changes only after the server accepts the
 * change.
 */
package com.telvero.library.control;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.ModifyBillingAddressResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;

/**
 * Create an instance of this fragment and show it from the activity
 */
public class UserSettingsModifyBillingAddressFragment extends Fragment {


	/*
	 ***********************************************************************
	 * Constants
	 ***********************************************************************
	 */
	private static final String TAG = "UserSettingsModifyBillingAddressFragment";

	/*
	 ***********************************************************************
	 * Fields
	 ***********************************************************************
	 */
	private AQuery aq;

	/*
	 ***********************************************************************
	 * Override methods
	 ***********************************************************************
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_modify_billing_address, null);
		FontManager.overrideFonts(v);

		aq = new AQuery(v);
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);

		aq.id(R.id.btn_confirm).clicked(onClickListener);
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserSettingsModifyBillingAddress.getName());

		loadUserInformation();

		return v;
	}

	/*
	 ***********************************************************************
	 * Additional methods
	 ***********************************************************************
	 */

	private boolean correctData() {
		// Short-circuits at the first empty field: if company is filled but street is empty,
		// street gets focus, false is returned, and number, postcode and city are not checked.
		return 	checkField(R.id.editText_company) &&
				checkField(R.id.editText_address_street) &&
				checkField(R.id.editText_address_number) &&
				checkField(R.id.editText_address_postcode) &&
				checkField(R.id.editText_address_city);
	}

	private void saveData() {
		// aq.id selects the view that the following getText reads, so each id call must come
		// directly before its read.
		aq.id(R.id.editText_company);
		String company = aq.getText().toString();
		aq.id(R.id.editText_address_street);
		String street = aq.getText().toString();
		aq.id(R.id.editText_address_number);
		String number = aq.getText().toString();
		aq.id(R.id.editText_address_postcode);
		String postcode = aq.getText().toString();
		aq.id(R.id.editText_address_city);
		String city = aq.getText().toString();
		aq.id(R.id.editText_address_vat);
		String vat = aq.getText().toString();

		IntegraApiClient apiClient = new IntegraApiClient(getActivity());
		// Shown before the request and dismissed in both the success and the error callback.
		final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
		apiClient.modifyBillingAddress(company, street, number, postcode, city, vat,
				new IntegraApiClient.ApiCallback<ModifyBillingAddressResponse>() {
					@Override
					public void callback(ModifyBillingAddressResponse response) {
						aq.dismiss(pd);

						int resultCode = response.result;

						// Only ResultCode.OK saves locally and navigates back.
						if (resultCode == ResultCode.OK) {
							// Reads the fields again at callback time and writes that text to
							// local storage.
							saveUserInformation();
							((FragmentsSwitcher) getActivity()).back();
						} else {
							// UiUtils maps the server result code to a string resource for the
							// toast.
							Toast.showToast(UiUtils.getErrorMessageId(resultCode));
						}
					}

					@Override
					public void error() {
						aq.dismiss(pd);
						Toast.showToast(R.string.upzz_toast_network_error);
					}
				});
	}

	/**
	 * Fields come from the stored user info, so the form opens with the last saved address.
	 */
	private void loadUserInformation() {
		UserInfo userInfo = UserModel.single().getUserInfo();
		UserInfo.UserData userData = userInfo.getUserData();

		aq.id(R.id.editText_company).text(userData.companyName);
		aq.id(R.id.editText_address_street).text(userData.companyAddress);
		aq.id(R.id.editText_address_number).text(userData.companyAddressNumber);
		aq.id(R.id.editText_address_postcode).text(userData.companyAddressPostalCode);
		aq.id(R.id.editText_address_city).text(userData.companyAddressCity);
		aq.id(R.id.editText_address_vat).text(userData.companyAddressVat);
	}

	/**
	 * Mirrors loadUserInformation field for field, then persists the updated data through
	 * UserModel.
	 */
	private void saveUserInformation() {
		UserInfo userInfo = UserModel.single().getUserInfo();
		UserInfo.UserData userData = userInfo.getUserData();

		aq.id(R.id.editText_company);
		userData.companyName = aq.getText().toString();
		aq.id(R.id.editText_address_street);
		userData.companyAddress = aq.getText().toString();
		aq.id(R.id.editText_address_number);
		userData.companyAddressNumber = aq.getText().toString();
		aq.id(R.id.editText_address_postcode);
		userData.companyAddressPostalCode = aq.getText().toString();
		aq.id(R.id.editText_address_city);
		userData.companyAddressCity = aq.getText().toString();
		aq.id(R.id.editText_address_vat);
		userData.companyAddressVat = aq.getText().toString();

		userInfo.setUserData(userData);
		// Persists the updated user info, so the next loadUserInformation shows the new address.
		UserModel.single().saveUserInfo(userInfo);
	}

	/**
	 * Fails only when the view exists, is an EditText and is empty; a missing or non-EditText view
	 * counts as valid, and a failing field requests focus.
	 */
	private boolean checkField(int id) {
		boolean result;
		aq.id(id);
		View v = aq.getView();
		if(v != null && (v instanceof EditText) && TextUtils.isEmpty(((EditText) v).getText())) {
			v.requestFocus();
			result = false;
		} else {
			result = true;
		}

		return result;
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
			} else if (id == R.id.btn_confirm) {
				// Nothing is sent unless every required field passes.
				if (correctData()) saveData();
			}
		}
	};
}

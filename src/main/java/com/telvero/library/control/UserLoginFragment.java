/*
 * Runs the sign-in screen: user name and password fields, a language spinner and a city spinner,
 * whose values go to IntegraApiClient as a login query. onCreateView wires the views and fills the
 * city list from the UserModel cache; when nothing is cached it asks the server for cities by
 * location, stores the returned GPS settings in AppConfigurationManager and keeps the login button
 * disabled until that answer arrives. cityId is the shared state written by the city spinner, the
 * launch bundle and setKnownCities, and read by doLogin. The login result code then decides
 * between saving credentials, legal terms, an update screen, a session sign-in and replaying a
 * pending notification intent.
 */
package com.telvero.library.control;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.LocationSmartManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.CitiesAdapter;
import com.telvero.library.view.LanguageAdapter;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.GetListOfCitiesResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.QueryLoginResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.C;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.telvero.utilslib.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserLoginFragment extends Fragment {

	private static final String TAG = UserLoginFragment.class.getCanonicalName();
	
	/**
	 * Bundle keys read by initWithBundle; a non-empty user name marks a normal launch rather than
	 * a notification launch.
	 */
	public final static String USER_NAME = "USER_NAME";
	public final static String USER_PASSWORD = "USER_PASSWORD";
	private Spinner spinnerLang, spinnerCities;
	/**
	 * Backs the city spinner: spinner positions index straight into this list, so it must be
	 * replaced together with reloadSpinnerCities.
	 */
	private List<QueryLoginResponse.City> cities;
	/**
	 * Stays -1 until the spinner, the bundle or setKnownCities sets it; doLogin sends whatever
	 * value it holds.
	 */
	private Integer cityId = -1;
	private AQuery aq;
	private ArrayList<LangUtils.LanguageCountry> languageCountries;
	private IntegraApiClient client;
	/**
	 * Only displayLoginLayout writes it, always to 0, so the back button pops the fragment.
	 */
	private int forgotType = 0;
	private String userLogin;
	private String userPassword;

	/**
	 * Built only for a notification launch and handed to HomeActivity after a successful login.
	 */
	private Intent notifyIntent;
	private CheckBox savePassword;

	private boolean isGPSMandatory = false;
	/**
	 * Taken from the stored configuration, with -1 standing for any GPSCity that is not positive.
	 */
	private int cityIdByGPS = -1;

	/**
	 * The URL panel opens on the tap after this count: taps 1 to 3 do nothing, tap 4 shows it.
	 */
	private static final int NUM_TAPS_CHANGE_URL = 3;
	private int numTapsImageLogin = 0;

	/**
	 * One listener serves every clickable view and dispatches on its id, hiding the keyboard
	 * first.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hideKeyboard();

			final int id = v.getId();
			if (id == R.id.btn_back) {
				if (forgotType == 0) {
					((FragmentsSwitcher) getActivity()).back();
				} else {
					displayLoginLayout();
				}
			} else if (id == R.id.btn_login) {
				doLogin();
			} else if (id == R.id.text_forgot_password) {
				forgotPassword();
			} else if (id == R.id.create_new_user) {
				((FragmentsSwitcher) getActivity()).switchFragment(new QuickBasicUserInformationFragment());
			} else if (id == R.id.layout_save_password) {
				// aq.id selects the check box before getCheckBox reads it; tapping anywhere on the
				// row toggles the box.
				aq.id(R.id.chbx_save_password);
				CheckBox checkBox = aq.getCheckBox();

				checkBox.setChecked(!checkBox.isChecked());
			}
			// Runs after the main branch chain; its ids never appear there, so at most one action
			// fires per click.
			if (IntegraApp.allowEditAPIURL()) {
				if (id == R.id.iconLogin) {
					numTapsImageLogin++;

					// The counter is never reset, so every later tap keeps the panel visible.
					if (numTapsImageLogin > NUM_TAPS_CHANGE_URL) {
						aq.id(R.id.linearLayoutUrlConfig).visible();
					}
				} else if (id == R.id.buttonResetUrl) {
					// Passing null clears both the in-memory and the saved URL; the default only
					// returns after a restart.
					changeUrl(null);
					aq.id(R.id.editTextUrl).text("");
					aq.id(R.id.linearLayoutUrlConfig).gone();
					Toast.showToast("Restart the app to load default API url.");
				} else if (id == R.id.buttonChangeUrl) {
					String txtUrl = aq.id(R.id.editTextUrl).getText().toString().trim();
					changeUrl(txtUrl);
					aq.id(R.id.linearLayoutUrlConfig).gone();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the layout's own root parameters are not applied against
		// the container.
		View v = inflater.inflate(R.layout.fr_user_login, null);
		((HomeActivity) getActivity()).setBottomBarVisibility(View.GONE);

		FontManager.overrideFonts(v);
		aq = new AQuery(v);

		// Kept for loginWithCityid; the city query builds its own client.
		client = new IntegraApiClient(getActivity());

		spinnerLang = aq.id(R.id.sp_lang).getSpinner();
		spinnerCities = aq.id(R.id.sp_city).getSpinner();
		savePassword = aq.id(R.id.chbx_save_password).getCheckBox();

		// A cached list lets the spinner be filled at once further down, with no server call.
		QueryLoginResponse.Cities storedCities = UserModel.single().loadCities();
		if (storedCities != null) {
			cities = storedCities.getCities();
		}

		AppConfigurationManager appManager = AppConfigurationManager.getInstance();
		isGPSMandatory = appManager.getConfiguration().isGPSMandatory;
		cityIdByGPS = appManager.getConfiguration().GPSCity > 0 ? appManager.getConfiguration().GPSCity : -1;

		spinnerCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter is built from this same list, so the position indexes the selected
				// city.
				cityId = cities.get(position).getId();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		languageCountries = LangUtils.getLanguageCountries();

		// The saved locale is validated, made the default and later used to preselect the language
		// spinner.
		Locale currentLocale = LangUtils.getValidLocale(UserLoginInformationSaver.getInstance().getUserLocale());

		Locale.setDefault(currentLocale);

		final LanguageAdapter adapter = new LanguageAdapter(getActivity(),
				languageCountries);
		spinnerLang.setAdapter(adapter);

		// Each selection, including the one made by setSelection below, applies and saves the
		// locale and rebuilds the slide menu.
		spinnerLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position,
					long id) {
				setLanguagePreferences(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
                
		// Keeps the last matching index and falls back to 0; for example, if the saved locale
		// matches only item 2, item 2 is selected, and with no match the first language is used.
		Integer positionSelected = 0;
		for (LangUtils.LanguageCountry item : languageCountries) {
			if (item.getLocale().equals(currentLocale)) {
				positionSelected = languageCountries.indexOf(item);
			}
		}
		spinnerLang.setSelection(positionSelected);

		aq.id(R.id.btn_back).clicked(clickListener);
		aq.id(R.id.btn_login).clicked(clickListener);
		aq.id(R.id.text_forgot_password).clicked(clickListener);
		aq.id(R.id.create_new_user).clicked(clickListener);
		aq.id(R.id.layout_save_password).clicked(clickListener);

		aq.id(R.id.iconLogin).clicked(clickListener);
		// The URL panel stays hidden until the icon tap count is passed.
		aq.id(R.id.linearLayoutUrlConfig).gone();


		if (IntegraApp.allowEditAPIURL()) {
			aq.id(R.id.buttonChangeUrl).clicked(clickListener);
			aq.id(R.id.buttonResetUrl).clicked(clickListener);

			// The field shows the saved URL or, when none is saved, C.API_URL.
			String customURL = AppConfigurationManager.getInstance().getSavedAPIURL();

			if (TextUtils.isEmpty(customURL)) {
				customURL = C.API_URL;
			}
			aq.id(R.id.editTextUrl).text(customURL);
		}

		if(cities != null) {
			reloadSpinnerCities();
		} else {
			// Login stays disabled until the city query answers; the post defers that query until
			// after onCreateView has returned.
			aq.id(R.id.btn_login).enabled(false);
			new Handler().post(
					new Runnable() {
						@Override
						public void run() {
                            Location locationSmart = LocationSmartManager.getInstance().getLocation();
                            queryForCityWithLocation(locationSmart);
						}
					}
			);
		}

		// Touching the root view hides the keyboard and clears focus.
		this.hideVirtualKeyboardOnViewClick(v);
		// The bundle is read before the fields are filled, so bundle credentials override the
		// saved ones.
		initWithBundle(getArguments());

		putUserInfoInFieldsIfNeed();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(getActivity() != null) {
           // The flag is set only by a successful city query, so a failed query keeps the cached
           // cities from being applied here.
           if(((FragmentsSwitcher) getActivity()).gpsRequisitesChecked()) {
			   setKnownCities();
               IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.LoginScreen.getName());
		   }
        }
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	private void queryForCityWithLocation(Location location) {

		IntegraApiClient apiClient = new IntegraApiClient(getActivity());

		apiClient.getListOfCities(location, new IntegraApiClient.ApiCallback<GetListOfCitiesResponse>() {

			@Override
			public void callback(GetListOfCitiesResponse result) {
				if(result != null && result.result == ResultCode.OK) {
					((FragmentsSwitcher) getActivity()).setGPSRequisitesChecked();
					// Whatever timeouts the server sent are replaced with 5000 before they are
					// stored in the configuration.
					result.gpsLoginTimeout = 5000;
					result.gpsParkingTimeout = 5000;

					AppConfigurationManager appConfigManager = AppConfigurationManager.getInstance();
					appConfigManager.getConfiguration().setIsGPSMandatory(result.isGPSMandatory);
					appConfigManager.getConfiguration().setGPSLoginTimeout(result.gpsLoginTimeout);
					appConfigManager.getConfiguration().setIsGPSParkingMandatory(result.isGPSForParkingMandatory);
					appConfigManager.getConfiguration().setGPSParkingTimeout(result.gpsParkingTimeout);
					appConfigManager.getConfiguration().setGPSCity(result.cityIdByLocation);
					appConfigManager.saveAppConfiguration(appConfigManager.getConfiguration());

					// Saved even when null, while the spinner is updated only for a non-null list.
					UserModel.single().saveCities(result.cities);
					if(result.cities != null) {
						cities = result.cities.getCities();
						if (cities != null) {
							reloadSpinnerCities();
							// Reloads the spinner from the cache just saved and may set cityId to
							// 300001.
							setKnownCities();
							aq.id(R.id.btn_login).enabled(true);
						}
					}

				} else {
					// A failure code leaves the list as unknown as a failed call does.
					error();
				}

			}

			@Override
			public void error() {
				// Say so and leave sign-in open: the server answers a sign-in without a known city
				// with its list of cities.
				aq.id(R.id.btn_login).enabled(true);
				reportError(R.string.error_server);
			}
		});
	}

	private void setLanguagePreferences(int position) {
		// A fresh Configuration carrying only the chosen locale is applied to the resources, after
		// which the visible texts are reloaded.
		Configuration config = new Configuration();
		Locale locale = languageCountries.get(position).getLocale();

		if (locale != null) {
			config.locale = locale;

			try {
				Locale.setDefault(locale);
				getResources().updateConfiguration(config, getResources().getDisplayMetrics());
				updateTexts();

				UserLoginInformationSaver.getInstance().saveUserLocale(locale.toString());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}

		}
	}

	/**
	 * Inflated views keep the strings of the old locale, so each label is set again and the slide
	 * menu is rebuilt.
	 */
	private void updateTexts() {
		aq.id(R.id.edit_user_name).getEditText().setHint(R.string.user_name_hint);
		aq.id(R.id.edit_password).getEditText().setHint(R.string.password_hint);
		aq.id(R.id.text_forgot_password).text(R.string.ul_forgot_password);
		aq.id(R.id.remember_me).text(R.string.ul_save_password);
		aq.id(R.id.button_text).text(R.string.login);
		aq.id(R.id.create_new_user).text(R.string.create_new_user);
		((FragmentsSwitcher) getActivity()).createSlideMenu();
	}

	public void initEditTextWithEnterAction(EditText edit) {

		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView,
					int actionId, KeyEvent event) {

				// Handles both the IME Done action and an Enter or D-pad centre key press;
				// returning true consumes the event so it is not handled again.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| ( event.getAction() == KeyEvent.ACTION_DOWN
							&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) )) 
				{
					hideKeyboard();
					doLogin();
					return true;
				}
				return false;
			}
		});

	}

	private void hideVirtualKeyboardOnViewClick(View v) {

		 // Returns true, so the root view consumes every touch that reaches it.
		 v.setOnTouchListener(new View.OnTouchListener() {

	         @Override
	         public boolean onTouch(View v, MotionEvent event) {
	             hideKeyboard();
	             v.clearFocus();
	             return true;
	         }

	     });
	}

	/**
	 * A bundle without a user name is a notification launch: the city id is parsed from
	 * EXTRA_CITY_ID, and an intent carrying every extra is built for replay once login succeeds.
	 */
	public void initWithBundle(Bundle bundle) {
		if (bundle != null) {
			userLogin = bundle.getString(USER_NAME);
			userPassword = bundle.getString(USER_PASSWORD);
			
			
			if (TextUtils.isEmpty(userLogin)) {
				try {
					cityId = Integer.parseInt(bundle.getString(HomeActivity.EXTRA_CITY_ID));
				} catch (Exception e) {
					// A missing or malformed city id keeps the current one
				}
				
				notifyIntent = new Intent(getActivity(), HomeActivity.class);
				notifyIntent.setAction("notification");
				notifyIntent.putExtras(bundle);
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
	}

	/**
	 * Updates the URL used by the running app and persists it; null clears both.
	 */
	private void changeUrl(String newURL) {
		C.setApiUrl(newURL);
		AppConfigurationManager.getInstance().saveAPIURL(newURL);
	}

	/**
	 * The saved password is shown only when saving is on; the login comes from the bundle, else
	 * from the saved one, and a bundle password replaces any saved password.
	 */
	private void putUserInfoInFieldsIfNeed(){
		UserLoginInformationSaver instance = UserLoginInformationSaver.getInstance();

		if(instance.getSaveInfo()){
			String pass = instance.getCurrentUserPass();
			if (pass == null) {
				pass = "";
			}
			aq.id(R.id.edit_password).text(pass);
		}
		savePassword.setChecked(instance.getSaveInfo());

		if (TextUtils.isEmpty(userLogin)) {
			userLogin = instance.getCurrentUserLogin();
		}
		String login = userLogin;
		if (login == null) {
			login = "";
		}
		aq.id(R.id.edit_user_name).text(login);

		if (!TextUtils.isEmpty(userPassword)) {
			aq.id(R.id.edit_password).text(userPassword);
		}
	}

	private void doLogin() {
		final String login = aq.id(R.id.edit_user_name).getText().toString();
		final String password = aq.id(R.id.edit_password).getText().toString();
		boolean isSavePassword = savePassword.isChecked();
		// The save choice is stored before validation, so it persists even when the fields are
		// rejected.
		UserLoginInformationSaver.getInstance().setSaveInfo(isSavePassword);

		if (TextUtils.isEmpty(login)) {
			reportError(R.string.ul_error_empty_user_name);
			aq.id(R.id.edit_user_name).getView().requestFocus();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			reportError(R.string.ul_error_empty_password);
			aq.id(R.id.edit_password).getView().requestFocus();
			return;
		}		

		// The null branches only move focus to the spinner or reload the cache without logging in;
		// any non-null id, -1 included, goes to the server.
		if (cityId == null) {
			if (cities != null && cities.size() != 0) {
				aq.id(R.id.sp_city).getSpinner().requestFocus();
				return;
			} else {
				setKnownCities();
				return;
			}
		} else {
			loginWithCityid(login,password,cityId,isSavePassword);
		}
	}

	private void returnToNotification() {
		if (SessionManager.isSignedIn()) {
			((FragmentsSwitcher) getActivity()).disableGoToMainMenu();
		}
		((HomeActivity) getActivity()).onNewIntent(notifyIntent);
	}

	/**
	 * Shows a progress dialog and disables login; only failure results enable it again, since on
	 * success the screen moves on.
	 */
	private void loginWithCityid(final String login,final String password,final Integer cityId,final boolean isSavePassword) {

		final ProgressWindowDialog pd = ProgressWindowDialog.show(
				getString(R.string.ul_performing_login), getActivity());

		aq.id(R.id.btn_login).enabled(false);

		client.queryLoginWithId(login, password,cityId,isSavePassword, new IntegraApiClient.ApiCallback<QueryLoginResponse>() {

			@Override
			public void callback(final QueryLoginResponse result) {
				aq.dismiss(pd);

				// Tags crash reports with the session id before the result code is checked.
				FirebaseCrashlytics.getInstance().setUserId(result.sessionId);


				// These four codes all count as a successful login, so the credentials and city
				// choice are saved for each of them.
				if (result.result == ResultCode.OK || result.result == ResultCode.OK_BUT_ACCEPT_NEW_LEGAL_TERMS || result.result == ResultCode.ERROR_UPDATE_WITH_MANDATORY || result.result == ResultCode.ERROR_UPDATE_WITHOUT_MANDATORY) {
					// Login successful
					
					if (result.result == ResultCode.OK) {
						// Plate numbers are merged here only for OK; the update path merges them
						// later in signIn.
						mergePlateNumbersData();
					}
					
					UserLoginInformationSaver.getInstance().saveUserData(login, password);
					UserLoginInformationSaver.getInstance().setSaveInfo(savePassword.isChecked());
					UserLoginInformationSaver.getInstance().saveUserCitySelection(cityId);					
					if (notifyIntent != null) {
						returnToNotification();
					}
					if (result.result == ResultCode.OK_BUT_ACCEPT_NEW_LEGAL_TERMS) {
						// Show the legal terms fragment
                        ((FragmentsSwitcher) getActivity()).switchFragment(
								new LegalTermsFragment(result.url1, result.url2));
					} else if (result.result == ResultCode.ERROR_UPDATE_WITH_MANDATORY) {
						showUpdateFragment(result);
					} else if (result.result == ResultCode.ERROR_UPDATE_WITHOUT_MANDATORY) {
						// Offers the update unless that version was skipped: skipped 10 with
						// market 12 shows UpdateFragment, while skipped 12 with market 12 signs
						// in.
						Long skippedVersion = UserModel.single().getSkipVersion();
						Long marketVersion = UserModel.single().getAppVersion(result.urlmarketvers);
						if(skippedVersion < marketVersion)
							showUpdateFragment(result);
						else
							signIn(UserModel.single().getUserInfo());
					}
				} else if (result.result == ResultCode.ERROR_INVALID_AUTHENTICATION) {
					aq.id(R.id.btn_login).enabled(true);
					reportError(R.string.ul_error_fail);
				} else {
					aq.id(R.id.btn_login).enabled(true);
					reportError(UiUtils.getErrorMessageId(result.result));
				}
			}

			@Override
			public void error() {
				aq.id(R.id.btn_login).enabled(true);
				reportError(R.string.error_server);
				// The dialog is dismissed after the error toast is shown.
				aq.dismiss(pd);
			}
		});
	}

	/**
	 * Signs in with the credentials UserLoginInformationSaver stored moments before, together with
	 * the session id from UserModel.
	 */
	private void signIn(UserInfo userInfo) {
		mergePlateNumbersData();
		// Successful login and no system version update, continue
		SessionManager.single().signIn(UserLoginInformationSaver.getInstance().getCurrentUserLogin(),
				UserLoginInformationSaver.getInstance().getCurrentUserPass(),
				userInfo.sessionId);
	}

	private void showUpdateFragment(QueryLoginResponse result) {
		// The whole response travels to UpdateFragment as JSON, with the layout chosen by the
		// result code.
		Gson gson = new Gson();
		String JSON = gson.toJson(result);
		((FragmentsSwitcher) getActivity()).switchFragment(
				new UpdateFragment(result.result == ResultCode.ERROR_UPDATE_WITH_MANDATORY ? UpdateFragment.LayoutModification.UPDATE_WITH_MANDATORY
						: UpdateFragment.LayoutModification.UPDATE_WITHOUT_MANDATORY,
						JSON));
	}

	private void mergePlateNumbersData() {
		// Copies the user's plate numbers from UserModel into PlateNumbersManager.
		PlateNumbersManager.getInstance(getActivity()).savePlateNumbers(UserModel.single().getUserInfo().getUserPlateNumbers());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Does nothing when no cities are cached; otherwise reloads the spinner and sets cityId only
	 * if city 300001 is listed, keeping the current id otherwise.
	 */
	private void setKnownCities() {
		QueryLoginResponse.Cities cachedCities = UserModel.single().loadCities();
		if (cachedCities == null) {
			return;
		}

		cities = cachedCities.getCities();

		reloadSpinnerCities();
		
		for (QueryLoginResponse.City city : cachedCities.getCities()) {
			if (city.getId() == 300001) {
				cityId = city.getId();
				break;
			}
		}
	}

	/**
	 * Skipped when the fragment has no activity, which can happen when an async callback arrives
	 * after detaching.
	 */
	private void reloadSpinnerCities() {
		if (getActivity() != null) {
			final CitiesAdapter citiesAdapter = new CitiesAdapter(getActivity(), cities);
			spinnerCities.setAdapter(citiesAdapter);
			spinnerCities.setEnabled(true);
		}
	}

	/**
	 * Shows the login button again and resets forgotType, so the next back press pops the
	 * fragment.
	 */
	private void displayLoginLayout() {
		aq.id(R.id.btn_login).visible();
		forgotType = 0;
	}

	private void forgotPassword() {
		FragmentsSwitcher switcher = (FragmentsSwitcher) getActivity();
		switcher.switchFragment(new ForgotPasswordFragment());

	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The password field supplies the window token used to close the soft keyboard.
		imm.hideSoftInputFromWindow(aq.id(R.id.edit_password).getView()
				.getWindowToken(), 0);
	}

	private void reportError(int messageId) {
        Toast.showToast(messageId);
    }
}

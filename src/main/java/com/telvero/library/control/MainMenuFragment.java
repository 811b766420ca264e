/*
 * Shows the main menu screen: a panel that steps through the user's stored parking sessions, and
 * menu buttons built at runtime from the app configuration. onResume reads the city time offset,
 * reloads the parkings from the database and starts a Timer that every 100 ms works out remaining
 * time on its own thread and posts view changes to the UI thread. The parking list, the current
 * index and the expiry flag are shared by that timer task, the click handlers and initParkings.
 * Menu buttons are sized as percentages of the measured scroll view, so they are built only after
 * a layout pass, and onPause cancels the timer.
 */
package com.telvero.library.control;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.library.R;
import com.telvero.library.db.DAOParking;
import com.telvero.library.db.DBModelParking;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.model.ParkingDetails;
import com.telvero.library.model.ParkingParamsContainer;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.j256.ormlite.dao.BaseDaoImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Minutes;
import org.joda.time.Seconds;

public class MainMenuFragment extends Fragment{
	public static final String TAG = "MainMenuFragment";
	
	/**
	 * Period in milliseconds passed to Timer.schedule, so the parking panel is recomputed ten
	 * times a second.
	 */
	public static final int PARKING_PANEL_REFRESH_RATE = 100;

	private AQuery aq;

	/**
	 * Toggled by manageParkingDetailsPanel; onResume sets VISIBLE and then toggles it, so the
	 * details panel starts out GONE.
	 */
	private int mParkingDetailsVisibility = View.VISIBLE;

	// --> parking variables
	private Timer endParkingTimer;
	private int currentParkingIndex;//el parking que se muestra en pantalla
	/**
	 * Set by the timer task when element 0 of parkingList has passed its end date; while true,
	 * tapping the time area does not toggle the details and the running countdown is not redrawn.
	 */
	private boolean showingParkingExpired;
	/**
	 * Index the timer last rebuilt the menu for; starting at -1 makes the first tick always
	 * rebuild it.
	 */
	private int latestParkingIndexShown = -1;
	/**
	 * Element 0 is the one the timer checks to raise the alert icon; never null once
	 * loadCurrentParkings has run.
	 */
	private List<DBModelParking> parkingList;

	// ---> Valores del MainMenu
	private Seconds mCityCurrentTimeOffset;

	// --->Valor para actualizar
	private boolean mainMenuMustBeRefreshed = true;



	
	public View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// With no user info the click is not handled at all; the session is signed out
			// instead.
			if(UserModel.single().getUserInfo()==null){
				SessionManager.single().signOut();
			}
			else
			{
				// The logout button only opens the slide menu; signing out happens elsewhere.
				if (id == R.id.logout)
				{
					FragmentsSwitcher fSwitcher = (FragmentsSwitcher) getActivity();
					fSwitcher.openSlideMenu();
				}
				else if (id == R.id.linearlayout_parkingtime)
				{
					// While the expired warning is up, the details panel cannot be toggled.
					if(!showingParkingExpired)
					{
						manageParkingDetailsPanel();
					}
				}
				// ------ Buscador de Parking------------------------------------
				else if (id == R.id.linearlayout_previous_parking)
				{
					// Previous on the first entry goes to the last one here, not to -1, which the
					// timer thread could read before showCurrentParking wraps it.
					currentParkingIndex = (currentParkingIndex > 0 ? currentParkingIndex : parkingList.size()) - 1;
					showCurrentParking(null);
				}
				else if (id == R.id.linearlayout_next_parking)
				{
					// May step one past the end; showCurrentParking wraps it, e.g. size 3, index 2
					// becomes 3 and then 0.
					currentParkingIndex += 1;
					showCurrentParking(null);
				}
				else if (id == R.id.btn_unpark){

					unparkCurrentParking();

				}
				else if (id == R.id.btn_extend_park){
					extendCurrentParking();
				}
				else if (id == R.id.btn_hide_park){
					hideParking();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the view is attached later by the fragment manager.
		View root = inflater.inflate(R.layout.fr_main_menu, null);

		((FragmentsSwitcher) getActivity()).setBottomBarVisibility(View.VISIBLE);
		FontManager.overrideFonts(root);
		aq = new AQuery(root);
		aq.id(R.id.logout).clicked(onClickListener);
		aq.id(R.id.linearlayout_parkingtime).clicked(onClickListener);
		aq.id(R.id.btn_unpark).clicked(onClickListener);
		aq.id(R.id.btn_extend_park).clicked(onClickListener);
		aq.id(R.id.btn_hide_park).clicked(onClickListener);

		aq.id(R.id.linearlayout_previous_parking).clicked(onClickListener);
		aq.id(R.id.linearlayout_next_parking).clicked(onClickListener);

		// On first creation parkingList is still null and nothing is purged; it acts when the view
		// is created again with a list already loaded.
		purgeParkingList();

		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.MainMenu.getName());
		return root;
	}

	/**
	 * Builds the menu buttons only once the scroll view has a measured size, through a global
	 * layout listener, because button bounds are percentages of that size.
	 */
	private void refreshMainMenu()
	{
		// create buttons for available functions
		final AppConfigurationManager manager = AppConfigurationManager.getInstance();

		aq.id(R.id.main_menu_scroll_container);
		final ScrollView scrollContainer = (ScrollView) aq.getView();

		aq.id(R.id.main_menu_container);
		final RelativeLayout menuContainer = (RelativeLayout) aq.getView();

		ViewTreeObserver vto = scrollContainer.getViewTreeObserver();

		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener makes it run once per refresh; on versions below this
				// check it stays registered and the menu is rebuilt on every later layout pass.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					menuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				ArrayList<AppConfigurationManager.MenuOption> options = manager.getConfiguration().mainMenu.mainMenuConfig.mainMenuOptions;
				showMainMenu(options, menuContainer, scrollContainer);
			}
		});
		// A view that is already laid out gets no further pass by itself: ask for the one waited for.
		scrollContainer.requestLayout();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read on every resume, before any parking time is computed, since getCurrentTime depends
		// on it.
		mCityCurrentTimeOffset = ((FragmentsSwitcher) getActivity()).getCityTimeOffset();
		mParkingDetailsVisibility = View.VISIBLE;
		// Visibility was just set to VISIBLE, so this toggle leaves the details panel GONE.
		manageParkingDetailsPanel();
		initParkings();
		refreshMainMenu();

		// Set after the rebuild so the next manageRefreshMainMenu call rebuilds once more.
		mainMenuMustBeRefreshed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the timer so its task does not keep posting view updates while the fragment is
		// paused.
		stopParkingTime();

	}

	/**
	 * Resets the index and expiry state, cancels the running timer before the list is replaced,
	 * restores the non-expired buttons, shows the first parking and starts a new timer.
	 */
	private void initParkings() {
		currentParkingIndex = 0;
		showingParkingExpired = false;

		stopParkingTime();
		loadCurrentParkings();

		aq.id(R.id.parking_expired_warning).gone();
		aq.id(R.id.imageView_alert).gone();
		aq.id(R.id.btn_hide_park).gone();
		aq.id(R.id.btn_unpark).visible();
		showCurrentParking(null);
		startParkingTime();
	}

	/**
	 * A cancelled Timer cannot be scheduled again, which is why startParkingTime creates a new one
	 * each time.
	 */
	private void stopParkingTime() {
		try {
			if (endParkingTimer != null) {
				endParkingTimer.cancel();
			}
		} catch (Exception e) {
		}
	}

	private void manageRefreshMainMenu(){
		manageRefreshMainMenu(false);
	}

	/**
	 * The timer task passes force = true so a change it detects always rebuilds, whatever the flag
	 * says.
	 */
	private void manageRefreshMainMenu(boolean force){
		if (mainMenuMustBeRefreshed || force){
			refreshMainMenu();
			mainMenuMustBeRefreshed = false;
		}
	}

	/**
	 * With parkings, schedules a task with no delay and a 100 ms period on the Timer's own thread;
	 * each tick sets the alert from element 0, updates the panel for the current index, and
	 * rebuilds the menu when either of those changed. With an empty list it hides the time area
	 * and shows "0'".
	 */
	private void startParkingTime() {
		if (parkingList.size() > 0) {
			endParkingTimer = new Timer();
			aq.id(R.id.linearlayout_parkingtime).visible();
			endParkingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Snapshot taken before this tick updates the flag, so the check at the end
					// can see an expired/not-expired transition.
					final boolean wasShowingParkingExpired = showingParkingExpired;

					DBModelParking firstDBParking = parkingList.get(0);
					if(firstDBParking.endDate.isBefore(getCurrentTime())) {
						showingParkingExpired = true;

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								aq.id(R.id.imageView_alert).visible();
							}
						});
					}
					else{
						showingParkingExpired = false;

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								aq.id(R.id.imageView_alert).gone();
							}
						});
					}

					// The index may be out of range after the list shrinks; it is then reset to 0
					// and picked up on the next tick.
					if(parkingList.size()>currentParkingIndex) {
						final DBModelParking currentParking = parkingList.get(currentParkingIndex);

						if (currentParking.endDate.isBefore(getCurrentTime())) {
							// Time is taken once and handed to showCurrentParking so the panel and
							// the buttons use the same instant.
							final DateTime dateTimeNow = getCurrentTime();
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A hidden parking keeps its normal panel, but its texts below
									// are still refreshed.
									if(!(currentParking.hidden)) {
										aq.id(R.id.imageView_clock).gone();
										aq.id(R.id.linearlayout_parkingdetails).visible();
										aq.id(R.id.parking_expired_warning).visible();
										aq.id(R.id.btn_hide_park).visible();
										aq.id(R.id.btn_unpark).gone();
										aq.id(R.id.parking_time).invisible();
										aq.id(R.id.parking_time).text("0'");

										// Extending is offered only for the two tariff ids checked
										// in isRotatoryTariff and only within 30 minutes of the
										// end, e.g. ended 20 minutes ago gives |-20| ≤ 30 and the
										// button shows with the postpay title.
										if (isRotatoryTariff(currentParking.tariffId) && isRotatoryTariffAlive(currentParking.endDate, dateTimeNow)) {
											aq.id(R.id.btn_extend_park).visible();
											aq.id(R.id.txt_extend_park).text(R.string.upr_title_postpay);
										} else {
											aq.id(R.id.btn_extend_park).gone();
										}
									}
									showCurrentParking(dateTimeNow);
								}
							});
						} else {
							final DateTime dateTimeNow = getCurrentTime();
							final DateTime endDate = currentParking.endDate;
							// The countdown string is built on the timer thread; only the view
							// changes are posted.
							final String timeString = getTimeBeetweenDates(dateTimeNow, endDate);

							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// When element 0 has expired, the clock and countdown of the
									// current parking are left as they are even if it is still
									// running.
									if (!showingParkingExpired) {
										aq.id(R.id.imageView_clock).visible();
										aq.id(R.id.parking_time).visible();
										aq.id(R.id.parking_time).text(timeString);
									}

									aq.id(R.id.parking_expired_warning).gone();
									aq.id(R.id.btn_hide_park).gone();
									aq.id(R.id.btn_unpark).visible();
									aq.id(R.id.btn_extend_park).visible();
									aq.id(R.id.txt_extend_park).text(R.string.extend_parking);

									showCurrentParking(dateTimeNow);
								}
							});
						}
					}
					else
					{
						currentParkingIndex = 0;
					}


					// Rebuilding the menu only on an index change or an expiry flip keeps it from
					// being rebuilt on every 100 ms tick.
					if(latestParkingIndexShown !=currentParkingIndex|| wasShowingParkingExpired != showingParkingExpired)
					{
						latestParkingIndexShown = currentParkingIndex;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								manageRefreshMainMenu(true);
							}
						});
					}
				}
			}, 0, PARKING_PANEL_REFRESH_RATE);
		} else {
			// Invisible rather than gone, so the time area keeps its space in the layout.
			aq.id(R.id.linearlayout_parkingtime).invisible();
			aq.id(R.id.parking_time).visible();
			aq.id(R.id.parking_time).text("0'");
		}
	}


	/**
	 * Matches only two fixed tariff ids; tariffId must not be null.
	 */
	private boolean isRotatoryTariff(String tariffId){
		boolean isRot =  false;
		if(tariffId.equals("300001")||tariffId.equals("300002")){
			isRot = true;
		}
		return isRot;
	}

	/**
	 * minutesBetween is signed and truncated to whole minutes; the absolute value accepts both
	 * sides of the end, e.g. 30 min 59 s after it counts as 30 and returns true.
	 */
	private boolean isRotatoryTariffAlive(DateTime end,DateTime now){
		int min = Minutes.minutesBetween(now,end).getMinutes();
		return Math.abs(min)<=30;
	}

	/**
	 * Formats the gap from dateFrom to dateTo: 90 s gives "90''", 121 s gives "2'", 45 min gives
	 * "45'", 150 min gives "2h." (whole hours), and a negative gap gives "0'".
	 */
	private String getTimeBeetweenDates(DateTime dateFrom, DateTime dateTo) {
		int seconds = Seconds.secondsBetween(dateFrom, dateTo).getSeconds();
		StringBuilder time = new StringBuilder();
		if (seconds > 120) {
			int minutes = Minutes.minutesBetween(dateFrom, dateTo).getMinutes();
			if (minutes > 120) {
				long hours = new Duration(dateFrom, dateTo).getStandardHours();
				time.append(String.valueOf(hours));
				time.append("h.");
			} else {
				time.append(minutes);
				time.append("'");
			}
		} else if (seconds >= 0) {
			time.append(seconds);
			time.append("''");
		}
		else {
			time.append("0'");
		}
		return time.toString();
	}

	/**
	 * Loads the current user's parkings; a null DAO or a query exception leaves whatever list was
	 * there, and a null result becomes an empty list, so parkingList is never null afterwards.
	 */
	private void loadCurrentParkings() {
		DAOParking parkingDao = OpenDatabaseHelper.getHelper(getActivity()).getParkingDAO();

		if (parkingDao != null) {
			try {
				parkingList = parkingDao.getOrderedByEndDate(UserLoginInformationSaver.getInstance().getCurrentUserLogin());
			} catch (Exception e) {
			}
		}

		if (parkingList == null) {
			parkingList = new ArrayList<DBModelParking>();
		}
	}

	/**
	 * Deletes from the database every listed parking with that plate; the in-memory list is not
	 * changed, so callers reload it through initParkings.
	 */
	private void removeParking(String plate) {

		BaseDaoImpl daoParking = OpenDatabaseHelper.getHelper(getActivity()).getParkingDAO();

		for(DBModelParking p : parkingList)
		{
			if(p.plate.equals(plate))
			{
				try {
					daoParking.delete(p);
				} catch (Exception e) {
					Log.d(TAG, "Error removing parking for plate: "+plate);
				}
			}
		}

	}

	/**
	 * Drops parkings whose end date is more than one day before city time, both from the database
	 * and from the list; an entry leaves the list even if its delete fails.
	 */
	private void purgeParkingList() {
		if (parkingList != null && parkingList.size() > 0) {
			BaseDaoImpl daoParking = OpenDatabaseHelper.getHelper(getActivity()).getParkingDAO();
			int i = 0;
			while (i < parkingList.size()) {
				DBModelParking parking = parkingList.get(i);
				// si el parking expiro hace mas de un día, entonces borrarlo
				DateTime now = getCurrentTime();
				DateTime past = now.minusDays(1);
				if (parking.endDate.isBefore(past)) {
					try {
						daoParking.delete(parking);
					} catch (Exception e) {
						Log.d(TAG, "Error purging parking list!");
					}
					// After remove the next element shifts into position i, which is why i is
					// advanced only when an entry is kept.
					parkingList.remove(i);

				} else {
					i++;
				}
			}
		}
	}

	/**
	 * Wraps the index into range, falls back to the current city time when none is given, and
	 * shows the plate, end time and signed remaining time, e.g. ended 5 minutes ago gives "-5'".
	 */
	private void showCurrentParking(DateTime currentTime) {

		if (parkingList != null && parkingList.size()!=0) {
			if (currentParkingIndex < 0) {
				currentParkingIndex = parkingList.size() - 1;
			}
			if (currentParkingIndex >= parkingList.size()) {
				currentParkingIndex = 0;
			}

			if (currentTime == null) {
				currentTime = getCurrentTime();
			}

			final DBModelParking parking = parkingList.get(currentParkingIndex);
			aq.id(R.id.parking_plate).text(parking.plate);

			aq.id(R.id.parking_end_time).text(UiUtils.formatTimeDate(parking.endDate));
			StringBuilder theTotalTime = new StringBuilder();

			if (currentTime.isAfter(parking.endDate)) {
				theTotalTime.append("-");
				theTotalTime.append(getTimeBeetweenDates(parking.endDate, currentTime));
			} else {
				theTotalTime.append(getTimeBeetweenDates(currentTime, parking.endDate));
			}
			aq.id(R.id.parking_current_time).text(theTotalTime);
		}
		else {
			// Empty list: shows placeholders, and setting VISIBLE before the toggle leaves the
			// details panel GONE.
			currentParkingIndex = 0;
			aq.id(R.id.parking_plate).text("");
			aq.id(R.id.parking_end_time).text("--");
			aq.id(R.id.parking_current_time).text("--");
			aq.id(R.id.imageView_clock).visible();
			mParkingDetailsVisibility = View.VISIBLE;
			manageParkingDetailsPanel();
		}
	}

	private void showMainMenu(ArrayList<AppConfigurationManager.MenuOption> options, RelativeLayout container, ScrollView scrollView) {

		// Measured sizes are only meaningful after layout, which is why this is called from the
		// global layout listener.
		int containerWidth =  scrollView.getMeasuredWidth();
		int containerHeight = scrollView.getMeasuredHeight();

		// A null option list leaves any existing buttons in place.
		if (options != null) {

			container.removeAllViews();

			for (AppConfigurationManager.MenuOption opt : options) {
				createButtonFor(opt, containerWidth, containerHeight, container);
			}
		}
	}

	/**
	 * Maps the option's function code to a target name, icon and title, then adds a button placed
	 * by percentages of the container, e.g. width 1000 and left 25 give a 250 px margin. An
	 * unknown code adds nothing and returns null.
	 */
	private RelativeLayout createButtonFor(AppConfigurationManager.MenuOption option, int container_width, int container_height, final RelativeLayout container) {
		RelativeLayout result = null;

		Enums.MainMenuOptions type = Enums.MainMenuOptions.fromInteger(option.function);
		int drawable = 0;
		int title = 0;
		final String nextFragment;
		int backgroundResId = 0;

		if (type != null) {
			switch (type) {
			case HorizontalLine:
				// Divider options get an empty target and a line background, so they draw no icon
				// or text and do nothing on click.
				nextFragment = "";
				backgroundResId = R.drawable.transparent_white_lines_divider_bottom;
				break;
			case VerticalLine:
				nextFragment = "";
				backgroundResId = R.drawable.transparent_white_lines_divider_left;
				break;
			case ParkWithLicensePlate:
				nextFragment = "UserParkFragment";
				drawable = R.drawable.ic_parking;
				title = R.string.uld_menu_parking;
				break;
			case UnparkWithLicensePlate:
				nextFragment = "UserParkSelectPlateFragment";
				drawable = R.drawable.ic_leave_parking;
				title = R.string.uld_menu_leave;
				break;
			case TicketPayment:
				nextFragment = "PayTicketMenuFragment";
				drawable = R.drawable.ic_cancel_ticket;
				title = R.string.ticket_cancel;
				break;
			case Occupation:
				nextFragment = "OcupationFragment";
				drawable = R.drawable.ic_guide;
				title = R.string.occupation_title;
				break;
			case ChangeCard:
				// Adding a card is checked before modifying one; when neither applies the button
				// is added with an empty target and does nothing.
				if(UserSettingsMyAccountFragment.userCanAddNewCreditCard()){
					nextFragment = "CardFragment";
					drawable = R.drawable.ic_change_card;
					title = R.string.urech_add_new_card;
				}
				else if(UserSettingsMyAccountFragment.userCanModifyCreditCard()){
					nextFragment = "CardFragment";
					drawable = R.drawable.ic_change_card;
					title = R.string.usettings_payment_methods_modify_ccard;
				}
				else{
					nextFragment = "";
				}
				break;
			case OperationsHistoric:
				nextFragment = "HistoryFragment";
				drawable = R.drawable.ic_historic;
				title = R.string.uld_menu_history;
				break;

			default:
				nextFragment = "";
				break;
			}

			RelativeLayout button = new RelativeLayout(getActivity());
			TextView textTitle = new TextView(getActivity());
			ImageView image = new ImageView(getActivity());

			// create new layout for button
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			float widthPercentage = (float)container_width;
			float heightPercentage = (float)container_height;

			int x = (int)((option.left*widthPercentage)/100.0f);
			int y = (int)((option.top*heightPercentage)/100.0f);

			buttonParams.topMargin = y;
			buttonParams.leftMargin = x;
			buttonParams.width = (int)((option.width*widthPercentage)/100.0f);
			buttonParams.height = (int)((option.height*heightPercentage)/100.0f);

			button.setGravity(Gravity.CENTER);
			if (backgroundResId != 0) {
				button.setBackgroundResource(backgroundResId);
			} else {
				button.setBackgroundResource(R.drawable.selector_main_menu);

			}

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Targets are told apart by substring: names containing "Fragment" are opened
					// as fragments, "Activity" as activities, and an empty name matches neither.
					if (nextFragment.contains("Fragment")) {
						Fragment frClicked = null;
						if (nextFragment.equals("UserParkSelectPlateFragment")) {
							// The first constant of the nested enum is found by reflection and
							// passed to the fragment's constructor.
							Object[] enumConstants = ClassUtils.getEnum("eSelectPlateMode", "UserParkSelectPlateFragment");
							Object selectPlateModeArgument = enumConstants[0];
							Class[] parameterTypes = new Class[] { ClassUtils.getSubClass("eSelectPlateMode",
									"UserParkSelectPlateFragment") };
							Object[] arguments = new Object[] { selectPlateModeArgument };

							frClicked = ClassUtils.getFragmentWithClassName(nextFragment, parameterTypes, arguments);
						} else if(nextFragment.equals("CardFragment")){
							// Checked again at click time instead of reusing the result from when
							// the button was built.
							if(UserSettingsMyAccountFragment.userCanAddNewCreditCard()){
								UserSettingsMyAccountFragment.goToAddCreditCard(getActivity());
							}else if(UserSettingsMyAccountFragment.userCanModifyCreditCard()){
								UserSettingsMyAccountFragment.goToCardReplacement(getActivity());
							}
							// The card screens are opened by the helpers above, so no fragment
							// switch follows.
							return;
						}else {
							// In this case we do not need the type selector
							frClicked = ClassUtils.getFragmentWithClassName(nextFragment);

						}

						if (frClicked != null) {
							if (nextFragment.equals("UserParkFragment")) {
								// Parking parameters are cleared before a new parking flow starts.
								ParkingParamsContainer.get().clean();
								((FragmentsSwitcher) getActivity()).switchFragmentWithMarker(frClicked, "parkingContainer");
							} else {
								((FragmentsSwitcher) getActivity()).switchFragment(frClicked);
							}
						}
					} else if (nextFragment.contains("Activity")) {
						Class<?> activityClass = ClassUtils.getClass(nextFragment);
						if (activityClass != null) {
							Intent i = new Intent(getActivity(), activityClass);
							startActivity(i);
						}
					}
				}
			});

			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			if (title != 0) {
				textTitle.setText(title);
				textTitle.setTextColor(getResources().getColor(R.color.text_white));
				textTitle.setGravity(Gravity.CENTER);
			}

			// Icon size is a fixed 175 by 175 pixels, not scaled to the button.
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(175, 175);
			if (drawable != 0) {
				image.setImageResource(drawable);
			}

			LinearLayout content = new LinearLayout(getActivity());
			LinearLayout.LayoutParams conParam = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.CENTER);
			if (drawable != 0) {
				content.addView(image, imageParams);
			}
			if (title != 0) {
				content.addView(textTitle, textParams);
			}

			button.addView(content, conParam);
			result = button;

			container.addView(button, buttonParams);
		}

		return result;
	}


	/**
	 * Marks the current parking hidden, deletes every stored row with its plate, then reloads, so
	 * it drops out of the list.
	 */
	private void hideParking(){
		mainMenuMustBeRefreshed = true;
		if(currentParkingIndex<parkingList.size()){
			DBModelParking currentParking = parkingList.get(currentParkingIndex);
			if(currentParking!=null){
				currentParking.hidden = true;

				removeParking(currentParking.plate);
			}
		}
		initParkings();
	}

	/**
	 * Parses the stored JSON details of the current parking and opens the increase summary with
	 * the saved city; if parsing fails or yields null, nothing happens.
	 */
	private void extendCurrentParking(){
		mainMenuMustBeRefreshed = true;

		if(parkingList!=null && parkingList.size()>currentParkingIndex){
			DBModelParking currentParking = parkingList.get(currentParkingIndex);

			ParkingDetails parkingDetailsToIncrease = null;
			try {
				Gson gson=new Gson();
				parkingDetailsToIncrease = gson.fromJson(currentParking.parkingDetails, ParkingDetails.class);
			} catch (Exception e) {
				parkingDetailsToIncrease = null;
			}

			if(parkingDetailsToIncrease!=null){
				int theCity = UserLoginInformationSaver.getInstance().getSavedUserCitySelection();

				Fragment increaseSummary = new UserParkSummaryIncreaseFragment();
				increaseSummary.setArguments(UserParkSummaryIncreaseFragment.fillArgs(parkingDetailsToIncrease, theCity, 0));

				FragmentsSwitcher fSwitcher = (FragmentsSwitcher) getActivity();
				fSwitcher.switchFragment(increaseSummary);
			}
		}
	}

	/**
	 * Hands the current parking's plate to the unpark query; the list is not changed here.
	 */
	private void unparkCurrentParking(){
		mainMenuMustBeRefreshed = true;

		if(parkingList != null && parkingList.size()>currentParkingIndex){
			DBModelParking currentUnparkParking = parkingList.get(currentParkingIndex);
			UserParkSelectPlateFragment.queryUnparkingOperation(currentUnparkParking.plate,getActivity());
		}
	}
	

	/**
	 * Forces a menu rebuild and flips the details panel between VISIBLE and GONE.
	 */
	private void manageParkingDetailsPanel() {
		mainMenuMustBeRefreshed = true;
		refreshMainMenu();
		mParkingDetailsVisibility = mParkingDetailsVisibility == View.GONE ? View.VISIBLE : View.GONE;

		aq.id(R.id.linearlayout_parkingdetails).visibility(mParkingDetailsVisibility);
	}

	/**
	 * City time is the device clock moved by the offset read in onResume.
	 */
	private DateTime getCurrentTime() {
		return DateTime.now().plusSeconds(mCityCurrentTimeOffset.getSeconds());
	}

}

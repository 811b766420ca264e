/*
 * Lets the user pick how long to park, or how much to extend a parking session, from a list of
 * tariff steps, each with a duration, an amount and an end date. onCreateView reads the plate,
 * sector and tariff arguments and wires the views, then doRequest reads the static saved
 * time-steps response and fills the step list, the seek bar and the plus/minus buttons. The seek
 * bar progress is an index into steps, and the plus/minus buttons move that index by a number of
 * minutes. Confirm stores the chosen step in ParkingParamsContainer and opens the summary
 * fragment.
 */
package com.telvero.library.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.model.ParkingDetails;
import com.telvero.library.model.ParkingParamsContainer;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.QueryCityResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse.ParkingData;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse.Step;
import com.telvero.privatelib.api.QueryParkingTariffsResponse.Tariff;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.AppConfigurationManager.AppConfiguration;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;

public class UserParkTimeFragment extends Fragment {
	private static final String TAG = "UserParkTimeFragment";

	public static final String EXTRA_PLATE = "plate";
	public static final String EXTRA_PARKING_SECTOR = "parkingSector";
	public static final String EXTRA_PARKING_STREET_SECTION = "parkingStreetSection";
	public static final String EXTRA_TARIFF_TYPE = "tariffType";
	public static final String EXTRA_TARIFF_DESC = "tariffDesc";
	public static final String EXTRA_PAYED_TIME = "paidTime";
	public static final String EXTRA_CITY_ID = "cityId";

	/**
	 * These defaults survive only when the fragment has no arguments bundle; with a bundle, any
	 * missing key makes Bundle.getString return null and overwrite them.
	 */
	private String plate = "1111AAA";
	private String parkingSector = "3";
	private String tariffType = "1";
	private String tariffDesc = "";
	private String zoneSectorDescription;
	private String streetSection = "";
	/**
	 * Read from the arguments, defaulting to 0 when absent, which is always the case for the
	 * five-argument fillArgs overload.
	 */
	private int paidTime;
	private String cityCurrency;

	/**
	 * Tariff steps shown by the seek bar; progress N selects steps.get(N), so the bar's max is
	 * steps.size() - 1. Set only in doRequest, and every listener reads it.
	 */
	private List<Step> steps;

	private AQuery aq;
	private TextView minTime_txt;
	private TextView maxTime_txt;
	private TextView amount_txt;
	private TextView endDate_txt;
	private TextView endTime_txt;

	private TextView plus_first;
	private TextView plus_second;
	private TextView plus_third;
	private TextView minus_first;
	private TextView minus_second;
	private TextView minus_third;

	private SeekBar timeBar;

	/**
	 * Spans the first step's adjusted tariff date to the last step's date; set only when there is
	 * more than one step and read only by getDateTimeWithManualTime.
	 */
	private Interval interval;
	private DateTime initialDate;
	private String initialDateStr;
	/**
	 * Minutes for each plus button come from the response, and each minus button holds the
	 * negation of the matching plus value, so both listeners add buttonMinutes to the current
	 * time.
	 */
	private Integer plus_first_minutes;
	private Integer plus_second_minutes;
	private Integer plus_third_minutes;
	private Integer minus_first_minutes;
	private Integer minus_second_minutes;
	private Integer minus_third_minutes;
	private boolean timeIn24format;
	/**
	 * True when there are at least two steps; otherwise the bar is disabled and every progress
	 * value maps to step 0.
	 */
	private boolean moreThenOneStep;
	/**
	 * Scratch values that the button listeners recompute from the bar's progress on each click;
	 * the seek bar listener does not update them.
	 */
	private int selectedAmount = 0;
	private int selectedStep = 0;
	@SuppressWarnings("unused")
	private int cityId = 0;

	@SuppressWarnings("unused")
	private String mEndTime = "";

	/**
	 * Builds arguments from a ParkingDetails, including the already paid time; the city id stays
	 * absent and reads back as 0.
	 */
	public static Bundle fillArgs(ParkingDetails parkingDetails) {
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_PLATE, parkingDetails.plate);
		bundle.putString(EXTRA_PARKING_SECTOR, parkingDetails.parkingSector);
		bundle.putString(EXTRA_PARKING_STREET_SECTION,
				parkingDetails.streetSection);
		bundle.putString(EXTRA_TARIFF_TYPE, parkingDetails.tariffType);
		bundle.putString(EXTRA_TARIFF_DESC, parkingDetails.tariffDesc);
		bundle.putInt(EXTRA_PAYED_TIME, parkingDetails.payedTime);
		return bundle;
	}

	/**
	 * Same as the single-argument overload, plus the city id.
	 */
	public static Bundle fillArgs(ParkingDetails parkingDetails, int cityId) {
		Bundle bundle = fillArgs(parkingDetails);
		bundle.putInt(EXTRA_CITY_ID, cityId);
		return bundle;
	}

	/**
	 * Builds arguments without paid time or city id, so onCreateView reads both as 0.
	 */
	public static Bundle fillArgs(String plate, String parkingSector,
			String parkingStreetSectionForSubZone, String tariffType,
			String tariffDesc) {
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_PLATE, plate);
		bundle.putString(EXTRA_PARKING_SECTOR, parkingSector);
		bundle.putString(EXTRA_PARKING_STREET_SECTION,
				parkingStreetSectionForSubZone);
		bundle.putString(EXTRA_TARIFF_TYPE, tariffType);
		bundle.putString(EXTRA_TARIFF_DESC, tariffDesc);
		return bundle;
	}

	/**
	 * Inflates the layout, reads arguments, resolves the zone description, binds views and
	 * listeners, and only then calls doRequest, because doRequest writes into the views bound
	 * here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_user_park_time, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);

		// Each value is taken from the bundle individually, so a key that is absent replaces the
		// field default with null (or 0 for ints).
		Bundle bundle = getArguments();
		if (bundle != null) {
			plate = bundle.getString(EXTRA_PLATE);
			parkingSector = bundle.getString(EXTRA_PARKING_SECTOR);
			tariffDesc = bundle.getString(EXTRA_TARIFF_DESC);
			tariffType = bundle.getString(EXTRA_TARIFF_TYPE);
			paidTime = bundle.getInt(EXTRA_PAYED_TIME, 0);
			cityId = bundle.getInt(EXTRA_CITY_ID, 0);
			streetSection = bundle.getString(EXTRA_PARKING_STREET_SECTION);
		}
        // parkingSector must be numeric when it is non-empty, since parseInt throws otherwise; if
        // no zone matches, zoneSectorDescription stays null and is passed on to the summary as
        // null.
        QueryCityResponse city = CityDataSaver.getInstance().getCityData();
		if (city != null && city.getZones() != null && !TextUtils.isEmpty(parkingSector)) {
            QueryCityResponse.Zone subZone = city.getZoneOrSubzoneById(Integer.parseInt(parkingSector));
            if ( subZone != null ) {
                zoneSectorDescription = subZone.getZoneDescription();
            }
		}

		minTime_txt = aq.id(R.id.min_time).getTextView();
		maxTime_txt = aq.id(R.id.max_time).getTextView();

		// The listener is attached before doRequest calls setProgress, so those programmatic
		// changes also refresh the displayed values.
		timeBar = (SeekBar) aq.id(R.id.time_bar).getView();
		timeBar.setOnSeekBarChangeListener(seekBarChangeListener);

		plus_first = aq.id(R.id.plus_first).clicked(plusButtonsListener)
				.getTextView();
		plus_second = aq.id(R.id.plus_second).clicked(plusButtonsListener)
				.getTextView();
		plus_third = aq.id(R.id.plus_third).clicked(plusButtonsListener)
				.getTextView();

		minus_first = aq.id(R.id.minus_first).clicked(minusButtonsListener)
				.getTextView();
		minus_second = aq.id(R.id.minus_second).clicked(minusButtonsListener)
				.getTextView();
		minus_third = aq.id(R.id.minus_third).clicked(minusButtonsListener)
				.getTextView();

		timeIn24format = UiUtils.timeIn24format();

		endTime_txt = aq.id(R.id.end_time).getTextView();
		endDate_txt = aq.id(R.id.end_date).getTextView();

		amount_txt = aq.id(R.id.amount).getTextView();

		aq.id(R.id.btn_back).clicked(bottomButtonsListener);
		aq.id(R.id.btn_menu).clicked(bottomButtonsListener);
		aq.id(R.id.btn_confirm).clicked(bottomButtonsListener);

		// doRequest needs every view field above assigned, because it sets their texts and the
		// bar's range.
		doRequest();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the time selection screen to analytics each time the fragment becomes visible
		// again.
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.TimeSelectionScreen.getName());
	}


	/**
	 * Fires on user drags and also on programmatic setProgress calls, as long as the progress
	 * changes; in single-step mode the bar is pinned at 1, which is out of range for a one-element
	 * list, so index 0 is forced.
	 */
	public SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		// notification that the progress level has changed.
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			int idx = 0;
			if (moreThenOneStep)
				idx = progress;
			Step step = steps.get(idx);
			updateValues(UiUtils.getDateTimeFromString(step.getTariffDate()),
					step.getTime(), step.getQuantity(), step.getTariffDate(),
					step.getQuantityUser());
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	private OnClickListener minusButtonsListener = new OnClickListener() {
		// Moves the selection down by the button's minutes to the longest step not exceeding the
		// result. Example with step times 10, 20, 30, 40, 60 at progress 4 and a button worth 15:
		// 60 - 15 = 45, the backward scan stops at 40 (index 3), and the bar moves to 3.
		public void onClick(View v) {

			// No time change is allowed until the user has a payment method; a toast explains why.
			if (!UserSettingsMyAccountFragment.userHasPaymentMethod()) {
				Toast.showToast(R.string.urech_summary_error_invalid_payment_mean);
				return;
			}

			if ((steps.size() == 1))
				return;

			int min = steps.get(0).getTime();
			Integer buttonMinutes = 0;
			int id = v.getId();

			if (id == R.id.minus_first)
				buttonMinutes = minus_first_minutes;
			else if (id == R.id.minus_second)
				buttonMinutes = minus_second_minutes;
			else if (id == R.id.minus_third)
				buttonMinutes = minus_third_minutes;

			selectedAmount = steps.get(timeBar.getProgress()).getTime();
			selectedStep = timeBar.getProgress();

			selectedAmount += buttonMinutes;

			// Step 0 holds min, so when the target is at least min the backward scan always finds
			// a step; a target below min clamps to step 0.
			if (selectedAmount >= min) {
				// go back to the last step not longer than the requested time
				for (int a = selectedStep; a >= 0; a--) {
					if (steps.get(a).getTime() <= selectedAmount) {
						selectedStep = a;
						break;

					}
				}
			} else {

				selectedAmount = min;
				selectedStep = 0;
			}

			// With equal times, such as 30, 40, 40 with index 2 selected, the scan below ends on
			// the lowest index at or below the current one with that time (index 1), because it
			// keeps assigning without breaking.
			selectedAmount = steps.get(selectedStep).getTime();

			// pick the first step with the same time
			for (int a = selectedStep; a >= 0; a--) {

				if (steps.get(a).getTime() == selectedAmount)
					selectedStep = a;
			}

			selectedAmount = steps.get(selectedStep).getTime();

			timeBar.setProgress(selectedStep);
			updateValues(steps.get(selectedStep));
		}
	};

	private OnClickListener plusButtonsListener = new OnClickListener() {

		// Moves the selection up to the first step whose time reaches the current time plus the
		// button's minutes. Example with 10, 20, 30, 40, 60 at index 1 and +15: 20 + 15 = 35, so
		// the selection lands on 40 (index 3).
		public void onClick(View v) {

			if (!UserSettingsMyAccountFragment.userHasPaymentMethod()) {
				Toast.showToast(R.string.urech_summary_error_invalid_payment_mean);
				return;
			}
			if ((steps.size() == 1))
				return;

			int max = steps.get(steps.size() - 1).getTime();
			Integer buttonMinutes = 0;
			int id = v.getId();
			if (id == R.id.plus_first)
				buttonMinutes = plus_first_minutes;
			else if (id == R.id.plus_second)
				buttonMinutes = plus_second_minutes;
			else if (id == R.id.plus_third)
				buttonMinutes = plus_third_minutes;

			selectedAmount = steps.get(timeBar.getProgress()).getTime();
			selectedStep = timeBar.getProgress();
			selectedAmount += buttonMinutes;

			// Clamping to the last step's time guarantees that the forward scan below matches at
			// least the last step, so selectedStep always points at a step reaching the target.
			if (selectedAmount > max) {
				selectedAmount = max;
			}

			for (int a = selectedStep; a < steps.size(); a++) {
				if (steps.get(a).getTime() >= selectedAmount) {
					selectedStep = a;
					break;
				}
			}

			timeBar.setProgress(selectedStep);
			selectedAmount = steps.get(selectedStep).getTime();

			updateValues(steps.get(selectedStep));
		}
	};

	private OnClickListener bottomButtonsListener = new OnClickListener() {
		// Back and menu only navigate; confirm records the chosen step, the currency and the
		// postpay flag, and opens the summary only when the saved response is not forced.
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				((FragmentsSwitcher) getActivity()).back();
			} else if (id == R.id.btn_menu) {
				((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
			} else if (id == R.id.btn_confirm) {

				Step step = null;
				QueryParkingOperationWithTimeStepsResponse savedResponse = QueryParkingOperationWithTimeStepsResponse.savedResponse;
				// In single-step mode the bar is pinned at 1, so the first step is confirmed.
				if (moreThenOneStep) {
					// The step is read from the bar at click time, not from selectedStep, so drags
					// made after a button press are respected.
					step = steps.get(timeBar.getProgress());
				} else {
					step = steps.get(0);
				}
				ParkingParamsContainer params = ParkingParamsContainer.get();
				params.setParkingTimeStep(step);
				params.setParkingCityCurrency(cityCurrency);
				params.setPostpay(savedResponse.postpay);
				if (!savedResponse.isForcedisp()) {

					// The start time is formatted as HHmmssddMMyy from the response's initial
					// date; the end time passed on is the last tariff date shown, kept by
					// updateEndDateTime.
					String mStartTime = DateTimeFormat.forPattern("HHmmssddMMyy")
							.print(initialDate);

					int minutes = step.getTime();

					Fragment fragmentIncrease = new UserParkSummaryIncreaseFragment();
					fragmentIncrease.setArguments(UserParkSummaryIncreaseFragment
							.fillArgs(
									plate,
									parkingSector,
									zoneSectorDescription,
                                    streetSection,
									tariffType,
									tariffDesc,
									step.getQuantityUser(),
									minutes,
									savedResponse.postpay,
									step.timeBalanceUsed.intValue(),
									step.realQ.intValue(),
									mStartTime,
									mEndTime,
									mEndTime,
									initialDateStr,
									step.getTariffDate(),
									step.getQuantity(),
									step.getFee(),
									step.getVat(),
									step.getTotal(),
									step.getSubtotal(),
									cityCurrency,
									params.getLocation()));
					((FragmentsSwitcher) getActivity())
							.switchFragment(fragmentIncrease);
				}
			}
		}
	};

	/**
	 * Builds a date on the initial date's day at h:m; when the 12-hour format is in use and i > 0,
	 * hours below 12 get 12 added. If that time falls before the interval start, it tries the next
	 * day and keeps that day only if the interval contains it. Example: interval 22:00 on day D to
	 * 02:00 on D+1, input 1:00, becomes D+1 01:00.
	 */
	@SuppressWarnings("unused")
	private DateTime getDateTimeWithManualTime(int h, int m, int i) {
		Log.d(TAG, h + ":" + m + " " + i);
		MutableDateTime mdt = initialDate.toMutableDateTime();
		mdt.setTime(
				(!timeIn24format && (i > 0) && (h < 12)) ? h + 12 : h,
				m,
				0,
				0);
		// interval is only set in multi-step mode, so this method relies on doRequest having taken
		// that branch.
		if (mdt.getMillis() < interval.getStart().getMillis()) {
			mdt.addDays(1);
			if (!interval.contains(mdt)) {
				mdt.addDays(-1);
			}
		}
		Log.d(TAG, mdt.toString());
		return mdt.toDateTime();
	}

	/**
	 * Shows a step's duration, amount and end date; the parsed DateTime argument is not used by
	 * the five-argument overload.
	 */
	private void updateValues(Step step) {
		updateValues(UiUtils.getDateTimeFromString(step.getTariffDate()), step.getTime(), step.getQuantity(), step.getTariffDate(), step.getQuantityUser());
	}

	/**
	 * The string parameter is the step's tariff date, and it ends up in the mEndTime field that
	 * confirm forwards.
	 */
	private void updateValues(DateTime endTime, Integer timemin,
			int amount, String mEndTime, int cityAmount) {
		updateTime(timemin);
		updateAmount(amount, cityCurrency, cityAmount);
		updateEndDateTime(mEndTime);
	}

	/**
	 * Formats both the user amount and the raw amount in the response currency, which doRequest
	 * sets before any call to this.
	 */
	private void updateAmount(int amount, String cityCurrency, int cityAmount) {
		amount_txt.setText(UiUtils.formatMoney(cityAmount, amount,
				cityCurrency));
	}

	/**
	 * Keeps the last shown end date so that confirm can pass the same value the user saw.
	 */
	private void updateEndDateTime(String mEndTime) {
		endDate_txt.setText(UiUtils.formatDate(mEndTime));
		endTime_txt.setText(UiUtils.formatTime(mEndTime));
		this.mEndTime = mEndTime;
	}

	private void updateTime(int time) {
		aq.id(R.id.time).text(UiUtils.formatMinutes(time));
	}

	private void setTimeBar(int time) {
		timeBar.setProgress(time);
	}

	@SuppressWarnings("unused")
	private void LogStep(Step step, int i) {
		Log.d(TAG, "index = " + Integer.toString(i) + ", time ="
				+ Integer.toString(step.getTime()) + " ,quantity="
				+ Integer.toString(step.getQuantity()) + " ,quantityUser = "
				+ Integer.toString(step.getQuantityUser()) + " ,TariffDate = "
				+ UiUtils.getDateTimeFromString(step.getTariffDate()));
	}

	/**
	 * Configures the screen from the static saved response instead of issuing a request. Only a
	 * result of OK builds the selector; a non-possible extension opens a dialog, a session expiry
	 * shows a toast, and any other result or a missing response goes back.
	 */
	private void doRequest() {

		QueryParkingOperationWithTimeStepsResponse savedResponse = QueryParkingOperationWithTimeStepsResponse.savedResponse;

		if (savedResponse != null && savedResponse.result == ResultCode.OK) {

			Tariff tariff = ParkingParamsContainer.get().getTariff();
			if (tariff == null) {
				tariff = new Tariff();
				tariff.id = Integer.parseInt(tariffType);
			}

			cityCurrency = savedResponse.getCurrency();
			initialDateStr = savedResponse.initialDate;
			initialDate = UiUtils.getDateTimeFromString(initialDateStr);

			aq.id(R.id.start_time).text(UiUtils.formatTime(initialDateStr));
			aq.id(R.id.start_date).text(UiUtils.formatDate(initialDateStr));

			String plus_first_minutes_txt = "";
			String plus_second_minutes_txt = "";
			String plus_third_minutes_txt = "";
			String minus_first_minutes_txt = "";
			String minus_second_minutes_txt = "";
			String minus_third_minutes_txt = "";

			String minsUnit = getString(R.string.minutes_short);

			// Additionals are given per tariff, so use the ones matching the
			// selected tariff
			steps = null;
			// Reset to null before this block, so the null check after it detects that no
			// additional entry matched this tariff.
			if (savedResponse.additionals != null
					&& savedResponse.additionals.parkingDataList != null) {
				// The first parkingData entry whose tariff type matches is used. If none matches,
				// the response's own steps are used below.
				for (ParkingData parkingData : savedResponse.additionals.parkingDataList) {
					// Matches on tariff id; the first matching entry wins and supplies the steps,
					// the button minutes and the labels.
					if (parkingData.tariffType == tariff.getId()) {
						steps = parkingData.tariffSteps.getSteps();

						plus_first_minutes = parkingData.firstStepAmount;
						plus_second_minutes = parkingData.secondStepAmount;
						plus_third_minutes = parkingData.thirdStepAmount;

						plus_first_minutes_txt = parkingData.firstStepAmountDescription
								+ minsUnit;
						plus_second_minutes_txt = parkingData.secondStepAmountDescription
								+ minsUnit;
						plus_third_minutes_txt = parkingData.thirdStepAmountDescription
								+ minsUnit;

						// Minus labels reuse the plus descriptions with every "+" turned into "-",
						// then get the minutes unit appended.
						minus_first_minutes_txt = parkingData.firstStepAmountDescription
								.replace("+", "-") + minsUnit;
						minus_second_minutes_txt = parkingData.secondStepAmountDescription
								.replace("+", "-") + minsUnit;
						minus_third_minutes_txt = parkingData.thirdStepAmountDescription
								.replace("+", "-") + minsUnit;

						break;
					}
				}
			}
			// Falls back to the response's own steps and step amounts when no tariff-specific
			// entry exists; steps must be non-empty, since index 0 and the last index are read
			// right after.
			if (steps == null) {
				steps = savedResponse.getTariffSteps().getSteps();

				plus_first_minutes = savedResponse.firstStepAmount;
				plus_second_minutes = savedResponse.secondStepAmount;
				plus_third_minutes = savedResponse.thirdStepAmount;

				plus_first_minutes_txt = savedResponse.firstStepAmountDescription
						+ minsUnit;
				plus_second_minutes_txt = savedResponse.secondStepAmountDescription
						+ minsUnit;
				plus_third_minutes_txt = savedResponse.thirdStepAmountDescription
						+ minsUnit;

				minus_first_minutes_txt = savedResponse.firstStepAmountDescription
						.replace("+", "-") + minsUnit;
				minus_second_minutes_txt = savedResponse.secondStepAmountDescription
						.replace("+", "-") + minsUnit;
				minus_third_minutes_txt = savedResponse.thirdStepAmountDescription
						.replace("+", "-") + minsUnit;
			}

			String min = UiUtils.formatMinutes(steps.get(0).getTime());
			String max = UiUtils.formatMinutes(steps.get(steps.size() - 1).getTime());
			maxTime_txt.setText(max);

			// A single step gives false, which selects the disabled-bar layout below.
			moreThenOneStep = (steps.size() - 1) > 0;

			// Unboxing the plus amounts requires that the chosen source provided all three.
			minus_first_minutes = -plus_first_minutes;
			minus_second_minutes = -plus_second_minutes;
			minus_third_minutes = -plus_third_minutes;

			plus_first.setText(plus_first_minutes_txt);
			plus_second.setText(plus_second_minutes_txt);
			plus_third.setText(plus_third_minutes_txt);

			minus_first.setText(minus_first_minutes_txt);
			minus_second.setText(minus_second_minutes_txt);
			minus_third.setText(minus_third_minutes_txt);

			// With several steps the bar covers indices 0 to size-1 and starts at step 0 with its
			// time.
			if (moreThenOneStep) {
				minTime_txt.setText(min);
				timeBar.setMax(steps.size() - 1);
				selectedStep = 0;
				selectedAmount = steps.get(0).getTime();

				// Characters at indices 4 and 5 of the first tariff date are replaced with "00"
				// before it is parsed as the interval start.
				StringBuffer startDt = new StringBuffer(steps.get(0)
						.getTariffDate()).replace(4, 6, "00");
				interval = new Interval(
						UiUtils.getDateTimeFromString(startDt.toString()),
						UiUtils.getDateTimeFromString(steps.get(steps.size() - 1)
								.getTariffDate()));

			} else {
				// With one step there is no minimum label; the bar gets max 1 at progress 1 and is
				// disabled, so only step 0 can be shown or confirmed.
				minTime_txt.setText("");
				timeBar.setMax(1);
				setTimeBar(1);
				timeBar.setEnabled(false);
			}

			// Setting progress 0 fires the listener only if it changes the progress, so
			// updateValues is also called directly to fill the values in every case.
			if (moreThenOneStep) {
				setTimeBar(0);
				updateValues(steps.get(0));
			}

			// The selection area is made visible only on an OK result, after every value is in
			// place.
			aq.id(R.id.time_selection).getView().setVisibility(View.VISIBLE);
			updateUIWithConfigurationSettings();
		} else if (savedResponse != null && savedResponse.result == ResultCode.ERROR_EXTENSION_IS_NOT_POSSIBLE) {
			// This dialog cannot be dismissed without choosing, so the user must either restart
			// the parking flow or go to the main menu.
			showDialog(R.string.upsr_increase_expire);
		} else if (savedResponse != null && savedResponse.result != ResultCode.ERROR_SESSION_EXPIRED) {
			((FragmentsSwitcher) getActivity()).back();
		} else if (savedResponse != null) {
			// Reached only for ERROR_SESSION_EXPIRED, because every other non-null result was
			// handled by the branches above.
			Toast.showToast(UiUtils.getErrorMessageId(savedResponse.result));
		} else {
			((FragmentsSwitcher) getActivity()).back();
		}
	}

	/**
	 * Positive switches to a new UserParkFragment and negative to MainMenuFragment; both cancel
	 * the dialog first.
	 */
	private void showDialog(int errorMessageId) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(errorMessageId).setCancelable(false);
		builder.setPositiveButton(R.string.repeat_last_operation,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();

						Fragment parkFragment = new UserParkFragment();
						((FragmentsSwitcher) getActivity())
								.switchFragment(parkFragment);

					}
				});
		builder.setNegativeButton(R.string.menu,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();

						Fragment mainMenu = new MainMenuFragment();
						((FragmentsSwitcher) getActivity())
								.switchFragment(mainMenu);
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Configuration can only disable controls here, never re-enable them, and it applies to the
	 * bar and the plus buttons, not the minus buttons.
	 */
	private void updateUIWithConfigurationSettings() {
		AppConfiguration configuration = AppConfigurationManager.getInstance()
				.getConfiguration();

		// Runs after doRequest's own setup, so a disabled bar setting overrides the multi-step
		// layout as well.
		if (!configuration.isBarEnabled()) {
			timeBar.setEnabled(false);
		}

		if (!configuration.isIncButtonEnabled()) {
			plus_first.setEnabled(false);
			plus_second.setEnabled(false);
			plus_third.setEnabled(false);
		}

		if (configuration.isWheelEnabled()) {

		}
	}

}

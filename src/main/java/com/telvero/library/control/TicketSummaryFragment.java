/*
 * Shows a parking-fine ticket that was looked up earlier, lets the user confirm its payment, and
 * after success shows the same screen again as a receipt. Callers build the arguments with
 * fillArgs, and onCreateView reads them back before fillSummary draws either an error panel or a
 * summary laid out by the ticket's layout type. Confirming goes through
 * detectCoordinatesAndDoRequest, which checks the static isTicketConfirmationEnabled flag, and
 * then doRequest, which sends confirmFinePayment with the current location. On success a new
 * instance is opened in receipt mode, a 3DS answer starts card validation that returns through
 * onActivityResult, and errors switch the view to the error panel.
 */
package com.telvero.library.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.AbstractAQuery;
import com.telvero.library.R;
import com.telvero.library.db.DBModelOperation;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.utils.BackPressListener;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.LocationSmartManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.ConfirmFinePaymentResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.LayoutType;
import com.telvero.privatelib.api.QueryFinePaymentQuantityResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.TicketDetails;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;

import java.sql.SQLException;

public class TicketSummaryFragment extends Fragment implements BackPressListener {
	
	public static final String TAG = "TicketSummaryFragment";
	
	public static final String EXTRA_TICKET_NUM = "ticket_num";
	
	public static final String EXTRA_TICKET = "ticket";
	
	public static final String EXTRA_RESULT_CODE = "code";
	
	public static final String EXTRA_CITY_ID = "cityId";
	
	public static final String EXTRA_CITY_DESCRIPTION = "cityDescription";

	public static final String EXTRA_DATE = "date";
	
	/**
	 * Only doRequest sets this key and EXTRA_TICKET_ID, on a successful payment, so the fillArgs
	 * overloads cannot create a receipt screen.
	 */
	private static final String EXTRA_IS_RECEIPT = "isReceipt";
	
	private static final String EXTRA_TICKET_ID = "ticketId";
	
	public static final String EXTRA_NOTIFICATION_ID = "notificationId";

	/**
	 * Static, so it is shared by every instance. It is cleared before a confirm request is sent
	 * and set back to true on server errors, on error result codes and in each onCreateView. It is
	 * not reset on the 3DS path.
	 */
	public static Boolean isTicketConfirmationEnabled = true;

	private String ticketId;
	
	private String ticketNumber;
	
	private Integer resultCode;

	/**
	 * onCreateView overwrites this default with the argument value, which is null when no city id
	 * was put into the bundle.
	 */
	private Integer cityId = 0;
	
	private TicketDetails ticket;
	
	private AQuery aq;
	
	private IntegraApiClient client;
	
	private String cityDescription;
	
	private String date;
	
	private Integer notificationId;
	
	private Boolean isReceipt = false;

	/**
	 * The ticket is cast to QueryFinePaymentQuantityResponse to read cityDescription and date, so
	 * it must be that type at runtime or the cast throws ClassCastException. A null ticket throws
	 * NullPointerException here.
	 */
	public static Bundle fillArgs(String num, TicketDetails ticket) {
		Bundle args = new Bundle();
		args.putString(EXTRA_TICKET_NUM, num);
		args.putSerializable(EXTRA_TICKET, ticket);
		QueryFinePaymentQuantityResponse paymentQuantityResponse = (QueryFinePaymentQuantityResponse)ticket;  

		args.putString(EXTRA_CITY_DESCRIPTION, paymentQuantityResponse.cityDescription);
		args.putString(EXTRA_DATE, paymentQuantityResponse.date);
		return args;
	}
	
	/**
	 * Each longer overload calls the next shorter one and then adds one key, so fillArgs(num, t,
	 * code, city, notif) fills all six public keys.
	 */
	public static Bundle fillArgs(String num, TicketDetails ticket, 
			int code) {
		Bundle args = fillArgs(num, ticket);
		args.putInt(EXTRA_RESULT_CODE, code);
		return args;
	}

	public static Bundle fillArgs(String num, TicketDetails ticket,
								  int code, int cityId) {
		Bundle args = fillArgs(num, ticket, code);
		args.putInt(EXTRA_CITY_ID, cityId);
		return args;
	}

	public static Bundle fillArgs(String num, TicketDetails ticket,
								  int code, int cityId, int notificationId) {
		Bundle args = fillArgs(num, ticket, code, cityId);
		args.putInt(EXTRA_NOTIFICATION_ID, notificationId);
		return args;
	}



	/**
	 * Handles back only in receipt mode, returning to the "mainMenu" marker. Returning false lets
	 * the host handle back on the summary screen.
	 */
	@Override
	public boolean onBackPressed() {
		if(isReceipt) {
			((FragmentsSwitcher) getActivity())
				.backToMarker("mainMenu");
			return true;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated with a null parent, so layout parameters on the root element are
		// not applied against the container.
		View v = inflater.inflate(
				R.layout.fr_ticket_summary, null);
		FontManager.overrideFonts(v);
		
		aq = new AQuery(v);
		client = new IntegraApiClient(aq.getContext());
		
		// Re-enables confirmation each time a view is built, including the receipt instance
		// created after a successful payment.
		isTicketConfirmationEnabled = true;
		
		Bundle args = getArguments();
		
		if(args != null) {
			ticketId = args.getString(EXTRA_TICKET_ID);
			// Receipt mode needs both the flag key and a non-empty operation id. A response with
			// an empty operationId leaves the screen in summary mode.
			if(args.containsKey(EXTRA_IS_RECEIPT) && !TextUtils.isEmpty(ticketId)) {
				isReceipt = true;
			}
			ticketNumber = args.getString(EXTRA_TICKET_NUM);
			ticket = (TicketDetails) 
					args.getSerializable(EXTRA_TICKET);
			// Bundle.get returns null for a missing key, and fillSummary treats a null resultCode
			// like OK. getInt on the next lines returns 0 for a missing notification id.
			resultCode = (Integer)args.get(EXTRA_RESULT_CODE);
			cityId = (Integer)args.get(EXTRA_CITY_ID);
			cityDescription = args.getString(EXTRA_CITY_DESCRIPTION);
			date = args.getString(EXTRA_DATE);
			notificationId = args.getInt(EXTRA_NOTIFICATION_ID);

		}

		// Runs before the buttons are wired. fillSummary wires btn_receipt itself, because that
		// button is only shown in receipt mode.
		fillSummary();
		
		aq.id(R.id.btn_back).clicked(bottomButtonsListener);
		aq.id(R.id.btn_confirm).clicked(bottomButtonsListener);
        aq.id(R.id.btn_menu).clicked(bottomButtonsListener);
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		if(isReceipt) {
			IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.TicketReceiptScreen.getName());
		} else {
			IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.TicketSummaryInfoScreen.getName());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// 3DS validation finished successfully: repeat the payment with its details
		if (requestCode == UserParkSummaryIncreaseFragment.REQUEST_CARD_VALIDATION && resultCode == Activity.RESULT_OK) {

			// Repeats the payment with the validation details. This call goes straight to
			// doRequest without checking isTicketConfirmationEnabled, and it always sends
			// ticket.quantity.
			ThreeDSDetails threeDSDetails = UserParkSummaryIncreaseFragment.getThreeDSDetails(data);

			doRequest(ticketNumber, ticket.quantity, cityId, ticket.zone,
					ticket.sector, ticket.enforcuser, threeDSDetails);

		}

	}

    /**
     * One listener serves all four bottom buttons. In receipt mode the confirm button acts as
     * close and returns to the "mainMenu" marker.
     */
    private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
    	@Override
		public void onClick(View v) {
    		int id = v.getId();
    		if (id == R.id.btn_back) {
				((FragmentsSwitcher)getActivity()).back();
    		} else if (id == R.id.btn_confirm) {
    			if(isReceipt) {
    				((FragmentsSwitcher)getActivity())
    					.backToMarker("mainMenu");
    			} else {
    				int num = (ticket.getLayoutType() == LayoutType.DETAIL_FEE || 
    						ticket.getLayoutType() == LayoutType.SUMMARY_FEE) ? ticket.total.intValue() :
    									ticket.quantity;

    				// Routed through the flag check, so further taps while a request is pending
    				// send nothing.
    				detectCoordinatesAndDoRequest(ticketNumber, num, cityId, ticket.zone,
    								ticket.sector, ticket.enforcuser);
    			}
    		} else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher)getActivity())
                        .backToMarker("mainMenu");
    		} else if (id == R.id.btn_receipt) {
    			getReceipt();
    		}
		}
    };
	
	/**
	 * With no ticket the inflated layout is left as it is. A non-OK result code is mapped to a
	 * message; for example ERROR_SESSION_EXPIRED shows error_session_expired in the error panel
	 * and hides the confirm button. Any code not listed falls back to error_system.
	 */
	private void fillSummary() {
		
		if(ticket == null) {
			return;
		}
		aq.id(R.id.fine_number).text(ticketNumber);
		if(resultCode != null && resultCode != ResultCode.OK) {
			if(resultCode == ResultCode.ERROR_FINE_NUMBER_NOT_FOUND) {
				reportError(R.string.pt_summary_error_fine_number_not_found);
			} else if (resultCode == ResultCode.ERROR_FINE_TYPE_IS_NOT_PAYABLE) {
				reportError(R.string.pt_summary_error_fine_type_is_not_payable);
			} else if (resultCode == ResultCode.ERROR_PAYMENT_PERIOD_HAS_EXPIRED) {
				reportError(R.string.pt_summary_error_payment_period_has_expired);
			} else if (resultCode == ResultCode.ERROR_FINE_NUMBER_ALREADY_PAID) {
				reportError(R.string.pt_summary_error_fine_number_already_paid);
			} else if (resultCode == ResultCode.ERROR_INVALID_AUTHENTICATION) {		
				reportError(R.string.ul_error_fail);
			} else if (resultCode == ResultCode.ERROR_SESSION_EXPIRED) {
				reportError(R.string.error_session_expired);
			} else {
				reportError(R.string.error_system);
			}
		} else {
			aq.id(R.id.lt_summary).visible();
			TextView type = aq.id(R.id.fine_type).getTextView();
			type.setText(ticket.articleType);
			// After layout, fine_type and license are measured against the height of the
			// fine_type_name label. Any of them that is taller is hidden, and its text moves to
			// the matching scrollable view, which is shown and selected. The listener unregisters
			// itself so the swap does not repeat on every layout pass.
			type.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int targetHeight = aq.id(R.id.fine_type_name).
									getView().getHeight();
							int[] targetViews = {R.id.fine_type, R.id.license};
							int[] resultViews = {R.id.fine_type_scrollable,
							        R.id.license_scrollable};
							for(int i = 0; i < targetViews.length; i++) {
								TextView tv = aq.id(targetViews[i]).getTextView();
								ViewTreeObserver vto = tv.getViewTreeObserver();
				                vto.removeGlobalOnLayoutListener(this);
				                if(tv.getHeight() > targetHeight) {
				                	tv.setVisibility(View.GONE);
				                	TextView scrollable = aq.id(resultViews[i]).getTextView();
				                	scrollable.setText(tv.getText());
				                	scrollable.setVisibility(View.VISIBLE);
				                	scrollable.setSelected(true);
				                }
							}
						}
			        } );

			aq.id(R.id.license).text(ticket.licensePlate);
			aq.id(R.id.fine_reason).text(ticket.articleDescription);
			// Joins zone and sector with " / " only when both are present: zone "A" with sector
			// "3" gives "A / 3", sector alone gives "3", and neither gives an empty line.
			StringBuilder sb = new StringBuilder();
			if(!TextUtils.isEmpty(ticket.zone)) {
				sb.append(ticket.zone);
			}
			if(!TextUtils.isEmpty(ticket.sector)) {
				if(sb.length() > 0) {
					sb.append(" / ");
				}
				sb.append(ticket.sector);
			}
			aq.id(R.id.cityDescr).text(sb.toString());
			// DETAIL_FEE shows rate, service fee, VAT and total. SUMMARY_FEE shows subtotal and
			// hides the service block. NO_FEE shows a single amount. additional_data is made
			// visible only for the two fee layouts.
			switch(ticket.getLayoutType()) {
			case DETAIL_FEE:
				aq.id(R.id.rate_amount).text(
						UiUtils.formatMoney(ticket.userQuantity, ticket.quantity,
								ticket.currency));
				aq.id(R.id.service_label).text(ticket.feeLabel);
				aq.id(R.id.service_amount).text(
						UiUtils.formatMoney(ticket.fee.intValue(), ticket.currency));
				aq.id(R.id.vat_label).text(ticket.vatLabel);
				aq.id(R.id.vat_amount).text(
						UiUtils.formatMoney(ticket.vat.intValue(), ticket.currency));
				aq.id(R.id.amount_label).text(ticket.totalLabel);
				aq.id(R.id.amount).text(
						UiUtils.formatMoney(ticket.total.intValue(), ticket.currency));
				aq.id(R.id.additional_data).visible();
				break;
			case SUMMARY_FEE:
				aq.id(R.id.rate_label).text(ticket.subtotalLabel);
				aq.id(R.id.rate_amount).text(
						UiUtils.formatMoney(ticket.subtotal.intValue(), ticket.currency));
				aq.id(R.id.service_block).gone();
				aq.id(R.id.vat_label).text(ticket.vatLabel);
				aq.id(R.id.vat_amount).text(
						UiUtils.formatMoney(ticket.vat.intValue(), ticket.currency));
				aq.id(R.id.amount_label).text(ticket.totalLabel);
				aq.id(R.id.amount).text(
						UiUtils.formatMoney(ticket.total.intValue(), ticket.currency));
				aq.id(R.id.additional_data).visible();
				break;
			case NO_FEE:
				aq.id(R.id.amount_label).text(R.string.amount);
				aq.id(R.id.amount).text(
						UiUtils.formatMoney(ticket.userQuantity, ticket.quantity,
								ticket.currency));
				break;
			}
			
			if(isReceipt) {
				aq.id(R.id.success_image).visible();
				aq.id(R.id.title).text(R.string.ticket_receipt);
				aq.id(R.id.ticket_title).text(R.string.ticket_success);
				aq.id(R.id.confirm_label).text(R.string.ticket_close);
				aq.id(R.id.subtitle).gone();
				// Invisible rather than gone, so the back button keeps its space in the button
				// row.
				aq.id(R.id.btn_back).invisible();
				aq.id(R.id.btn_receipt).clicked(bottomButtonsListener).visible();
			} else {
				aq.id(R.id.btn_receipt).gone();
			}
		}
	}
	
	/**
	 * Builds the receipt address from the user's stored receipt URL plus ticket id, session id and
	 * language id, then queues it with the system DownloadManager.
	 */
	private void getReceipt() {
	    
	    StringBuilder url = new StringBuilder();
	    // The parameters are appended directly after the stored URL; no separator is added before
	    // tck_id.
	    url.append(UserModel.single().getUserInfo().parkingFinePaymentReceiptURL)
	       .append("tck_id=")
	       .append(ticketId)
           .append("&mose_session=")
	       .append(SessionManager.session().sessionId)
	       .append("&lang_id=")
               .append(LangUtils.getSystemLanguageId());
	    try {
	        DownloadManager dm = (DownloadManager) getActivity().
	        		getSystemService(Context.DOWNLOAD_SERVICE);
	        Uri uri = Uri.parse(url.toString());
	        DownloadManager.Request request = new DownloadManager.Request(uri);

	        request.setDescription(getResources().
	        		getString(R.string.prerequisite_download_title));
	        request.setTitle("ExampleApp");

	        // Saved under the app's external files Downloads directory with a fixed name, so every
	        // receipt download targets the same file name.
	        request.setDestinationInExternalFilesDir(getActivity(),
	                Environment.DIRECTORY_DOWNLOADS, "exampleapp.pdf");

	        request.setVisibleInDownloadsUi(true);
	        // The notification stays visible during the download and after it finishes.
	        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
					| DownloadManager.Request.NETWORK_MOBILE);

			dm.enqueue(request);
	    } catch (Exception e) {
	    	Toast.showToast(R.string.error_system);
	    }
	}

	/**
	 * Allows one request at a time by clearing the static flag before sending. The location is
	 * read later, inside doRequest.
	 */
	private void detectCoordinatesAndDoRequest(String ticketNumber, int quantity, Integer cityId, String zone,
											   String sector, String enforcuser) {
		if (isTicketConfirmationEnabled) {
			isTicketConfirmationEnabled = false;
			doRequest(ticketNumber, ticket.quantity, cityId, zone,
					sector, enforcuser);
		}
	}

	private void doRequest(String ticketNumber, int ammount, Integer city, String zone, String sector, String enforcuser) {
		doRequest(ticketNumber, ammount, city, zone, sector, enforcuser, null);
	}

	/**
	 * Reads the last location held by LocationSmartManager and shows a progress dialog. Both
	 * callback paths dismiss the dialog.
	 */
	private void doRequest(String ticketNumber, int ammount, Integer cityId, String zone, String sector, String enforcuser, ThreeDSDetails details) {

		Location curCoordinates = LocationSmartManager.getInstance().getLocation();

		final ProgressWindowDialog pd = ProgressWindowDialog
				.show(getString(R.string.tkeys_query),
						getActivity());

		client.confirmFinePayment(ticketNumber, ammount, cityId, zone, sector, enforcuser, curCoordinates, details,
				new IntegraApiClient.ApiCallback<ConfirmFinePaymentResponse>() {
					@Override
					public void callback(ConfirmFinePaymentResponse res) {
						aq.dismiss(pd);
						// Stores an operation record for every response, whatever its result code.
						saveOperation();
						if (res.result == ResultCode.OK) {
							UserModel.single().adjustBalance(res.newbal);
							UserModel.single().processNotification(ticketNumber);

							Fragment fr = new TicketSummaryFragment();
							// The current fragment's own Bundle is reused, so the receipt flag and
							// operation id are also added to this fragment's arguments.
							Bundle b = getArguments();
							b.putBoolean(EXTRA_IS_RECEIPT, true);
							b.putString(EXTRA_TICKET_ID, res.operationId);
							fr.setArguments(b);
							((FragmentsSwitcher) getActivity())
									.switchFragment(fr);
						} else if (res.result == ResultCode.THREE_DS_VALIDATION) {

							// The flag stays false here. Validation returns through
							// onActivityResult, which repeats the request with the 3DS details.
							UserParkSummaryIncreaseFragment.doThreeDSValidationCall(res.ThreeDSURL, TicketSummaryFragment.this);

						} else if (res.result == ResultCode.ERROR_OPERATION_EXPIRED) {
							// Offers to go back and repeat, or to open the main menu. The flag is
							// re-enabled so a later confirm can be sent.
							showDialog(R.string.error_operation_expired);
							isTicketConfirmationEnabled = true;
						} else {
							reportError(UiUtils
									.getErrorMessageId(res.result));
							isTicketConfirmationEnabled = true;
						}
					}

					@Override
					public void error() {
						reportError(R.string.error_server);
						aq.dismiss(pd);
						isTicketConfirmationEnabled = true;
					}
				});
	}

	private void reportError(int resId) {
		reportError(getResources().getString(resId));
	}
	
	/**
	 * Replaces the summary with the error panel and hides the confirm button, so the user cannot
	 * confirm after an error. The ticket number is shown beside the message.
	 */
	private void reportError(String errorDescription) {
		aq.id(R.id.lt_summary).gone();
		aq.id(R.id.btn_confirm).gone();
		aq.id(R.id.linearLayout_wrongNumber).visible();
		aq.id(R.id.text_error).text(errorDescription);
		aq.id(R.id.text_number).text(ticketNumber);
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must pick one of its two buttons. Positive goes
	 * back one step; negative opens a new MainMenuFragment.
	 */
	private void showDialog(int text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setMessage(text).setCancelable(false);
		
		builder.setPositiveButton(R.string.repeat_last_operation, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				((FragmentsSwitcher)getActivity()).back();
			}
		});
		
		builder.setNegativeButton(R.string.menu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				((FragmentsSwitcher)getActivity()).switchFragment(
						new MainMenuFragment());
			}
		});
		
		AlertDialog alert = builder.create();
		
		alert.show();
	}
	
	/**
	 * A failed insert is only logged, so the payment flow continues without a stored record.
	 */
	private void saveOperation() {
		try {
			DBModelOperation operation = new DBModelOperation(DBModelOperation.TYPE_TICKET);
			OpenDatabaseHelper.getHelper(getActivity()).getOperationDAO().create(operation);
		} catch (SQLException e) {
			com.telvero.utilslib.Log.d(TAG, Log.getStackTraceString(e));
		}
	}
}

/*
 * Receipt screen shown after an unparking is confirmed. fillArgs packs the values into a bundle,
 * and onCreateView reads them back to show the plate, a warning with the end time when one is
 * given, and the updated balance as time or money according to the user's balance type. The close
 * and menu buttons and the system back key all return to the "mainMenu" marker.
 */
package com.telvero.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.BackPressListener;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;

public class LeaveParkingReceiptFragment extends Fragment implements BackPressListener {
    public final static String TAG = "LeaveParkingReceiptFragment";

    /**
     * Keys shared by fillArgs and onCreateView; a value stored under one key and read under
     * another comes back as 0 or null.
     */
    public static final String EXTRA_PLATE = "plate";
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_AMOUNT_TIME = "amountTime";
    public static final String EXTRA_PREV_BALANCE = "previousAmount";
    public static final String EXTRA_PREV_TIME_BALANCE = "previousTimeBalance";
    public static final String EXTRA_NEW_BALANCE = "newBalance";
    public static final String EXTRA_NEW_TIME_BALANCE = "newTimeBalance";
    public static final String EXTRA_NEW_ENDDATE = "newenddate";
	/**
	 * Static, so it is shared by every instance; each onCreateView sets it back to true.
	 */
	private static Boolean isLeaveConfirmationEnabled = true;

    /**
     * The amounts are primitive ints, so a caller that passes a null Integer fails with
     * NullPointerException while unboxing, before the bundle is built.
     */
    public static Bundle fillArgs(String plate, int amount, int previousAmount, int newBalance, int previousTimeBalance, int amountTime, int newTimeBalance, String newenddate) {
        Bundle retval = new Bundle();
        retval.putString(EXTRA_PLATE, plate);
        retval.putInt(EXTRA_AMOUNT, amount);
        retval.putInt(EXTRA_AMOUNT_TIME, amountTime);
        retval.putInt(EXTRA_NEW_BALANCE, newBalance);
        retval.putInt(EXTRA_PREV_BALANCE, previousAmount);
        retval.putInt(EXTRA_PREV_TIME_BALANCE, previousTimeBalance);
        retval.putInt(EXTRA_NEW_TIME_BALANCE, newTimeBalance);
        retval.putString(EXTRA_NEW_ENDDATE, newenddate);
        return retval;
    }

    private IntegraApiClient client;
    private AQuery aq;
    private int amount;
    private int amountTime;
    private String plate;
    private String newendDate;
    private int previousBalance;
    private int previousTimeBalance;
    private int newBalance;
    private int newTimeBalance;
    private View fragmentView;

    /**
     * The menu and close buttons both go to the same "mainMenu" marker.
     */
    private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_menu || id == R.id.btn_close) {
                ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fr_user_leave_receipt, null);
        FontManager.overrideFonts(fragmentView);
        aq = new AQuery(fragmentView);
        client = new IntegraApiClient(aq.getContext());

        isLeaveConfirmationEnabled = true;

        // 1. GET THE DATA FROM BUNDLE
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults, 0 and null, so the plain warning is
        // shown and the balance reads as zero.
        if (args != null) {
            plate = args.getString(EXTRA_PLATE);
            amount = args.getInt(EXTRA_AMOUNT);
            amountTime = args.getInt(EXTRA_AMOUNT_TIME);
            newBalance = args.getInt(EXTRA_NEW_BALANCE);
            previousBalance = args.getInt(EXTRA_PREV_BALANCE);
            newendDate = args.getString(EXTRA_NEW_ENDDATE);
            // getInt returns 0 for a missing key, so an absent time balance shows as zero, not as
            // an error.
            previousTimeBalance = args.getInt(EXTRA_PREV_TIME_BALANCE);
            newTimeBalance = args.getInt(EXTRA_NEW_TIME_BALANCE);
        }


        // 2. SETUP THE BUTTONS
        aq.id(R.id.btn_close).clicked(bottomButtonsListener);
        aq.id(R.id.btn_menu).clicked(bottomButtonsListener);


        // 3. GO AND SET THE TEXTS

        // assemble new balance text
        String newbalanceText = (newendDate != null && newendDate.length() > 0)
                ? String.format(getResources().getString(R.string.ul_receipt_warning_format),
                                UiUtils.formatTime(newendDate))
                : getResources().getString(R.string.ul_receipt_warning);

        // set final texts
        aq.id(R.id.lp_plate).getTextView().setText(plate);
        // A non-empty new end date gives the formatted warning with its time; an empty or missing
        // one gives the plain warning.
        aq.id(R.id.lp_warning).getTextView().setText(newbalanceText);

        // Only Time and Money balance types write the updated balance; for any other type the view
        // keeps the text from the layout.
        Enums.eBalanceType balanceType = UserModel.single().getUserInfo().getBalanceType();
        if(balanceType == Enums.eBalanceType.Time){
            aq.id(R.id.lp_updated_balance).getTextView().setText(UiUtils.formatTime(newTimeBalance, getActivity()));
        }else if(balanceType == Enums.eBalanceType.Money){
            aq.id(R.id.lp_updated_balance).getTextView().setText(UiUtils.formatMoney(newBalance));
        }

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.TicketMenuScreen.getName());
    }

    /**
     * Handles the back key the same way as the buttons, going to the "mainMenu" marker, and
     * returns true in every case, including when the fragment has no activity.
     */
    @Override
    public boolean onBackPressed() {
        FragmentActivity frAct = getActivity();
        if (frAct != null) {
                ((FragmentsSwitcher) frAct).backToMarker("mainMenu");
        }
        return true;
    }

}

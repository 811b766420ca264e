/*
 * Screen where the user types a fine number, which is formatted while typing, validated, and
 * looked up for payment. A TextWatcher keeps only digits, at most 15, and inserts a dash before
 * the last one. On confirm, the formatted length is checked, the dash is stripped, and the API is
 * queried with the user's city id; the result opens TicketSummaryFragment. The window's soft input
 * mode is set to resize while the view exists and restored in onDestroyView. The keyboard is shown
 * on open and hidden on any button, on Done or Enter, and on taps outside the field.
 */
package com.telvero.library.control;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.QueryFinePaymentQuantityResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;

public class TicketNumberFragment extends Fragment {

    private AQuery aq;
    private EditText editNumber;
    /**
     * Holds the window's soft input mode from before onCreateView, so onDestroyView can put it
     * back.
     */
    public int defaultSoftInputMode;
    private static final String FINE_NUMBER_SEPARATOR = "-";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Resize the layout while the soft keyboard is shown
        Window window = getActivity().getWindow();
        defaultSoftInputMode = window.getAttributes().softInputMode;
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final View v = inflater.inflate(R.layout.fr_input_fragment, null);

        FontManager.overrideFonts(v);

        aq = new AQuery(v);

        aq.id(R.id.if_title).text(R.string.pay_ticket);
        aq.id(R.id.if_subtitle).text(R.string.type_ticket_number);
        aq.id(R.id.button_text).text(R.string.confirm_operation);

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_confirm).clicked(onClickListener);

        aq.id(R.id.if_et_input);
        editNumber = aq.getEditText();

        // The field gets focus first, so the toggled keyboard types into it.
        editNumber.requestFocus();
        showKeyboard();

        editNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, or a key-down Enter or D-pad center from a hardware key, only hides the
                // keyboard and is consumed; it does not submit the number.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    return true;
                } else if (event != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
                        hideKeyboard();
                        return true;
                    }
                }
                return false;
            }
        });

        editNumber.addTextChangedListener(new TextWatcher() {

            // Guards against re-entry: s.replace below fires afterTextChanged again, and without
            // this flag the call would recurse.
            public boolean replacingText = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!replacingText) {

                    replacingText = true;

                    // Every non-digit is dropped, including the dash inserted earlier, so the text
                    // is rebuilt from digits alone on each change.
                    String fineNumber = s.toString().replaceAll("[^0-9]", "");

                    // Caps the input at 15 digits. With the dash the field holds at most 16
                    // characters, the upper bound checkUserInput accepts.
                    if (fineNumber.length() > 15)
                        fineNumber = fineNumber.substring(0, 15);

                    // Put the separator before the last digit
                    if (fineNumber.length() > 1) {
                        StringBuilder stringBuilder = new StringBuilder(fineNumber);
                        // For example, digits 123456789 become 12345678-9; a single digit gets no
                        // dash.
                        stringBuilder.insert(fineNumber.length() - 1, FINE_NUMBER_SEPARATOR);
                        fineNumber = stringBuilder.toString();
                    }

                    s.replace(0, s.length(), fineNumber);

                    replacingText = false;
                }
            }
        });

        // Tapping anywhere on the root view hides the keyboard and clears focus; returning true
        // consumes the touch.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();

                return true;
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PayTicketByNumberScreen.getName());
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The keyboard is hidden for every button, before any navigation happens.
            hideKeyboard();

            int id = v.getId();

            if (id == R.id.btn_back) {

                ((FragmentsSwitcher) getActivity()).back();

            } else if (id == R.id.btn_confirm) {

                checkUserInput();
            }

            // This check is separate from the chain above; backToMarker returns to the entry
            // marked mainMenu.
            if (id == R.id.btn_menu) {

                ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
            }
        }
    };


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the mode saved in onCreateView, so later screens do not keep the resize
        // behavior.
        getActivity().getWindow().setSoftInputMode(defaultSoftInputMode);
    }

    private void checkUserInput() {

        String number = editNumber.getText().toString();

        // The length includes the dash, so 8 to 16 characters means 7 to 15 digits: 123456-7
        // passes, while 12345-6 is too short.
        if (!TextUtils.isEmpty(number) && number.length() >= 8 && number.length() <= 16) {

            hideKeyboard();

            // The dash is removed so only digits are sent, together with the city id from the
            // current user's info.
            doRequest(number.replace(FINE_NUMBER_SEPARATOR, ""), UserModel.single().getUserInfo().getIntCityId());

        } else {

            reportError(R.string.tkeys_error_empty_fine_number);
        }
    }

    private void doRequest(final String ticketNumber, final int cityId) {
        final ProgressWindowDialog pd = ProgressWindowDialog.show(
                getString(R.string.pt_summary_query), getActivity());

        new IntegraApiClient(aq.getContext()).queryFinePaymentQuantity(ticketNumber, cityId,
                new IntegraApiClient.ApiCallback<QueryFinePaymentQuantityResponse>() {
                    @Override
                    public void callback(QueryFinePaymentQuantityResponse result) {
                        // The result is ignored if the fragment was detached while the request
                        // ran.
                        if (getActivity() == null) return;

                        aq.dismiss(pd);
                        TicketSummaryFragment tsf = new TicketSummaryFragment();
                        // fillArgs receives the digits-only ticket number, the whole response and
                        // the response's result field separately.
                        tsf.setArguments(TicketSummaryFragment.fillArgs(ticketNumber, result, result.result));

                        Log.d("TicketNumberFragment", ticketNumber.toString());
                        ((FragmentsSwitcher) getActivity()).switchFragment(tsf);
                    }

                    @Override
                    public void error() {
                        // On failure the user stays on this screen with the input kept, and can
                        // confirm again.
                        reportError(R.string.error_server);
                        aq.dismiss(pd);
                    }
                });
    }

    private void reportError(int resId) {
        Toast.showToast(resId);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state, so it shows the keyboard only if it is
        // hidden when the view is created.
        imm.toggleSoftInput(0, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editNumber.getWindowToken(), 0);
    }
}

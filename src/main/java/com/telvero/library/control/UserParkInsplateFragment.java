/*
 * Collects a licence plate, reformats it while it is typed, and registers it with the server. The
 * keyboard Done action, an Enter or D-pad centre key-down, and the confirm button all hide the
 * keyboard and pass the upper-cased text to addPlateNumber. addPlateNumber rejects empty input,
 * shows a progress dialog and calls IntegraApiClient.addLicensePlate; only on ResultCode.OK is the
 * plate saved through PlateNumbersManager and the screen closed. Touching the root view hides the
 * keyboard and clears focus.
 */
package com.telvero.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.AddLicensePlateResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.TextUtils;

public class UserParkInsplateFragment extends Fragment implements View.OnClickListener {
    
    private AQuery aq;
    private EditText plateNumber;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_park_insplate, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);
        plateNumber = aq.id(R.id.edit_number).getEditText();
        plateNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is checked for null because IME actions such as Done can arrive without a
                // KeyEvent.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    hideKeyboard();
                    addPlateNumber(plateNumber.getText().toString().toUpperCase());
                    // Returning true reports the action as handled, so the editor does no default
                    // processing of its own.
                    return true;
                }
                return false;
            }
        });
        plateNumber.addTextChangedListener(textWatcher);
        aq.id(R.id.btn_back).clicked(this);
        aq.id(R.id.btn_confirm).clicked(this);
        // Focus goes to the plate field before the keyboard is toggled, so typed text lands there.
        plateNumber.requestFocus();
        showKeyboard();
        // The listener returns true and consumes every touch on the root view.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
                return true;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PlateCreationScreen.getName());
    }

    /**
     * Public field so it can be detached and re-attached by reference inside afterTextChanged.
     */
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Rewriting the Editable fires this watcher again; detaching it first stops that from
            // recursing endlessly, and it is re-attached once the replace is done.
            plateNumber.removeTextChangedListener(textWatcher);
            final String formattedPlate = TextUtils.getStringSatisfyingPlateFormat(s.toString());
            // The whole content is replaced by the formatted string, not only the part just typed.
            s.replace(0, s.length(), formattedPlate);
            plateNumber.addTextChangedListener(textWatcher);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current visibility rather than forcing it open.
        imm.toggleSoftInput(0, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(aq.id(R.id.edit_number).getView().getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            hideKeyboard();
            FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
            fragmentsSwitcher.back();
        } else if (id == R.id.btn_confirm) {
            hideKeyboard();
            addPlateNumber(plateNumber.getText().toString().toUpperCase());
        }
    }

    private void addPlateNumber(final String plateNumber) {
        // Only the empty string is rejected; for example " " passes this check and is sent to the
        // server.
        if (android.text.TextUtils.isEmpty(plateNumber)) {
            Toast.showToast(R.string.field_is_empty);
            return;
        }
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.tkeys_query), getActivity());
        IntegraApiClient api = new IntegraApiClient(getActivity());
        api.addLicensePlate(plateNumber, new IntegraApiClient.ApiCallback<AddLicensePlateResponse>() {
            @Override
            public void callback(AddLicensePlateResponse result) {
                // The dialog is dismissed before the activity check, so it closes even when the
                // fragment has been detached while the request ran.
                aq.dismiss(pd);
                if (getActivity() == null) return;
                if (result.result == ResultCode.OK) {
                    // The plate is stored locally only after the server has accepted it.
                    PlateNumbersManager.getInstance(getActivity()).savePlateNumber(plateNumber);
                    FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
                    fragmentsSwitcher.back();
                } else {
                    // Non-OK result codes are mapped to a message resource by UiUtils.
                    Toast.showToast(UiUtils.getErrorMessageId(result.result));
                }
            }

            @Override
            public void error() {
                aq.dismiss(pd);
                Toast.showToast(R.string.error_server);
            }
        });
    }

}

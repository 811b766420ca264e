/*
 * Lets the user change their password. On confirm, it checks that all three fields are filled,
 * that the typed current password equals the session's stored password, that the new one is at
 * least QuickBasicUserInformationFragment.MIN_PASSWORD_LENGTH long, and that the confirmation
 * matches. It then sends the stored old password and the new one through the API client behind a
 * progress dialog. On an OK result, the new password is saved with the session user name and
 * written into the session before going back; other results and network errors show a toast. Any
 * button click first hides the soft keyboard.
 */
package com.telvero.library.control;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.ModifyPasswordResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;

public class UserSettingsModifyPasswordFragment extends Fragment {

    private static final String TAG = UserSettingsModifyPasswordFragment.class.getSimpleName();

    private AQuery aq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_modify_password, null);
        FontManager.overrideFonts(view);

        // Every later field lookup, including hideKeyboard, goes through aq, so it must be set
        // before any click can arrive.
        aq = new AQuery(view);
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_confirm).clicked(onClickListener);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserSettingsModifyEmail.getName());

        return view;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hiding runs before dispatch, so the keyboard does not stay open over the previous
            // screen, the menu or a toast.
            hideKeyboard();
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
            } else if (id == R.id.btn_confirm) {
                if (correctData()) {
                    saveData();
                }
            }
        }
    };

    /**
     * Each check runs only if the previous one passed, so at most one toast appears. An empty
     * field gives no toast, only focus. Example: typed current "abc" against session "abd" shows
     * the old-password toast, and length is never checked.
     */
    private boolean correctData() {
        boolean isCorrectData = (checkField(R.id.editText_password_current)
                && checkField(R.id.editText_password_new)
                && checkField(R.id.editText_password_confirmation));
        if (isCorrectData) {
            // The comparison is exact and case-sensitive, with no trimming of the typed text.
            isCorrectData = aq.id(R.id.editText_password_current).getText().toString()
                    .equals(SessionManager.single().getSession().userPassword);
            if (isCorrectData) {
                // New password needs at least 5 characters
                isCorrectData = aq.id(R.id.editText_password_new).getText()
                        .length() >= QuickBasicUserInformationFragment.MIN_PASSWORD_LENGTH;
                if (isCorrectData) {
                    // The confirmation is compared only after the length rule passes, so a short
                    // new password reports the rules toast even if the two fields differ.
                    isCorrectData = aq.id(R.id.editText_password_new).getText().toString()
                            .equals(aq.id(R.id.editText_password_confirmation).getText().toString());
                    if (!isCorrectData) {
                        Toast.showToast(R.string.usettings_modify_password_error_new_password_not_match);
                    }
                } else {
                    Toast.showToast(R.string.usettings_modify_password_error_password_rules);
                }

            } else {
                Toast.showToast(R.string.usettings_modify_password_error_old_password_not_match);
            }
        }
        return isCorrectData;
    }

    private void saveData() {
        // The new password is taken untrimmed, so leading or trailing spaces become part of it.
        final String newPass = aq.id(R.id.editText_password_new).getText().toString();

        IntegraApiClient apiClient = new IntegraApiClient(getActivity());
        final ProgressWindowDialog progressDialog =
                ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
        // The old password sent is the session's copy, which correctData has already matched
        // against the typed one.
        apiClient.modifyPassword(SessionManager.single().getSession().userPassword, newPass,
                new IntegraApiClient.ApiCallback<ModifyPasswordResponse>() {
                    @Override
                    public void callback(ModifyPasswordResponse response) {
                        aq.dismiss(progressDialog);
                        final int errCode = response.result;
                        if(errCode == ResultCode.OK) {
                            // The saved credentials and the session are both updated so a later
                            // sign-in with the stored pair uses the new password.
                            UserLoginInformationSaver.getInstance().saveUserData(SessionManager.single().getSession().userName, newPass);
                            SessionManager.single().getSession().userPassword = newPass;
                            ((FragmentsSwitcher)getActivity()).back();
                        } else {
                            Toast.showToast(UiUtils.getErrorMessageId(errCode));
                        }
                    }

                    @Override
                    public void error() {
                        // Both callbacks dismiss the dialog, so it never outlives the request.
                        aq.dismiss(progressDialog);
                        Toast.showToast(R.string.upzz_toast_network_error);
                    }
                });
    }

    /**
     * Fails only for an EditText with zero-length text and moves focus there; any other view
     * passes.
     */
    private boolean checkField(int resId) {
        View v = aq.id(resId).getView();
        if (v != null && v instanceof EditText && TextUtils.isEmpty(((EditText) v).getText())) {
            v.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Hides the keyboard only when one of the three password fields has focus, using that field's
     * window token; each field must exist in the layout, since getView() is dereferenced directly.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (aq.id(R.id.editText_password_new).getView().hasFocus()) {
            imm.hideSoftInputFromWindow(aq.id(R.id.editText_password_new).getView().getWindowToken(), 0);
        }

        if (aq.id(R.id.editText_password_current).getView().hasFocus()) {
            imm.hideSoftInputFromWindow(aq.id(R.id.editText_password_current).getView().getWindowToken(), 0);
        }

        if (aq.id(R.id.editText_password_confirmation).getView().hasFocus()) {
            imm.hideSoftInputFromWindow(aq.id(R.id.editText_password_confirmation).getView().getWindowToken(), 0);
        }
    }

}

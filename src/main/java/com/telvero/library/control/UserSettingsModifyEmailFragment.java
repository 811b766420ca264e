/*
 * Lets the signed-in user change the email that serves as their login. The email field is
 * prefilled with the stored login; on confirm, both fields are normalized and validated, then the
 * change goes to the API client while a progress dialog shows. On an OK result, the new email is
 * saved with the session's current password, the session user name is updated and the screen goes
 * back. A non-OK result code or a network error shows a toast instead. Navigation casts the host
 * activity to FragmentsSwitcher, so the activity must implement it.
 */
package com.telvero.library.control;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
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
import com.telvero.privatelib.api.ModifyEmailResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;

public class UserSettingsModifyEmailFragment extends Fragment {

    private static final String TAG = UserSettingsModifyEmailFragment.class.getSimpleName();

    private AQuery aq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the XML root's layout params are not resolved against
        // the container; the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.fr_modify_email, null);
        FontManager.overrideFonts(view);

        // Every later field lookup goes through aq, so it must be set before the listeners or
        // loadUserInformation can use it.
        aq = new AQuery(view);
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_confirm).clicked(onClickListener);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserSettingsModifyEmail.getName());

        loadUserInformation();

        return view;
    }

    /**
     * One listener serves all three buttons and dispatches by view id: back pops one step, menu
     * returns to the entry marked "mainMenu", and confirm saves only when correctData passes.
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
                if (correctData()) {
                    saveData();
                }
            }
        }
    };

    private boolean correctData() {
        // Normalize both fields before comparing them
        aq.id(R.id.editText_email).text(aq.id(R.id.editText_email)
                .getText().toString().trim().toLowerCase());
        aq.id(R.id.editText_email_confirmation).text(aq.id(R.id.editText_email_confirmation)
                .getText().toString().trim().toLowerCase());

        // Because of short-circuiting, an empty first field takes focus and the confirmation field
        // is not checked.
        boolean isCorrectData = (checkField(R.id.editText_email)
                && checkField(R.id.editText_email_confirmation));
        if (isCorrectData) {
            isCorrectData = aq.id(R.id.editText_email).getText().toString()
                    .equals(aq.id(R.id.editText_email_confirmation).getText().toString());
            if (isCorrectData) {
                // Format is checked only after equality, so a mismatch is reported before a
                // malformed address.
                isCorrectData = Patterns.EMAIL_ADDRESS.
                        matcher(aq.id(R.id.editText_email).getText()).matches();
                if (!isCorrectData) {
                    Toast.showToast(UiUtils.
                            getErrorMessageId(ResultCode.ERROR_REGISTER_NEW_WRONG_EMAIL));
                }
            } else {
                Toast.showToast(R.string.usettings_modify_email_error_not_match);
            }
        } else {
            Toast.showToast(R.string.usettings_modify_email_error_mail_null);
        }
        return isCorrectData;
    }

    private void saveData() {
        // The text was already trimmed and lowercased by correctData, so this value equals what
        // was validated.
        final String newEmail = aq.id(R.id.editText_email).getText().toString().toLowerCase();

        IntegraApiClient apiClient = new IntegraApiClient(getActivity());
        final ProgressWindowDialog progressDialog =
                ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
        // The session's user name is the current login, and it identifies whose email changes.
        apiClient.modifyEmail(SessionManager.single().getSession().userName, newEmail,
                new IntegraApiClient.ApiCallback<ModifyEmailResponse>() {
                    @Override
                    public void callback(ModifyEmailResponse response) {
                        aq.dismiss(progressDialog);
                        final int errCode = response.result;
                        if(errCode == ResultCode.OK) {
                            // The stored login pair gets the new email with the unchanged
                            // password, so later saved sign-ins use the new address.
                            UserLoginInformationSaver.getInstance().saveUserData(newEmail, SessionManager.single().getSession().userPassword);
                            SessionManager.single().getSession().userName = newEmail;
                            ((FragmentsSwitcher)getActivity()).back();
                        } else {
                            Toast.showToast(UiUtils.getErrorMessageId(errCode));
                        }
                    }

                    @Override
                    public void error() {
                        aq.dismiss(progressDialog);
                        Toast.showToast(R.string.upzz_toast_network_error);
                    }
                });
    }

    /**
     * Fills only the first email field with the trimmed stored login; the confirmation field
     * starts empty.
     */
    private void loadUserInformation() {
        ((EditText) aq.id(R.id.editText_email).getView()).setText(UserLoginInformationSaver.getInstance().getCurrentUserLogin().trim());
    }

    /**
     * Fails only for an EditText with zero-length text, so whitespace counts as filled; a missing
     * or non-EditText view passes. The failing field receives focus.
     */
    private boolean checkField(int resId) {
        View v = aq.id(resId).getView();
        if (v != null && v instanceof EditText && TextUtils.isEmpty(((EditText) v).getText())) {
            v.requestFocus();
            return false;
        }
        return true;
    }


}

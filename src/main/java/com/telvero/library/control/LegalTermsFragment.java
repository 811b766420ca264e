/*
 * Asks the user to accept the legal terms and conditions of use before the session continues.
 * onCreateView builds one text with two clickable spans, each opening a web view of its URL or
 * showing an alert when that URL is empty. Accept saves the user's plate numbers and signs in
 * again with the stored login, password and session id. Back signs out, marks the terms as not
 * accepted, saves the user and leaves the screen. As a RetryFragment, when the retry flag is set
 * onResume disables both buttons, repeats the accept step after a short delay and then enables
 * them again.
 */
package com.telvero.library.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.controlBase.RetryFragment;
import com.telvero.library.utils.FontManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;

public class LegalTermsFragment extends RetryFragment {

    private String legalTermsUrl;
    private String conditionsOfUseUrl;
    private AQuery aq;

    /**
     * With this constructor both URLs stay null, so either link shows the invalid-URL alert.
     */
    public LegalTermsFragment() {}

    /**
     * The URLs are set only here, not through arguments.
     */
    public LegalTermsFragment(String legalTermsUrl, String conditionsOfUseUrl) {
        this.legalTermsUrl = legalTermsUrl;
        this.conditionsOfUseUrl = conditionsOfUseUrl;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                // Signs out first, then saves the user with the terms marked as not accepted, so
                // the stored state reflects the refusal before leaving the screen.
                SessionManager.single().signOut();
                UserInfo userInfo =  UserModel.single().getUserInfo();
                userInfo.setLegalTermsNotAccepted();
                UserModel.single().saveUserInfo(userInfo);

                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_accept) {
                manageAcceptButton();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View frView = inflater.inflate(R.layout.fr_legal_terms, null);
        FontManager.overrideFonts(frView);
        aq = new AQuery(frView);

        // Needed so the ClickableSpans below get touch events; without it the links render but do
        // nothing.
        aq.id(R.id.legal_terms_info).getTextView().setMovementMethod(LinkMovementMethod.getInstance());

        SpannableStringBuilder ssb = new SpannableStringBuilder();

        String text = getString(R.string.by_clicking);
        ssb.append(text);

        // The builder holds only the first text, so its length is where the legal terms span
        // starts; for example, a 20-character lead text and a 12-character terms text give a span
        // from 20 to 32.
        int index = text.length();
        text = getString(R.string.legal_terms);
        ssb.append(text);
        ssb.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (legalTermsUrl != null && legalTermsUrl.length() != 0) {
                            ((FragmentsSwitcher) getActivity()).switchFragment(
                                    new WebViewFragment(legalTermsUrl, WebViewFragment.WebViewScreenName.LEGAL_TERMS));
                        } else {
                            alertUrlIsInvalid();
                        }
                    }
                },
                index,
                index + text.length(),
                0);

        text = getString(R.string.and);
        ssb.append(text);

        // Taken from the builder's length because three pieces have been appended by now, so the
        // first text's length alone would no longer be the start.
        index = ssb.length();
        text = getString(R.string.conditions_of_use);
        // Appends the same string that was just read into text, so the span length computed from
        // text matches the appended characters.
        ssb.append(getString(R.string.conditions_of_use));
        ssb.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                      if (conditionsOfUseUrl != null && conditionsOfUseUrl.length() != 0) {
                          ((FragmentsSwitcher) getActivity()).switchFragment(
                                  new WebViewFragment(conditionsOfUseUrl, WebViewFragment.WebViewScreenName.CONDITIONS_OF_USE));
                      } else {
                          alertUrlIsInvalid();
                      }
                    }
                },
                index,
                index + text.length(),
                0);

        // Set after both spans are in place so the view gets the finished text with its links.
        aq.id(R.id.legal_terms_info).text(ssb);

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_accept).clicked(onClickListener);

        // Sent once per view creation, not on each resume.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.LegalTermsScreen.getName());

        return frView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared at once, so each time the flag is set the accept step is repeated only once.
        if (retry) {
            retry = false;

            aq.id(R.id.btn_back).enabled(false);
            aq.id(R.id.btn_accept).enabled(false);

            // Both buttons stay disabled until the delayed accept has run, 250 milliseconds later,
            // so neither can be pressed in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    manageAcceptButton();
                    aq.id(R.id.btn_back).enabled(true);
                    aq.id(R.id.btn_accept).enabled(true);
                }
            }, 250);
        }
    }

    /**
     * Shows a message with a single OK button that just closes the dialog.
     */
    private void alertUrlIsInvalid() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.legal_terms_browser_fail)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Saves the plate numbers held in the current user info, then signs in with the stored login
     * and password and the user's session id.
     */
    private void manageAcceptButton() {
        UserInfo userInfo =  UserModel.single().getUserInfo();
        PlateNumbersManager.getInstance(getActivity()).savePlateNumbers(userInfo.getUserPlateNumbers());

        SessionManager.single().signIn(
                UserLoginInformationSaver.getInstance().getCurrentUserLogin(),
                UserLoginInformationSaver.getInstance().getCurrentUserPass(),
                userInfo.sessionId);
    }
}

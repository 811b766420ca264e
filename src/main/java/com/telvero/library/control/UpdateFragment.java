package com.telvero.library.control;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.privatelib.api.QueryLoginResponse;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;

import java.util.List;

/**
 * Shown when the login answers that a newer app version is out. It shows the server's messages and
 * opens the market URL. An optional update can also be skipped: the version is recorded, so later
 * logins for it sign in directly, and the user is signed in with this login's reply.
 */
public class UpdateFragment extends Fragment {

    public enum LayoutModification {
        UPDATE_WITH_MANDATORY, UPDATE_WITHOUT_MANDATORY
    }

    private static final String ARG_LAYOUT_MODIFICATION = "layout_modification";
    private static final String ARG_LOGIN_RESPONSE = "login_response";

    private AQuery aq;
    private QueryLoginResponse loginResponse;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_update) {
                goToMarket();
            } else if (id == R.id.btn_skip) {
                skipUpdate();
            }
        }
    };

    /**
     * Used when the framework recreates the fragment; the arguments set below come back with it.
     */
    public UpdateFragment() {
    }

    /**
     * @param json the login reply (QueryLoginResponse) as Gson writes it
     */
    public UpdateFragment(LayoutModification layoutModification, String json) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_LAYOUT_MODIFICATION, layoutModification);
        args.putString(ARG_LOGIN_RESPONSE, json);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_update, null);
        FontManager.overrideFonts(v);
        aq = new AQuery(v);

        loginResponse = new Gson().fromJson(getArguments().getString(ARG_LOGIN_RESPONSE), QueryLoginResponse.class);
        List<String> messages = loginResponse.getNewVersionMessages();
        if (messages != null) {
            aq.id(R.id.update_message).text(TextUtils.join("\n", messages));
        }

        aq.id(R.id.btn_update).clicked(onClickListener);
        aq.id(R.id.btn_skip).clicked(onClickListener);
        // A mandatory update offers no way on but the market.
        if (getArguments().getSerializable(ARG_LAYOUT_MODIFICATION) == LayoutModification.UPDATE_WITH_MANDATORY) {
            aq.id(R.id.btn_skip).gone();
        }

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UpdateScreen.getName());
        return v;
    }

    private void goToMarket() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(loginResponse.urlmarket)));
    }

    /**
     * Signs in as UserLoginFragment's sign-in does, with the user info the client stored for this
     * reply.
     */
    private void skipUpdate() {
        UserModel.single().saveSkipVersion(loginResponse.urlmarketvers);
        PlateNumbersManager.getInstance(getActivity()).savePlateNumbers(loginResponse.getUserPlateNumbers());
        SessionManager.single().signIn(UserLoginInformationSaver.getInstance().getCurrentUserLogin(),
                UserLoginInformationSaver.getInstance().getCurrentUserPass(),
                loginResponse.sessionId);
    }
}

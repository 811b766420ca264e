/*
 * Offers two ways to pay a fine: typing the ticket number, or scanning a QR code. Either option
 * can be hidden by the app configuration. The number option opens TicketNumberFragment. The scan
 * option starts QRScanActivity for a result. onActivityResult then queries the amount due for the
 * scanned ticket in the user's city. While the query runs, a progress dialog is shown. On success
 * the flow continues to TicketSummaryFragment with the response. On error a server-error toast
 * appears and the user stays on this menu.
 */
package com.telvero.library.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.QueryFinePaymentQuantityResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;

public class PayTicketMenuFragment extends Fragment {

    private static final String TAG = "PayTicketMenuFragment";
    private AQuery aq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fr_pay_ticket_menu, null);
        FontManager.overrideFonts(fragmentView);
        aq = new AQuery(fragmentView);
        AppConfigurationManager.AppConfiguration configuration = AppConfigurationManager.getInstance().getConfiguration();
        // Hide buttons
        if (!configuration.isTickQREnabled()) {
            aq.id(R.id.qr_barcode).gone();
        }
        if (!configuration.isTickNumEnabled()) {
            aq.id(R.id.fine_number).gone();
        }
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.qr_barcode).clicked(onClickListener);
        aq.id(R.id.fine_number).clicked(onClickListener);
        return fragmentView;
    }

    @Override
    public void onResume() {
    	super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.TicketMenuScreen.getName());
    }
    
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
            } else if (id == R.id.fine_number) {
                ((FragmentsSwitcher) getActivity()).switchFragment(new TicketNumberFragment());
            } else if (id == R.id.qr_barcode) {
                // The action tells QRScanActivity that it is scanning a ticket.
                Intent intent = new Intent(getActivity(), QRScanActivity.class);
                intent.setAction(QRScanActivity.ACTION_SCAN_TICKET);
                // The request code identifies the scan result in onActivityResult.
                startActivityForResult(intent, QRScanActivity.REQUEST_SCAN_TICKET);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed scan is only logged, and the menu stays as it was.
        if (resultCode != Activity.RESULT_OK) {
            Log.w(TAG, "Activity with code " + requestCode + " returned " + resultCode);
        } else {
            // An OK result with any other request code is ignored.
            if (requestCode == QRScanActivity.REQUEST_SCAN_TICKET) {
                String ticket = intent.getStringExtra(QRScanActivity.EXTRA_SCANNED_DATA);
                // The scanned text is sent with the logged-in user's city id as an integer.
                queryFinePaymentQuantity(ticket, UserModel.single().getUserInfo().getIntCityId());
            }
        }
    }
    
    private void queryFinePaymentQuantity(final String ticket, int cityId) {
        // Both callback branches dismiss this dialog, so it never stays on screen after the
        // request ends.
        ProgressWindowDialog progressDialog = ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
        IntegraApiClient client = new IntegraApiClient(getActivity());
        client.queryFinePaymentQuantity(ticket, cityId, new IntegraApiClient.ApiCallback<QueryFinePaymentQuantityResponse>() {
            @Override
            public void callback(QueryFinePaymentQuantityResponse response) {
                aq.dismiss(progressDialog);
                Fragment fragment = new TicketSummaryFragment();
                // The summary receives the ticket text, the whole response and its result field.
                fragment.setArguments(TicketSummaryFragment.fillArgs(ticket, response, response.result));
                ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
            }

            @Override
            public void error() {
                aq.dismiss(progressDialog);
                // On error the user stays on this menu and can scan again.
                Toast.showToast(R.string.error_server);
            }
        });
    }
}

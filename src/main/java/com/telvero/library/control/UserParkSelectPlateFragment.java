/*
 * Lists license plates for one of three uses chosen at construction: choosing a plate for a new
 * parking, managing saved plates, or choosing which active parking to end. Park and Management
 * modes list the plates saved through PlateNumbersManager. Unpark mode queries the server for
 * refundable operations and caches them in mRefunds. With exactly one refund it jumps straight to
 * LeaveParkingFragment; otherwise it lists their distinct plates. Each row can be tapped, which is
 * routed through plateSelected by mode, or deleted on the server, after which the local plate data
 * and user preferences are cleaned up. All navigation casts the hosting activity to
 * FragmentsSwitcher.
 */
package com.telvero.library.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.db.DBModelOperation;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.model.ParkingParamsContainer;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.DeleteLicensePlateResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.QueryUnParkingOperationResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;

import java.sql.SQLException;
import java.util.ArrayList;

public class UserParkSelectPlateFragment extends Fragment {

    /**
     * Log tag used when saveOperation fails.
     */
    private static final String TAG = "UserParkSelectPlateFragment";

    private AQuery aq;
    /**
     * Refund list from the last successful unpark query. It is kept across view recreation, so the
     * server is queried at most once per fragment instance after a success.
     */
    private QueryUnParkingOperationResponse.Refunds mRefunds;

    public enum eSelectPlateMode {
        Unpark, Park, Management,
    }

    /**
     * Management is the default and is kept by the no-argument constructor.
     */
    private eSelectPlateMode mode = eSelectPlateMode.Management;

    /**
     * An empty unparkingPlate means onResume selects nothing automatically.
     */
    public UserParkSelectPlateFragment(eSelectPlateMode mode) {
        this.mode = mode;
        unparkingPlate = "";
    }

    /**
     * Leaves unparkingPlate null, which onResume treats the same as empty.
     */
    public UserParkSelectPlateFragment() {
    }

    /**
     * Unpark mode with a preset plate. onResume tries to select it, but that only has an effect
     * once mRefunds holds a refund for that plate.
     */
    public UserParkSelectPlateFragment(String plateNumber) {
        this.mode = eSelectPlateMode.Unpark;
        this.unparkingPlate = plateNumber;
    }

    private LinearLayout plateNumbersList;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.add_new_plate) {
                gotoAddPlate();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher)getActivity()).backToMarker("mainMenu");
            }

        }
    };

    private String unparkingPlate;
    /**
     * Set before the first automatic jump to the add-plate screen, so a rebuilt view that still
     * has no plates does not redirect again.
     */
    private boolean mWeWentToAddPlate = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fr_user_select_park_plate, null);
        FontManager.overrideFonts(result);

        aq = new AQuery(result);
        // Selects the list container so that getView returns it; fillPlateNumbersList adds the
        // rows there.
        aq.id(R.id.list_plates);
        plateNumbersList = (LinearLayout) aq.getView();

        switch (mode) {
            case Park:

                PlateNumbersManager pm = PlateNumbersManager.getInstance(getActivity());
                ArrayList<String> plateNumbers = pm.getSavedPlateNumbers();
                fillPlateNumbersList(plateNumbers);

                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PlateSelectionScreen.getName());

                // When there are no saved plates, the user is sent to add one, but only once per
                // fragment instance.
                if (!mWeWentToAddPlate && plateNumbers.size() == 0) {
                    mWeWentToAddPlate = true;
                    gotoAddPlate();
                }
                break;
            case Management:
                fillPlateNumbersList(PlateNumbersManager.getInstance(getActivity()).
                        getSavedPlateNumbers());
                aq.id(R.id.title).text(R.string.menu_user_plates);

                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PlateManagementScreen.getName());
                break;
            // The label and the add button are hidden here; showRefunds makes the label visible
            // again when it lists several plates.
            case Unpark:
                aq.id(R.id.textview_license_plates).invisible();
                aq.id(R.id.add_new_plate).invisible();
                loadCurrentUnparkingOperations();

                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UnparkPlateSelectionScreen.getName());
                break;
        }
        aq.id(R.id.add_new_plate).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume; TextUtils.isEmpty covers both a null and an empty preset plate.
        if (!TextUtils.isEmpty(unparkingPlate)) {
            plateSelected(unparkingPlate);
        }
    }

    private void loadCurrentUnparkingOperations() {
        // A cached result is shown again without a new query, for example when the view is rebuilt
        // after returning from another screen.
        if (mRefunds == null) {
            final ProgressWindowDialog progressDialog = ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
            final IntegraApiClient api = new IntegraApiClient(getActivity());
            api.queryUnParkingOperation(new IntegraApiClient.ApiCallback<QueryUnParkingOperationResponse>() {
                @Override
                public void callback(QueryUnParkingOperationResponse result) {
                    aq.dismiss(progressDialog);
                    // The fragment may have been detached while the query ran. The dialog is
                    // dismissed before this check so that it never stays open.
                    if (getActivity() == null) return;
                    // Success needs an OK code and at least one refund. Anything else, including
                    // OK with an empty list, reports that the plate cannot be unparked and goes
                    // back.
                    if (result.result == ResultCode.OK && result.refunds != null && result.refunds.refundList != null && result.refunds.refundList.size() > 0) {
                        mRefunds = result.refunds;
                        showRefunds(mRefunds);
                    } else {
                        Toast.showToast(R.string.error_plate_no_rights_unparking);
                        ((FragmentsSwitcher) getActivity()).back();
                    }
                }

                @Override
                public void error() {
                    // On a transport error the screen stays with an empty list and nothing is
                    // cached, so the next view rebuild queries again.
                    aq.dismiss(progressDialog);
                    Toast.showToast(R.string.error_system);
                }
            });
        } else {
            showRefunds(mRefunds);
        }
    }

    private void showRefunds(QueryUnParkingOperationResponse.Refunds refunds) {
        // With exactly one refund there is nothing to choose: the back stack is popped and the
        // leave screen opens for that refund.
        if (refunds.refundList.size() == 1) {
            final QueryUnParkingOperationResponse.Refund refund = refunds.refundList.get(0);
            final FragmentsSwitcher fs = (FragmentsSwitcher) getActivity();

            fs.popBackStack();

            final Fragment fragment = new LeaveParkingFragment();
            fragment.setArguments(LeaveParkingFragment.packInfoToBundle(refund.plate, refund));
            fs.switchFragment(fragment);
        } else {
            aq.id(R.id.textview_license_plates).visible();
            ArrayList<String> plates = new ArrayList<>();

            // Several refunds can share a plate, and only the first occurrence is listed; for
            // example, refunds for A, B, A give the rows A and B.
            for (QueryUnParkingOperationResponse.Refund refund : refunds.refundList) {
                if (!plates.contains(refund.plate)) {
                    plates.add(refund.plate);
                }
            }

            fillPlateNumbersList(plates);
        }
    }

    /**
     * Rebuilds every row from scratch. Each row's tag is its index into list, and the click
     * handlers read list at click time, so the list passed in must not change afterwards.
     */
    private void fillPlateNumbersList(final ArrayList<String> list) {
        plateNumbersList.removeAllViews();

        for (int i = 0; i < list.size(); i++) {

            String currentPlate = list.get(i);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View plateItem = inflater.inflate(R.layout.v_plate_number_item, null);
            FontManager.overrideFonts(plateItem);
            View itemArea = plateItem.findViewById(R.id.plate_list_item);
            itemArea.setTag(i);
            itemArea.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // The tag set above holds the row index.
                            int tag = (int)v.getTag();
                            plateSelected(list.get(tag));
                        }
                    });
            View deleteButton = plateItem.findViewById(R.id.remove_plate_number);
            deleteButton.setTag(i);
            deleteButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            final int tag = (int)v.getTag();
                            // Whether to ask first comes from the user's stored settings.
                            final boolean confirm = UserModel.single().getUserInfo().confirmBeforeRemoving();
                            if (confirm) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                final String message = getString(R.string.upps_remove_confirmation_message);
                                builder.setTitle(R.string.upps_remove_plate_number);
                                builder.setMessage(String.format(message, list.get(tag)))
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                                        .setNegativeButton(R.string.upps_confirm, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                removePlateNumber(list.get(tag));
                                            }
                                        });
                                final AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            } else {
                                removePlateNumber(list.get(tag));
                            }
                        }
                    });

            TextView plate = (TextView) plateItem.findViewById(R.id.plate_value);

            plate.setText(currentPlate);
            plateNumbersList.addView(plateItem);
        }
    }

    /**
     * Does nothing unless pay-by-plate is enabled in the configuration and the plate is non-empty.
     */
    private void plateSelected(String plateNumber) {
        if (AppConfigurationManager.getInstance().getConfiguration().isPayByPlateEnabled() &&
                !TextUtils.isEmpty(plateNumber)) {
            FragmentsSwitcher fsw = (FragmentsSwitcher) getActivity();
            switch (mode) {
                case Unpark:
                    if (mRefunds != null && mRefunds.refundList != null) {
                        for (QueryUnParkingOperationResponse.Refund refund : mRefunds.refundList) {
                            // Only the first refund for the plate is opened; the loop stops after
                            // switching.
                            if (refund.plate.equals(plateNumber)) {
                                final Fragment fragment = new LeaveParkingFragment();
                                fragment.setArguments(LeaveParkingFragment.packInfoToBundle(refund.plate, refund));
                                fsw.switchFragment(fragment);
                                break;
                            }
                        }
                    }
                    break;
                case Park:
                    // The chosen plate is stored in the shared parking parameters, and control
                    // returns to the previous screen.
                    ParkingParamsContainer.get().setPlateNumber(plateNumber);
                    fsw.back();
                    break;
                // In Management mode a tap has no effect; the rows there are only used for
                // deletion.
                case Management:
                    break;
            }
        }
    }

    /**
     * Deletes the plate on the server first. Local storage, the current parking selection and the
     * last-used and most-used preferences change only after an OK result, and then the list is
     * redrawn from the saved plates.
     */
    private void removePlateNumber(final String plate) {
        final ProgressWindowDialog progressDialog = ProgressWindowDialog.show(getString(R.string.upps_remove_plate_number), getActivity());
        final IntegraApiClient api = new IntegraApiClient(getActivity());
        api.deleteLicensePlate(plate, new IntegraApiClient.ApiCallback<DeleteLicensePlateResponse>() {
            @Override
            public void callback(DeleteLicensePlateResponse result) {
                aq.dismiss(progressDialog);
                if (getActivity() == null) return;
                // The plate is removed locally only when the server deleted it; another result is
                // reported and the list is left as it is.
                if (result.result != ResultCode.OK) {
                    reportError(UiUtils.getErrorMessageId(result.result));
                    return;
                }
                PlateNumbersManager pm = PlateNumbersManager.getInstance(getActivity());
                pm.removePlateNumber(plate);

                // A plate that was selected for the current parking is cleared, so the removed
                // plate stays out of that selection.
                final String currentPlate = ParkingParamsContainer.get().getPlateNumber();
                if (plate.equals(currentPlate)) {
                    ParkingParamsContainer.get().setPlateNumber("");
                }

                final UserInfo.UserData.UserPreferences prefs = UserModel.single().getUserInfo().getUserData().userPreferences;

                // Remove from last and most used.
                if (plate.equals(prefs.lastUsedPlate)) {
                    prefs.lastUsedPlate = "";
                }

                if (plate.equals(prefs.mostUsedPlate)) {
                    prefs.mostUsedPlate = "";
                }

                //Update screen
                ArrayList<String> newList = pm.getSavedPlateNumbers();
                // The list is reread from the manager instead of being edited in place, which also
                // gives the row tags fresh indices.
                fillPlateNumbersList(newList);
            }

            @Override
            public void error() {
                // A transport failure leaves the saved plates and the list unchanged.
                reportError(R.string.error_server);
                aq.dismiss(progressDialog);
            }
        });
    }

    /**
     * Static entry point for any activity that implements FragmentsSwitcher. It queries unpark
     * data for one plate and opens the leave screen for the first refund returned.
     */
    public static void queryUnparkingOperation(final String plate, final Activity activity) {
        final ProgressWindowDialog progressDialog = ProgressWindowDialog.show(activity.getString(R.string.pt_summary_query), activity);
        final IntegraApiClient api = new IntegraApiClient(activity);
        api.queryUnParkingOperation(plate, new IntegraApiClient.ApiCallback<QueryUnParkingOperationResponse>() {
            @Override
            public void callback(QueryUnParkingOperationResponse result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // An unparking operation is recorded in the local database on every server
                // response, before the result is checked, so error results are recorded too.
                saveOperation(activity);
                if (result.result == ResultCode.OK && result.refunds != null && result.refunds.refundList != null && result.refunds.refundList.size() > 0) {
                    final QueryUnParkingOperationResponse.Refund refund = result.refunds.refundList.get(0);
                    final Fragment fragment = new LeaveParkingFragment();
                    fragment.setArguments(LeaveParkingFragment.packInfoToBundle(plate, refund));
                    ((FragmentsSwitcher) activity).switchFragment(fragment);
                } else {
                    // Session expiry shows no message here; other codes show either the no-rights
                    // text or the message that UiUtils maps to the code.
                    switch (result.result) {
                        case ResultCode.ERROR_PLATE_NO_RIGHTS_UNPARKING:
                            reportError(R.string.error_plate_no_rights_unparking);
                            break;
                        case ResultCode.ERROR_SESSION_EXPIRED:
                            break;
                        default:
                            final int errorId = UiUtils.getErrorMessageId(result.result);
                            Toast.showToast(errorId);
                            break;
                    }
                }
            }

            @Override
            public void error() {
                reportError(R.string.error_server);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Stores a new operation row of the unparking type; a database failure is only logged, so the
     * caller continues.
     */
    private static void saveOperation(final Activity activity) {
        try {
            final DBModelOperation operation = new DBModelOperation(DBModelOperation.TYPE_UNPARKING);
            OpenDatabaseHelper.getHelper(activity).getOperationDAO().create(operation);
        } catch (SQLException e) {
            com.telvero.utilslib.Log.d(TAG, Log.getStackTraceString(e));
        }
    }

    private static void reportError(final int messageId) {
        Toast.showToast(messageId);
    }

    /**
     * Opens the plate entry screen through the activity's fragment switching.
     */
    private void gotoAddPlate() {
        Fragment fragment = new UserParkInsplateFragment();
        ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
    }

}

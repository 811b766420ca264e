package com.telvero.library.control;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.telvero.library.R;
import com.telvero.library.view.Toast;

import java.util.List;

/**
 * Creates the notification channel in onCreate and checks runtime permissions on every onResume,
 * except the one that follows the answer to its own permission request.
 */
public class BaseActivity extends Activity {

    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private static String TAG = "BaseActivity";
    private static String[] PERMISSIONS = {Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE};
    private static final int REQUEST_PERMISSIONS_ACCESS = 1;
    /**
     * True from a permission request started by checkPermissions until permissionsChecked, or the
     * onResume that follows a denial, clears it.
     */
    public boolean checkingAndroidAppPermissions;

    /**
     * Checks if notifications are enabled for the app
     *
     * @return <code>true</code> if the notifications are enabled,<br/>
     * <code>false</code> otherwise
     */
    public boolean checkNotificationsAreEnabled() {
        return isNotificationEnabled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createNotificationChannel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When anything is missing, permissionsChecked is deferred to onRequestPermissionsResult.
        // The resume that follows a denied request asks no more, else a denial (or "don't ask
        // again") would bring the request straight back, over and over.
        if (checkingAndroidAppPermissions) {
            checkingAndroidAppPermissions = false;
        } else if (checkPermissions()) {
            permissionsChecked();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_ACCESS) {
            // An empty result array means the request was cancelled, so it counts as a denial.
            if (grantResults.length == 0) {
                exitWithMessage(getResources().getString(R.string.android_permissions_are_not_granted));
                return;
            }
            // A single denied permission is enough to stop; permissionsChecked runs only when all
            // are granted.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    exitWithMessage(getResources().getString(R.string.android_permissions_are_not_granted));
                    return;
                }
            }
            permissionsChecked();
        }
    }

    public void permissionsChecked() {
        checkingAndroidAppPermissions = false;
    }

    public final void exitWithMessage(String errorText) {
        Toast.showToast(errorText);
    }

    private void openAndroidGPSSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 0);

    }

    private boolean checkPermissions() {
        checkingAndroidAppPermissions = false;

        // Starts at 0, which equals PERMISSION_GRANTED, so an empty PERMISSIONS list counts as
        // granted.
        int result = 0;
        // Stops at the first permission that is not granted. Earlier grants do not matter after
        // that.
        for (String permission : PERMISSIONS) {
            result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED)
                break;
        }
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            checkingAndroidAppPermissions = true;
            // Requests the whole array, not only the missing entries; the system does not prompt
            // again for already granted ones.
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS_ACCESS);
            return false;
        }
    }

    /**
     * Manually check if notifications are enabled
     *
     * @return <code>true</code> if notifications are enabled; on API 26+ only when
     * channels exist and none of them is blocked
     */
    private boolean isNotificationEnabled() {
        // On API 26+ a single blocked channel counts as disabled. A null manager or no registered
        // channels also returns false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Check if there is registered channels
            NotificationManager mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mManager != null) {
                List<NotificationChannel> notificationChannels = mManager.getNotificationChannels();
                if (notificationChannels != null && notificationChannels.size() > 0) {
                    for (NotificationChannel notificationChannel : notificationChannels) {
                        if (notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        } else {
            // Below API 26 only the app-wide notification switch is checked.
            return NotificationManagerCompat.from(this).areNotificationsEnabled();
        }
    }

    private void showCustomAlertDialog(String keyMsg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(keyMsg);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog can also be closed with Back or by touching outside it.
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Runs on each onCreate. Re-creating an existing channel id leaves the user's importance
     * setting unchanged, so IMPORTANCE_HIGH applies only on first creation.
     */
    private void createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "BilbaoPark channel";
            String description = "BilbaoPark notification channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("bilbaoPark_channel_id", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}

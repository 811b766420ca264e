/*
 * Turns incoming push messages into local notifications. The message data is copied into a Bundle,
 * its type value picks an icon, and only types that map to an icon are passed to
 * IntegraNotification. A type that is missing or not a number is treated as 0.
 */
package com.telvero.library.utils;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telvero.library.R;
import com.telvero.utilslib.Enums;

import java.util.Map;

public class CloudMessagingService extends FirebaseMessagingService {
    private static final String TAG = "CloudMessagingService";

    public static String PARAM_TYPE = "type";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message whose data payload is empty is ignored.
        if (remoteMessage.getData().size() > 0) {
            Bundle data = createBundle(remoteMessage.getData());

            /**
             * set icon
             */
            int icon = 0;
            int type;
            try {
                // The catch covers a missing key (null) and non-numeric text alike.
                type = Integer.parseInt(data.getString(PARAM_TYPE));
            } catch (Exception e) {
                type = 0;
            }

            if (type == Enums.eNotificationsType.Fine.getValue())
                icon = R.drawable.ic_fine_notification;
            else if (type == Enums.eNotificationsType.Parked.getValue() ||
                    type == Enums.eNotificationsType.ParkingExhausted.getValue() ||
                    type == Enums.eNotificationsType.ForgotPassword.getValue())
                icon = R.drawable.ic_park_notification;

            // Icon stays 0 for any unmatched type, so no notification is built.
            if (icon > 0)
                new IntegraNotification(this, data, icon).createNotification();
        }
    }

    /**
     * Each data entry is copied as a string under its own key.
     */
    private Bundle createBundle(Map<String, String> data) {
        Bundle bundle = new Bundle();

        for (Map.Entry<String, String> item: data.entrySet()) {
            bundle.putString(item.getKey(), item.getValue());
        }

        return bundle;
    }
}

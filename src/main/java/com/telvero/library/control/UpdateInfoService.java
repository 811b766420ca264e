package com.telvero.library.control;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.UpdateInfoQueryResponse;
import com.telvero.privatelib.api.model.UserModel;

/**
 * Runs while a user is signed in (HomeActivity starts it on sign-in and stops it on sign-out) and
 * refreshes the user's info from the server every UPDATE_INFO_RATE milliseconds. Saving it tells
 * UserModel's listeners, so the balance and the notification counter follow.
 */
public class UpdateInfoService extends Service {

    public static final int UPDATE_INFO_RATE = 60000;

    private Handler handler;
    private IntegraApiClient client;

    private Runnable updateInfoTask = new Runnable() {
        @Override
        public void run() {
            updateInfo();
            handler.postDelayed(this, UPDATE_INFO_RATE);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        client = new IntegraApiClient(getApplicationContext());
    }

    /**
     * Each start restarts the period: the sign-in has just brought fresh user info, so the first
     * refresh comes one period later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(updateInfoTask);
        handler.postDelayed(updateInfoTask, UPDATE_INFO_RATE);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(updateInfoTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only result 1 is stored. An expired session (-27) is signed out by the client, which makes
     * HomeActivity stop this service.
     */
    private void updateInfo() {
        client.updateInfoQuery(new IntegraApiClient.ApiCallback<UpdateInfoQueryResponse>() {

            @Override
            public void callback(UpdateInfoQueryResponse response) {
                if (response.result == ResultCode.OK) {
                    UserModel.single().saveUserInfo(response);
                }
            }

            @Override
            public void error() {
            }
        });
    }
}

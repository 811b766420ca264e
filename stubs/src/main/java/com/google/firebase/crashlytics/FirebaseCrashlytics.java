package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics, whose crash-reporting service can't be reached here (its
 * Maven Central artifacts don't resolve either). Holds only the members the app calls, and writes
 * what would be reported to the Android log.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal for user " + userId, throwable);
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }
}

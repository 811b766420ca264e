package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (the served play-services-analytics AAR lacks it, and the
 * analytics service can't be reached here): keeps the screen name and writes each hit to the
 * Android log.
 */
public class Tracker {
    private static final String TAG = "Analytics";

    private String screenName;

    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "screen " + screenName + " " + hit);
    }
}

/*
 * Caches the last city response as Gson JSON in its own preferences file, through a lazily created
 * shared instance. getCityData rebuilds the response and passes its city options through
 * QueryCityResponse.getCityOptsDefaults before handing it out.
 */
package com.telvero.privatelib.api.saver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryCityResponse;
import com.telvero.utilslib.IntegraApp;

public class CityDataSaver {
    private static CityDataSaver instance;
    private SharedPreferences prefs;

    public static final String CITY_DATA_SHARED = "CityDataShared";
    public static final String CITY_DATA = "CityData";

    public CityDataSaver(Context context) {
        // The store is always opened through IntegraApp's application context.
        prefs = IntegraApp.getContext().getSharedPreferences(CITY_DATA_SHARED, Context.MODE_PRIVATE);
    }

    public static CityDataSaver getInstance() {
        if (instance == null) {
            instance = new CityDataSaver(IntegraApp.getContext());
        }
        return instance;
    }

    public void saveCityData(QueryCityResponse cityData) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(cityData);
        prefs.edit().putString(CITY_DATA, jsonString).commit();
    }

    /**
     * Returns null when nothing has been saved.
     */
    public QueryCityResponse getCityData() {
        Gson gson = new Gson();
        String json = prefs.getString(CITY_DATA, null);
        if (!TextUtils.isEmpty(json)) {
            QueryCityResponse data = gson.fromJson(json, QueryCityResponse.class);
            data.cityOpt = QueryCityResponse.getCityOptsDefaults(data.cityOpt);
            return data;
        }
        return null;
    }

    /**
     * Removes every key in this file with a synchronous commit.
     */
    public void clearAll() {
        prefs.edit().clear().commit();
    }
}

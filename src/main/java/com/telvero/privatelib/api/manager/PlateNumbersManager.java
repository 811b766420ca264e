/*
 * Keeps the user's saved plate numbers and the last used number in a SecurePreferences file keyed
 * by a string from the native library. The list is stored as one comma-joined string.
 * savePlateNumbers writes it through listToStr, and getSavedPlateNumbers reads it back through
 * stringToList, which upper-cases each entry. savePlateNumber and removePlateNumber read the list,
 * check membership using the upper-cased number, then rewrite the whole list.
 */
package com.telvero.privatelib.api.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telvero.privatelib.api.SecurePreferences;

import java.util.ArrayList;
import java.util.List;

public class PlateNumbersManager {

    private static final String PLATE_NUMBERS_PREFS = "saved_numbers";
    private static final String SAVED_NUMBERS = "numbers";
    private static final String LAST_NUMBER = "last";

    private static final String ARR_DIVIDER = ",";

    private SharedPreferences prefs;
    private static PlateNumbersManager instatnce;

    // native library providing the preferences key
    static {
        System.loadLibrary("ndk");
    }

    private PlateNumbersManager(Context context) {
        prefs = new SecurePreferences(context, invokeNativeGet(), PLATE_NUMBERS_PREFS);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static PlateNumbersManager getInstance(Context context) {
        if (instatnce == null) {
            instatnce = new PlateNumbersManager(context);
        }

        return instatnce;
    }

    public ArrayList<String> getSavedPlateNumbers() {
        // When nothing is stored, this gives an empty list, since "" splits into one empty piece
        // that stringToList drops.
        return (prefs != null) ? stringToList(prefs.getString(SAVED_NUMBERS, "")) : null;
    }

    public String getSavedLastNumber() {
        return (prefs != null) ? prefs.getString(LAST_NUMBER, "") : "";
    }

    public boolean removePlateNumber(String number) {
        // An empty or null number is rejected with false, and storage is not touched.
        boolean toDo = !TextUtils.isEmpty(number);
        if (toDo) {
            ArrayList<String> list = getSavedPlateNumbers();
            // Entries are read upper-cased, so the number is compared upper-cased too: "ab1"
            // matches a stored "AB1".
            toDo = list.contains(number.toUpperCase());
            if (toDo) {
                list.remove(number.toUpperCase());
                savePlateNumbers(list);
            }
        }

        return toDo;
    }

    public boolean savePlateNumber(String number) {
        boolean toDo = !TextUtils.isEmpty(number);
        if (toDo) {
            ArrayList<String> list = getSavedPlateNumbers();
            // Reads upper-case every entry, so the duplicate check upper-cases the number too.
            toDo = !list.contains(number.toUpperCase());
            if (toDo) {
                // Stored in the case given, so "ab1" is written as is and read back as "AB1".
                list.add(number);
                savePlateNumbers(list);
            }
        }

        return toDo;
    }

    /**
     * Overwrites the whole stored list with this one.
     */
    public void savePlateNumbers(List<String> numbers) {
        if (prefs != null) {
            prefs.edit().putString(SAVED_NUMBERS, listToStr(numbers)).commit();
        }
    }

    public void saveLastPlateNumber(String number) {
        if (prefs != null) {
            prefs.edit().putString(LAST_NUMBER, number).commit();
        }
    }

    /**
     * Each entry is followed by the divider, so ["AB1", "CD2"] becomes "AB1,CD2,", and a null or
     * empty list gives "".
     */
    private String listToStr(List<String> list) {
        StringBuilder builder = new StringBuilder();

        if (list != null) {
            for (String entry : list) {
                builder.append(entry);
                builder.append(ARR_DIVIDER);
            }
        }

        return builder.toString();
    }

    /**
     * Removes both the saved list and the last number.
     */
    public void clearAll() {
        if (prefs != null) {
            prefs.edit().clear().commit();
        }
    }

    private ArrayList<String> stringToList(String numbers) {
        // split drops trailing empty strings, so "AB1,cd2," gives ["AB1", "cd2"], which the loop
        // turns into ["AB1", "CD2"].
        String[] array = numbers.split(ARR_DIVIDER);
        ArrayList<String> list = new ArrayList<String>();
        for (String entry : array) {
            entry.replaceAll(ARR_DIVIDER, "");

            // Skips empty pieces, such as the one between two adjacent dividers.
            if (entry.length() > 0) {
                list.add(entry.toUpperCase());
            }
        }

        return list;
    }

    private static native String invokeNativeGet();
}

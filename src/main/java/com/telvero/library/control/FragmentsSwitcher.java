/*
 * Navigation contract that fragments reach by casting their host activity to it. The fragments
 * here call back, backWithoutFinish, switchFragment and setGPSRequisitesChecked on it, so any
 * activity hosting them must implement it, or the cast throws ClassCastException.
 */
package com.telvero.library.control;

import androidx.fragment.app.Fragment;

import org.joda.time.Seconds;

public interface FragmentsSwitcher {
    void gotoMainMenu();

    void back();

    void disableGoToMainMenu();

    void switchFragment(Fragment fr, boolean addToBackStack);

    void switchFragment(Fragment fr);

    void setBottomBarVisibility(int visibility);

    void switchFragmentWithMarker(Fragment fr, String marker);

    boolean backToMarker(String backMarker);

    boolean backBeforeMarker(String backMarker);

    void backWithoutFinish();

    void popBackStack();

    boolean gpsRequisitesChecked();

    void openSlideMenu();

    void setGPSRequisitesChecked();

    void createSlideMenu();

    void logout();

    void switchFragmentPoppingPreviousFragmentCount(
            Fragment fragment, int countFragmentsToPop);

    Seconds getCityTimeOffset();

    void backWithRetry();
}

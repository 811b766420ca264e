/*
 * Hosts the app's main screen: a content area whose fragment is swapped on request, a left
 * slide-out drawer menu and a bottom bar with balance and a notifications envelope. Fragments call
 * back into this activity to switch screens, go back or jump to named markers, and it keeps its
 * own list-based back stack next to the FragmentManager transactions it commits. Session callbacks
 * drive the flow: sign-in starts UpdateInfoService and fetches city configuration, which leads to
 * an invalid-payment screen or the prerequisites screen, while sign-out clears the stack and shows
 * login. Notification and widget intents are decoded into a screen, logging in first with saved
 * credentials when needed. A Timer re-counts soon-to-expire parkings every ten seconds to set the
 * envelope icon.
 */
package com.telvero.library.control;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.security.ProviderInstaller;
import com.telvero.library.R;
import com.telvero.library.controlBase.RetryFragment;
import com.telvero.library.db.DAOParking;
import com.telvero.library.db.DBModelParking;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.model.ParkingDetails;
import com.telvero.library.model.ParkingParamsContainer;
import com.telvero.library.services.DesktopWidgetUpdaterService;
import com.telvero.library.utils.BackPressListener;
import com.telvero.library.utils.CloudMessagingService;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.LocationSmartManager;
import com.telvero.library.utils.ParkingExpireReceiver;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.NavDrawerItem;
import com.telvero.library.view.NavDrawerListAdapter;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.GetSubPayOptionsResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.QueryCityResponse;
import com.telvero.privatelib.api.QueryFinePaymentQuantityResponse;
import com.telvero.privatelib.api.QueryLoginResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.Session;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * Besides switching screens, the activity listens to session, user-info and API events; the
 * session and user-info listeners are registered only between onResume and onPause, the API
 * listener from onCreate on.
 */
public class HomeActivity extends FragmentActivity
        implements FragmentsSwitcher, SessionManager.OnChangeUserSessionListener,
        UserModel.OnChangeUserInfoListener, IntegraApiClient.OnAPIEventListener {

    /**
     * Intent extra key holding the city id as a string; it is parsed with Integer.parseInt and
     * falls back to 0 when missing or not numeric.
     */
    public static final String EXTRA_CITY_ID = "city_id";
    private static final String TAG = "HomeActivity";
    /**
     * Period in milliseconds of the parking notification Timer, so the count is refreshed every 10
     * seconds, with the first run at once.
     */
    public static final int NOTIFICATIONS_REFRESH_RATE = 10000;

    private AQuery aq;
    /**
     * Session status as last read from SessionManager; onUserSessionSignOut checks it to decide
     * whether the login screen goes on the back stack.
     */
    private Session.Status currentSessionStatus;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private String[] mDrawerTitles;
    private TypedArray mDrawerIcons;
    private NavDrawerListAdapter mDrawerAdapter;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Set before a login or a payment check so that the next city-configuration result skips
     * showPrerequisites once; getCityConfigurations clears it again.
     */
    private boolean disableSwitchToMainMenu = false;
    private IntegraApiClient client;
    /**
     * True from onSaveInstanceState until onRestoreInstanceState, exposed through
     * getSaveInstanceState.
     */
    private boolean saveInstance = false;
    /**
     * Set by every back operation and only cleared by cleanBackIsLastOperation, so fragments can
     * tell whether they were reached by going back.
     */
    private boolean backOperation = false;
    /**
     * Offset from device time to city time, derived in newCityCurrentTime and returned by
     * getCityTimeOffset; it stays null until the first city time arrives.
     */
    private DateTime mCityCurrentTime;
    private Seconds mCityCurrentTimeOffset;
    /**
     * Gate for the bottom-bar click listener; cleared while the GPS-disabled screen is shown.
     */
    private boolean bottomBarEnabled = true;
    /**
     * True while a notification or widget intent is being handled; it keeps onCreate from logging
     * out and onResume from running the GPS check, and the login callback resets it.
     */
    private boolean loadingNotificationIntent = false;
    /**
     * Simple class name of the last screen worth returning to; it is handed to the GPS-disabled
     * screen when location is turned off.
     */
    private String lastFragment = null;
    /**
     * Reset on every pause and resume; set again by checkGPSRequisites or by fragments through
     * setGPSRequisitesChecked.
     */
    private boolean gpsRequisitesChecked = false;
    /**
     * Fragment currently attached in the container, detached on the next switch.
     */
    private Fragment currentFragment = null;
    private View slideMenu;
    private List<DBModelParking> parkingList;
    /**
     * Set when handleIntent already showed the login screen for an intent, so onCreate does not
     * run the sign-out path and replace it.
     */
    private boolean userIsUnknownCalled = false;
    /**
     * Unread parkings whose expiry warning window is open, recomputed by each Timer run and added
     * to the unread message count.
     */
    private int mParkingNotificationsCount = 0;

	private Intent updateService, updateDesktopWidgetService;
    private Timer notificationsRefreshTimer;

    /**
     * This is the stack that represents the
     * back stack.
     */
    private List<Fragment> backStack = new ArrayList<Fragment>();
    /**
     * Map to store some checkpoints in the
     * backstack
     */
    private HashMap<String, Fragment> markerMap = new HashMap<String, Fragment>();

    /**
     * Runs on the Timer's own background thread, not the UI thread, which is why
     * loadCurrentParkings posts its icon update with runOnUiThread.
     */
    private TimerTask notificationsTimersTask = new TimerTask()
    {
        @Override
        public void run()
        {
            loadCurrentParkings();
        }
    };

    /**
     * Builds the views and drawer, then routes the launch intent before deciding the start screen.
     * Order matters: handleIntent sets loadingNotificationIntent and userIsUnknownCalled, which
     * decide whether logout and onUserSessionSignOut run. A plain launch therefore always signs
     * out and lands on the login screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_bottom_bar);
        new SupportMapFragment();
        aq = new AQuery(this);
        // Points AQuery at the bottom bar so the following call can override its fonts.
        aq.id(R.id.bottom_bar);
        FontManager.overrideFonts(aq.getView());
        client = new IntegraApiClient(getApplicationContext());
        slideMenu = findViewById(R.id.slide_menu);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Bringing the drawer view to the front when it opens keeps it above the bottom bar and
        // content, and requestLayout makes the new z-order take effect.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                slideMenu.bringToFront();
                mDrawerLayout.requestLayout();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });

        createSlideMenu();

        // set app version
        aq.id(R.id.txtVersion).text(IntegraApp.getAppVersion() + IntegraApp.getVersionCode());

        aq.id(R.id.panel_balance).clicked(bottomMenuListener);
        aq.id(R.id.icon_information_notification).clicked(bottomMenuListener);
        aq.id(R.id.close_slide_menu).clicked(bottomMenuListener);

        currentSessionStatus = SessionManager.session().status;

        handleIntent(getIntent());
        // A notification intent is either shown or leads to a login with saved credentials, so
        // signing out here would drop it.
        if (!loadingNotificationIntent) {
            logout();
        }

        if (!userIsUnknownCalled) {
            onUserSessionSignOut();
        }

        client.addAPIEventListener(this);
        updateAndroidSecurityProvider(this);
        updateDesktopWidgetService = new Intent(getApplicationContext(), DesktopWidgetUpdaterService.class);
		startService(updateDesktopWidgetService);

        //Load notifications data
        notificationsRefreshTimer = new Timer();
        // Delay 0 runs the first count straight away, then every NOTIFICATIONS_REFRESH_RATE
        // milliseconds.
        notificationsRefreshTimer.schedule(notificationsTimersTask, 0, NOTIFICATIONS_REFRESH_RATE);
    }

    /**
     * Counts the current user's visible parkings that end in the future, have entered their
     * warning window and are unread. Example: with 15 warning minutes and an end at 10:30, the
     * window is 10:15 to 10:30, so at 10:20 an unread parking adds 1, while at 10:31 or 10:10 it
     * adds nothing. Any exception leaves the previous count in place.
     */
    private void loadCurrentParkings()
    {
        final DAOParking parkingDAO = OpenDatabaseHelper.getHelper(HomeActivity.this).getParkingDAO();
        if (parkingDAO != null)
        {
            try
            {
                parkingList = parkingDAO.getOrderedByEndDateNotHidden(UserLoginInformationSaver.getInstance().getCurrentUserLogin());
                // Reset before counting so each run reflects only the current list, not a running
                // total.
                mParkingNotificationsCount = 0;
                int localParkingExpireNotificationMinutes = AppConfigurationManager.getInstance().getConfiguration().getLocalParkingExpireNotificationMinutes();
                for (final DBModelParking p : parkingList)
                {
                    DateTime endDate = p.endDate;
                    DateTime initNotificationTime = endDate.minusMinutes(localParkingExpireNotificationMinutes);
                    if (endDate.isAfterNow() && initNotificationTime.isBeforeNow())
                    {
                        if (p.read == false)
                        {
                            mParkingNotificationsCount++;
                        }
                    }
                }

                // The envelope icon is a view, so the update must go through the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setNotificationsCounter(getNumberOfNotifications());
                    }
                });
            } 
            catch (Exception e)
            {
            	
            }
        }
        // Keeps parkingList non-null even when the DAO is missing or the query failed before the
        // first assignment.
        if (parkingList == null)
        {
            parkingList = new ArrayList<DBModelParking>();
        }
    }

    /**
     * Handles intents delivered to an existing instance, such as a second notification tap, the
     * same way as the launch intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PauseState.getName());
        // Listeners are removed on pause and re-added on resume, so session and user-info changes
        // while paused are not delivered here.
        SessionManager.single().removeChangeUserSessionListener(this);
        UserModel.single().removeChangeUserInfoListener(this);
        LocationSmartManager.getInstance().stop();
        gpsRequisitesChecked = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The timer's thread would otherwise go on counting, and keep this activity, after it has gone.
        notificationsRefreshTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        SessionManager.single().addChangeUserSessionListener(this);
        UserModel.single().addChangeUserInfoListener(this);
        LocationSmartManager.getInstance().start();
        // Cleared on every resume so the GPS requirement is re-evaluated after the user may have
        // changed location settings.
        gpsRequisitesChecked = false;
        if (!loadingNotificationIntent) {
            checkGPSRequisites();
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // FragmentsSwitcher implementation
    // ///////////////////////////////////////////////////////////////////////////
    @Override
    public void disableGoToMainMenu() {
        disableSwitchToMainMenu = true;
    }

	/**
	 * Shows a fragment and records it. The drawer can be swiped open only on MainMenuFragment and
	 * UserLoggedFragment and is locked closed elsewhere. A fragment already in the back stack is
	 * not added twice, so switching back to an earlier screen does not grow the stack.
	 */
	@Override
	public void switchFragment(Fragment f, boolean addToBackStack) {
        String fragmentName = f.getClass().getSimpleName();

        if(fragmentName.equals("MainMenuFragment")||fragmentName.equals("UserLoggedFragment")) mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        else mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Transient screens shown without the back stack do not replace lastFragment, except the
        // first screen and the two menu screens.
        if (addToBackStack || lastFragment == null || fragmentName.equals("MainMenuFragment") || fragmentName.equals("UserLoggedFragment")) {
            lastFragment = fragmentName;
        }
        
		if (addToBackStack && !backStack.contains(f)) {
			backStack.add(f);
		}
		
        try {

            // With a fragment already showing it is detached before the replace; the first switch
            // just replaces the container.
            if (currentFragment != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);

                ft.detach(currentFragment);
                ft.replace(R.id.fragment, f);
                ft.attach(f);

                ft.commit();
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);
                ft.replace(R.id.fragment, f);
                ft.commit();
            }
            // On an IllegalStateException from commit (the support library throws it once the
            // state has been saved) this is skipped, so currentFragment keeps the old fragment
            // while the back stack and lastFragment already include the new one.
            currentFragment = f;
        } catch (IllegalStateException e) {
        }
	}

    @Override
    public Seconds getCityTimeOffset() {
        // The offset is counted from device time to city time, so adding it to the device clock
        // gives city time; null until newCityCurrentTime has run.
        return mCityCurrentTimeOffset;
    }

    // ///////////////////////////////////////////////////////////////////////////
    //
    // Slide Menu sections
    //
    // ///////////////////////////////////////////////////////////////////////////

    public class DrawerItemClickListener implements ListView.OnItemClickListener {
        private DrawerItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            slideMenuSelectItem(position);
        }
    }

    /**
     * Builds the drawer entries from two parallel resource arrays, titles and icons, whose order
     * must match the positions handled in slideMenuSelectItem.
     */
    @Override
    public void createSlideMenu() {
        mDrawerTitles = getResources().getStringArray(R.array.nav_drawer_items);
        mDrawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        navDrawerItems = createSlideMenuItems(mDrawerTitles, mDrawerIcons);

        mDrawerAdapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
        mDrawerList.setAdapter(mDrawerAdapter);
    }

    @Override
    public void openSlideMenu() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }
    
    public void closeSlideMenu()
    {
    	mDrawerLayout.closeDrawers();
    }

    @Override
    public void switchFragment(Fragment f) {
        switchFragment(f, true);
    }

    /**
     * Drops up to count entries, then shows f on top. Example: stack [Menu, A, B] with count 2
     * becomes [Menu], then [Menu, f]. popBackStack never removes the bottom entry, so a count
     * larger than the stack stops at one item.
     */
    public void switchFragmentPoppingPreviousFragmentCount(Fragment f, int count) {
        for (int i = 0; i < count; i++) {
            popBackStack();
        }
        switchFragment(f);
    }

    /**
     * If the backstack is only one fragment,
     * close The app. The reason is that just
     * one fragment in the backstack is the menu.
     */
    public void back() {
        onBackPressed();
    }

    /**
     * onBackPressed has already switched to the previous screen, so currentFragment here is the
     * one being returned to, and the flag asks it to run its request again.
     */
    public void backWithRetry() {
        onBackPressed();
        if(this.currentFragment instanceof RetryFragment) {
            ((RetryFragment)this.currentFragment).retry = true;
        }
    }

    /**
     * If, instead, you dont want to close
     * the app you can call this method.
     * When the back stack runs out it switches
     * to the login screen.
     */
    public void backWithoutFinish() {
        onBackPressed(false);
    }

    /**
     * Pops a fragment from the back stack.
     * If the back stack is only one fragment,
     * nothing should happen.
     * The reason is that just one fragment
     * in the backstack is the menu.
     */
    public void popBackStack() {
        // Only the list entry is removed; nothing is redrawn until the next switchFragment.
        if (backStack.size() > 1) {
            backStack.remove(backStack.size() - 1);
        }
    }

    @Override
    public void onBackPressed() {
        onBackPressed(true);
    }

    @Override
    public void gotoMainMenu() {
        showUserLoggedMenu();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveInstance = true;

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        saveInstance = false;
    }

    /**
     * Starts the background update service, loads city configuration and shows the signed-in user
     * name in the drawer header, or an empty text when there is none.
     */
    @Override
    public void onUserSessionSignIn() {

        // The service Intent is created once and reused, so stopService in onUserSessionSignOut
        // targets the same service.
        if (updateService == null) {
            updateService = new Intent(getApplicationContext(), UpdateInfoService.class);
        }

        startService(updateService);

        getCityConfigurations();

        currentSessionStatus = SessionManager.session().status;
        String userName = SessionManager.session().userName;

        if (userName != null) {
            aq.id(R.id.user_email).text(userName);
        } else {
            aq.id(R.id.user_email).text("");
        }
    }

    /**
     * Tears down the signed-in state: stops the update service, empties the back stack, shows
     * login and blanks balance and envelope. An anonymous session gets the login screen on the
     * back stack; otherwise it stays off the stack and is skipped entirely while a notification
     * intent is loading.
     */
    @Override
    public void onUserSessionSignOut() {
        if (updateService != null) {
            stopService(updateService);
        }
        clearBackStack();

        if (currentSessionStatus == Session.Status.ANONYMOUS) {
            switchFragment(new UserLoginFragment());
        } else {
            if (!loadingNotificationIntent) {
                switchFragment(new UserLoginFragment(), false);
            }
        }

        updateBottomBarLoginState(false);
        setBalanceValue("", "");
        setNotificationsCounter(0);
        ParkingParamsContainer.get().clean();
    }

    @Override
    public void onChangeBalance() {
        // Balance values change only for a signed-in user, so the bottom bar is put in its full
        // state too.
        setBalanceValue(getBalanceWithCcyValue(), getBalanceTimeValue());
        updateBottomBarLoginState(true);
    }

    @Override
    public void onChangeNotifications() {
        setNotificationsCounter(getNumberOfNotifications());
    }

    /**
     * The bottom margin keeps the content clear of the bar: 0 when the bar is GONE, 50 on the
     * bottom for any other visibility, including INVISIBLE.
     */
    @Override
    public void setBottomBarVisibility(int visibility) {
        aq.id(R.id.bottom_bar).getView().setVisibility(visibility);

        if (visibility == View.GONE) {
            aq.id(R.id.fragment).margin(0f, 0f, 0f, 0f);
        } else {
            aq.id(R.id.fragment).margin(0f, 0f, 0f, 50f);
        }
    }

    @Override
    public void logout() {
        setBottomBarVisibility(View.GONE);
        SessionManager.single().signOut();
    }

    @Override
    public boolean gpsRequisitesChecked() {
        return gpsRequisitesChecked;
    }

    @Override
    public void setGPSRequisitesChecked() {
        this.gpsRequisitesChecked = true;
    }

    /**
     * Remembers f under marker so backToMarker or backBeforeMarker can return to it later; an
     * existing mapping for the same marker is replaced. f is always pushed on the back stack.
     */
    @Override
    public void switchFragmentWithMarker(Fragment f, String marker) {
        if (marker != null && f != null) {
            markerMap.put(marker, f);
        }
        if (f != null) {
            switchFragment(f, true);
        }
    }

    /**
     * Removes the marked fragment and everything above it, then switches to it, which pushes it
     * back on top. Example: stack [A, B, C, D] with marker on B leaves [A], then [A, B]. Returns
     * false when the marker is unknown or its fragment is no longer on the stack.
     */
    @Override
    public boolean backToMarker(String marker) {
        if (marker != null && markerMap.containsKey(marker)) {
            Fragment f = markerMap.get(marker);
            if (f != null && backStack.contains(f)) {
                int index = backStack.lastIndexOf(f);
                while (backStack.size() > index) {
                    backStack.remove(index);
                }
                switchFragment(f);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the marked fragment and everything above it, then returns to the fragment just below
     * it. Example: stack [A, B, C] with marker on B trims to [A], removes A and switchFragment
     * pushes A again, ending as [A]. A marker at the bottom leaves an empty stack and returns
     * false with no screen change.
     */
    @Override
    public boolean backBeforeMarker(String marker) {
        if (marker != null && markerMap.containsKey(marker)) {
            Fragment f = markerMap.get(marker);
            if (f != null && backStack.contains(f)) {
                int index = backStack.lastIndexOf(f);
                while (backStack.size() > index) {
                    backStack.remove(index);
                }
                if (backStack.size() > 0) {
                    // The fragment before the marker is taken out and switched to again
                    Fragment previous = backStack.get(backStack.size() - 1);
                    // After trimming the size equals index, so index - 1 is the same entry as
                    // previous.
                    backStack.remove(index - 1);
                    switchFragment(previous);
                    return true;
                }
            }
        }
        return false;
    }

    private void clearBackStack() {
        backStack.clear();
    }

    /**
     * Clears the stack first so the main menu becomes its bottom entry, which back() treats as the
     * last screen.
     */
    private void showUserLoggedMenu() {

        clearBackStack();
        switchFragmentWithMarker(new MainMenuFragment(), "mainMenu");
    }

    private void showPrerequisites() {
        switchFragment(PrerequisitesFragment.getFragment());
    }

    /**
     * Queues the fine lookup for the ticket number in the extras, then shows the main menu; the
     * ticket summary is switched in over it when the request answers.
     */
    private void showTicket(Bundle extras, int cityId, int notificationId) {
        doFinePaymentQuantityRequest(extras.getString("f"), cityId, notificationId);
        showUserLoggedMenu();
    }

    /**
     * Shows a progress dialog while the fine query runs. On success the response is passed to
     * TicketSummaryFragment whatever its result code, and the summary screen decides what to show;
     * on a transport error a server-error toast is shown and no screen changes.
     */
    private void doFinePaymentQuantityRequest(final String ticketNumber, final int cityId, final int notificationID) {
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), this);
        client.queryFinePaymentQuantity(ticketNumber, cityId, new IntegraApiClient.ApiCallback<QueryFinePaymentQuantityResponse>() {

            @Override
            public void callback(final QueryFinePaymentQuantityResponse response) {
                aq.dismiss(pd);
                Fragment f = new TicketSummaryFragment();

                f.setArguments(TicketSummaryFragment.fillArgs(ticketNumber, response, response.result, cityId, notificationID));
                switchFragment(f);
            }

            @Override
            public void error() {
                reportError(R.string.error_server);
                aq.dismiss(pd);
            }
        });
    }

    /**
     * Opens the parking extension screen only when the notification's city equals the signed-in
     * user's city; for another city nothing is shown.
     */
    private void showParkingTime(Bundle extras, int cityId, int notificationId) {

        if (cityId == UserModel.single().getUserInfo().getIntCityId()) {

            ParkingDetails parkingDetails = ParkingDetails.fromBundle(extras);

            Fragment f = new UserParkSummaryIncreaseFragment();
            f.setArguments(UserParkSummaryIncreaseFragment.fillArgs(parkingDetails, cityId, notificationId));

            switchFragment(f);
        }
    }

    /**
     * Unlike showParkingTime, the receipt screen is shown for any city id, including 0 from a
     * failed parse.
     */
    private void showParkingReceipt(Bundle extras, int cityId, int notificationId) {
        ParkingDetails parkingDetails = ParkingDetails.fromBundle(extras);

        Fragment f = new UserParkSummaryIncreaseFragment();
        f.setArguments(UserParkSummaryIncreaseFragment.fillArgs(parkingDetails, cityId, notificationId));

        switchFragment(f);
    }

    // mostrar desestacionar
    private void showLeaveParking(Bundle extras, int cityId, int notificationId) {
        ParkingDetails parkingDetails = ParkingDetails.fromBundle(extras);
        Fragment f = new UserParkSelectPlateFragment(parkingDetails.plate);
        switchFragment(f);
    }

    /**
     * Only the actions notification, extend_parking and leave_parking are handled; anything else,
     * including a plain launch with a null action, leaves all flags unchanged. The type extra is
     * parsed from a string, and a missing or non-numeric value keeps None, which later selects no
     * screen. Without a session, saved credentials lead to a login first; otherwise the login
     * screen receives the extras.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null && (action.equals("notification") || action.equals("extend_parking") || action.equals("leave_parking"))) {
            loadingNotificationIntent = true;
            if (action.equals("notification")) {
                // A notification tap stops the expiry sound; the two widget actions are recorded
                // as analytics screens instead.
                ParkingExpireReceiver.releaseSound();
            } else if(action.equals("extend_parking")){
                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.WidgetExtendParking.getName());
            }else if(action.equals("leave_parking")){
                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.WidgetLeaveParking.getName());
            }
            int type = Enums.eNotificationsType.None.getValue();
            try
            {
            	type = Integer.parseInt(intent.getStringExtra(CloudMessagingService.PARAM_TYPE));
            }
            catch(NumberFormatException ex)
            {
            	Log.e(TAG, android.util.Log.getStackTraceString(ex));
            }

            if (SessionManager.isSignedIn()) {
                showPushNotificationScreen(intent.getExtras(), type);
            } else {
                String user = UserLoginInformationSaver.getInstance().getCurrentUserLogin();
                String pass = UserLoginInformationSaver.getInstance().getCurrentUserPass();
                boolean saveInfo = UserLoginInformationSaver.getInstance().getSaveInfo();
                // All three must hold: the user chose to save credentials, and both login and
                // password are non-empty.
                if ((UserLoginInformationSaver.getInstance().getSaveInfo() && !TextUtils.isEmpty(user)
                        && !TextUtils.isEmpty(pass))) {
                    loginWithCityid(user, pass, saveInfo, intent.getExtras(), type);
                } else {
                    Fragment f = new UserLoginFragment();
                    f.setArguments(intent.getExtras());
                    switchFragment(f);
                    // Tells onCreate that a login screen is already showing, so it must not run
                    // the sign-out path over it.
                    userIsUnknownCalled = true;
                }
            }
        }
    }

    /**
     * Picks a screen from the notification type. cityId falls back to 0 when the extra is missing
     * or not a number, and notificationId is 0 when absent. Types outside the four handled cases
     * show nothing.
     */
    private void showPushNotificationScreen(Bundle extras, int type) {
        int cityId = 0;
        try
        {
        	cityId = Integer.parseInt(extras.getString(EXTRA_CITY_ID));
        }
        catch(NumberFormatException ex)
        {
        	Log.e(TAG, android.util.Log.getStackTraceString(ex));
        }
        int notificationId = extras.getInt("notificationId");
        switch (Enums.eNotificationsType.fromInteger(type)) {
            case LeaveParking:
                showLeaveParking(extras, cityId, notificationId);
                break;
            case Fine:
                showTicket(extras, cityId, notificationId);
                break;
            case ParkingExhausted:
                showParkingTime(extras, cityId, notificationId);
                break;
            case Parked:
                showParkingReceipt(extras, cityId, notificationId);
                break;
            default:
                break;
        }
    }

    /**
     * Pairs each title with the icon at the same index, using -1 where no resource id is set. If
     * either array is null or their lengths differ the list is empty and the drawer shows no
     * entries.
     */
    private ArrayList<NavDrawerItem> createSlideMenuItems(String[] mDrawerTitles, TypedArray mDrawerIcons) {
        ArrayList<NavDrawerItem> mItems = new ArrayList<NavDrawerItem>();
        if (mDrawerTitles != null && mDrawerIcons != null && mDrawerTitles.length == mDrawerIcons.length()) {
            int i = 0;
            for (String s : mDrawerTitles) {
                mItems.add(new NavDrawerItem(s, mDrawerIcons.getResourceId(i++, -1)));
            }
        }

        return mItems;
    }

    /**
     * Logs in with saved credentials and the city from the notification, then shows the
     * notification screen on success or a toast with the mapped error code otherwise.
     */
    private void loginWithCityid(final String user, final String pass, final boolean saveInfo, final Bundle extras,
                                 final int type) {
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.ul_performing_login), this);

        int cityId = 0;
        try
        {
        	cityId = Integer.parseInt(extras.getString(EXTRA_CITY_ID));
        }
        catch(NumberFormatException ex)
        {
        	Log.e(TAG, android.util.Log.getStackTraceString(ex));
        }
        
        // Raised before the login so that a city-configuration load running while it is set skips
        // showPrerequisites and keeps the notification screen on top.
        disableSwitchToMainMenu = true;
        client.queryLoginWithId(user, pass, cityId, saveInfo, new IntegraApiClient.ApiCallback<QueryLoginResponse>() {

            @Override
            public void callback(final QueryLoginResponse response) {
                aq.dismiss(pd);
                // Cleared only on a server answer; a transport error leaves the flag set, so
                // onResume keeps skipping the GPS check.
                loadingNotificationIntent = false;

                if (response.result == ResultCode.OK) {
                    showPushNotificationScreen(extras, type);
                } else {
                    reportError(UiUtils.getErrorMessageId(response.result));
                }
            }

            @Override
            public void error() {
                reportError(R.string.error_server);
                aq.dismiss(pd);
            }
        });
    }

    private void reportError(final int messageId) {
        Toast.showToast(messageId);

    }

    /**
     * With GPS mandatory, both outcomes replace the screen without touching the back stack: login
     * when location is on, the GPS-disabled screen with the bottom bar off when it is not. With
     * GPS optional, an off location pushes the GPS-disabled screen, given lastFragment so it can
     * return; an on location just marks the check as done.
     */
    private void checkGPSRequisites() {

        if (AppConfigurationManager.getInstance().getConfiguration().isGPSMandatory) {
            if (LocationSmartManager.getInstance().isLocationSettingsEnabled()) {
                switchFragment(new UserLoginFragment(), false);
                bottomBarEnabled = true;

            } else {
                switchFragment(new GPSDisabledFargment(), false);
                bottomBarEnabled = false;
            }

        } else {
            if (!LocationSmartManager.getInstance().isLocationSettingsEnabled()) {
                switchFragment(new GPSDisabledFargment(lastFragment), true);
                bottomBarEnabled = false;

            } else {
                gpsRequisitesChecked = true;
            }
        }
    }

    /**
     * Acts only while the bar is enabled and user data is loaded. The envelope opens notifications
     * under the marker notifications; the close icon shuts the drawer.
     */
    private View.OnClickListener bottomMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (bottomBarEnabled) {
                int id = v.getId();
                UserInfo u = UserModel.single().getUserInfo();
                if (u != null) {
                    if (u.getUserData() == null) {
                        return;
                    }
                    if (id == R.id.icon_information_notification) {
                        switchFragmentWithMarker(new NotificationsFragment(), "notifications");
                    } else if(id==R.id.close_slide_menu) {
                        closeSlideMenu();
                    }
                }
            }
        }
    };

    private void updateBottomBarLoginState(boolean completeUpdate) {
        setBottomBarEnabledState(completeUpdate);
    }

    /**
     * With completeUpdate false the bar is limited: login, envelope and balance panel disabled,
     * balance text visible. With a full update the balance shows when it is above 0, or at 0 for
     * the two payment methods checked. Example: balance 0 with recurrent card payment stays
     * visible; balance 0 with another method is hidden.
     */
    private void setBottomBarEnabledState(boolean completeUpdate) {
        aq.id(R.id.panel_login_logout).enabled(completeUpdate);

        UserInfo u = UserModel.single().getUserInfo();
        UserInfo.UserData ud = null;
        if (u != null) {
            u.getCityDescription();
            ud = u.getUserData();
        }
        if (ud != null) {
            int paymentMethod = ud.getPaymentMethod();
            int balance = u.getBalance();
            if (completeUpdate) {
                if (balance > 0) {
                    aq.id(R.id.balance).visible();

                } else if (paymentMethod == UserInfo.ePaymentMethod.PREPAY_WITHOUT_PAYMETHOD_CURRENTLY.getValue()

                        || paymentMethod == UserInfo.ePaymentMethod.PAYMENT_METHOD_CARD_RECURRENT.getValue()) {
                    aq.id(R.id.balance).visible();

                } else {
                    aq.id(R.id.balance).gone();
                }
            } else {
                aq.id(R.id.balance).visible();
            }

        }
        aq.id(R.id.icon_information_notification).enabled(completeUpdate);
        aq.id(R.id.panel_balance).enabled(completeUpdate);

    }

    private void setBalanceValue(final String value, final String timeValue) {
        aq.id(R.id.balance).getTextView().setText(value);
        aq.id(R.id.time_balance).getTextView().setText(timeValue);

        // An empty time value, as from getBalanceTimeValue when no time balance is left, also
        // hides the clock icon.
        if (TextUtils.isEmpty(timeValue)) {
            aq.id(R.id.time_balance_icon).invisible();
        } else {
            aq.id(R.id.time_balance_icon).visible();
        }
    }

    /**
     * Only zero versus non-zero matters: any count above 0 shows the lit envelope, and the number
     * itself is not displayed.
     */
    private void setNotificationsCounter(final int number) {

        if (number == 0) {
            aq.id(R.id.icon_information_notification).getImageView()
                    .setImageDrawable(HomeActivity.this.getResources().getDrawable(R.drawable.ic_envelop_off));
        } else {
            aq.id(R.id.icon_information_notification).getImageView()
                    .setImageDrawable(HomeActivity.this.getResources().getDrawable(R.drawable.ic_envelop_on));
        }
    }

    /**
     * Adds unread user messages to the parking count when messages are loaded. Example: 2 unread
     * messages and 1 expiring parking give 3, which lights the envelope.
     */
    private int getNumberOfNotifications() {
        UserInfo u = getUserInfo();
        if (u == null || u.getUserMessages() == null)

            return mParkingNotificationsCount;
        else {
            return u.getUnreadUserMessagesCount() + mParkingNotificationsCount;
        }
    }

    private String getBalanceWithCcyValue() {
        return UiUtils.formatMoney(getUserInfo().getBalance());
    }

    /**
     * Returns an empty string for a balance time of 0 or below, which hides the time icon in
     * setBalanceValue.
     */
    private String getBalanceTimeValue() {

        int balanceTime = getUserInfo().getBalanceTime();
        if (balanceTime > 0) {
            return UiUtils.formatTime(balanceTime, this);
        } else {
            return "";
        }

    }

    private UserInfo getUserInfo() {
        return UserModel.single().getUserInfo();
    }

    /**
     * Fetches city options, saves them as city data, app configuration and global payment
     * settings, then decides the next screen. The payment method global is cleared first and
     * refilled only when the sub-payment options request succeeds. An invalid payment method, when
     * the city does not allow none, routes to InvalidPaymentMethodFragment with a limited bottom
     * bar and no prerequisites screen. Otherwise the prerequisites screen opens unless
     * disableSwitchToMainMenu was raised.
     */
    private void getCityConfigurations() {
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.ul_city_configurations), this);
        client.queryCity(new IntegraApiClient.ApiCallback<QueryCityResponse>() {

            @Override
            public void callback(QueryCityResponse response) {
                if (response.result == ResultCode.OK) {
                    CityDataSaver.getInstance().saveCityData(response);
                    AppConfigurationManager.getInstance().saveAppConfiguration(new AppConfigurationManager.AppConfiguration(response.cityOpt));
                    com.telvero.library.utils.IntegraApp.subscriptionType = response.cityOpt.subscriptionType;
                    IntegraApp.setPerTransactionMinimumChargeAmount(response.cityOpt.perTransactionMinimumChargeAmount);
                    IntegraApp.setPerTransactionMinimumChargeCurrency(response.cityOpt.perTransactionMinimumChargeCurrency);
                    com.telvero.library.utils.IntegraApp.paymentMethod = null;
                    // The city options hold no payment methods; PaymentMethodFragment reads the sign-up options' ones.
                    client.getSubPayOptions(UserModel.single().getUserInfo().getUserData().userPhoneCountryCode,
                            new IntegraApiClient.ApiCallback<GetSubPayOptionsResponse>() {
                        @Override
                        public void callback(GetSubPayOptionsResponse options) {
                            com.telvero.library.utils.IntegraApp.paymentMethod = options.paymentMethod;
                        }

                        @Override
                        public void error() {
                        }
                    });
                    // The city option is an integer flag; only 1 allows a user to have no payment
                    // method.
                    boolean mAllownopaymethod = response.cityOpt.allownopaymethod == 1;
                    if (!mAllownopaymethod && UserModel.single().getUserInfo().getUserData()
                            .isPayMethodInvalid()) {
                        switchFragment(new InvalidPaymentMethodFragment());
                        updateBottomBarLoginState(false);
                        disableSwitchToMainMenu = true;
                    } else {
                        updateBottomBarLoginState(true);
                    }

                    aq.dismiss(pd);
                    // The flag suppresses exactly one prerequisites screen and is then reset, so
                    // the next city load behaves normally.
                    if (disableSwitchToMainMenu) {
                        disableSwitchToMainMenu = false;
                    } else {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showPrerequisites();
                            }
                        });
                    }
                } else {
                    aq.dismiss(pd);
                    Toast.showToast(UiUtils.getErrorMessageId(response.result));
                }
            }

            @Override
            public void error() {
                Toast.showToast(R.string.error_server);
                aq.dismiss(pd);
            }
        });
    }

    /**
     * Lets the top fragment veto going back if it implements BackPressListener; an exception from
     * it recreates the activity, and that press then also goes back. Otherwise the top entry is
     * dropped and the one below is shown. Example: [Menu, A] goes to Menu; [Menu] empties the
     * stack and either finishes or shows login. With canFinish false the login screen is pushed on
     * the stack, but off it when the stack was already empty.
     */
    public void onBackPressed(Boolean canFinish) {
        backOperation = true;

        int nFragments = backStack.size();

        if (nFragments > 0) {
            Fragment lastFragment = backStack.get(nFragments - 1);

            boolean preventBackButton = false;
            if(lastFragment instanceof BackPressListener) {
                try {
                	preventBackButton = ((BackPressListener)lastFragment).onBackPressed();
                } catch(Exception e) {
                    recreate();
                }
            }
            
            if(!preventBackButton) {
	            backStack.remove(nFragments - 1);
	            nFragments--;
	
	            if (nFragments > 0) {
	                switchFragment(backStack.get(nFragments - 1));
	            } else {
	                if (!canFinish) {
	                    switchFragment(new UserLoginFragment());
	                } else {
	                    finish();
	                }
	            }
            }
        }
        else {
            if (!canFinish) {
                switchFragment(new UserLoginFragment(), false);
            } else {
                finish();
            }
        }
    }

    /**
     * Set the Date in the last request
     */
    @Override
    public void newCityCurrentTime(DateTime cityDateTime) {
        mCityCurrentTime = cityDateTime;
        // Example: a city time of 12:00:30 received at device time 12:00:00 gives an offset of +30
        // seconds; a city clock behind the device gives a negative offset.
        mCityCurrentTimeOffset = Seconds.secondsBetween(DateTime.now(), mCityCurrentTime);
    }

    /**
     * Returns true if the last operation was back.
     */
    public boolean backIsLastOperation() {
        return backOperation;
    }

    /**
     * Resets the value of the last operation.
     */
    public void cleanBackIsLastOperation() {
        backOperation = false;
    }

    /**
     * Returns true after the instance state has been saved
     * and until it is restored.
     */
    public boolean getSaveInstanceState() {
        return saveInstance;
    }

    /**
     * Asks Google Play services to install or update the security provider; a repairable failure
     * is passed to GooglePlayServicesUtil with its status code, and unavailable Play services is
     * only logged.
     */
    private void updateAndroidSecurityProvider(Activity callingActivity) {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil
                    .getErrorDialog(e.getConnectionStatusCode(), callingActivity, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    /**
     * Slide menu item click listener
     */
    private void slideMenuSelectItem(int position) {
        // Positions follow the order of the nav_drawer_items array: account, card, history,
        // parking proofs, rate app and logout.
        if (position == 0) {
            switchFragment(new UserSettingsMyAccountFragment());
        } else if(position==1){
            //Add card or process replacement card
            if(UserSettingsMyAccountFragment.userCanAddNewCreditCard()) {
                //Do add card action
                UserSettingsMyAccountFragment.goToAddCreditCard(HomeActivity.this);
            }else if(UserSettingsMyAccountFragment.userCanModifyCreditCard()) {
                //do card replacement action
                UserSettingsMyAccountFragment.goToCardReplacement(HomeActivity.this);
            }
        } else if (position == 2) {
            switchFragment(new HistoryFragment());
        } else if (position == 3) {
            switchFragment(new ParkingProofsFragment());
        } else if (position == 4) {
            gotoRateApp();
        } else if(position == 5) {
            logout();
        }

        // Runs for every position, including those with no action, so the tapped row is checked
        // and the drawer closed.
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(slideMenu);
    }

    /**
     * Opens the store page for this package through the market scheme; if no app handles that, the
     * same package page is opened in the browser.
     */
    private void gotoRateApp(){
        String url = "market://details?id=" + getPackageName();
        Uri marketUri = Uri.parse(url);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +getPackageName())));
        }
    }
}

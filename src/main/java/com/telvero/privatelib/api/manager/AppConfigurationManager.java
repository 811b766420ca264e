/*
 * Builds, caches and persists the application's feature configuration. AppConfiguration's
 * constructor turns a city option record into flags, value lists, a parsed main menu, and GPS and
 * parking-alarm settings. It carries GPS values over from the configuration the manager has
 * already cached. The singleton manager opens a SecurePreferences file whose key comes from the
 * native library. On the first getConfiguration call it either deserializes the stored JSON or
 * builds a configuration from default city options. saveAppConfiguration replaces the cached
 * object and writes it back as JSON, and the same file also holds the API URL.
 */
package com.telvero.privatelib.api.manager;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.QueryCityResponse;
import com.telvero.privatelib.api.SecurePreferences;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager wrapping all custom configurations of the application
 */
public class AppConfigurationManager {

    /**
     * Top-level menu description decoded from JSON, with a version under "vers" and the option
     * list under "opt". The list starts empty, so JSON without "opt" still gives an empty list.
     */
    public static class MainMenuConfig{
        @SerializedName("vers")
        public  String version;

        @SerializedName("opt")
        public ArrayList<MenuOption> mainMenuOptions = new ArrayList<>();
    }

    /**
     * One menu entry: its place in the order, a rectangle given as left, top, width and height
     * floats, and an integer function code, each read from the short JSON key shown.
     */
    public static class MenuOption{
        public MenuOption(int order, float left, float top, float width, float height, int function) {
            this.order = order;
            this.top = top;
            this.left = left;
            this.width = width;
            this.height = height;
            this.function = function;
        }

        @SerializedName("order")
        public int order;

        @SerializedName("top")
        public float top;

        @SerializedName("left")
        public float left;

        @SerializedName("width")
        public float width;

        @SerializedName("height")
        public float height;

        @SerializedName("func")
        public int function;
    }

    /**
     * Wrapper matching the JSON root, whose "menu" key holds the MainMenuConfig. The field starts
     * as an empty config, so a root without "menu" still yields one.
     */
    public static class MainMenu{
        @SerializedName("menu")
        public MainMenuConfig mainMenuConfig = new MainMenuConfig();
    }

    /**
     * Class holding various configurations of the application,
     * mostly enabling and disabling default values and certain features
     */
    public static class AppConfiguration {

        /**
         * Fills the fields from the city options, falling back to built-in defaults. It also
         * reads, and may write, the saved parking-end alarm, so building one has a storage side
         * effect.
         */
        public AppConfiguration(QueryCityResponse.CityOpt selectedCityOpt){
            //set default values
            isBarEnabled = true;
            isIncButtonEnabled = true;
            isWheelEnabled = true;
            // Fixed defaults. minutesBeforeUpdate is always 5 here, and the alarm minutes stay 5
            // unless the alarm string handled below parses as an integer.
            minutesBeforeUpdate = 5;
            localParkingExpireNotificationMinutes = 5;

            //establish config
            selectedCityOpt = QueryCityResponse.getCityOptsDefaults(selectedCityOpt);

            // City options use integer flags, and each feature is on only when its flag is exactly
            // 1, so 2 or -1 turns it off.
            isPayByPlateEnabled = selectedCityOpt.parkpbpen == 1;
            isTickNumEnabled = selectedCityOpt.ticknumen == 1;
            isTickQREnabled = selectedCityOpt.tickqren == 1;
            isRechDefEnabled = selectedCityOpt.rechdefen == 1;
            isCardModificationEnabled = selectedCityOpt.rechmodif == 1;
            allowNoPayMethod = selectedCityOpt.allownopaymethod == 1;
            // Adding a new card follows the recharge flag rather than a separate option.
            isAddNewCardEnabled = isRechDefEnabled;
            // Only the base list is tested. When it is present, the other three lists are read
            // from their own options as well; otherwise all four become new empty lists.
            if (selectedCityOpt.rechchangepay_base != null){
                cardReplacementValuesBase = selectedCityOpt.rechchangepay_base.values;
                cardReplacementValues = selectedCityOpt.rechchangepay.values;
                cardReplacementValuesFee = selectedCityOpt.rechchangepay_fee.values;
                cardReplacementValuesVat = selectedCityOpt.rechchangepay_vat.values;
            }else{
                cardReplacementValuesBase = new ArrayList<>();
                cardReplacementValues = new ArrayList<>();
                cardReplacementValuesFee = new ArrayList<>();
                cardReplacementValuesVat = new ArrayList<>();
            }

            // A missing transfer option gives an empty list instead of null.
            if (selectedCityOpt.transferMoneyValues != null) {
                transferMoneyValues = selectedCityOpt.transferMoneyValues.values;
            }else{
                transferMoneyValues = new ArrayList<>();
            }

            // Null, empty or unparseable menu JSON leaves mainMenu null. The parse error is
            // swallowed, so a bad menu cannot stop the configuration from being built.
            if (selectedCityOpt.mainMenuAsJson != null && !selectedCityOpt.mainMenuAsJson.equals("")) {
                try {
                    mainMenu =  (new Gson()).fromJson(selectedCityOpt.mainMenuAsJson, MainMenu.class);
                } catch (Exception e) {
                }
            }

            // Replaces a missing menu with an empty one, so the constructor never leaves mainMenu
            // null.
            if (mainMenu == null){
                mainMenu = new MainMenu();
            }

            rechDefValuePayByTransaction = selectedCityOpt.rechDefValuePayByTransaction;
            allowChangeSubscriptionType = selectedCityOpt.allowChangeSubscriptionType == 1;
            perTransactionMinimumChargeAmount = selectedCityOpt.perTransactionMinimumChargeAmount;
            perTransactionMinimumChargeCurrency = selectedCityOpt.perTransactionMinimumChargeCurrency;
            parkByCurrentLocationAccuracyGreen = selectedCityOpt.parkByCurrentLocationAccuracyGreen;
            parkByCurrentLocationAccuracyOrange = selectedCityOpt.parkByCurrentLocationAccuracyOrange;
            parkByCurrentLocationAccuracyRed = selectedCityOpt.parkByCurrentLocationAccuracyRed;
            parkByCurrentLocationAntiguity = selectedCityOpt.parkByCurrentLocationAntiguity;
            // Unlike the flags above, any non-zero value makes GPS parking mandatory. This value
            // can still be replaced a few lines below.
            isGPSParkingMandatory = selectedCityOpt.isGPSForParkingMandatory != 0;
            parkingMapMode = Enums.eParkingMapMode.fromInteger(selectedCityOpt.parkbymapen);
            // When the manager already holds a configuration, its GPS and splash settings override
            // the city values, so they survive a rebuild from new city options. The field is read
            // directly rather than through getConfiguration, so no stored JSON is parsed from
            // inside this constructor, which parseConfig itself may call.
            if (AppConfigurationManager.getInstance() != null && AppConfigurationManager.getInstance().configuration != null){
                AppConfiguration cfg = AppConfigurationManager.getInstance().configuration;
                isGPSMandatory = cfg.isGPSMandatory;
                GPSLoginTimeout = cfg.GPSLoginTimeout;
                isGPSParkingMandatory = cfg.isGPSParkingMandatory;
                GPSParkingTimeout = cfg.GPSParkingTimeout;
                splashCarouselTime = cfg.splashCarouselTime;
            }

            // The user's saved alarm takes priority. Only when it is empty is the city default
            // used and saved back, so later builds find it. Example: a saved "" and a city default
            // "10" stores "10" and sets the minutes to 10; with no city default either, "5" is
            // used.
            String alarm = UserLoginInformationSaver.getInstance().getParkingEndAlarm();

            if (TextUtils.isEmpty(alarm)){
                if (selectedCityOpt.parkingWarningMinutes != null){
                    alarm = selectedCityOpt.parkingWarningMinutes.defaultValue;
                    UserLoginInformationSaver.getInstance().saveParkingEndAlarm(alarm);
                }
            }
            setLocalParkingExpireNotificationMinutes(TextUtils.isEmpty(alarm) ? "5" : alarm);
            // Each level of the nested options is checked, and a missing level at any depth gives
            // an empty list.
            if (selectedCityOpt.parkingWarningMinutes != null &&
                    selectedCityOpt.parkingWarningMinutes.values != null &&
                    selectedCityOpt.parkingWarningMinutes.values.values != null){
                parkingWarningMinutesValues = selectedCityOpt.parkingWarningMinutes.values.values;
            }else{
                parkingWarningMinutesValues = new ArrayList<>();
            }
        }

        @SerializedName("IsBarEnabled")
        private boolean isBarEnabled;

        @SerializedName("IsIncButtonEnabled")
        private boolean isIncButtonEnabled;

        @SerializedName("IsWheelEnabled")
        private boolean isWheelEnabled;

        /** Checks if payment by plate mode is available */
        @SerializedName("IsPayByPlateEnabled")
        private boolean isPayByPlateEnabled;
        /** Checks if user is able to enter a ticket number */
        @SerializedName("IsTickNumEnabled")
        private boolean isTickNumEnabled;
        /** Checks if user is able to enter a ticket by QR-code */
        @SerializedName("IsTickQREnabled")
        private boolean isTickQREnabled;
        /** Checks if the recharge application feature is enabled */
        @SerializedName("IsRechDefEnabled")
        private boolean isRechDefEnabled;
        /** Checks if card modification feature is available */
        @SerializedName("IsCardModificationEnabled")
        private boolean isCardModificationEnabled;
        /** Checks if using the application without a payment method is allowed */
        @SerializedName("allownopaymethod")
        public boolean allowNoPayMethod;
        @SerializedName("IsAddNewCardEnabled")
        private boolean isAddNewCardEnabled;
        /** List of money values which can be deposited to a card */
        @SerializedName("CardReplacementValuesBase")
        private List<Integer> cardReplacementValuesBase;
        /** List of money values which can be deposited to a card */
        @SerializedName("CardReplacementValues")
        private List<Integer> cardReplacementValues;
        /** List of money values fees */
        @SerializedName("CardReplacementValuesFee")
        private List<Integer> cardReplacementValuesFee;
        /** List of money values vat values */
        @SerializedName("CardReplacementValuesVat")
        private List<Integer> cardReplacementValuesVat;
        /** minutes before the next update happens */
        private int minutesBeforeUpdate;
        /** Amount of minutes before parking expiration time when local notification should appear */
        private int localParkingExpireNotificationMinutes;

        @SerializedName("transferbalancevalues")
        public List<Integer> transferMoneyValues;

        /**
         * Has no SerializedName, so Gson stores it under the field name. The constructor always
         * sets it, but deserialized JSON may leave it null.
         */
        public MainMenu mainMenu;

        @SerializedName("rechDefValuePayByTransaction")
        public int rechDefValuePayByTransaction;

        @SerializedName("allowchangesubscriptiontype")
        public boolean allowChangeSubscriptionType;

        @SerializedName("perTransactionMinimumChargeAmount")
        public int perTransactionMinimumChargeAmount;

        @SerializedName("perTransactionMinimumChargeCurrency")
        public String perTransactionMinimumChargeCurrency;

        @SerializedName("ParkByCurrentLocationAccuracyGreen")
        public int parkByCurrentLocationAccuracyGreen;

        @SerializedName("ParkByCurrentLocationAccuracyOrange")
        public int parkByCurrentLocationAccuracyOrange;

        @SerializedName("ParkByCurrentLocationAccuracyRed")
        public int parkByCurrentLocationAccuracyRed;

        @SerializedName("ParkByCurrentLocationAntiguity")
        public int parkByCurrentLocationAntiguity;

        @SerializedName("isGPSParkingMandatory")
        public boolean isGPSParkingMandatory;

        @SerializedName("parkingMapMode")
        public Enums.eParkingMapMode parkingMapMode;

        @SerializedName("isGPSMandatory")
        public boolean isGPSMandatory;

        @SerializedName("GPSLoginTimeout")
        public int GPSLoginTimeout;

        @SerializedName("GPSParktimeout")
        public int GPSParkingTimeout;

        /**
         * Not set by the constructor, so it is 0 until setGPSCity is called or a stored value is
         * deserialized.
         */
        @SerializedName("GPSCity")
        public int GPSCity;
        public static final int GPS = 1;

        @SerializedName("splashCarouselTime")
        public int splashCarouselTime;

        @SerializedName("parkingWarningMinutesValues")
        public List<String> parkingWarningMinutesValues;

        public boolean isPayByPlateEnabled() {
            return isPayByPlateEnabled;
        }

        public boolean isBarEnabled() {
            return isBarEnabled;
        }

        public boolean isIncButtonEnabled() {
            return isIncButtonEnabled;
        }

        public boolean isWheelEnabled() {
            return isWheelEnabled;
        }

        public boolean isTickNumEnabled() {
            return isTickNumEnabled;
        }

        public boolean isTickQREnabled() {
            return isTickQREnabled;
        }

        public boolean isCardModificationEnabled() {
            return isCardModificationEnabled;
        }

        public boolean isAddNewCardEnabled() {
            return isAddNewCardEnabled;
        }

        public List<Integer> getCardReplacementValuesBase() {
            return cardReplacementValuesBase;
        }

        public List<Integer> getCardReplacementValues() {
            return cardReplacementValues;
        }

        public List<Integer> getCardReplacementValuesFee() {
            return cardReplacementValuesFee;
        }

        public List<Integer> getCardReplacementValuesVat() {
            return cardReplacementValuesVat;
        }

        public void setIsGPSMandatory(boolean GPSMandatory) {
            isGPSMandatory = GPSMandatory;
        }

        public void setGPSLoginTimeout(int loginTimeout) {
            GPSLoginTimeout = loginTimeout;
        }

        public void setIsGPSParkingMandatory(boolean GPSParkingMandatory) {
            isGPSParkingMandatory = GPSParkingMandatory;
        }

        public void setGPSParkingTimeout(int GPSParkingTimeout) {
            this.GPSParkingTimeout = GPSParkingTimeout;
        }

        public void setGPSCity(int GPSCity) {
            this.GPSCity = GPSCity;
        }

        public int getMinutesBeforeUpdate() {
            return minutesBeforeUpdate;
        }

        public int getLocalParkingExpireNotificationMinutes() {
            return localParkingExpireNotificationMinutes;
        }

        /**
         * Keeps the previous value when the text is empty or not an integer. For example, "abc"
         * leaves 5, while "15" sets 15. Negative text such as "-3" parses and is kept as is.
         */
        public void setLocalParkingExpireNotificationMinutes(String localParkingExpireNotificationMinutes) {
            if (!TextUtils.isEmpty(localParkingExpireNotificationMinutes)) {
                try {
                    this.localParkingExpireNotificationMinutes = Integer.parseInt(localParkingExpireNotificationMinutes);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Lazily created singleton. The AppConfiguration constructor also reaches it to copy GPS
     * settings.
     */
    private static AppConfigurationManager instance;

    /**
     * Cached configuration, loaded on the first getConfiguration call and replaced by
     * saveAppConfiguration.
     */
    private AppConfiguration configuration;

    private SharedPreferences prefs;
    /**
     * Used both as the preferences file name and as the key under which the configuration JSON is
     * stored.
     */
    private static final String PREFS_APP_CONFIGURATION = "app configuration preferences";

    private static final String PREFS_URL_CONFIGURATION = "urlConfiguration";

    // native library providing the preferences key
    static {
        // Runs once when the class is first used, before any call to invokeNativeGet, which needs
        // this library.
        System.loadLibrary("ndk");
    }

    private AppConfigurationManager() {
        // The native string is passed to SecurePreferences as the key for this file.
        prefs = new SecurePreferences(IntegraApp.getContext(), invokeNativeGet(), PREFS_APP_CONFIGURATION);
    }

    /** @return returns the instance of {@link AppConfigurationManager} */
    public static AppConfigurationManager getInstance() {
        if (instance == null) {
            instance = new AppConfigurationManager();
        }
        return instance;
    }

    /** @return {@link AppConfiguration} object */
    public AppConfiguration getConfiguration() {
        // Parsed only once. Afterwards the cached object is returned, even if the preferences
        // change underneath.
        if (configuration == null) {
            configuration = parseConfig();
        }

        return configuration;
    }

    /** Saves <code>{@link AppConfiguration}</code> or nulls the configuration if the parameter was null */
    public void saveAppConfiguration(AppConfiguration cfg) {
        // The cache is replaced before writing, so getConfiguration returns this object at once
        // without reading storage again.
        configuration = cfg;
        String json = new Gson().toJson(cfg);
        saveAppConfiguration(json);
    }

    /** Saves given URL */
    public void saveAPIURL(String url) {
        // commit writes synchronously and returns only once the value is stored.
        prefs.edit().putString(PREFS_URL_CONFIGURATION, url).commit();
    }

    /** @return gets the saved API url */
    public String getSavedAPIURL() {
        // Null when no URL has ever been saved.
        return prefs.getString(PREFS_URL_CONFIGURATION, null);
    }

    private AppConfiguration parseConfig() {
        String json = prefs.getString(PREFS_APP_CONFIGURATION, null);

        if (json != null) {
            // Gson fills the fields straight from JSON. AppConfiguration has no no-argument
            // constructor, so its defaults and the alarm handling in the constructor do not run on
            // this path.
            return (new Gson()).fromJson(json, AppConfiguration.class);
        } else {
            // Nothing is stored yet, so this builds from default city options. The result is not
            // saved until saveAppConfiguration is called.
            return new AppConfiguration(new QueryCityResponse().getCityOptsDefaults());
        }
    }

    private void saveAppConfiguration(String json) {
        prefs.edit().putString(PREFS_APP_CONFIGURATION, json).commit();
    }

    /**
     * Returns the string used as the preferences key, provided by the library loaded above.
     */
    private static native String invokeNativeGet();
}

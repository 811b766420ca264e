/*
 * Runs the parking screen, where the user picks a plate, a zone and a tariff, or lets the map find
 * the zone and tariff under its centre, and then asks the server to price a parking operation.
 * After onCreateView, setupMap waits one second and gets the map asynchronously. initMap then
 * centres it and configureCurrentMap installs a camera listener. Each camera move re-runs zone
 * detection against the city polygons, can load tariffs from the server, and in street-section
 * mode draws and searches sections from static caches filled by loadMapCache. Plate, zone, tariff,
 * location and street section are shared with the other screens through the ParkingParamsContainer
 * singleton, and the confirm button sends them to the parking-operation query.
 */
package com.telvero.library.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.telvero.library.R;
import com.telvero.library.db.DBModelStreet;
import com.telvero.library.db.DBModelStreetSectionsGeometry;
import com.telvero.library.db.DBModelStreetSectionsGrid;
import com.telvero.library.db.DBModelStreetSectionsTariffs;
import com.telvero.library.db.DatabaseHelper;
import com.telvero.library.db.OpenDatabaseHelper;
import com.telvero.library.model.ParkingParamsContainer;
import com.telvero.library.utils.CLocation;
import com.telvero.library.utils.LocationSmartManager;
import com.telvero.library.utils.UiUtils;
import com.telvero.library.view.ProgressWindowDialog;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.QueryCityResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.util.GeomUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-view map state in instance fields and the street-section data in static fields, so
 * every instance shares the data that loadMapCache loads once per process.
 */
public class UserParkFragment extends Fragment {

    private static final String TAG = "UserParkFragment";
    /**
     * Bundle key that onCreateView reads to restore a chosen zone id, with -1 meaning none.
     */
    private static final String EXTRA_PARKING_ZONE_ID = "parkingZoneId";
    /**
     * City response accepted by loadCityData. detectZone and drawZonePolygonsOnMap read its
     * zoneTar and zoneGIS, and checkLatLngInZone dereferences it, so it must be set before the
     * camera listener fires.
     */
    private QueryCityResponse responseZones;
    /**
     * Id returned by detectZone for currentPoint, or null when the point is in no known zone. It
     * is compared with the selected zone's id to tell whether the camera stayed in the same zone.
     */
    private Integer currentZoneId;
    /**
     * Point that detectZone tests: the initial centre from initMap, then each camera target.
     */
    private LatLng currentPoint;
    /**
     * Becomes false when onCreateView reuses a view kept from an earlier instance.
     */
    public boolean setupMapRequired = true;
    /**
     * Kept across instances so the layout and its map are reused; onCreateView detaches it from
     * its old parent first.
     */
    private static View fragmentView;
    /**
     * Street-section polygons keyed first by grid id. loadMapCache treats a null value here as
     * "not loaded yet".
     */
    private static SparseArray<SparseArray<DBModelStreetSectionsGeometry>> mStreetSectionsGeometry;
    /**
     * Grid cells keyed by the same ids as mGridMapGeopoints, so a polygon key found there looks up
     * its cell here.
     */
    private static SparseArray<DBModelStreetSectionsGrid> mStreetSectionsGridList;
    /**
     * Outline of each grid cell, tested with a point-in-polygon check to find the cell under the
     * camera.
     */
    private static SparseArray<List<GeomUtils.GeoPoint>> mGridMapGeopoints;
    /**
     * Tariff ids allowed in each street section, keyed by street section id.
     */
    private static SparseArray<DBModelStreetSectionsTariffs> mStreetSectionsTariffList;
    /**
     * Tariffs of the street section last matched by searchForStreetSection, or null when none
     * matched. goToTariffSelection offers only these when present.
     */
    private DBModelStreetSectionsTariffs mDBModelStreetSectionsTariffs;
    private static SparseArray<DBModelStreet> mStreetList;
    /**
     * Last successful tariff reply, stamped with the zone id it was fetched for, so it can be
     * reused while the camera stays in that zone.
     */
    private QueryParkingTariffsResponse mLatestTariffResponse;
    /**
     * Mode from the app configuration. Sectors preselects tariffs; StreetSections draws street
     * sections and fetches tariffs differently.
     */
    private Enums.eParkingMapMode mParkingMapMode;

    /**
     * The four static getters hand the shared caches to other screens; each returns null until
     * loadMapCache has run.
     */
    public static SparseArray<List<GeomUtils.GeoPoint>> getGridMapGeopoints() {
        return mGridMapGeopoints;
    }

    public static SparseArray<SparseArray<DBModelStreetSectionsGeometry>> getStreetSectionsGeometry() {
        return mStreetSectionsGeometry;
    }

    public static SparseArray<DBModelStreetSectionsGrid> getStreetSectionsGridList() {
        return mStreetSectionsGridList;
    }

    public static SparseArray<DBModelStreet> getStreetList() {
        return mStreetList;
    }

    /**
     * Loads data from DB
     * @return Whether the map data is available.
     */
    public static boolean loadMapCache() {
        // Hits the database only on the first call. After that it returns true as long as the
        // geometry array is non-null, without checking the other tables again.
        if (mStreetSectionsGeometry == null) {
            Context context = IntegraApp.getContext();
            return buildGridMapGeometry(context);
        } else {
            return true;
        }
    }

    /**
     * Reads all five tables through their DAOs and stores them in the static caches, whatever the
     * outcome of the final check.
     */
    private static boolean buildGridMapGeometry(Context context) {
        com.telvero.utilslib.Log.d(TAG, "Loading map data...");
        // Every DAO gets the same app files directory.
        DatabaseHelper databaseHelper = OpenDatabaseHelper.getHelper(context);
        File filesDirectory = context.getFilesDir();
        mStreetSectionsGeometry = databaseHelper.getStreetSectionsGeometryDAO(filesDirectory).getStreetSectionsGeometry();
        mStreetSectionsGridList = databaseHelper.getStreetSectionsGridDAO(filesDirectory).getStreetSectionsGridList();
        mGridMapGeopoints = databaseHelper.getStreetSectionsGridGeometryDAO(filesDirectory).getGridMapGeopoints();
        mStreetSectionsTariffList = databaseHelper.getStreetSectionsTariffsDAO(filesDirectory).getStreetSectionsTariffList();
        mStreetList = databaseHelper.getStreetsDAO(filesDirectory).getStreets();
        com.telvero.utilslib.Log.d(TAG, "Map data loaded.");
        // True only when the grid polygons, grid list, tariffs and streets are all non-null and
        // non-empty, so one empty table turns the result false.
        return mGridMapGeopoints != null && mGridMapGeopoints.size() > 0 && mStreetSectionsGridList != null && mStreetSectionsGridList.size() > 0 && mGridMapGeopoints != null && mGridMapGeopoints.size() > 0 && mStreetSectionsTariffList != null && mStreetSectionsTariffList.size() > 0 && mStreetList != null && mStreetList.size() > 0;
    }

    /**
     * Removes data from DB
     * @return Whether all map tables were cleared.
     */
    public static boolean clearMapCache() {
        // Uses the application context, so it works without an attached fragment.
        Context context = IntegraApp.getContext();
        return clearGridMapGeometry(context);
    }

    /**
     * Removes map-related data from DB.
     */
    private static boolean clearGridMapGeometry(Context context) {
        // Each clearAll runs as its own statement, so every table is cleared even when an earlier
        // one reports failure. The result is true only if all five succeed.
        DatabaseHelper databaseHelper = OpenDatabaseHelper.getHelper(context);
        File filesDirectory = context.getFilesDir();
        boolean clearedStreetSectionsGeometry = databaseHelper.getStreetSectionsGeometryDAO(filesDirectory).clearAll();
        boolean clearedStreetSectionsGrid = databaseHelper.getStreetSectionsGridDAO(filesDirectory).clearAll();
        boolean clearedStreetSectionsGridGeometry = databaseHelper.getStreetSectionsGridGeometryDAO(filesDirectory).clearAll();
        boolean clearedStreetSectionsTariffs = databaseHelper.getStreetSectionsTariffsDAO(filesDirectory).clearAll();
        boolean clearedStreets = databaseHelper.getStreetsDAO(filesDirectory).clearAll();
        return clearedStreetSectionsGeometry && clearedStreetSectionsGrid && clearedStreetSectionsGridGeometry && clearedStreetSectionsTariffs && clearedStreets;
    }

    /**
     * 17.1 is used when centring on a zone or on the city centre; 18 is used for the device
     * position or a searched location.
     */
    private static final float MAP_ZOOM_DEFAULT_OUT = 17.1f;
    private static final float MAP_ZOOM_DEFAULT_IN = 18f;
    /**
     * The camera zoom must be strictly greater than this for street sections to be drawn. With the
     * zoomed-out default of 17.1, sections still show; at exactly 17 they are cleared.
     */
    public static final float ZOOM_TO_SHOW_STREET_SECTIONS = 17;

    /**
     * ARGB values for the accuracy circle's border, its fill and the accuracy label text, one set
     * per accuracy band; showMapInfo picks among them.
     */
    private static final int COLOR_BORDER_YELLOW = -1431262688;
    private static final int COLOR_BORDER_RED = -1430771929;
    private static final int COLOR_BORDER_GREEN = -1440378820;
    private static final int COLOR_YELLOW = 1442443303;
    private static final int COLOR_RED = 1437611319;
    private static final int COLOR_GREEN = 1429595921;
    private static final int COLOR_TEXT_YELLOW = -397273;
    private static final int COLOR_TEXT_RED = -5229257;
    private static final int COLOR_TEXT_GREEN = -13244655;
    /**
     * Set in onMapReady and nulled in onDestroyView; drawing code checks it for null before use.
     */
    private GoogleMap map;

    private AQuery aq;
    /**
     * Created fresh for each view and placed in ParkingParamsContainer; initMap gives it the
     * physical location.
     */
    private CLocation _parkLocation;
    private LocationSmartManager locationManager;
    /**
     * Centre chosen by initMap. Tariff requests send it, and getCurrentCoordinates reads it after
     * initMap.
     */
    private Location currentLocation;
    private Marker currentGPSMarker = null;
    /**
     * Polygons currently on the map. The lists are recreated by the delayed runnable in setupMap,
     * and cleanZonePolygon and cleanMapsPolygon remove their polygons from the map.
     */
    private ArrayList<Polygon> zonePolygon = null;
    private ArrayList<Polygon> streetPolygon = null;

    /**
     * Allows one wait for a location fix before getCurrentCoordinates falls back to the city
     * centre.
     */
    private int getLocationTries = 0;
    private static final int CONFIGURE_MAP_DELAY_TIME = 1000;
    private float mapZoom = MAP_ZOOM_DEFAULT_IN;
    /**
     * Camera-change count, reset when the view is destroyed.
     */
    public int _NumPosGPSMovedbyUser = 0;
    /**
     * The first camera change shows the accuracy info; every later one hides it.
     */
    private int numUserTapMap = 0;
    /**
     * Consecutive camera changes that ended in the zone that was already selected. When it is
     * above zero, the cached tariff reply is reapplied instead of asking the server again.
     */
    private int numUserTapMapOverSameZone = 0;
    private Circle accuracyCircle = null;
    private boolean isGPSParkingMandatory = false;
    /**
     * Milliseconds; onCreateView replaces zero or negative configured values with 5000.
     */
    private int gpsParkingTimeout;
    // Set when the map was centered without the user choosing a position; confirmation stays disabled until the map is moved.
    private boolean mapMustBeTouched = false;
    /**
     * Last camera zoom and target, restored by initMap when this instance builds a new view.
     * Choosing zone selection resets them so the next map is centred afresh.
     */
    private float latestZoomMap = 0;
    private LatLng latestPositionMap = null;
    /**
     * Grid cell under the last camera target. An unchanged cell skips redrawing; initMap and
     * zooming out reset it to null so the next draw runs.
     */
    private DBModelStreetSectionsGrid mLastAffectedGrid = null;
    /**
     * Allows one tariff request at a time; set before the delayed request and cleared in its
     * callbacks.
     */
    private boolean mQueryTariffRunning = false;
    private static final String TAG_FRAGMENT_MAP = "map";

    /**
     * Routes clicks by view id; every branch casts the activity to FragmentsSwitcher.
     */
    private View.OnClickListener onCLickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            int idButton = v.getId();

            if(idButton == R.id.select_plate_number){
                ((FragmentsSwitcher) getActivity()).switchFragment(new UserParkSelectPlateFragment(UserParkSelectPlateFragment.eSelectPlateMode.Park));
            }else if(idButton == R.id.select_zone){
                // Zone selection needs a plate. It forgets the camera state so the map recentres
                // on the zone picked there.
                if (!TextUtils.isEmpty(ParkingParamsContainer.get().getPlateNumber())) {
                    latestZoomMap = 0;
                    latestPositionMap = null;
                    ((FragmentsSwitcher) getActivity()).switchFragment(UserParkLocationFragment.getFragment());
                }
            }
            else if(idButton == R.id.select_tariff){
                goToTariffSelection();
            }else if (idButton == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            }else if(idButton == R.id.btn_menu){
                ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");
            }else if (idButton == R.id.btn_confirm) {
                // The checks for a plate and a tariff happen inside the call.
                callQueryParkingOperationWithTimeSteps();
            }
        }
    };

    /**
     * Parses the section's tariff ids, for example ["3","7"] becomes [3,7]; a non-numeric id
     * throws NumberFormatException. Without section tariffs, it opens the full selection only when
     * a zone is set; otherwise the click does nothing.
     */
    private void goToTariffSelection() {
        /* Restrict the selection to the tariffs of the current street section when known. */
        if (mDBModelStreetSectionsTariffs != null && mDBModelStreetSectionsTariffs.tariffList != null) {
            ArrayList<Integer> availableTariffs = new ArrayList<>();
            for (String tariff : mDBModelStreetSectionsTariffs.tariffList) {
                availableTariffs.add(Integer.parseInt(tariff));
            }
            Fragment tariffSelectionFragment = UserParkTariffSelectionFragment.getFragment(availableTariffs);
            ((FragmentsSwitcher) getActivity()).switchFragment(tariffSelectionFragment);
        } else if (ParkingParamsContainer.get().getZone() != null) {
            ((FragmentsSwitcher) getActivity()).switchFragment(new UserParkTariffSelectionFragment());
        }
    }

    /**
     * Linear search of the city tariffs; a tariff counts as selectable only when sel is "1", and
     * an unknown id gives false.
     */
    private boolean isSelectableTariff(int id) {
        List<QueryParkingTariffsResponse.Tariff> tariffs = CityDataSaver.getInstance().getCityData().getCityTariffs();
        for (QueryParkingTariffsResponse.Tariff tariff : tariffs) {
            if (tariff.getId() == id) {
                return tariff.sel.equals("1");
            }
        }
        return false;
    }

    /**
     * Takes the last two characters of the zone description and trims them, for example "Zona B"
     * gives " B" and then "B". The description must be at least two characters long, and there is
     * no zone letter without a zone.
     */
    private String getZoneLetter() {
        String zoneLetter = "";
        QueryCityResponse.Zone zone = ParkingParamsContainer.get().getZone();
        if (zone != null) {
            String zoneDescription = zone.getZoneDescription();
            zoneLetter = zoneDescription.substring(zoneDescription.length() - 2).trim();
        }
        return zoneLetter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        SupportMapFragment mapFragment = null;
        // Reuse path: the kept view is removed from its previous parent so it can be attached
        // again, and the map is treated as already set up.
        if(fragmentView != null){
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
            setupMapRequired = false;
        }
        try{
            // If inflation throws, fragmentView keeps the view from the earlier instance, and the
            // existing map fragment is looked up and handed to addMapFragment.
            fragmentView = inflater.inflate(R.layout.fr_user_park, null);
        }catch (InflateException e){
            mapFragment = getMapFragment();
            addMapFragment(mapFragment);
        }

        aq = new AQuery(fragmentView);
        locationManager = LocationSmartManager.getInstance();

        mParkingMapMode = AppConfigurationManager.getInstance().getConfiguration().parkingMapMode;

        // A fresh location object for this view, shared through the container before the map fills
        // it in.
        _parkLocation = new CLocation();
        ParkingParamsContainer.get().setLocation(_parkLocation);

        aq.id(R.id.select_plate_number).clicked(onCLickListener);
        aq.id(R.id.select_zone).clicked(onCLickListener);
        aq.id(R.id.select_tariff).clicked(onCLickListener);
        aq.id(R.id.btn_back).clicked(onCLickListener);
        aq.id(R.id.btn_menu).clicked(onCLickListener);
        // The confirm button stays hidden until a zone is detected with showConfirmButton set.
        aq.id(R.id.btn_confirm).clicked(onCLickListener).gone();

        AppConfigurationManager.AppConfiguration config = AppConfigurationManager.getInstance().getConfiguration();
        isGPSParkingMandatory = config.isGPSParkingMandatory;
        gpsParkingTimeout = config.GPSParkingTimeout;
        // Example: a configured timeout of 0 becomes 5000 ms.
        if(gpsParkingTimeout<=0){
            gpsParkingTimeout=5*1000;
        }
        // When GPS parking is mandatory the zone must come from the map, so the manual selector is
        // disabled and no saved zone is restored.
        aq.id(R.id.select_zone).enabled(!isGPSParkingMandatory);
        initPlateNumberValue();
        int zoneId = -1;
        if (!isGPSParkingMandatory) {
            if(savedInstanceState != null) {
                // -1 is the default when the key is absent and means no zone to restore.
                zoneId = savedInstanceState.getInt(EXTRA_PARKING_ZONE_ID, -1);
            }

            if (zoneId != -1) {
                QueryCityResponse cityData = CityDataSaver.getInstance().getCityData();
                ParkingParamsContainer.get().setZone(cityData.getZoneOrSubzoneById(zoneId));
            }
            // Sectors mode preselects a tariff for the restored or existing zone.
            if (mParkingMapMode == Enums.eParkingMapMode.Sectors) {
                initTariffValue();
            }
        }

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingScreen.getName());

        //Configure map delayed time to reduce map overload and screen flickering
        setupMap();

        return fragmentView;
    }

    @Override
    public void onResume() {
        // On return from another screen, reapplies the tariff for the selected zone: the stored
        // one, or else the first selectable tariff for that zone.
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingParamsContainerFragment.getName());

        QueryCityResponse.Zone selectedZone = ParkingParamsContainer.get().getZone();

        if (selectedZone != null) {
            QueryParkingTariffsResponse.Tariff tariff = ParkingParamsContainer.get().getTariff();

            if (tariff == null) {
                tariff = findAppropriateTariff(selectedZone.getId());
            }
            // The label changes only when the tariff lists this zone in zones.sz. A non-selectable
            // tariff shows the prompt instead, and setTariff then leaves the stored tariff
            // unchanged.
            if (tariff != null && tariff.zones.sz.contains(selectedZone.getId())) {
                if(isSelectableTariff(tariff.id)){
                    setTariff(tariff, ParkingParamsContainer.get().getPlateNumber());
                }else{
                    setTariff(null, ParkingParamsContainer.get().getPlateNumber());
                }
            }
        }
    }


    @Override
    public void onDestroyView() {
        // Removes map objects and resets the counters so a recreated view starts clean. Any
        // exception is logged, and map is nulled regardless so later callbacks see no map.
        super.onDestroyView();
        try {

            hideMapInfo();
            if (currentGPSMarker != null) {
                currentGPSMarker.remove();
                currentGPSMarker = null;
            }
            cleanZonePolygon();
            cleanMapsPolygon();
            _NumPosGPSMovedbyUser = 0;
            numUserTapMap = 0;
            numUserTapMapOverSameZone = 0;

            if (map != null) {
                // Removing the camera listener stops callbacks into a view that no longer exists.
                map.setOnCameraChangeListener(null);
            }

            removeMapFragment(getMapFragment());

        } catch (Exception e) {
            com.telvero.utilslib.Log.e(TAG, Log.getStackTraceString(e));
        }
        map = null;
    }

    /*
    Goto error cross extension fragment
     */
    private void gotoErrorCrossExtension(){
        ((FragmentsSwitcher) getActivity()).switchFragment(new CrossExtensionErrorFragment());
    }

    /**
     * The zone must already be set, because it is dereferenced for the request. Without a plate or
     * a tariff a toast asks for it instead.
     */
    private void callQueryParkingOperationWithTimeSteps() {
        // Reads the shared container, so the values are those set by this and the other parking
        // screens.
        final ParkingParamsContainer parkingParams = ParkingParamsContainer.get();
        if (TextUtils.isEmpty(parkingParams.getPlateNumber())) {
            Toast.showToast(R.string.upsps_title);
        } else if (parkingParams.getTariff() == null) {
            Toast.showToast(R.string.park_select_tariff);
        } else {
            final ProgressWindowDialog progressDialog = ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
            // Sends the plate, the zone id as a string, the street section (null outside
            // street-section mode) and the tariff id.
            new IntegraApiClient(getActivity()).queryParkingOperationWithTimeSteps(parkingParams.getPlateNumber(), String.valueOf(parkingParams.getZone().getId()), parkingParams.getStreetSection(), parkingParams.getTariff().getId().toString(),
                    new IntegraApiClient.ApiCallback<QueryParkingOperationWithTimeStepsResponse>() {
                        @Override
                        public void callback(QueryParkingOperationWithTimeStepsResponse responseParkingOperationWithTimeSteps) {
                            // A reply arriving after the fragment has detached only closes the
                            // dialog.
                            if (getActivity() == null) {
                                aq.dismiss(progressDialog);
                                return;
                            }
                            switch (responseParkingOperationWithTimeSteps.result) {
                                case ResultCode.OK:
                                    // Kept in a static field for the screens that follow.
                                    QueryParkingOperationWithTimeStepsResponse.savedResponse = responseParkingOperationWithTimeSteps;
                                    String tariffDescription = "";
                                    // When isForcedisp is true nothing navigates; the dialog is
                                    // only closed.
                                    if(!responseParkingOperationWithTimeSteps.isForcedisp()){
                                        List<QueryParkingTariffsResponse.Tariff> tariffs = CityDataSaver.getInstance().getCityData().getCityTariffs();
                                        // The description is reset on each pass, so it ends as the
                                        // matched tariff's description, or "" when no city tariff
                                        // has the reply's tariffType.
                                        for (QueryParkingTariffsResponse.Tariff tariff : tariffs) {
                                            tariffDescription = "";
                                            if (tariff.getId() == responseParkingOperationWithTimeSteps.tariffType) {
                                                tariffDescription = tariff.getTariffDescription();
                                                break;
                                            }
                                        }
                                        // The argument bundle is built with
                                        // UserParkTimeFragment.fillArgs and given to the
                                        // additional-tariff screen.
                                        Bundle args = UserParkTimeFragment.fillArgs(parkingParams.getPlateNumber(), String.valueOf(parkingParams.getZone().getId()), parkingParams.getStreetSection(), String.valueOf(responseParkingOperationWithTimeSteps.tariffType), tariffDescription);
                                        Fragment parkTimeFragment = new UserParkAdditionalTariffSelectionFragment();
                                        parkTimeFragment.setArguments(args);
                                        ((FragmentsSwitcher) getActivity()).switchFragment(parkTimeFragment, false);
                                    }
                                    break;
                                // This result code opens the cross-extension error screen instead
                                // of a toast.
                                case ResultCode.ERROR_CROSS_SOURCE_EXTENSION_NOT_POSIBLE:
                                    gotoErrorCrossExtension();
                                    break;
                                default:
                                    // Other codes are turned into a message resource by UiUtils.
                                    Toast.showToast(UiUtils.getErrorMessageId(responseParkingOperationWithTimeSteps.result));
                                    break;
                            }
                            aq.dismiss(progressDialog);
                        }

                        @Override
                        public void error() {
                            // A transport failure shows a generic server error and closes the
                            // dialog.
                            Toast.showToast(R.string.error_server);
                            aq.dismiss(progressDialog);
                        }
                    }
            );
        }
    }

    /**
     * Picks the plate in this order: the container's plate; else the user's last used plate; else
     * the most used plate; else the first saved plate. The saved plates are consulted only when
     * user preferences exist. Example: saved ["A","B"], last "", most "C" gives "C". The result,
     * even "", is stored through setPlateNumber.
     */
    public void initPlateNumberValue() {
        String plate = "";
        if (!TextUtils.isEmpty(ParkingParamsContainer.get().getPlateNumber())) {
            plate = ParkingParamsContainer.get().getPlateNumber();
        } else {
            UserInfo.UserData userData = UserModel.single().getUserInfo().getUserData();
            if (userData != null) {
                UserInfo.UserData.UserPreferences userPreferences = userData.userPreferences;

                if (userPreferences != null) {
                    ArrayList<String> plateNumbers = PlateNumbersManager.getInstance(getActivity()).getSavedPlateNumbers();
                    if (plateNumbers.size() > 0) {
                        plate = plateNumbers.get(0); //By Default
                    }
                    if (!TextUtils.isEmpty(userPreferences.lastUsedPlate)) {
                        plate = userPreferences.lastUsedPlate;
                    } else if (!TextUtils.isEmpty(userPreferences.mostUsedPlate)) {
                        plate = userPreferences.mostUsedPlate;
                    }
                }
            }
        }
        setPlateNumber(plate);
    }

    /**
     * Keeps the stored tariff if there is one, else picks the first selectable tariff for the
     * selected zone. It ends in setTariff, which shows the prompt when either the tariff or the
     * plate is missing.
     */
    private void initTariffValue() {
        QueryParkingTariffsResponse.Tariff tariff = null;
        if (ParkingParamsContainer.get().getTariff() != null) {
            tariff = ParkingParamsContainer.get().getTariff();
        } else {
            QueryCityResponse.Zone zone = ParkingParamsContainer.get().getZone();
            if (zone != null) {
                tariff = findAppropriateTariff(zone.getId());
            }
        }
        setTariff(tariff, ParkingParamsContainer.get().getPlateNumber());
    }

    /**
     * Returns the first city tariff in list order whose zones.sz contains the zone and whose sel
     * is not "0". This is looser than isSelectableTariff, which requires "1". Null when there are
     * no tariffs or none match.
     */
    private QueryParkingTariffsResponse.Tariff findAppropriateTariff(int zoneId) {
        QueryParkingTariffsResponse.Tariff appropriateTariff = null;
        if (CityDataSaver.getInstance().getCityData().getCityTariffs() != null) {
            for (QueryParkingTariffsResponse.Tariff tariff : CityDataSaver.getInstance().getCityData().getCityTariffs()) {
                if (tariff.zones.sz.contains(zoneId) && !tariff.sel.equals("0")) {
                    appropriateTariff = tariff;
                    break;
                }
            }
        }
        return appropriateTariff;
    }

    /**
     * Always stores the plate, even when it is empty; an empty plate shows the red prompt on the
     * label.
     */
    private void setPlateNumber(String plate) {
        ParkingParamsContainer.get().setPlateNumber(plate);
        aq.id(R.id.plate_value);
        TextView plateValue = aq.getTextView();
        if (TextUtils.isEmpty(plate) && plateValue != null) {
            plateValue.setText(R.string.park_select_plate);
            plateValue.setTextColor(getResources().getColor(R.color.ticket_red));
        } else if (plateValue != null) {
            plateValue.setText(plate);
            plateValue.setTextColor(getResources().getColor(R.color.text_white));
        }
    }

    /**
     * A null zone is stored, but the label keeps its previous text; the label is made visible
     * either way.
     */
    private void setZone(QueryCityResponse.Zone zone) {
        ParkingParamsContainer.get().setZone(zone);
        if (zone != null) {
            aq.id(R.id.zone_value).text(zone.getZoneDescription()).getView().setSelected(true);
            aq.id(R.id.zone_value).getTextView().setTextColor(getResources().getColor(R.color.text_white));
        }

        // In Sectors mode, a zone change with no tariff chosen triggers tariff preselection.
        if (ParkingParamsContainer.get().getTariff() == null) {
            if (mParkingMapMode == Enums.eParkingMapMode.Sectors) {
                initTariffValue();
            }
        }

        aq.id(R.id.zone_value).visible();
    }

    /**
     * The null branch only changes the label and leaves the container's tariff as it was. A tariff
     * is stored only together with a plate.
     */
    private void setTariff(QueryParkingTariffsResponse.Tariff tariff, String plate) {
        if (TextUtils.isEmpty(plate) || tariff == null) {
            aq.id(R.id.tariff_value).text(getString(R.string.park_select_tariff));
            aq.id(R.id.tariff_value).getTextView().setTextColor(getResources().getColor(R.color.ticket_red));
            aq.id(R.id.tariff_value).visible();
        } else {
            ParkingParamsContainer.get().setTariff(tariff);
            // The name stays blank until detectZone has produced a zone id, even though the tariff
            // is stored.
            String name = currentZoneId != null ? tariff.desc : "";
            aq.id(R.id.tariff_value).getTextView().setTextColor(getResources().getColor(R.color.text_white));
            aq.id(R.id.tariff_value).text(name).getView().setSelected(true);
            aq.id(R.id.tariff_value).visible();
        }
    }

    /**
     * Hides the map and labels behind a loading animation. The drawable must be an
     * AnimationDrawable because of the cast.
     */
    private void setupMap() {
        aq.id(R.id.label_acurracy_map).gone();
        aq.id(R.id.label_time_map).gone();
        aq.id(R.id.mapview).invisible();
        aq.id(R.id.m_marker).invisible();
        aq.id(R.id.progress_loading_map).visible();
        aq.id(R.id.plate_value).invisible();
        aq.id(R.id.zone_value).invisible();
        aq.id(R.id.tariff_value).invisible();

        AnimationDrawable frameAnimation = (AnimationDrawable) aq.id(R.id.progress_loading_map).getImageView().getDrawable();
        frameAnimation.start();

        // Runs one second later. It starts new polygon lists and requests the map only if none is
        // held yet; without a map fragment nothing further happens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                zonePolygon = new ArrayList<>();
                streetPolygon = new ArrayList<>();

                if (map == null) {
                    SupportMapFragment fragment = getMapFragment();
                    if(fragment != null){
                        fragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                // Starts directly with a known fix; otherwise
                                // getCurrentCoordinates waits for one or falls back to the city
                                // centre.
                                map = googleMap;
                                if (map != null) {
                                    Location curr = locationManager.getLocation();
                                    if (curr != null) {
                                        initMap(curr);
                                    }else{
                                        isLocationEnabled();
                                    }
                                }
                                // The zone and tariff labels stay hidden here until detection or
                                // setTariff shows them.
                                aq.id(R.id.mapview).visible();

                                aq.id(R.id.m_marker).visible();
                                aq.id(R.id.plate_value).visible();
                                aq.id(R.id.progress_loading_map).gone();
                            }
                        });
                    }
                }
            }
        }, CONFIGURE_MAP_DELAY_TIME);
    }

    /**
     * Chooses the centre in this order: a location from the search screen (used once, zoom 18);
     * else the last camera position with its zoom; else the selected zone's vertex mean at 17.1;
     * else the device fix at 18. The first three mark the map as needing a touch before
     * confirming.
     */
    private void initMap(Location curr) {

        LatLng currentLatLng;
        ParkingParamsContainer parkingContainer = ParkingParamsContainer.get();
        QueryCityResponse.Zone zone = parkingContainer.getZone();
        LatLng locationFromSearch = parkingContainer.getSelectedStretSectionLatLng();
        // Forgetting the grid makes the next camera change redraw the street sections.
        mLastAffectedGrid = null;

        if (locationFromSearch != null) {
            latestPositionMap = locationFromSearch;
            // The search location is consumed so it only takes effect once.
            parkingContainer.setSelectedStretSectionLatLng(null);
            latestZoomMap = MAP_ZOOM_DEFAULT_IN;
        }

        if (latestPositionMap != null) {
            mapZoom = latestZoomMap;
            currentLocation = new Location("GPS");
            currentLocation.setLatitude(latestPositionMap.latitude);
            currentLocation.setLongitude(latestPositionMap.longitude);
            mapMustBeTouched = true;
        } else {
            if (zone != null) {
                QueryCityResponse cityData = CityDataSaver.getInstance().getCityData();
                currentLocation = calculateGeoZoneCenter(cityData.zoneGIS.zones, zone);
                mapZoom = MAP_ZOOM_DEFAULT_OUT;
                mapMustBeTouched = true;

            } else {
                currentLocation = curr;
                mapZoom = MAP_ZOOM_DEFAULT_IN;
            }
        }


        if (currentLocation != null) {
            _parkLocation.setPhyLocation(currentLocation);
            double latitude = currentLocation.getLatitude();
            double longitude = currentLocation.getLongitude();
            currentLatLng = new LatLng(latitude, longitude);
            // The point is set before configuring the map and loading city data, so detectZone
            // tests the new centre.
            setCurrentPoint(currentLatLng);
            configureCurrentMap(currentLatLng);
            loadCityData();


        }
    }

    private void loadCityData() {
        QueryCityResponse response = CityDataSaver.getInstance().getCityData();

        // Needs an OK result with zone polygons; otherwise a network-error toast is posted to the
        // UI thread, and responseZones keeps its previous value.
        if (response.result == ResultCode.OK && response.zoneGIS.zones != null) {
            responseZones = response;
            drawZonePolygonsOnMap(responseZones.zoneGIS.zones);
            currentZoneId = detectZone(responseZones.zoneGIS.zones);
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        android.widget.Toast.makeText(getActivity(), R.string.upzz_toast_network_error, android.widget.Toast.LENGTH_LONG).show();

                    }
                });
            }
        }
    }

    /**
     * Takes the first zone polygon containing currentPoint whose id the tariff data knows. A
     * top-level zone with subzones yields the subzone containing the point, if any. Otherwise it
     * yields the zone itself, or the matching subzone entry when the id is not a top-level zone. No
     * match clears zone and tariff and shows the outside-zone message without a confirm button.
     */
    private Integer detectZone(List<QueryCityResponse.ZoneGis.Zone> zones) {
        Integer selectedZone = null;
        if (currentPoint != null) {
            outerloop:
            for (QueryCityResponse.ZoneGis.Zone zone : zones) {
                // Zones are tested in list order, so where polygons overlap the first one wins.
                if (zone.points != null && GeomUtils.isPointInPolygon(zone.points, currentPoint)) {
                    QueryCityResponse.Zone userZone = responseZones.zoneTar.getZoneById(zone.id);
                    if (userZone != null) {
                        List<QueryCityResponse.Zone> subzones = userZone.getSubzones();
                        if (subzones != null) {
                            for (QueryCityResponse.Zone subzone : subzones) {
                                QueryCityResponse.ZoneGis.Zone gisZone = responseZones.zoneGIS.getZoneById(subzone.getId());
                                if (gisZone != null && gisZone.points != null && GeomUtils.isPointInPolygon(gisZone.points, currentPoint)) {
                                    selectedZone = subzone.getId();
                                    // The confirm button shows only when the map need not be
                                    // touched first.
                                    showDetectZoneResult(subzone.getZoneDescription(), !mapMustBeTouched);
                                    setZone(subzone);
                                    break outerloop;
                                }
                            }
                        }
                    } else {
                        // A GIS id that is not a top-level zone is looked up as a subzone.
                        userZone = responseZones.zoneTar.getSubZoneById(zone.id);
                    }
                    // A polygon whose id is neither a zone nor a subzone of the tariff data is skipped.
                    if (userZone == null) {
                        continue;
                    }

                    selectedZone = zone.id;
                    showDetectZoneResult(userZone.getZoneDescription(), !mapMustBeTouched);
                    setZone(userZone);
                    break;
                }
            }
        }
        // No match clears the zone and tariff, and the label shows the outside-zone message.
        if(selectedZone == null) {
            setZone(null);
            setTariff(null, ParkingParamsContainer.get().getPlateNumber());
            showDetectZoneResult(getString(R.string.upm_message2), false);
        }
        return selectedZone;
    }

    /**
     * Delegates to getCurrentCoordinates, which either uses a fix, waits for one once, or falls
     * back to the city centre.
     */
    private void isLocationEnabled() {
        getCurrentCoordinates();
    }

    /**
     * Commits a removal through the activity's fragment manager; failures are swallowed.
     */
    private void removeMapFragment(SupportMapFragment ft) {
        if (ft != null && getActivity() != null) {
            try {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(ft);
                transaction.commit();
            } catch (Exception e) {
                // no support activity attached
            }
        }
    }

    /**
     * Acts only when the map fragment exists, an activity is attached and this fragment is not
     * added.
     */
    private void addMapFragment(SupportMapFragment ft) {
        if (ft != null && getActivity() != null && !isAdded()) {
            try {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(ft, TAG_FRAGMENT_MAP);
                transaction.commit();
            } catch (Exception e) {
                // no support activity attached
            }
        }
    }

    /**
     * Finds the map by layout id in the child fragment manager; returns null when this fragment is
     * not added.
     */
    private SupportMapFragment getMapFragment() {
        if (isAdded()) {
            return (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapview);
        }
        return null;
    }

    /**
     * Without a map it restarts setupMap to obtain one. setMyLocationEnabled needs location
     * permission, or the Maps library throws.
     */
    private void configureCurrentMap(LatLng currentLatLng) {
        if (map == null) {
            setupMap();
        } else {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(currentLatLng)
                    .zoom(mapZoom)
                    .bearing(0)
                    .tilt(25)
                    .build();

            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (map != null) {

                            // Order matters. `zone` is the selection from before this move, while
                            // checkLatLngInZone updates currentZoneId for the new target, so equal
                            // ids mean the camera stayed in the same zone. The same-zone counter
                            // is updated last, so on the first move into a zone
                            // loadZoneTarifFromServer sees 0 and only updates the label; on the
                            // next move inside it, it sees 1 and reapplies the cached tariffs.
                            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                                @Override
                                public void onCameraChange(CameraPosition cameraPosition) {
                                    _NumPosGPSMovedbyUser++;
                                    latestZoomMap = cameraPosition.zoom;
                                    latestPositionMap = cameraPosition.target;
                                    ParkingParamsContainer parkingContainer = ParkingParamsContainer.get();
                                    QueryCityResponse.Zone zone = parkingContainer.getZone();

                                    checkLatLngInZone(cameraPosition.target);

                                    // Outside street-section mode, every camera change asks for
                                    // zone tariffs; the request may be skipped or reused inside
                                    // that method.
                                    if(mParkingMapMode != Enums.eParkingMapMode.StreetSections){
                                        loadZoneTarifFromServer(zone, parkingContainer.getPlateNumber());
                                    }

                                    // desbloqueo primera obligación de acceder al mapa
                                    if (_NumPosGPSMovedbyUser > 0 && parkingContainer.getTariff() != null)
                                        mapMustBeTouched = false;
                                    if (numUserTapMap > 0) {
                                        hideMapInfo();
                                    } else {
                                        showMapInfo(locationManager.getLocation());
                                        numUserTapMap++;
                                    }


                                    if (mParkingMapMode == Enums.eParkingMapMode.StreetSections) {
                                        // Above the threshold, a target outside every known
                                        // section falls back to zone tariffs: the cached reply
                                        // when the camera stayed in the zone, otherwise a server
                                        // request.
                                        if (cameraPosition.zoom > ZOOM_TO_SHOW_STREET_SECTIONS) {
                                            if (!drawStreetPolygonsOnMap(cameraPosition.target)) {
                                                if (zone != null && currentZoneId != null && zone.getId() == currentZoneId && numUserTapMapOverSameZone > 0) {
                                                    manageTariff(mLatestTariffResponse, zone, true);
                                                } else {
                                                    loadZoneTarifFromServer(zone, parkingContainer.getPlateNumber());
                                                }
                                            }
                                        } else {
                                            // Zoomed out: sections are removed, the street section
                                            // is cleared and confirm is disabled, then zone
                                            // tariffs are loaded.
                                            mLastAffectedGrid = null;
                                            cleanMapsPolygon();
                                            disableContinueForUnknownStreetSection();
                                            loadZoneTarifFromServer(zone, parkingContainer.getPlateNumber());
                                        }
                                    }

                                    if (zone != null && currentZoneId != null && zone.getId() == currentZoneId) {
                                        numUserTapMapOverSameZone++;
                                    } else {
                                        numUserTapMapOverSameZone = 0;
                                    }
                                }
                            });

                            //Mueve el mapa a la última posición conocida.
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                        }
                    }
                });
            }
        }
    }

    private void setCurrentPoint(LatLng point) {
        currentPoint = point;
    }

    /**
     * Needs responseZones from a successful loadCityData. A null zone list leaves currentZoneId
     * unchanged.
     */
    private void checkLatLngInZone(LatLng point) {
        setCurrentPoint(point);
        List<QueryCityResponse.ZoneGis.Zone> zones = responseZones.zoneGIS.zones;
        if (zones != null) {
            currentZoneId = detectZone(zones);
        }
    }

    /**
     * Returns early when there is no plate or a request is already running, and does nothing when
     * either the zone or currentZoneId is null.
     */
    private void loadZoneTarifFromServer(final QueryCityResponse.Zone zone, final String plate) {

        if (TextUtils.isEmpty(plate))
            return;


        if (mQueryTariffRunning) {
            return;
        }
        if (zone != null && currentZoneId != null) {
            boolean inZone = zone.getId() == currentZoneId;

            if (inZone) {

                // When the camera stays in the zone, the cached reply is reused in the other
                // modes, even if it is null (manageTariff then does nothing). In street-section
                // mode it is reused only when it was fetched for this zone id.
                if (mParkingMapMode != Enums.eParkingMapMode.StreetSections || (mLatestTariffResponse != null && mLatestTariffResponse.zoneId == currentZoneId)) {
                    if (numUserTapMapOverSameZone > 0)
                        manageTariff(mLatestTariffResponse, ParkingParamsContainer.get().getZone(), true);
                    else
                        showDetectStreetSectionResult(ParkingParamsContainer.get().getZone().getZoneDescription(), !mapMustBeTouched);

                    return;
                }
            }
            // The flag is set before the one-second delay, so camera changes during the delay
            // return early.
            mQueryTariffRunning = true;
            final ProgressWindowDialog progressDialog = ProgressWindowDialog.show(getString(R.string.pt_summary_query), getActivity());
            final Activity activity = getActivity();
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    // The map may have left every zone during the delay; nothing is asked then.
                    if (currentZoneId == null) {
                        aq.dismiss(progressDialog);
                        mQueryTariffRunning = false;
                    } else if (activity != null) {
                        IntegraApiClient apiClient = new IntegraApiClient(activity);

                        // currentZoneId is read when the delayed request runs, so a move during
                        // the delay queries the newer zone. The location sent is the centre set by
                        // initMap, not the camera target.
                        apiClient.queryParkingTariffs(plate, currentZoneId, currentLocation, new IntegraApiClient.ApiCallback<QueryParkingTariffsResponse>() {
                            @Override
                            public void callback(QueryParkingTariffsResponse response) {
                                aq.dismiss(progressDialog);
                                if (getActivity() == null) return;
                                // A reply that arrives once the map has left every zone is for
                                // none of them, so it is dropped.
                                if (response.resultCode == ResultCode.OK && currentZoneId != null) {
                                    // The zone stamp lets later calls decide whether this reply
                                    // still matches.
                                    mLatestTariffResponse = response;
                                    //Add current zone ID to know when TariffRequest Succeed
                                    mLatestTariffResponse.zoneId = currentZoneId;
                                    manageTariff(response, ParkingParamsContainer.get().getZone(), false);

                                } else if (response.resultCode != ResultCode.OK) {
                                    // A failed query clears the stored tariff and requires the map
                                    // to be touched again before confirming.
                                    mapMustBeTouched = true;
                                    ParkingParamsContainer.get().setTariff(null);
                                    Toast.showToast(UiUtils.getErrorMessageId(response.resultCode));
                                }

                                mQueryTariffRunning = false;

                            }

                            @Override
                            public void error() {
                                aq.dismiss(progressDialog);
                                Toast.showToast(R.string.error_server);
                                mQueryTariffRunning = false;
                            }
                        });
                    }

                }
            }, 1000);

        }
    }

    /**
     * Ignores a null reply or tariff list. Exactly one selectable tariff is applied and mZone's
     * description shown, so mZone must be non-null then; otherwise the tariff label shows the
     * selection prompt.
     */
    private void manageTariff(QueryParkingTariffsResponse response, QueryCityResponse.Zone mZone, boolean forceUpdate) {
        if (response != null && response.tariffs != null && response.tariffs.tariffsList != null) {

            QueryParkingTariffsResponse.Tariff userTariff = null;

            //solo una tarifa seleccionable la asignamos, sino hay varias tarifas usuario tendra qeu seleccionar
            userTariff = onlyOneTariffSelectable(response.tariffs.tariffsList);

            if (userTariff != null) {
                setTariff(userTariff, ParkingParamsContainer.get().getPlateNumber());
                showDetectZoneResult(mZone.getZoneDescription(), !mapMustBeTouched);

            } else { //en caso de no existir tarrifa para asignar forzamos el display del control en la zona o subzona correspondiente.
                if (forceUpdate)
                    setTariff(null, null);
                else
                    setTariff(null, null);
            }
        }
    }


    /**
     * Counts tariffs with sel "1" and returns one only when it is the only such tariff. Examples:
     * ["0","1"] returns the second; ["1","0","1"] returns null; an empty list returns null.
     */
    private QueryParkingTariffsResponse.Tariff onlyOneTariffSelectable(List<QueryParkingTariffsResponse.Tariff> tarr) {
        QueryParkingTariffsResponse.Tariff result = null;
        if (tarr != null) {
            int nTarr = 0;
            for (QueryParkingTariffsResponse.Tariff tar : tarr) {
                if (tar.sel.equals("1")) {
                    result = tar;
                    nTarr++;
                }
            }
            if (nTarr > 1)
                result = null;
        }
        return result;
    }


    /**
     * Runs on the UI thread. Without a plate the zone label is hidden; with a plate, true shows
     * the message, hides the warning and shows confirm; false ignores the message and shows the
     * red prompt, the warning and no confirm.
     */
    private void showDetectZoneResult(final String message, final boolean showConfirmButton) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String plateNumber = ParkingParamsContainer.get().getPlateNumber();
                    if (!TextUtils.isEmpty(plateNumber)) {
                        aq.id(R.id.btn_confirm).enabled(showConfirmButton);
                        if (showConfirmButton) {
                            aq.id(R.id.zone_value).text(message);
                            aq.id(R.id.zone_value).getTextView().setTextColor(getResources().getColor(R.color.text_white));
                            aq.id(R.id.tv_parking_map_warning).gone();
                            aq.id(R.id.btn_confirm).visible();
                        } else {
                            aq.id(R.id.zone_value).text(R.string.park_select_zone);
                            aq.id(R.id.zone_value).getTextView().setTextColor(getResources().getColor(R.color.ticket_red));
                            aq.id(R.id.tv_parking_map_warning).visible();
                            aq.id(R.id.btn_confirm).gone();
                        }
                        aq.id(R.id.zone_value).visible();
                    } else {
                        aq.id(R.id.zone_value).invisible();
                    }
                }
            });
        }
    }

    /**
     * Like showDetectZoneResult, except that the false branch keeps a non-empty message in white
     * and falls back to the red prompt only for an empty message.
     */
    private void showDetectStreetSectionResult(final String message, final boolean showConfirmButton) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String plateNumber = ParkingParamsContainer.get().getPlateNumber();
                    if (!TextUtils.isEmpty(plateNumber)) {

                        aq.id(R.id.btn_confirm).enabled(showConfirmButton);
                        if (showConfirmButton) {
                            aq.id(R.id.zone_value).text(message);
                            aq.id(R.id.zone_value).getTextView().setTextColor(getResources().getColor(R.color.text_white));
                            aq.id(R.id.tv_parking_map_warning).gone();
                            aq.id(R.id.btn_confirm).visible();
                        } else {
                            if (TextUtils.isEmpty(message)) {
                                aq.id(R.id.zone_value).text(R.string.park_select_zone);
                                aq.id(R.id.zone_value).getTextView().setTextColor(getResources().getColor(R.color.ticket_red));
                            } else {
                                aq.id(R.id.zone_value).text(message);
                                aq.id(R.id.zone_value).getTextView().setTextColor(getResources().getColor(R.color.text_white));
                            }
                            aq.id(R.id.tv_parking_map_warning).visible();
                            aq.id(R.id.btn_confirm).gone();
                        }
                        aq.id(R.id.zone_value).visible();
                    } else {
                        aq.id(R.id.zone_value).invisible();
                    }
                }
            });
        }
    }

    /**
     * Finds the first grid cell whose outline contains the point, then adds every cell in the 3×3
     * block of x and y around it. Example: a main cell at x=4, y=7 adds cells with x 3..5 and y
     * 6..8. Each of the nine cells is a full scan of the grid list.
     */
    private List<DBModelStreetSectionsGrid> affectedGridSections(LatLng point) {
        List<DBModelStreetSectionsGrid> affectedGrids = new ArrayList<>();
        ParkingParamsContainer parkingParams = ParkingParamsContainer.get();

        DBModelStreetSectionsGrid mainGridSection = null;
        if (mGridMapGeopoints != null) {
            for (int i = 0; i < mGridMapGeopoints.size(); i++) {
                int key = mGridMapGeopoints.keyAt(i);
                List<GeomUtils.GeoPoint> geoPointList = mGridMapGeopoints.get(key);
                if (GeomUtils.isPointInGeoPolygon(geoPointList, point)) {
                    if (mStreetSectionsGridList != null) {
                        mainGridSection = mStreetSectionsGridList.get(key, null);
                        if (mainGridSection != null) {
                            affectedGrids.add(mainGridSection);
                        }
                        break;
                    }
                }
            }
            // Same grid as last time: nothing to redraw.
            if (mLastAffectedGrid == null || mainGridSection == null || mLastAffectedGrid.gridId != mainGridSection.gridId) {
                // Returns null for the same cell as last time, telling the caller to keep its
                // polygons. A point in no cell stores null and returns an empty list.
                mLastAffectedGrid = mainGridSection;
            } else {
                return null;
            }
            if (mainGridSection != null && mStreetSectionsGridList != null) {
                for (int i = mainGridSection.x - 1; i <= mainGridSection.x + 1; i++) {
                    for (int j = mainGridSection.y - 1; j <= mainGridSection.y + 1; j++) {
                        for (int gridIdSurroundedIdx = 0; gridIdSurroundedIdx < mStreetSectionsGridList.size(); gridIdSurroundedIdx++) {
                            DBModelStreetSectionsGrid element = mStreetSectionsGridList.get(mStreetSectionsGridList.keyAt(gridIdSurroundedIdx), null);
                            if (element != null && element.x == i && element.y == j && element.gridId != mainGridSection.gridId) {
                                affectedGrids.add(element);
                            }
                        }
                    }
                }
            }

        }
        return affectedGrids;
    }

    /**
     * Removes the polygons from the map; the list keeps its entries.
     */
    private void cleanMapsPolygon() {
        if (streetPolygon != null) {
            for (Polygon polygon : streetPolygon) {
                polygon.remove();
            }
        }
    }

    private void cleanZonePolygon() {
        if (zonePolygon != null) {
            for (Polygon polygon : zonePolygon) {
                polygon.remove();
            }
        }
    }

    /**
     * A null result keeps the drawn polygons. Otherwise the old ones are removed and every section
     * polygon of the main and neighbouring cells is drawn. The section lookup runs either way, and
     * its result is what this method returns.
     */
    private boolean drawStreetPolygonsOnMap(LatLng point) {
        List<DBModelStreetSectionsGrid> affectedGridSections = affectedGridSections(point);
        if (affectedGridSections != null) {
            cleanMapsPolygon();
            if (mStreetSectionsGeometry != null) {
                com.telvero.utilslib.Log.d(TAG, "Starting map street sections drawing...");
                for (DBModelStreetSectionsGrid gridSection : affectedGridSections) {
                    SparseArray<DBModelStreetSectionsGeometry> streetSectionsGeometryMap = mStreetSectionsGeometry.get(gridSection.gridId);
                    if (streetSectionsGeometryMap != null) {
                        for (int i = 0; i < streetSectionsGeometryMap.size(); i++) {
                            DBModelStreetSectionsGeometry streetSectionsGeometry = streetSectionsGeometryMap.get(streetSectionsGeometryMap.keyAt(i));
                            SparseArray<List<LatLng>> streetSectionsGeometryList = streetSectionsGeometry.streetSectionsGeometryList;
                            for (int j = 0; j < streetSectionsGeometryList.size(); j++) {
                                List<LatLng> geometry = streetSectionsGeometryList.get(streetSectionsGeometryList.keyAt(j));
                                if (geometry != null) {
                                    PolygonOptions options = new PolygonOptions();
                                    options.strokeColor(Color.BLACK);
                                    options.strokeWidth(3);
                                    // Color.parseColor throws IllegalArgumentException for a
                                    // colour string it cannot parse.
                                    options.fillColor(Color.parseColor(streetSectionsGeometry.color));
                                    for (LatLng latLng : geometry) {
                                        options.add(latLng);
                                    }
                                    if (map != null) {
                                        streetPolygon.add(map.addPolygon(options));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return searchForStreetSection(point);
    }


    /**
     * Searches only the main cell. A point inside the section already stored counts as found
     * without rechecking tariffs. A new section is stored first, and its tariffs then decide:
     * none, several (after initTariffValue), a missing cache entry (its dereference throws into
     * the catch) or a parse error all continue with the next polygon of that section. Exactly one
     * tariff sets the zone from groupId, sets the tariff and enables confirm.
     */
    private boolean searchForStreetSection(LatLng point) {
        ParkingParamsContainer parkingParams = ParkingParamsContainer.get();
        boolean foundStreetSection = false;

        if (mLastAffectedGrid != null && mStreetSectionsGeometry != null) {
            SparseArray<DBModelStreetSectionsGeometry> streetSectionsGeometry = mStreetSectionsGeometry.get(mLastAffectedGrid.gridId, null);
            if (streetSectionsGeometry != null) {
                outerloop:
                for (int j = 0; j < streetSectionsGeometry.size(); j++) {
                    DBModelStreetSectionsGeometry sectionsGeometry = streetSectionsGeometry.get(streetSectionsGeometry.keyAt(j), null);
                    if (sectionsGeometry != null) {
                        for (int i = 0; i < sectionsGeometry.streetSectionsGeopointList.size(); i++) {
                            List<GeomUtils.GeoPoint> geoPoints = sectionsGeometry.streetSectionsGeopointList.get(sectionsGeometry.streetSectionsGeopointList.keyAt(i));
                            if (GeomUtils.isPointInGeoPolygon(geoPoints, point)) {
                                if (!String.valueOf(sectionsGeometry.streetSectionId).equals(parkingParams.getStreetSection())) {
                                    parkingParams.setStreetSection(String.valueOf(sectionsGeometry.streetSectionId));
                                    if (mStreetSectionsTariffList == null)
                                        continue;
                                    mDBModelStreetSectionsTariffs = mStreetSectionsTariffList.get(sectionsGeometry.streetSectionId);
                                    QueryCityResponse queryCityData = CityDataSaver.getInstance().getCityData();
                                    try {
                                        // Only a section with a single tariff counts as found; otherwise keep checking.
                                        if (mDBModelStreetSectionsTariffs.tariffList == null || mDBModelStreetSectionsTariffs.tariffList.size() <= 0) {
                                            continue;
                                        }
                                        if (mDBModelStreetSectionsTariffs.tariffList.size() != 1) {
                                            initTariffValue();
                                            continue;
                                        }
                                        int streetSectionTariffId = Integer.parseInt(mDBModelStreetSectionsTariffs.tariffList.get(0));
                                        int zoneId = Integer.parseInt(sectionsGeometry.groupId);
                                        QueryParkingTariffsResponse.Tariff tariff = queryCityData.getTariffById(streetSectionTariffId);
                                        QueryCityResponse.Zone zone = queryCityData.getZoneOrSubzoneById(zoneId);
                                        // The section counts as found even when the zone or tariff
                                        // lookup fails; only the labels are skipped.
                                        if (zone != null && tariff != null) {
                                            setZone(zone);
                                            setTariff(tariff, ParkingParamsContainer.get().getPlateNumber());
                                            showDetectStreetSectionResult(zone.getZoneDescription(), true);
                                        }
                                    } catch (Exception e) {
                                        // Continue checking for STREET SECTION.
                                        continue;
                                    }
                                }
                                foundStreetSection = true;
                                break outerloop;
                            }
                        }
                    }
                }
            }
        }
        // No section: forgets the section tariffs and disables confirm.
        if (!foundStreetSection) {
            mDBModelStreetSectionsTariffs = null;
            disableContinueForUnknownStreetSection();
        }
        return foundStreetSection;
    }

    /**
     * Clears the street section, hides the tariff label when no tariff is set, and shows the zone
     * name, or the prompt, with the warning and without confirm.
     */
    private void disableContinueForUnknownStreetSection() {
        ParkingParamsContainer parkingParams = ParkingParamsContainer.get();
        parkingParams.setStreetSection(null);
        if (parkingParams.getTariff() == null) {
            aq.id(R.id.tariff_value).invisible();
        }
        QueryCityResponse.Zone mZone = parkingParams.getZone();
        showDetectStreetSectionResult(mZone != null ? mZone.getZoneDescription() : "", false);
    }

    /**
     * Starts a new list each call, colours each zone from its tariff entry, and uses the literal
     * fallback when no colour is given; polygons are added only when a map exists.
     */
    private void drawZonePolygonsOnMap(List<QueryCityResponse.ZoneGis.Zone> zones) {

        zonePolygon = new ArrayList<Polygon>();
        for (QueryCityResponse.ZoneGis.Zone zone : zones) {

            if (zone.points != null) {

                PolygonOptions options = new PolygonOptions();
                for (QueryCityResponse.ZoneGis.ServerGeoPoint point : zone.points) {
                    LatLng latlng = new LatLng(point.latitude, point.longitude);
                    options.add(latlng);
                }
                options.strokeColor(Color.BLACK);
                options.strokeWidth(3);

                String color = null;
                QueryCityResponse.Zone zoneRate = responseZones.zoneTar.getZoneById(zone.id);
                if (zoneRate != null) {
                    color = responseZones.zoneTar.getZoneById(zone.id).getZoneColour();
                }

                if (TextUtils.isEmpty(color)) {
                    color = "#78C0C0C0";
                }
                options.fillColor(Color.parseColor(color));

                if (map != null) {
                    zonePolygon.add(map.addPolygon(options));
                }
            }
        }
    }

    private void getCurrentCoordinates() {
        Location curr = locationManager.getLocation();
        boolean selectStartZoomZone = false;

        if (curr == null) {
            // Waits for a fix only once and only while location settings are on. On the second try
            // or with settings off it falls back to the mean of all zone vertices.
            if (getLocationTries >= 1 || !locationManager.isLocationSettingsEnabled()) {
                // No location available: fall back to the city center.
                curr = calculateGeoCityCenter(CityDataSaver.getInstance().getCityData().zoneGIS.zones);
                mapZoom = MAP_ZOOM_DEFAULT_OUT;
                selectStartZoomZone = true;
            } else {
                // One-shot wait: locationCallback removes itself and calls this method again with
                // getLocationTries at 1.
                locationManager.addLocationUpdateListener(locationCallback);
                getLocationTries++;
            }
        }

        if (curr != null) {
            // initMap may still prefer a searched position, the last camera position or the
            // selected zone over curr.
            initMap(curr);

            if (selectStartZoomZone) {
                // Set again because initMap overwrites mapZoom. The extra camera move then shows
                // currentLocation at 17.1.
                mapZoom = MAP_ZOOM_DEFAULT_OUT;
                if (map != null) {

                    double latitude = currentLocation.getLatitude();
                    double longitude = currentLocation.getLongitude();
                    LatLng currentLatLng = new LatLng(latitude, longitude);
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(currentLatLng)
                            .zoom(mapZoom)
                            .bearing(0)
                            .tilt(25)
                            .build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }

            }
        }


    }

    /**
     * Plain mean of every vertex of every zone, so zones with more vertices weigh more. Example:
     * (40,-3) and (42,-5) give (41,-4). With no vertices the result is (0,0).
     */
    private Location calculateGeoCityCenter(List<QueryCityResponse.ZoneGis.Zone> zones) {
        double sumLat = 0;
        double sumLong = 0;
        int nPoints = 0;

        for (QueryCityResponse.ZoneGis.Zone zone : zones) {
            if (zone.points != null) {
                for (QueryCityResponse.ZoneGis.ServerGeoPoint point : zone.points) {
                    sumLat += point.latitude;
                    sumLong += point.longitude;
                    nPoints++;
                }

            }
        }

        if (nPoints > 0) {
            sumLat /= nPoints;
            sumLong /= nPoints;
        }

        Location curr = new Location("GPS");
        curr.setLongitude(sumLong);
        curr.setLatitude(sumLat);

        return curr;
    }

    /**
     * Mean of the vertices of the GIS polygons whose id equals the zone's id. Returns null for a
     * null zone, and (0,0) when no polygon matches.
     */
    private Location calculateGeoZoneCenter(List<QueryCityResponse.ZoneGis.Zone> zones, QueryCityResponse.Zone zone) {
        double sumLat = 0;
        double sumLong = 0;
        int nPoints = 0;

        if (zone != null) {
            for (QueryCityResponse.ZoneGis.Zone cityZone : zones) {
                if (zone.getId() == cityZone.id) {
                    if (cityZone.points != null) {
                        for (QueryCityResponse.ZoneGis.ServerGeoPoint point : cityZone.points) {
                            sumLat += point.latitude;
                            sumLong += point.longitude;
                            nPoints++;
                        }
                    }
                }

            }


            if (nPoints > 0) {
                sumLat /= nPoints;
                sumLong /= nPoints;
            }
        } else {
            return null;
        }

        Location curr = new Location("GPS");
        curr.setLongitude(sumLong);
        curr.setLatitude(sumLat);

        return curr;
    }

    private void showMapInfo(Location location) {
        AppConfigurationManager.AppConfiguration config = AppConfigurationManager.getInstance().getConfiguration();

        if (location != null) {
            float accuracy = location.getAccuracy();
            // A negative accuracy is drawn as 0.
            if (accuracy < 0.0f) {
                accuracy = 0.0f;
            }

            LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

            //set colors
            int circleColor, borderColor, textColor;
            // Bands are inclusive upper limits from the configuration. Example: green 20, orange
            // 50, accuracy 35 gives the yellow set.
            if (accuracy <= config.parkByCurrentLocationAccuracyGreen) {
                circleColor = COLOR_GREEN;
                borderColor = COLOR_BORDER_GREEN;
                textColor = COLOR_TEXT_GREEN;
            } else if (accuracy <= config.parkByCurrentLocationAccuracyOrange) {
                circleColor = COLOR_YELLOW;
                borderColor = COLOR_BORDER_YELLOW;
                textColor = COLOR_TEXT_YELLOW;
            } else {
                circleColor = COLOR_RED;
                borderColor = COLOR_BORDER_RED;
                textColor = COLOR_TEXT_RED;
            }

            // The circle is created once and then moved. The Maps library measures its radius in
            // metres, the same unit as Location.getAccuracy.
            if (accuracyCircle == null) {
                accuracyCircle = getAccuracyCircle(currentLatLng);
            }
            accuracyCircle.setCenter(currentLatLng);
            accuracyCircle.setRadius(accuracy);
            accuracyCircle.setStrokeColor(borderColor);
            accuracyCircle.setFillColor(circleColor);

            String provString = "";
            String textAcurracy = getResources().getString(R.string.upark_accuray_map);

            // The provider label is "NET" or "GPS", and empty for any other provider.
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                provString = "NET";
            } else if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                provString = "GPS";
            }

            aq.id(R.id.label_acurracy_map).text(String.format(textAcurracy, provString, accuracy)).textColor(textColor).visible();

        } else {
            // Without a fix the circle shrinks to radius 0 instead of being removed.
            if (accuracyCircle != null) {
                accuracyCircle.setRadius(0);
            }
            aq.id(R.id.label_acurracy_map).gone();
            aq.id(R.id.label_time_map).gone();
        }

    }

    private void hideMapInfo() {
        if (accuracyCircle != null) {
            // Nulled so the next showMapInfo creates a new circle on the current map.
            accuracyCircle.remove();
            accuracyCircle = null;
        }
        aq.id(R.id.label_acurracy_map).gone();
    }

    private Circle getAccuracyCircle(LatLng currentLatLng) {
        // Needs a non-null map.
        return map.addCircle(new CircleOptions()
                .center(currentLatLng));
    }

    /**
     * One-shot listener: the first update unregisters it and re-runs getCurrentCoordinates, which
     * then falls back if there is still no fix.
     */
    private LocationSmartManager.LocationUpdateListener locationCallback = new LocationSmartManager.LocationUpdateListener() {
        @Override
        public void onLocationUpdated(Location location) {
            locationManager.removeLocationUpdateListener(locationCallback);

            getCurrentCoordinates();

        }

        @Override
        public float getDessiredPrecission() {
            return 75.0f;
        }

        @Override
        public int getTimeout() {
            return 500;
        }
    };


}

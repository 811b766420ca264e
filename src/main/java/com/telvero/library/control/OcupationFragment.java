/*
 * Shows a map that colours nearby street sections by parking occupation and reports the section
 * under the map centre. onCreateView calls setupMap, which hides the map and, after a one-second
 * delay, asks the map fragment for its map. When the map is ready, occupation data for the user's
 * city is requested once. A good reply sets the colour thresholds, fills mOccupationList and leads
 * through finishLoadingMap, initMap and configureCurrentMap, which moves the camera and installs a
 * camera listener. From then on, each camera change redraws polygons for the grid cell under the
 * centre and its neighbours, using grid and geometry tables read from UserParkFragment together
 * with the polygon list and last-grid field.
 */
package com.telvero.library.control;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.telvero.library.R;
import com.telvero.library.db.DBModelStreetSectionsGeometry;
import com.telvero.library.db.DBModelStreetSectionsGrid;
import com.telvero.library.model.ParkingParamsContainer;
import com.telvero.library.utils.CLocation;
import com.telvero.library.utils.LocationSmartManager;
import com.telvero.library.view.Toast;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.QueryCityResponse;
import com.telvero.privatelib.api.QueryStreetSectionsOccupationResponse;
import com.telvero.privatelib.api.ResultCode;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.util.GeomUtils;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;

import java.util.ArrayList;
import java.util.List;

public class OcupationFragment extends Fragment {

    private static final String TAG = "OcupationFragment";
    /**
     * Starting camera zoom, kept in mapZoom until no location can be found.
     */
    private static final int MAP_ZOOM_DEFAULT_IN = 18;
    /**
     * Fallback zoom when no location is known. It equals ZOOM_TO_SHOW_STREET_SECTIONS, and the
     * draw test is a strict "greater than", so at this zoom no sections are drawn until the user
     * zooms in.
     */
    private static final int MAP_ZOOM_DEFAULT_OUT = 16;
    /**
     * Milliseconds that setupMap waits before asking the map fragment for its map.
     */
    private static final int CONFIGURE_MAP_DELAY_TIME = 1000;
    /**
     * The camera zoom must be strictly above this for street sections to be drawn. At 18 they are
     * drawn; at 16 the polygons are removed and the info panel is hidden.
     */
    private static final float ZOOM_TO_SHOW_STREET_SECTIONS = 16;
    private AQuery aq;
    /**
     * Read by configureCurrentMap when it builds the camera position. getCurrentCoordinates lowers
     * it when no location is found.
     */
    private int mapZoom = MAP_ZOOM_DEFAULT_IN;
    private GoogleMap map;
    /**
     * Set by initMap and by every camera change, so it follows the map centre. gotoGoogleMapsGuide
     * uses it as the directions destination.
     */
    private LatLng currentPoint;
    private CLocation _parkLocation;
    private LocationSmartManager locationManager;
    /**
     * Counts location-update requests. getCurrentCoordinates allows only one, and onResume resets
     * the count.
     */
    private int getLocationTries = 0;

    private OccupationConfiguration occupationConfiguration;
    /**
     * Occupation by street section id. Null means no data yet or a failed request, and the
     * map-ready callback then queries again.
     */
    private SparseArray<Occupation> mOccupationList = null;
    /**
     * Polygons added to the map, kept so cleanMapsPolygon can remove them. It is null until the
     * delayed setup step first runs, and that step creates a new list each time.
     */
    private ArrayList<Polygon> streetPolygon = null;
    /**
     * Geometry tables read from UserParkFragment when this fragment is constructed. This one is
     * keyed by grid id, then by street section key.
     */
    private SparseArray<SparseArray<DBModelStreetSectionsGeometry>> mStreetSectionsGeometry = UserParkFragment.getStreetSectionsGeometry();
    /**
     * Grid id to the outline of that grid cell, used to find the cell under the map centre.
     */
    private SparseArray<List<GeomUtils.GeoPoint>> mGridMapGeopoints = UserParkFragment.getGridMapGeopoints();
    /**
     * Grid id to grid cell with x and y indexes, used to find neighbouring cells.
     */
    private SparseArray<DBModelStreetSectionsGrid> mStreetSectionsGridList = UserParkFragment.getStreetSectionsGridList();
    /**
     * Grid cell under the centre at the last camera change. Setting it to null forces the next
     * draw to run in full.
     */
    private DBModelStreetSectionsGrid mLastAffectedGrid = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The map, the marker and the legend stay hidden until setupMap's delayed work finishes.
        View v = inflater.inflate(R.layout.fr_ocupation, null);
        aq = new AQuery(v);

        _parkLocation = new CLocation();
        locationManager = LocationSmartManager.getInstance();

        // All three buttons share one listener, which branches on the view id.
        aq.id(R.id.btn_back).clicked(onCLickListener);
        aq.id(R.id.btn_menu).clicked(onCLickListener);
        aq.id(R.id.btn_guide).clicked(onCLickListener);
        aq.id(R.id.textview_occupation_zone).getView().setSelected(true);   //Enable marquee on the textview
        aq.id(R.id.textview_occupation_street).getView().setSelected(true);   //Enable marquee on the textview

        // Reports this screen to analytics each time the view is created.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.OcupationScreen.getName());
        // A recreated view asks its map fragment for the map again, so the map is shown again.
        map = null;
        setupMap();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets getCurrentCoordinates ask for one more location update after each return to the
        // screen.
        getLocationTries = 0;
    }

    /**
     * Casts the host activity to FragmentsSwitcher, so the fragment only works inside an activity
     * of that type.
     */
    private View.OnClickListener onCLickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();

            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).backToMarker("mainMenu");

            } else if (id == R.id.btn_guide) {
                gotoGoogleMapsGuide();
            }
        }
    };

    /**
     * Opens driving directions to the map centre. With currentPoint at 40.0, -3.5 the URL ends in
     * destination=40.0,-3.5&travelmode=driving. Before any point is known it does nothing.
     */
    private void gotoGoogleMapsGuide () {
        if (currentPoint == null) {
            return;
        }
        String lat = String.valueOf(currentPoint.latitude);
        String lon = String.valueOf(currentPoint.longitude);
        Intent directionsIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/dir/?api=1&destination="+lat+","+lon+"&travelmode=driving"));
        startActivity(directionsIntent);
    }

    /**
     * Hides the map, the marker, the legend and the info panel, then starts the loading animation.
     * The map is requested only after CONFIGURE_MAP_DELAY_TIME has passed.
     */
    private void setupMap() {
        aq.id(R.id.mapview).invisible();
        aq.id(R.id.m_marker).invisible();
        aq.id(R.id.linear_layout_occupation_icons).invisible();

        showOccupationInfo(false);

        // The loading image must hold an AnimationDrawable, or the cast fails. The image is hidden
        // only in finishLoadingMap.
        AnimationDrawable mAnimationDrawable = (AnimationDrawable) aq.id(R.id.progress_loading_map).getImageView().getDrawable();
        mAnimationDrawable.start();

        // The map configuration is delayed
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        streetPolygon = new ArrayList();
                        // When the map is already set, the delayed step does nothing more and the
                        // views stay as setupMap left them.
                        if (map == null) {
                            // Null when the fragment is no longer added. Nothing more happens
                            // then, and the loading animation stays on screen.
                            SupportMapFragment mf = getMapFragment();
                            if (mf != null) {
                                mf.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap googleMap) {
                                        map = googleMap;
                                        // Occupation data is requested only once per fragment
                                        // instance. The list is created before the request, so
                                        // loadOccupationData always has a list to fill. On failure,
                                        // or when the reply finds the screen left, the list goes
                                        // back to null, so the next setupMap run queries again.
                                        if (mOccupationList == null) {
                                            mOccupationList = new SparseArray<>();

                                            IntegraApiClient client = new IntegraApiClient(getActivity());
                                            // Queries occupation for the city of the current user,
                                            // so user info must already be loaded.
                                            client.queryStreetSectionsOccupation(UserModel.single().getUserInfo().getIntCityId(), new IntegraApiClient.ApiCallback<QueryStreetSectionsOccupationResponse>() {

                                                @Override
                                                public void callback(QueryStreetSectionsOccupationResponse response) {
                                                    // The reply can arrive after the user has left the screen;
                                                    // a return to it queries again.
                                                    if (!isAdded()) {
                                                        mOccupationList = null;
                                                        return;
                                                    }
                                                    if(response.result == ResultCode.OK) {
                                                        occupationConfiguration = new OccupationConfiguration();
                                                        // Adds a leading '#' when it is missing, so "FF8800"
                                                        // becomes "#FF8800", a form that Color.parseColor
                                                        // accepts.
                                                        occupationConfiguration.colourLevel1 = response.colourLevel1.startsWith("#") ? response.colourLevel1 : "#" + response.colourLevel1;
                                                        occupationConfiguration.colourLevel2 = response.colourLevel2.startsWith("#") ? response.colourLevel2 : "#" + response.colourLevel2;
                                                        occupationConfiguration.colourLevel3 = response.colourLevel3.startsWith("#") ? response.colourLevel3 : "#" + response.colourLevel3;
                                                        // Percentage thresholds: below level 1 uses colour
                                                        // 1, below level 2 uses colour 2, anything else uses
                                                        // colour 3.
                                                        occupationConfiguration.percentatgeLevel1 = response.percentatgeLevel1;
                                                        occupationConfiguration.percentatgeLevel2 = response.percentatgeLevel2;
                                                        // The colours are applied to the legend before any
                                                        // section is drawn with them.
                                                        showOccupationConfiguration();

                                                        loadOccupationData(response.streetsOcuppationData);
                                                        // Called only after the data is loaded, so the
                                                        // camera listener set up from here always has
                                                        // occupation data to draw with.
                                                        finishLoadingMap();
                                                    }
                                                    else {
                                                        // On failure, finishLoadingMap is not called, so the
                                                        // map stays hidden behind the loading image.
                                                        mOccupationList = null;
                                                        occupationConfiguration = null;
                                                        Toast.showToast(R.string.error_system);
                                                    }
                                                }

                                                @Override
                                                public void error() {
                                                    mOccupationList = null;
                                                    occupationConfiguration = null;
                                                    Toast.showToast(R.string.error_system);
                                                }
                                            });
                                        }
                                        else {
                                            finishLoadingMap();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }, CONFIGURE_MAP_DELAY_TIME);
    }

    /**
     * Tints the three legend icons with the configured colours and then shows the legend.
     */
    private void showOccupationConfiguration() {
        Drawable shape = aq.id(R.id.icon_occupation_low).getView().getBackground();
        setShapeColour(shape, occupationConfiguration.colourLevel1);

        shape = aq.id(R.id.icon_occupation_medium).getView().getBackground();
        setShapeColour(shape, occupationConfiguration.colourLevel2);

        shape = aq.id(R.id.icon_occupation_high).getView().getBackground();
        setShapeColour(shape, occupationConfiguration.colourLevel3);

        aq.id(R.id.linear_layout_occupation_icons).visible();
    }

    /**
     * Only GradientDrawable backgrounds are tinted, and other drawables are left as they are.
     * Color.parseColor throws IllegalArgumentException for a string it cannot read.
     */
    private void setShapeColour(Drawable shape, String colour) {
        if (shape instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable)shape;
            int colourInt = Color.parseColor(colour);
            gradientDrawable.setColor(colourInt);
        }
    }

    /**
     * The map and marker are shown even without a location. In that case isLocationEnabled either
     * waits for one or opens the system location settings.
     */
    private void finishLoadingMap() {
        if (map != null) {
            Location location = locationManager.getLocation();
            if (location != null){
                initMap(location);
            }
            else {
                isLocationEnabled();
            }
        }
        aq.id(R.id.mapview).visible();
        aq.id(R.id.m_marker).visible();
        aq.id(R.id.progress_loading_map).gone();
    }

    /**
     * Parses records separated by "|", each holding "id;total;occupied". For example,
     * "12;40;30|15;20;5" gives section 12 with 30 of 40 places taken and section 15 with 5 of 20.
     * Records without exactly three fields are skipped.
     */
    private void loadOccupationData(String streetsOcuppationData) {
        if (!TextUtils.isEmpty(streetsOcuppationData)) {
            String streetsInfo[] = streetsOcuppationData.split("\\|");
            int streetId, totalPlaces, ocuppedPlaces;
            if (streetsInfo.length > 0) {
                for (String streetInfo: streetsInfo) {
                    String streetDetails[] = streetInfo.split(";");
                    if (streetDetails.length == 3) {
                        try {
                            streetId = Integer.parseInt(streetDetails[0]);
                            totalPlaces = Integer.parseInt(streetDetails[1]);
                            ocuppedPlaces = Integer.parseInt(streetDetails[2]);
                            // When an id appears twice, the first record is kept and later ones
                            // are ignored.
                            Occupation occupation = mOccupationList.get(streetId, null);
                            if (occupation == null) {
                                occupation = new Occupation();
                                occupation.streetSectionId = streetId;
                                occupation.totalPlaces = totalPlaces;
                                occupation.ocuppedPlaces = ocuppedPlaces;
                                mOccupationList.append(occupation.streetSectionId, occupation);
                            }
                        } catch(Exception e) {
                            // A field that is not a number skips only that record; the rest are
                            // still parsed.
                            Log.d(TAG, e.getMessage());
                        }
                    }
                }
            }
        }
    }

    private SupportMapFragment getMapFragment() {
        if (isAdded()) {
            // The map fragment is a child of this fragment, so it is looked up through the child
            // fragment manager.
            return ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapview));
        }
        return null;
    }

    /**
     * Stores the location, makes it the current point and moves the camera there.
     */
    private void initMap(Location parkLocation) {
        if (parkLocation != null) {
            _parkLocation.setPhyLocation(parkLocation);
            double lat = parkLocation.getLatitude();
            double lng = parkLocation.getLongitude();
            LatLng currentPos = new LatLng(lat, lng);
            setCurrentPoint(currentPos);
            configureCurrentMap(currentPos);
        }
    }

    /**
     * With location settings on, it goes on to fetch coordinates. Otherwise it opens the system
     * location settings screen on the UI thread.
     */
    private void isLocationEnabled() {
        if (locationManager.isLocationSettingsEnabled()){
            getCurrentCoordinates();
        }
        else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // NO_HISTORY keeps the settings screen off the back stack once the user leaves
                    // it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivityForResult(intent, 0);
                }
            });
        }
    }

    private void setCurrentPoint(LatLng cameraPosition) {
        this.currentPoint = cameraPosition;
    }

    /**
     * INVISIBLE rather than GONE keeps the panel's space in the layout, so the map view does not
     * shift.
     */
    private void showOccupationInfo(boolean show) {
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        aq.id(R.id.textview_occupation_zone).visibility(visibility);
        aq.id(R.id.textview_occupation_percentage).visibility(visibility);
        aq.id(R.id.textview_occupation_places).visibility(visibility);
        aq.id(R.id.textview_occupation_street).visibility(visibility);
    }

    /**
     * Without a map, it restarts the whole setup instead. Otherwise it enables the location and
     * compass controls and aims the camera at currentPos with mapZoom, bearing 0 and tilt 25.
     */
    private void configureCurrentMap( LatLng currentPos ) {
        if (map == null) {
            setupMap();
            return;
        }
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(currentPos).zoom(mapZoom).bearing(0).tilt(25).build();
        if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run(){
                if(map!=null){
                    // Set before the first camera move, so that move is handled by the same zoom
                    // test as later user gestures.
                    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition position) {
                            currentPoint = position.target;
                            if (position.zoom > ZOOM_TO_SHOW_STREET_SECTIONS) {
                                drawStreetPolygonsOnMap(currentPoint);
                            } else {
                                // Clearing the last grid means that zooming back in redraws the
                                // polygons even when the centre is in the same cell.
                                mLastAffectedGrid = null;
                                showOccupationInfo(false);
                                cleanMapsPolygon();
                            }
                        }
                    });
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    }
                }
            });
        }
    }

    /**
     * Removes the polygons from the map. The list itself is not cleared.
     */
    private void cleanMapsPolygon() {
        if (streetPolygon != null) {
            for (Polygon poly : streetPolygon) {
                poly.remove();
            }
        }
    }

    /**
     * Finds the first grid cell whose outline contains the point and returns it with its up to
     * eight neighbours, whose x and y differ by at most 1. For a cell at x=5, y=7, it collects
     * cells with x from 4 to 6 and y from 6 to 8. It returns null when the cell matches the last
     * one, so the caller keeps the drawn polygons.
     */
    private List<DBModelStreetSectionsGrid> affectedGridSections(LatLng point) {
        List<DBModelStreetSectionsGrid> gridList = new ArrayList<>();
        DBModelStreetSectionsGrid initialGrid = null;
        ParkingParamsContainer.get();
        if (mGridMapGeopoints != null) {
            int gridId = 0;

            for (int i=0; i<mGridMapGeopoints.size(); i++) {
                gridId = mGridMapGeopoints.keyAt(i);
                if (GeomUtils.isPointInGeoPolygon(mGridMapGeopoints.get(gridId), point)) {
                    if (mStreetSectionsGridList != null) {
                        initialGrid = mStreetSectionsGridList.get(gridId, null);
                        if (initialGrid != null) {
                            gridList.add(initialGrid);
                        }
                    }
                    // Only the first containing cell is used, even if outlines overlap.
                    break;
                }
            }

            // When no cell contains the point, initialGrid is null and the list comes back empty,
            // and mLastAffectedGrid becomes null.
            if (mLastAffectedGrid != null && initialGrid != null &&
                    mLastAffectedGrid.gridId == initialGrid.gridId) {
                // We are still in the same grid sector than last camera change,
                // no need to draw the map polys again
                return null;
            } else {
                mLastAffectedGrid = initialGrid;
            }

            if (initialGrid != null && mStreetSectionsGridList != null) {
                for (int x=initialGrid.x -1; x<= initialGrid.x +1; x++) {
                    for (int y= initialGrid.y -1; y<= initialGrid.y +1; y++) {
                        // Each of the nine x,y positions scans every grid cell, so the cost grows
                        // with the total number of cells.
                        for (int i=0; i < mStreetSectionsGridList.size(); i++) {
                            DBModelStreetSectionsGrid auxGrid = mStreetSectionsGridList.get(mStreetSectionsGridList.keyAt(i), null);
                            if (auxGrid != null && auxGrid.x == x && auxGrid.y == y && auxGrid.gridId != initialGrid.gridId) {
                                gridList.add(auxGrid);
                            }
                        }
                    }
                }
            }

        }
        return gridList;
    }

    /**
     * Redraws polygons only when the centre has moved into another grid cell. The info panel is
     * refreshed on every call.
     */
    private void drawStreetPolygonsOnMap (LatLng point) {
        List<DBModelStreetSectionsGrid> affectedGrids = affectedGridSections(point);

        if (affectedGrids != null) {
            cleanMapsPolygon();

            if (mStreetSectionsGeometry != null && mOccupationList != null) {
                Log.d(TAG, "Starting map street sections drawing...");

                for (DBModelStreetSectionsGrid grid: affectedGrids) {
                    SparseArray<DBModelStreetSectionsGeometry> streetSectionGeometryByGridList = mStreetSectionsGeometry.get(grid.gridId);

                    if (streetSectionGeometryByGridList != null) {
                        int streetSectionGeometryByGridListCount = streetSectionGeometryByGridList.size();
                        for (int i = 0; i < streetSectionGeometryByGridListCount; i++) {
                            int key = streetSectionGeometryByGridList.keyAt(i);
                            DBModelStreetSectionsGeometry geometry = streetSectionGeometryByGridList.get(key);

                            SparseArray<List<LatLng>> streetGroupGeometryList = geometry.streetSectionsGeometryList;
                            int lineCount = streetGroupGeometryList.size();
                            for (int l = 0; l < lineCount; l++) {
                                int lineKey = streetGroupGeometryList.keyAt(l);
                                List<LatLng> line = streetGroupGeometryList.get(lineKey);

                                if (line != null) {
                                    PolygonOptions opt = new PolygonOptions();
                                    opt.strokeColor(Color.BLACK);
                                    opt.strokeWidth(3);

                                    // Sections without occupation data get no fill colour and show
                                    // only the black outline.
                                    Occupation occupation = mOccupationList.get(geometry.streetSectionId, null);
                                    if (occupation != null) {
                                        int progress;
                                        // A section with zero places counts as 100 percent
                                        // occupied, which also avoids dividing by zero.
                                        if (occupation.totalPlaces == 0) {
                                            progress = 100;
                                        }
                                        else {
                                            // Integer division: 7 of 20 places gives 7*100/20 =
                                            // 35, which falls below a level 1 threshold of 50 and
                                            // so takes colour 1.
                                            progress = occupation.ocuppedPlaces * 100 / occupation.totalPlaces;
                                        }
                                        opt.fillColor(Color.parseColor(progress < occupationConfiguration.percentatgeLevel1 ? occupationConfiguration.colourLevel1:
                                                progress < occupationConfiguration.percentatgeLevel2 ? occupationConfiguration.colourLevel2:
                                                        occupationConfiguration.colourLevel3));
                                    }

                                    for (LatLng vertex: line) {
                                        opt.add(vertex);
                                    }
                                    if (map != null) {
                                        streetPolygon.add(map.addPolygon(opt));
                                    }

                                }
                            }
                        }
                    }
                }
            }

        }
        // Runs even when the polygons were kept, because the centre can move between sections
        // inside one cell.
        searchForStreetSection (point);
        Log.d(TAG, "map street sections drawn: " + streetPolygon.size());
    }

    /**
     * Hides the panel, then looks only at sections of the cell in mLastAffectedGrid, not at its
     * neighbours. A section whose point outline contains the centre fills the zone, street, places
     * and coloured percentage, and then the panel is shown.
     */
    private void searchForStreetSection(LatLng point) {
        showOccupationInfo(false);

        if (mLastAffectedGrid != null && mStreetSectionsGeometry != null) {
            SparseArray<DBModelStreetSectionsGeometry> streetSectionGeometryByGridList = mStreetSectionsGeometry.get(mLastAffectedGrid.gridId, null);
            if (streetSectionGeometryByGridList != null && mOccupationList != null) {
                for (int i = 0; i < streetSectionGeometryByGridList.size(); i++) {
                    int key = streetSectionGeometryByGridList.keyAt(i);
                    DBModelStreetSectionsGeometry geometry = streetSectionGeometryByGridList.get(key, null);

                    if (geometry == null) {
                        continue;
                    }

                    // A section can have several outlines, and the point is tested against each
                    // one in turn.
                    for (int j = 0; j < geometry.streetSectionsGeopointList.size(); j++) {
                        int keyGeo = geometry.streetSectionsGeopointList.keyAt(j);
                        if (GeomUtils.isPointInGeoPolygon(geometry.streetSectionsGeopointList.get(keyGeo), point)) {
                            String progressStr;
                            String colourProgress;
                            Occupation occupation = mOccupationList.get(geometry.streetSectionId, null);
                            // A section with no occupation entry has nothing to show, as when no
                            // section contains the point.
                            if (occupation == null) {
                                // This break leaves only this section's outlines. The outer loop
                                // goes on, so a later section holding the point can still be
                                // shown.
                                break;
                            }

                            // groupId is stored as text and parsed to look up the zone or subzone
                            // in the saved city data.
                            QueryCityResponse.Zone zone = CityDataSaver.getInstance().getCityData().getZoneOrSubzoneById(Integer.parseInt(geometry.groupId));

                            aq.id(R.id.textview_occupation_zone).text(zone.getZoneDescription());
                            aq.id(R.id.textview_occupation_street).text(geometry.streetName);
                            aq.id(R.id.textview_occupation_places).text(occupation.ocuppedPlaces + " / " + occupation.totalPlaces);

                            int progress = 100;
                            if (occupation.totalPlaces != 0) {
                                // The division is integer, so 2 of 3 places shows 66 percent.
                                progress = Math.round((occupation.ocuppedPlaces * 100) / occupation.totalPlaces);
                            }
                            progressStr = progress + "%";
                            aq.id(R.id.textview_occupation_percentage).text(progressStr);
                            colourProgress = progress < occupationConfiguration.percentatgeLevel1 ? occupationConfiguration.colourLevel1:
                                    progress < occupationConfiguration.percentatgeLevel2 ? occupationConfiguration.colourLevel2:
                                            occupationConfiguration.colourLevel3;
                            aq.id(R.id.textview_occupation_percentage).getTextView().setTextColor(Color.parseColor(colourProgress));
                            showOccupationInfo(true);
                            // The outer loop still visits the remaining sections, so a later match
                            // would overwrite the panel.
                            break;
                        }
                    }
                }
            }
        }
    }

    /*get the current location, asking once for a location update if none is known yet*/
    private void getCurrentCoordinates() {
        // With no known location, it registers the update listener once, if settings allow.
        // Otherwise it switches to the wider zoom and leaves the camera where it is.
        Location location = locationManager.getLocation();
        if(location==null) {
            if(getLocationTries<1 && locationManager.isLocationSettingsEnabled()){
                locationManager.addLocationUpdateListener(locationCallback);
                getLocationTries++;
            }
            else{
                //fall back to the wider default zoom
                mapZoom = MAP_ZOOM_DEFAULT_OUT;
            }
        }

        if(location !=null){
            // Also reached from locationCallback once an update arrives, which then sets up the
            // map at that location.
            initMap(location);
        }
    }

    /**
     * A one-shot listener that unregisters itself on the first update, then re-reads the manager's
     * location. The precision and timeout values it returns are read by LocationSmartManager.
     */
    private LocationSmartManager.LocationUpdateListener locationCallback = new LocationSmartManager.LocationUpdateListener() {
        @Override
        public void onLocationUpdated(Location loc) {
            locationManager.removeLocationUpdateListener(locationCallback);
            getCurrentCoordinates();
        }

        @Override
        public float getDessiredPrecission() {
            return 75.0F;
        }

        @Override
        public int getTimeout() {
            return 500;
        }

    };

    /**
     * Colours are kept with a leading '#'. The two percentages are upper bounds compared with a
     * strict "less than". The private constructor means only this fragment creates instances.
     */
    public class OccupationConfiguration {
        public String colourLevel1;
        public String colourLevel2;
        public String colourLevel3;
        public int percentatgeLevel1;
        public int percentatgeLevel2;

        private OccupationConfiguration() {}
    }

    /**
     * One street section's place counts, taken from the occupation reply.
     */
    public class Occupation {
        public int streetSectionId;
        public int totalPlaces;
        public int ocuppedPlaces;

        private Occupation() {}
    }
}

/*
 * Shows parking by street sections on a map, built on a base map fragment whose hooks it
 * overrides. A static in-memory cache of grid cells, section outlines, tariffs and streets is
 * loaded from the map-data database. When the camera moves past zoom 16, the grid cell holding the
 * camera target and its neighbours are found and their section polygons are drawn. Detecting a
 * position searches only those grids, so drawCustomMapElements must run before detectCustom finds
 * anything. The match's zone and section go into the parking parameters, and the result display
 * highlights it. Two search boxes let the user pick a street, then one of its sections, which
 * moves the camera there.
 */
package com.welreria.library.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.privatelib.api.util.GeomUtils;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.db.DBModelStreet;
import com.welreria.library.db.DBModelStreetSectionsGeometry;
import com.welreria.library.db.DBModelStreetSectionsGrid;
import com.welreria.library.db.DBModelStreetSectionsTariffs;
import com.welreria.library.db.DatabaseHelper;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.SyncInstallations;
import com.welreria.library.db.SyncInstallationsDAO;
import com.welreria.library.view.SearchText;
import com.welreria.library.view.SearchTextListener;
import com.welreria.library.view.StreetSectionsAdapter;
import com.welreria.library.view.StreetSectionsAutoCompleteAdapter;
import com.welreria.library.view.StreetsAdapter;
import com.welreria.library.view.StreetsAutoCompleteAdapter;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adds street-section drawing, detection and search to the base map fragment. In zone mode it
 * mostly defers to the base behaviour, with the street search boxes hidden.
 */
public class UserParkMapFragment extends UserParkMapBaseFragment {

    /* Desired zoom for drawing street geometry */
    public static final float ZOOM_TO_SHOW_STREET_SECTIONS = 16.0f;

    /**
     * Street search box, shown only in street-section mode; picking a street here opens the
     * sections box.
     */
    private SearchText mSearchTextStreets;
    /**
     * Section search box, hidden until a street with a non-zero id is picked, and faded out again
     * after a section is chosen or the search is dropped.
     */
    private SearchText mSearchTextStreetSections;

    private DBModelStreet mSelectedStreet;
    /**
     * Built on a worker thread from mStreetList in key order; its indices are the positions
     * OnItemSelected receives from the street box.
     */
    private List<DBModelStreet> mAvailableStreets;

    /**
     * Replaced on the UI thread by the sorted, de-duplicated sections of the chosen street, so the
     * section box's positions index this list.
     */
    private List<DBModelStreetSectionsGeometry> mAvailableStreetSections;

    /**
     * The last highlight polygon drawn; it is also held in mSelectedStreetSectionPolygons.
     */
    private Polygon mSelectedStreetSectionPolygon;
    /**
     * Every highlight polygon of the selected section, one per outline ring, removed together by
     * cleanSelectedStreetSection.
     */
    private final List<Polygon> mSelectedStreetSectionPolygons = new ArrayList<>();
    /**
     * Tariff of the last matched section, or null when the last detection matched nothing.
     */
    private DBModelStreetSectionsTariffs mDBModelStreetSectionsTariffs;
    /**
     * Section matched by detection or picked from the section list; showDetectStreetSectionResult
     * highlights it when it is non-null.
     */
    private DBModelStreetSectionsGeometry mSelectedStreetSectionsGeometry;


    /*
     * Cached geometry data for parking by street sections.
     * These cached collections are represented using SparseArrays (key=137, value=MyClass137)
     *    with the exception of one collection that contains a SparseArray (mStreetSectionsGeometry)
     */
    private static SparseArray<SparseArray<DBModelStreetSectionsGeometry>> mStreetSectionsGeometry;
    /**
     * Grid cells keyed by grid id; the grid id outer keys of mStreetSectionsGeometry and the keys
     * of mGridMapGeopoints look up entries here.
     */
    private static SparseArray<DBModelStreetSectionsGrid> mStreetSectionsGridList;
    /**
     * Outline of each grid cell keyed by grid id, tested with a point-in-polygon check to find the
     * cell under a position.
     */
    private static SparseArray<List<GeomUtils.GeoPoint>> mGridMapGeopoints;
    /**
     * Tariffs keyed by street section id.
     */
    private static SparseArray<DBModelStreetSectionsTariffs> mStreetSectionsTariffList;
    /**
     * Streets keyed by street id, the source of the street search list.
     */
    private static SparseArray<DBModelStreet> mStreetList;



    /**
     * Section polygons drawn for the current grids; replaced by a new list on each redraw.
     */
    private ArrayList<Polygon> streetPolygon = null;
    /**
     * Set from the app configuration in onActivityCreated; detectCustom does nothing while it is
     * false.
     */
    private boolean isParkingByStreetSection = false;

    /**
     * Grids around the last camera target; set to null at or below the zoom threshold, which makes
     * detectCustom return null.
     */
    List<DBModelStreetSectionsGrid> affectedGridList = null;

    /**
     * City data read once when the fragment object is created; used to turn a section's group id
     * into a zone.
     */
    QueryLoginCityResponse queryCityResponse = CityDataSaver.getInstance().getCityData();

    /**
     * Loads all cache arrays synchronously on the calling thread; see buildGridMapGeometry for
     * when it returns true.
     */
    public static boolean loadMapCache() {
        return buildGridMapGeometry(IntegraApp.getContext());
    }

    /**
     * Empties the map-data tables in the database; the in-memory arrays are left as they are.
     */
    public static boolean clearMapCache() {
        return clearGridMapGeometry(IntegraApp.getContext());
    }

    /**
     * Empties the arrays in place rather than nulling them. With the geometry array empty,
     * mapCacheIsVoid returns true, so the next zoomed-in draw reloads the cache.
     */
    public static void clearMapCacheFromMemory() {
        if (mStreetSectionsGeometry != null) {
            mStreetSectionsGeometry.clear();
        }
        if (mStreetSectionsGridList != null) {
            mStreetSectionsGridList.clear();
        }
        if (mStreetSectionsTariffList != null) {
            mStreetSectionsTariffList.clear();
        }
        if (mStreetList != null) {
            mStreetList.clear();
        }
    }

    /**
     * Only the geometry array is checked; the other cache arrays can be empty while this returns
     * false.
     */
    public static boolean mapCacheIsVoid() {
        return mStreetSectionsGeometry == null || mStreetSectionsGeometry.size() == 0;
    }

    /**
     * Runs the base filter setup first, then turns three filters off so the base defaults cannot
     * re-enable them.
     */
    @Override
    public void configureEnabledFilters() {
        super.configureEnabledFilters();

        //Disable some filters
        mFilterByDumEnabled = false;
        mFilterByPMREnabled = false;
        mFilterByDrivingSchoolEnabled = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The field set here gates detectCustom, while the other checks in this class call
        // isParkingWithStreetSections().
        isParkingByStreetSection = AppConfigurationManager.getInstance().getConfiguration().isParkingWithStreetSections();

        if (isParkingWithStreetSections()) {
            // With no cache loaded, the activity may take over and show the prerequisites screen.
            // Returning early then skips the search setup. If the activity is missing or declines,
            // setup continues with whatever cache exists.
            if (mapCacheIsVoid()) {
                //Configuration using a pre-loaded map cache but cache is not loaded
                //    ==> show fragment for loading pre-requisites
                FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
                if (fragmentsSwitcher != null &&
                        fragmentsSwitcher.showPrerequisites()) {
                    return;
                }
            }

            //Ready to manage parking by street sections
            loadStreetSections();
            configureSpinnerSearchStreets();
            configureSpinnerSearchStreetSections();
        }
    }

    /**
     * Lists the installations stored for the user's country; returns null when the query throws.
     */
    @Override
    public List<SyncInstallations> getAvailableDBInstallations() {
        String countryId = CommonDataSaver.getInstance().getUserCountry();

        SyncInstallationsDAO syncInstallationsDAO = OpenDatabaseHelper.getHelper(getActivity()).getSyncInstallationsDAO();
        try {
            return syncInstallationsDAO.getInstallationsByCountryId(countryId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Zoom must be strictly above 16: at 16.5 sections are drawn, at exactly 16.0 polygons are
     * removed and the grid list is nulled.
     */
    @Override
    public void drawCustomMapElements(final CameraPosition cameraPosition) {
        if (isParkingWithStreetSections()) {
            if (cameraPosition.zoom > ZOOM_TO_SHOW_STREET_SECTIONS) {
                if (mapCacheIsVoid()) {
                    // The load result is ignored; if it leaves the grids empty, no grids are found
                    // and nothing is drawn.
                    loadMapCache();
                }

                //The map is zoomed enough to draw street sections
                affectedGridList = drawStreetPolygonsOnMap(cameraPosition.target);
            } else {
                affectedGridList = null;
                cleanMapsPolygon();
            }
        }
    }

    /**
     * Both boxes are bound to the activity in every mode, so the listener setup and labels later
     * can use them. Only their visibility depends on the mode.
     */
    @Override
    public void configureSearchControl() {
        super.configureSearchControl();

        FragmentActivity activity = getActivity();

        mSearchTextStreets = (SearchText) aq.id(R.id.search_street).getView();
        mSearchTextStreets.setSearchActivity(activity);
        
        mSearchTextStreetSections = (SearchText) aq.id(R.id.search_street_section).getView();
        mSearchTextStreetSections.setSearchActivity(activity);

        if (isParkingWithStreetSections()) {
            aq.id(R.id.search_zone).gone();

            mSearchTextStreets.setVisibility(View.VISIBLE);
            mSearchTextStreetSections.setVisibility(View.GONE);
        } else {
            aq.id(R.id.search_zone).visible();

            mSearchTextStreets.setVisibility(View.GONE);
            mSearchTextStreetSections.setVisibility(View.GONE);
        }
    }

    /**
     * In street-section mode a description becomes " (Main 3)" with a leading space and
     * parentheses. In zone mode the zone's full description is used. With neither, the text is
     * empty, which shows the red prompt.
     */
    @Override
    public void showCustomDetectResult() {
        StringBuilder sb = new StringBuilder();
        if (isParkingWithStreetSections()) {
            if (!TextUtils.isEmpty(mParkingParamsContainer.getStreetSectionDescription())) {
                sb.append(" (");
                sb.append(mParkingParamsContainer.getStreetSectionDescription());
                sb.append(")");
            }
        } else {
            if (mParkingParamsContainer.getZone() != null) {
                sb.append(mParkingParamsContainer.getZone().getFullDescription());
            }
        }
        showDetectStreetSectionResult(sb.toString(), this.getConfirmButtonCanBeEnabled());
    }


    @Override
    public Integer detectCustom(LatLng pos) {
        // Returns the zone id of the matched section, or null when the mode is off or no grid list
        // was built at the current zoom.
        if (this.isParkingByStreetSection && this.affectedGridList != null) {
            return searchForStreetSection(
                    this.affectedGridList,
                    pos
            );
        }
        return null;
    }

    @Override
    public void cleanCustom() {
        cleanSelectedStreetSection();
    }


    @Override
    public void customizeLabels() {
        super.customizeLabels();


        if (isParkingWithStreetSections()) {
            /*
             * If it's necessary, change text of any control in this fragment
             */
            mSearchTextStreets.setHint(getString(R.string.map_by_street_hint));
            mSearchTextStreetSections.setHint(getString(R.string.map_by_street_hint_2));
            aq.id(R.id.location_label).getTextView().setText(R.string.map_label_streets);
        }
    }

    /**
     * Besides the base behaviour, both street boxes lose focus, which matters for the street
     * listener's onLostFocus.
     */
    public void closeSearchBox() {
        super.closeSearchBox();

        this.mSearchTextStreetSections.lostFocus();
        this.mSearchTextStreets.lostFocus();
    }


    /**
     * Finds the grids first, then drops the highlight and the previous polygons before drawing.
     * Each non-null ring of each section in those grids becomes one polygon, with zIndex 50 under
     * the highlight's 60. The grid list is returned even when the geometry cache is null and
     * nothing is drawn.
     */
    private List<DBModelStreetSectionsGrid> drawStreetPolygonsOnMap(final LatLng pos) {
        List<DBModelStreetSectionsGrid> list = affectedGridSections(pos);
        cleanCustom();
        if (mStreetSectionsGeometry != null) {
            if (streetPolygon != null) {
                for (Polygon polygon : streetPolygon) {
                    polygon.remove();
                }
            }
            streetPolygon = new ArrayList<>();
            for (DBModelStreetSectionsGrid grid : list) {
                // A grid with no geometry entry is skipped.
                SparseArray<DBModelStreetSectionsGeometry> value = mStreetSectionsGeometry.get(grid.gridId);
                if (value != null) {
                    for (int j = 0, il = value.size(); j < il; j++) {
                        int key2 = value.keyAt(j);
                        DBModelStreetSectionsGeometry sectionsGeometry = value.get(key2);

                        SparseArray<List<LatLng>> localGeometries = sectionsGeometry.streetSectionsGeometryList;
                        for (int k = 0, kl = localGeometries.size(); k < kl; k++) {
                            int key3 = localGeometries.keyAt(k);
                            List<LatLng> geometry = localGeometries.get(key3);

                            if (geometry != null) {
                                PolygonOptions polygonOptions = new PolygonOptions();
                                polygonOptions.zIndex(50);
                                polygonOptions.strokeColor(Color.BLACK);
                                polygonOptions.strokeWidth(0);
                                // Each section carries its own colour string; Color.parseColor
                                // throws IllegalArgumentException on a string it cannot parse.
                                polygonOptions.fillColor(Color.parseColor(sectionsGeometry.color));

                                for (LatLng point : geometry) {
                                    polygonOptions.add(point);
                                }
                                // Without a map the polygon is not created or tracked, so nothing
                                // needs removing later.
                                GoogleMap map = getMap();
                                if (map != null) {
                                    streetPolygon.add(map.addPolygon(polygonOptions));
                                }
                            }
                        }
                    }
                }
            }

        }
        return list;

    }

    /**
     * Returns the grid whose outline contains pos, then every grid within one step of it in x and
     * y. For a centre at (5,7), grids with x 4..6 and y 6..8 are added, the centre only once. The
     * list is empty when pos lies in no grid outline or the outlines are not loaded.
     */
    private List<DBModelStreetSectionsGrid> affectedGridSections(LatLng pos) {
        List<DBModelStreetSectionsGrid> listGrids = new ArrayList<>();
        if (mGridMapGeopoints != null) {
            DBModelStreetSectionsGrid centerGrid = null;
            for (int i = 0, l = mGridMapGeopoints.size(); i < l; i++) {
                int key = mGridMapGeopoints.keyAt(i);
                List<GeomUtils.GeoPoint> streetSectionGeopoints = mGridMapGeopoints.get(key);
                if (GeomUtils.isPointInGeoPolygon(streetSectionGeopoints, pos)) {
                    /*
                     * Grid containing the position
                     */
                    if (mStreetSectionsGridList != null) {
                        // The outline key is used as the grid-list key, so both arrays must share
                        // grid ids.
                        centerGrid = mStreetSectionsGridList.get(key, null);
                        if (centerGrid != null) {
                            listGrids.add(centerGrid);
                        }
                    }
                    // The scan stops at the first containing outline even when the grid list has
                    // no entry for it; in that case there is no centre and no neighbours.
                    break;
                }
            }


            if (centerGrid != null && mStreetSectionsGridList != null) {
                // Add the neighbouring grids around the center grid
                for (int x = centerGrid.x - 1; x <= centerGrid.x + 1; x++) {
                    for (int y = centerGrid.y - 1; y <= centerGrid.y + 1; y++) {
                        // For each of the nine cells the whole grid list is scanned, so several
                        // grids with the same coordinates are all added.
                        for (int i = 0, l = mStreetSectionsGridList.size(); i < l; i++) {
                            int key = mStreetSectionsGridList.keyAt(i);
                            DBModelStreetSectionsGrid grid = mStreetSectionsGridList.get(key, null);
                            if (grid != null)
                                if (grid.x == x && grid.y == y) {
                                    // The centre was added first and is left out here by id, so it
                                    // appears once and leads the list.
                                    if (grid.gridId != centerGrid.gridId) {
                                        listGrids.add(grid);
                                    }
                                }
                        }
                    }
                }

            }
            return listGrids;
        }
        return listGrids;
    }


    /**
     * Polygon removal is posted to the UI thread. The list itself is kept, so the next redraw
     * iterates it again before replacing it. The highlight is cleared at once on the calling
     * thread.
     */
    private void cleanMapsPolygon() {
        if (streetPolygon != null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    for (Polygon polygon : streetPolygon) {
                        polygon.remove();
                    }
                });
            }
        }

        cleanSelectedStreetSection();
    }

    /**
     * Returns the first section geometry with any geopoint ring that contains pos, not the ring
     * itself. The parameter is one grid's inner array and shadows the static field of the same
     * name.
     */
    private DBModelStreetSectionsGeometry searchLatLngInStreets(LatLng pos, SparseArray<DBModelStreetSectionsGeometry> mStreetSectionsGeometry) {
        for (int j = 0; j < mStreetSectionsGeometry.size(); j++) {
            int keyStreet = mStreetSectionsGeometry.keyAt(j);
            DBModelStreetSectionsGeometry streetSectionsGeometry = mStreetSectionsGeometry.get(keyStreet, null);
            if (streetSectionsGeometry != null) {
                for (int i = 0; i < streetSectionsGeometry.streetSectionsGeopointList.size(); i++) {
                    int keyStreetSection = streetSectionsGeometry.streetSectionsGeopointList.keyAt(i);
                    List<GeomUtils.GeoPoint> geoPolygon = streetSectionsGeometry.streetSectionsGeopointList.get(keyStreetSection);
                    if (GeomUtils.isPointInGeoPolygon(geoPolygon, pos)) {
                        return streetSectionsGeometry;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Grids are tried in list order, centre first, and the search stops at the first matching
     * section. The match sets the tariff, the zone from the group id and the street section on the
     * parking parameters. If the group id resolves to no zone, the null result below still resets
     * the street section, while mSelectedStreetSectionsGeometry keeps the match.
     */
    private Integer searchForStreetSection(
            final List<DBModelStreetSectionsGrid> affectedGridList,
            final LatLng pos) {
        Integer inferredZoneId = null;
        // Cleared first so a failed search leaves no stale section to highlight.
        mSelectedStreetSectionsGeometry = null;
        for (DBModelStreetSectionsGrid grid : affectedGridList) {
            SparseArray<DBModelStreetSectionsGeometry> value = mStreetSectionsGeometry.get(grid.gridId, null);
            if (value == null) {
                continue;
            }

            DBModelStreetSectionsGeometry streetSectionsGeometry = searchLatLngInStreets(pos, value);
            if (streetSectionsGeometry != null) {
                mDBModelStreetSectionsTariffs = null;
                if (mStreetSectionsTariffList != null) {
                    mDBModelStreetSectionsTariffs = mStreetSectionsTariffList.get(streetSectionsGeometry.streetSectionId);
                }
                String groupId = streetSectionsGeometry.groupId;

                // groupId must be a decimal integer string, or Integer.parseInt throws
                // NumberFormatException.
                QueryLoginCityResponse.Zone zone = queryCityResponse.getZoneOrSubzoneById(Integer.parseInt(groupId));
                setZone(zone);
                mParkingParamsContainer.setStreetSection(String.valueOf(streetSectionsGeometry.streetSectionId), streetSectionsGeometry.streetSectionName, mDBModelStreetSectionsTariffs);
                if (zone != null) {
                    inferredZoneId = zone.getId();
                }

                mSelectedStreetSectionsGeometry = streetSectionsGeometry;

                break;
            }
        }

        if (inferredZoneId == null) {
            mDBModelStreetSectionsTariffs = null;
            // Clears all three street-section values so the parking parameters no longer hold a
            // section.
            disableContinueForUnknownStreetSection();
        }

        return inferredZoneId;
    }

    /**
     * Resets the section id, name and tariff on the parking parameters to null.
     */
    private void disableContinueForUnknownStreetSection() {
         /*
          * If no street section is matched,
          *    disable continue button
          */
        mParkingParamsContainer.setStreetSection(null, null, null);
    }

    /**
     * When the confirm button depends on the section, it follows enableConfirmButton. The label
     * shows desc in white, or the red select-zone prompt when disabled with an empty desc. The
     * text then goes to the street box or the zone description, depending on the mode. A selected
     * section is highlighted last.
     */
    private void showDetectStreetSectionResult(String desc, boolean enableConfirmButton) {
        /*
         * If street sections are mandatory,
         *    enable continue button + show street section description (if any)
         *    or show error message
         */
        if (continueButtonDependsOnStreetSection()) {
            aq.id(R.id.btn_confirm).enabled(enableConfirmButton);
        }

        if (enableConfirmButton) {
            aq.id(R.id.label_map_zone).text(desc);
            aq.id(R.id.label_map_zone).getTextView().setTextColor(getResources().getColor(R.color.text_white));

            /*
             * If the continue button depends on the street section,
             *    enable it
             */
            if (continueButtonDependsOnStreetSection()) {
                aq.id(R.id.btn_confirm).enabled(true);
            }

        } else {
            if (TextUtils.isEmpty(desc)) {
                aq.id(R.id.label_map_zone).text(R.string.park_select_zone);
                aq.id(R.id.label_map_zone).getTextView().setTextColor(getResources().getColor(R.color.red_primary));
            } else {
                aq.id(R.id.label_map_zone).text(desc);
                aq.id(R.id.label_map_zone).getTextView().setTextColor(getResources().getColor(R.color.text_white));
            }

            /*
             * If the continue button depends on the street section,
             *    disable it
             */
            if (continueButtonDependsOnStreetSection()) {
            aq.id(R.id.btn_confirm).enabled(false);
            }
        }
        aq.id(R.id.label_map_zone).visible();

        if (isParkingWithStreetSections()) {
            mSearchTextStreets.setText(desc);
        } else {
            showZoneDescription(desc);
        }

        // Drawing is left out when detection matched nothing, because searchForStreetSection
        // nulled the selection.
        if (mSelectedStreetSectionsGeometry != null) {
            drawSelectedStreetSection(mSelectedStreetSectionsGeometry);
        }
    }

    /**
     * Runs on a worker thread and copies the cached streets in key order into a new list. The
     * adapter is built there, and showing it is posted to the UI thread only if the activity still
     * exists and the fragment is still added. Any exception is only logged by its message.
     */
    @SuppressLint("DefaultLocale")
    private void loadStreetSections() {
        new Thread(() -> {
            try {
                mAvailableStreets = new ArrayList<>();
                if (mStreetList != null) {
                    for (int i = 0; i < mStreetList.size(); i++) {
                        int streetId = mStreetList.keyAt(i);
                        mAvailableStreets.add(mStreetList.get(streetId));
                    }
                }

                final StreetsAdapter streetsAdapter = new StreetsAdapter(getActivity(), mAvailableStreets);
                final Activity activity = getActivity();
                if (activity != null)
                    activity.runOnUiThread(() -> {
                        if (isAdded()) {
                            UserParkMapFragment.this.showStreets(streetsAdapter);
                        }
                    });
            } catch (Exception e) {
                Log.e("UserParkMapFragment", e.getMessage());
            }
        }).start();
    }

    /**
     * The autocomplete adapter gets the same mAvailableStreets list as the spinner adapter, so
     * positions from either refer to that list.
     */
    private void showStreets(StreetsAdapter streetsAdapter) {
        FragmentActivity activity = getActivity();
        StreetsAutoCompleteAdapter autocompleteStreetsAdapter = new StreetsAutoCompleteAdapter(
                activity,
                UserParkMapFragment.this.mAvailableStreets,
                mSearchTextStreets.getSpinnerElementViewLayout()
        );

        mSearchTextStreets.setAdapter(
                streetsAdapter,
                autocompleteStreetsAdapter);
    }

    /**
     * Uses the field listener rather than a new one, so onBackClick can detach and reattach the
     * same object.
     */
    private void configureSpinnerSearchStreets() {
        mSearchTextStreets.setSearchTextListener(searchTextStreetsListener);
    }

    SearchTextListener searchTextStreetsListener = new SearchTextListener() {
        @Override
        public void OnItemSelected(View view, int position) {
            // Out-of-range positions are ignored. A street whose id is 0 hides the section search
            // instead of loading sections.
            if (position >= 0 && position < mAvailableStreets.size()) {
                mSelectedStreet = mAvailableStreets.get(position);
                if (mSelectedStreet.id != 0) {
                    loadStreetSectionsSearch(mSelectedStreet);
                } else {
                    hideStreetSectionsSearch();
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Clearing the selection on click lets back and lost focus hide the section box until
            // a street is picked again.
            mSelectedStreet = null;
            showCloseSearchBoxButton(true);
        }

        @Override
        public void onBackClick(View view) {
            if (mSelectedStreet == null) {
                // The listener is detached while hiding, so callbacks the box raises while
                // closeSearchBox removes its focus do not come back here. It is reattached
                // afterwards.
                SearchText sv = ((SearchText)view);
                sv.setSearchTextListener(null);
                hideStreetSectionsSearch();
                sv.setSearchTextListener(searchTextStreetsListener);
            }
        }

        @Override
        public void onClearClick(View view) {
            mSelectedStreet = null;
            // With no street selected, confirm is turned off until a new detection sets it.
            aq.id(R.id.btn_confirm).enabled(false);
        }

        @Override
        public void onLostFocus(View view) {
            if (mSelectedStreet == null) {
                hideStreetSectionsSearch();
            }
        }
    };

    /**
     * Fades over 500 ms with fillAfter keeping the final alpha. The view becomes VISIBLE when a
     * fade-in starts and GONE when a fade-out ends, so it keeps its space while fading out.
     */
    private void changeViewVisibility(final View v, final boolean visible) {
        Animation animation;

        if (!visible)
            animation = new AlphaAnimation(1.0f, 0.0f);
        else
            animation = new AlphaAnimation(0.0f, 1.0f);

        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                if (visible)
                    v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                if (!visible)
                    v.setVisibility(View.GONE);
            }
        });

        v.startAnimation(animation);
    }

    /**
     * Fades the section box out and then closes both search boxes.
     */
    private void hideStreetSectionsSearch() {
        changeViewVisibility(mSearchTextStreetSections, false);
        closeSearchBox();
    }

    /**
     * Shows the section box at once and empties the list. A worker thread scans every grid for
     * geometries of the chosen street. It keeps one entry per street section id, because a section
     * crossing several grids appears in each. The result is sorted by toString and handed over on
     * the UI thread.
     */
    @SuppressLint("DefaultLocale")
    private void loadStreetSectionsSearch(final DBModelStreet streetSelected) {
        changeViewVisibility(mSearchTextStreetSections, true);

        // The list is emptied on the UI thread. The worker fills its own list, which replaces the
        // field on the UI thread before showStreetSections reads it.
        mAvailableStreetSections = new ArrayList<>();

        new Thread(() -> {
            final List<DBModelStreetSectionsGeometry> sections = new ArrayList<>();
            SparseArray<Integer> streetSectionId = new SparseArray<>();

            // Reads the static cache from the worker thread and expects it to be loaded; a null
            // geometry cache would throw here.
            for (int st = 0; st < mStreetSectionsGeometry.size(); st++) {
                int key1 = mStreetSectionsGeometry.keyAt(st);
                SparseArray<DBModelStreetSectionsGeometry> geometryValue = mStreetSectionsGeometry.get(key1);

                for (int j = 0; j < geometryValue.size(); j++) {
                    int key2 = geometryValue.keyAt(j);
                    DBModelStreetSectionsGeometry geometry = geometryValue.get(key2);

                    if (geometry.streetId == streetSelected.id) {
                        // The SparseArray works as a set of section ids already seen.
                        if (streetSectionId.indexOfKey(geometry.streetSectionId) < 0) {
                            sections.add(geometry);
                            streetSectionId.append(geometry.streetSectionId, geometry.streetSectionId);
                        }
                    }
                }

            }
            // Sorted by the model's toString text, so the list order is whatever that text gives.
            Collections.sort(sections, (o1, o2) -> o1.toString().compareTo(o2.toString()));

            final StreetSectionsAdapter streetSectionsAdapter = new StreetSectionsAdapter(getActivity(),
                    sections);

            Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(() -> {
                    if (isAdded()) {
                        // Assigned on the UI thread just before the adapters are built, so
                        // OnItemSelected indexes the same list the adapters show.
                        mAvailableStreetSections = sections;
                        UserParkMapFragment.this.showStreetSections(streetSectionsAdapter);
                    }
                });
        }).start();
    }

    /**
     * Clears the old text, installs both adapters and calls click() to open the box, so the user
     * sees the new sections straight away.
     */
    private void showStreetSections(final StreetSectionsAdapter streetSectionsAdapter) {
        StreetSectionsAutoCompleteAdapter autocompleteStreetSectionsAdapter = new StreetSectionsAutoCompleteAdapter(
                getActivity(),
                UserParkMapFragment.this.mAvailableStreetSections,
                mSearchTextStreetSections.getSpinnerElementViewLayout()
        );

        mSearchTextStreetSections.setText("");
        mSearchTextStreetSections.setAdapter(
                streetSectionsAdapter,
                autocompleteStreetSectionsAdapter);
        mSearchTextStreetSections.click();
    }

    private void configureSpinnerSearchStreetSections() {
        mSearchTextStreetSections.setSearchTextListener(new SearchTextListener() {
            @Override
            public void OnItemSelected(View view, int position) {
                // Out-of-range positions are ignored. A valid pick stores the section, hides the
                // search and centres the camera on it at zoom 18, above the threshold at which
                // sections are drawn.
                if (position >= 0 && position < mAvailableStreetSections.size()) {
                    DBModelStreetSectionsGeometry selectedStreetSection = mAvailableStreetSections.get(position);

                    mSelectedStreetSectionsGeometry = selectedStreetSection;

                    //Hide the search control
                    hideStreetSectionsSearch();

                    LatLng sectionCenter = calculateStreetSectionCenter(mSelectedStreetSectionsGeometry);
                    if (sectionCenter != null) {
                        //centered at the section center
                        moveMapCamera(sectionCenter, 18);
                    }
                }
            }

            @Override
            public void onClick(View view) {
                showCloseSearchBoxButton(true);
            }

            @Override
            public void onBackClick(View view) {
            }

            @Override
            public void onClearClick(View view) {

            }

            @Override
            public void onLostFocus(View view) {

            }
        });
    }


    /**
     * Returns the centre of the last non-null ring in key order, as computed by
     * calculateGeopointsCenter; null when the section has no ring.
     */
    private LatLng calculateStreetSectionCenter(final DBModelStreetSectionsGeometry streetSectionsGeometry){
        LatLng sectionCenter = null;

        SparseArray<List<LatLng>> localGeometries = streetSectionsGeometry.streetSectionsGeometryList;
        for (int i = 0, il = localGeometries.size(); i < il; i++) {
            int key = localGeometries.keyAt(i);
            List<LatLng> latLngGeometry = localGeometries.get(key);

            if (latLngGeometry != null) {
                Location centerLocation = calculateGeopointsCenter(latLngGeometry);
                sectionCenter = new LatLng(centerLocation.getLatitude(), centerLocation.getLongitude());
            }
        }
        return sectionCenter;
    }

    /**
     * Draws one highlight polygon per non-null ring, in a fixed fill colour with a 1 px black
     * stroke. Its zIndex of 60 puts it above the section polygons at 50. Nothing is drawn without
     * a map.
     */
    private void drawSelectedStreetSection(final DBModelStreetSectionsGeometry streetSectionsGeometry) {
        GoogleMap map = getMap();
        if (map != null) {
            SparseArray<List<LatLng>> localGeometries = streetSectionsGeometry.streetSectionsGeometryList;

            for (int i = 0, il = localGeometries.size(); i < il; i++) {
                int key = localGeometries.keyAt(i);
                List<LatLng> latLngGeometry = localGeometries.get(key);

                if (latLngGeometry != null) {
                    PolygonOptions options = new PolygonOptions();
                    options.zIndex(60);
                    options.strokeColor(Color.BLACK);
                    options.strokeWidth(1);
                    options.fillColor(Color.parseColor("#00D58D"));

                    for (LatLng geoPoint : latLngGeometry) {
                        options.add(geoPoint);
                    }
                    // Every polygon is kept in the list, and the field holds the last one drawn.
                    mSelectedStreetSectionPolygon = map.addPolygon(options);
                    mSelectedStreetSectionPolygons.add(mSelectedStreetSectionPolygon);
                }
            }
        }
    }

    /**
     * Removes every highlight polygon, empties the list and clears the last-polygon field, so a
     * new highlight starts from nothing.
     */
    private void cleanSelectedStreetSection() {
        for (Polygon polygon : mSelectedStreetSectionPolygons) {
            polygon.remove();
        }
        mSelectedStreetSectionPolygons.clear();
        if (mSelectedStreetSectionPolygon != null) {
            mSelectedStreetSectionPolygon.remove();
            mSelectedStreetSectionPolygon = null;
        }
    }


    /**
     * Reads all five tables from the map-data folder into the static arrays, replacing any earlier
     * cache. Returns true only when outlines, grids, tariffs and streets are all non-empty; the
     * geometry array is not part of that check.
     */
    private static boolean buildGridMapGeometry(Context context) {
        DatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(context);
        File rootFolder = PrerequisitesFragment.getMapDataFolder(context);
        mStreetSectionsGeometry = dbHelper.getStreetSectionsGeometryDAO(rootFolder).getStreetSectionsGeometry();
        mStreetSectionsGridList = dbHelper.getStreetSectionsGridDAO(rootFolder).getStreetSectionsGridList();
        mGridMapGeopoints = dbHelper.getStreetSectionsGridGeometryDAO(rootFolder).getGridMapGeopoints();
        mStreetSectionsTariffList = dbHelper.getStreetSectionsTariffsDAO(rootFolder).getStreetSectionsTariffList();
        mStreetList = dbHelper.getStreetsDAO(rootFolder).getStreets();
        if (mGridMapGeopoints != null && mGridMapGeopoints.size() > 0) {
            if (mStreetSectionsGridList != null && mStreetSectionsGridList.size() > 0) {
                if (mStreetSectionsTariffList != null && mStreetSectionsTariffList.size() > 0) {
                    if (mStreetList != null && mStreetList.size() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears six tables, the map-data version included. Each clearAll runs before results are
     * combined, so one failure does not stop the others, and true means all six succeeded.
     */
    private static boolean clearGridMapGeometry(Context context) {
        DatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(context);
        File rootFolder = context.getFilesDir();
        boolean ret1, ret2, ret3, ret4, ret5, ret6;
        ret1 = dbHelper.getStreetSectionsGeometryDAO(rootFolder).clearAll();
        ret2 = dbHelper.getStreetSectionsGridDAO(rootFolder).clearAll();
        ret3 = dbHelper.getStreetSectionsGridGeometryDAO(rootFolder).clearAll();
        ret4 = dbHelper.getStreetSectionsTariffsDAO(rootFolder).clearAll();
        ret5 = dbHelper.getStreetsDAO(rootFolder).clearAll();
        ret6 = dbHelper.getMapDataVersionDAO(rootFolder).clearAll();
        return ret1 && ret2 && ret3 && ret4 && ret5 && ret6;
    }
}

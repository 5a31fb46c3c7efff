package com.welreria.library.control;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryAvailableTariffsResponse;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.privatelib.api.util.GeomUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.SyncInstallations;
import com.welreria.library.db.SyncInstallations.SyncInstallationPolygon;
import com.welreria.library.db.SyncInstallationsDAO;
import com.welreria.library.db.SyncInstallationsGeometry;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.CLocation;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.HaversineAlgorithm;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.utils.PanelManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.SearchText;
import com.welreria.library.view.Toast;
import com.welreria.library.view.ZonesAdapter;
import com.welreria.library.view.ZonesAutoCompleteAdapter;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserParkMapBaseFragment extends BaseFragment
{
	protected static final String TAG = "UserParkMapFragment";
	/**
	 * Zoom 18 is the close view set after a location fix. Zoom 16 is the city overview, which
	 * getCurrentCoordinates and the GPS-disabled continue option choose and which initMap keeps.
	 * Zoom 17 is the level moveCameraBelowMarker uses when centring a selected marker.
	 */
	protected static final int MAP_ZOOM_DEFAULT_IN = 18;
	protected static final int MAP_ZOOM_DEFAULT_OUT = 16;
	protected static final int MAP_ZOOM_OFFSTREET_PARKING = 17;
	/**
	 * Distance limit compared with HaversineAlgorithm.haversineInM in checkMarkerPosition. With
	 * overrideGPSPosition 0 the map centre must lie less than 25 metres from the last fix, so 18 m
	 * confirms and 30 m shows a toast.
	 */
	private static final int MAXIMUM_DISTANCE_BETWEEN_MARKER_AND_GPS = 25;
	/**
	 * Marker tags are a prefix plus the zone id, for example MARKER_OFFSTREET_ followed by 42. The
	 * click listener tells marker kinds apart by prefix, and getOffStreetZoneIdFromMarker or
	 * getOnStreetLotIdFromMarker strip the prefix to get 42 back.
	 */
	private static final String MARKER_ID_OFFSTREET = "MARKER_OFFSTREET_";
	private static final String MARKER_ID_ONSTREETLOT = "MARKER_ONSTREET_LOT_";
	/**
	 * Z indices order the layers. Other installations at 10 sit under the current installation at
	 * 11, which sits under zones at 20, city polygons at 30 and tariff areas at 40.
	 */
	protected static final int Z_INDEX_INSTALLATIONS_POLYGONS = 10;
	protected static final int Z_INDEX_CURRENT_INSTALLATION_POLYGON = 11;
	protected static final int Z_INDEX_PARKING_ZONES_POLYGONS = 20;
	protected static final int Z_INDEX_PARKING_INSTALLATIONS_POLYGONS = 30;
	protected static final int Z_INDEX_PARKING_TARIFF_POLYGONS = 40;
	protected static final int Z_INDEX_PARKING_STREET_SECTIONS = 50;
	protected static final int Z_INDEX_PARKING_OFFSTREET_ZONES = 60;
	/**
	 * Returned by the base detectCustom to mean no custom zone. detectZone lets a custom result
	 * replace the detected zone only when it differs from this value, or when street sections are
	 * mandatory.
	 */
	private static final int DEFAULT_CUSTOM_ZONE_ID = -9999;
	/**
	 * Parking data handed to the following screens: zone, location, tariff, space and street
	 * section. onCreateView creates it only when nothing was assigned before, so a subclass or
	 * caller may preset it.
	 */
	protected ParkingParamsContainer mParkingParamsContainer;
	/**
	 * Installation outlines keyed by installation id. The map stays null until
	 * loadSyncCityPolygons runs; a worker thread fills it and the UI thread iterates it, and both
	 * sides synchronize on the map itself.
	 */
	protected Map<String, ArrayList<SyncInstallationPolygon>> syncInstallationPolygons;
	/**
	 * The Enabled flags tell which filters are offered and visible. The matching fields without
	 * Enabled, further down, hold what the user has actually applied.
	 */
	protected boolean mFilterByOnStreetEnabled = false;
	protected boolean mFilterByOffStreetEnabled = false;
	protected boolean mFilterByCurbsideEnabled = false;
	protected boolean mFilterByGasstationEnabled = false;
	protected boolean mFilterByMallEnabled = false;
	protected boolean mFilterByDumEnabled = false;
	protected boolean mFilterByPMREnabled = false;
	protected boolean mFilterByDrivingSchoolEnabled = false;
	/**
	 * When false, camera idle skips the installation check, and endBackgroundLogin keeps the city
	 * arrow hidden and the change-city controls disabled.
	 */
	protected boolean mUserCanChangeCity = true;
	protected AQuery aq;
	/**
	 * Request code given to the city selection fragment; onActivityResult reads the new city only
	 * for this code together with RESULT_OK.
	 */
	public static final int REQUEST_CITY = 5;
	/**
	 * Drives the slide-in filter panel. configureFilters destroys the previous instance before
	 * creating a new one, so the panel views are not driven by two managers.
	 */
	private PanelManager mAmountPanelGestureDetector;
	private Resources mResources;
	private GoogleMap mMap;
	/**
	 * Zoom for the next programmatic camera move. The camera change listener copies the user's
	 * zoom here, and initMap normalises it.
	 */
	private float mMapZoom = MAP_ZOOM_DEFAULT_IN;
	/**
	 * Map centre used as the parking point. Detection threads read it; it is written from the UI
	 * thread and also from positionInCenterOfZone on a worker.
	 */
	private LatLng mCurrentPoint;
	private Location mCurrentLocation;
	private LocationSmartManager mLocationManager;
	/**
	 * Polygons drawn for zones, city areas and tariffs are kept so that clearPolygonsFromMap can
	 * remove them before a redraw. goToConfirm reads the server's city polygon list at the same
	 * index as cityPolygons.
	 */
	private ArrayList<Polygon> zonePolygons = null;
	/**
	 * Markers and their information URLs are keyed by marker tag. This lets drawing skip zones
	 * already marked and lets a clicked marker find its URL.
	 */
	private Map<String, Marker> mOffstreetMarkersMap = new HashMap<>();
	private Map<String, String> mOffstreetInfoMap = new HashMap<>();
	private Map<String, Marker> mOnStreetLotMarkersMap = new HashMap<>();
	private Map<String, String> mOnStreetLotInfoMap = new HashMap<>();
	private ArrayList<Polygon> cityPolygons = null;
	private ArrayList<Polygon> tariffPolygons = null;
	/**
	 * Drawn installation polygons, keyed by installation id and polygon number. Each camera idle
	 * therefore only adds missing outlines, recolours changed ones and removes those that left the
	 * view.
	 */
	private Map<String, Polygon> syncCityPolygonMap = new HashMap<>();
	private SearchText mSearchTextZones;
	List<ZonesAdapter.ZoneContainer> mAvailableZones;
	private List<QueryParkingTariffsResponse.ZonesInfo> mZonesInfo;
	/**
	 * Latest detection worker. Starting a new one interrupts it, so an outdated detection stops at
	 * its next interrupt check.
	 */
	private Thread mDetectNearZonesThread;
	private Enums.eParkingMapMode mParkingMapMode;
	/**
	 * True from loadSyncCityPolygons until finishBackGroundLogin. While it is set,
	 * drawSyncCityPolygons draws nothing and setupMap leaves the first initMap to
	 * finishBackGroundLogin.
	 */
	private boolean mLoadingCityPolygons;
	private boolean mIsParkingWithStreetSections;
	/**
	 * Camera changes since initMap reset the counter. The first change is taken as the
	 * programmatic move; only a second or later one marks the position as changed by the user,
	 * which matters when overrideGPSPosition is 2.
	 */
	private int mNumPosGPSMovedbyUser = 0;
	boolean mUserHasChangedParkingPosition;
	/**
	 * Part of the confirm condition in getConfirmButtonCanBeEnabled; any camera change and
	 * initMapWithSelectedZone clear it.
	 */
	private boolean mMapMustBeTouched = false;
	private AppConfigurationManager.AppConfiguration mAppConfiguration;
	/**
	 * Applied filter values, read when drawing, listing and detecting zones. configureFilters
	 * resets them to the offered flags, and applyFilters copies the checkboxes into them.
	 */
	private boolean mFilterByOnStreet = true;
	private boolean mFilterByOffStreet = true;
	private boolean mFilterByCurbside = true;
	private boolean mFilterByMall = true;
	private boolean mFilterByGasstation = true;
	private boolean mFilterByDum = true;
	private boolean mFilterByPMR = true;
	private boolean mFilterByDrivingSchool = true;
	private QueryLoginCityResponse responseZones;
	/**
	 * Distance taken from the city options; below it, detectNearOtherZone treats another zone as
	 * near.
	 */
	private int mLimitZoneWarning;
	/**
	 * Counts waits for a location update. getCurrentCoordinates waits at most once and falls back
	 * to the city centre afterwards.
	 */
	private int mGetLocationRetries = 0;
	/**
	 * Last detected zone id, written by detection threads and by the UI updates they post. Null
	 * means no zone, and then getConfirmButtonCanBeEnabled returns false outside mandatory street
	 * sections.
	 */
	private Integer mCurrentZoneId;
	private boolean mPlaceEntered = true;
	/**
	 * Tariff area under the last detected point. The one-argument setZone passes it on so showZone
	 * can append its description.
	 */
	private QueryParkingTariffsResponse.ZonesInfo mCurrentTariffZone;
	/**
	 * Set while installation outlines load or while logging into another city.
	 * checkInstallationHasChanged starts no new login while it is set.
	 */
	private boolean backgroundLoginInProcess = false;
	/**
	 * One-shot flag. The next time the centre is found outside the current installation, no other
	 * city is searched and the flag is cleared.
	 */
	private boolean ignoreSearchForAnotherCity = false;
	/**
	 * City id returned by the city selection screen. The next initMap centres on that city's first
	 * outline instead of the given location, then resets it.
	 */
	private String newCitySelectedByUser = null;
	/**
	 * Marker currently shown with its selected icon; it is restored to the default icon when the
	 * camera starts moving again.
	 */
	private Marker mSelectedOffStreetMarker = null;
	private Marker mSelectedOnStreetLotMarker = null;
	/**
	 * False while a marker is selected, so the camera idle that ends the marker animation does not
	 * run zone detection.
	 */
	private boolean mEnableDetectionZone = true;
	private int mDefaultZoneColor;
	/**
	 * After the camera stops, this refreshes the installation outlines for the visible area, lets
	 * subclasses draw, and takes the centre as the current point. It clears the container's zone
	 * so a zone from the previous position cannot be confirmed while the new detection runs.
	 * Detection starts only when an on-street type is searched and no marker is selected.
	 */
	GoogleMap.OnCameraIdleListener googleMapOnCameraIdleListener = new GoogleMap.OnCameraIdleListener()
	{

		@Override
		public void onCameraIdle()
		{
			if(mMap != null)
			{
				if(mCurrentLocation == null)
				{
					// The map listeners may run before any location exists, so a location object
					// is created on demand and reused afterwards.
					mCurrentLocation = new Location("MAP");
				}
				CameraPosition cameraPosition = mMap.getCameraPosition();
				drawSyncCityPolygons();
				drawCustomMapElements(cameraPosition);
				mCurrentLocation.setLatitude(cameraPosition.target.latitude);
				mCurrentLocation.setLongitude(cameraPosition.target.longitude);
				mCurrentPoint = cameraPosition.target;
				mParkingParamsContainer.setZone(null);
				if(mEnableDetectionZone && searchInOnStreetZonesOfAnyTypeOfServiceType())
				{
					checkLatLngInZone(mCurrentPoint);
				}
				String cityId = UserModel.single().getUserInfo().getCityId();
				if(mUserCanChangeCity)
				{
					checkInstallationHasChanged(cityId, mCurrentPoint);
				}
			}
		}
	};
	/**
	 * Runs while the camera moves and keeps the container's location and mMapZoom in step with the
	 * centre, so confirming sends the point under the pin.
	 */
	GoogleMap.OnCameraChangeListener googleMapCameraChangeListener = cameraPosition ->
	{
		// Example: initMap sets the counter to 0, its own camera move brings it to 1 and clears
		// the must-touch flag, and a user drag then brings it to 2 and marks the position as
		// changed.
		mNumPosGPSMovedbyUser++;
		if(mNumPosGPSMovedbyUser > 1)
		{
			mUserHasChangedParkingPosition = true;
		}
		if(mNumPosGPSMovedbyUser > 0)
		{
			mMapMustBeTouched = false;
		}
		if(mCurrentLocation == null)
		{
			mCurrentLocation = new Location("MAP");
		}
		mCurrentLocation.setLatitude(cameraPosition.target.latitude);
		mCurrentLocation.setLongitude(cameraPosition.target.longitude);
		mMapZoom = cameraPosition.zoom;
		CLocation location = new CLocation();
		location.setPhyLocation(mCurrentLocation);
		mParkingParamsContainer.setLocation(location);
	};
	/**
	 * A move starting, whether by the user or the code, restores the default confirm pin, drops
	 * any marker selection, re-enables detection and closes the keyboard.
	 */
	GoogleMap.OnCameraMoveStartedListener googleMapOnCameraMoveStartedListener = reason ->
	{
		showMovingMapCameraInterface();
		//We close the keyboard if it was opened
		if(mSearchTextZones.hasFocus())
		{
			mSearchTextZones.clearChildFocus();
			hideKeyboard();
		}
	};
	/**
	 * Returning true for off-street and lot markers consumes the click, so the map's default
	 * marker handling does not run; the camera is animated instead so the marker sits near the
	 * top. Other markers keep the default handling.
	 */
	GoogleMap.OnMarkerClickListener googleMapOnMarkerClickListener = new GoogleMap.OnMarkerClickListener()
	{
		@Override
		public boolean onMarkerClick(final Marker marker)
		{
			String tag = String.valueOf(marker.getTag());
			if(isMarkerOffStreet(tag))
			{
				moveCameraBelowOffStreetMarker(marker);
				return true;
			}
			else if(isMarkerOnStreetLot(tag))
			{
				moveCameraBelowOnStreetLotMarker(marker);
				return true;
			}
			else
			{
				return false;
			}
		}
	};
	/**
	 * Checkbox taps only refresh the counter on the apply button; the filters take effect in
	 * applyFilters.
	 */
	private final View.OnClickListener onFilterClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			updateNumFiltersActivated();
		}
	};
	/**
	 * Single handler for the screen's buttons, told apart by view id.
	 */
	private final View.OnClickListener onCLickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			int id = v.getId();
			if(id == R.id.btn_confirm)
			{
				onButtonConfirm();
			}
			else if(id == R.id.btn_confirm_offstreet_parking)
			{
				goToConfirmOffStreetParking();
			}
			else if(id == R.id.btn_confirm_onstreet_lot)
			{
				gotoConfirmOnStreetLot();
			}
			else if(id == R.id.btn_close_offstreet_info)
			{
				closeOffStreetInfo();
			}
			else if(id == R.id.btn_menu)
			{
				UserParkMapBaseFragment.this.hideKeyboard();
				((FragmentsSwitcher) getActivity()).openSlideMenu();
			}
			else if(id == R.id.linear_layout_current_location)
			{
				// Only in the mode where the user may override GPS, and outside onAir, does the
				// row open zone selection. The location is cleared so that
				// confirmParkingZoneSelection later fills it with the chosen zone's centre.
				if((mAppConfiguration.overrideGPSPosition == 1) && !mAppConfiguration.onAir)
				{
					mParkingParamsContainer.setLocation(null);
					gotoSelectZone();
				}
			}
			else if(id == R.id.current_installation_layout)
			{
				IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.LoginSelectCityScreenUpCombo.getName());
				goToChangeCity();
			}
			else if(id == R.id.btn_back)
			{
				FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
				if(fragmentsSwitcher != null)
				{
					fragmentsSwitcher.back();
				}
			}
			else if(id == R.id.textview_confirm_location)
			{
				//Nothing to do
			}
			else if(id == R.id.btn_close_search_box)
			{
				closeSearchBox();
			}
			else if(id == R.id.button_apply_filter)
			{
				applyFilters();
			}
		}
	};
	/**
	 * One-shot location wait. On the first update the listener removes itself and
	 * getCurrentCoordinates runs again, which either finds a fix or, with its retry used up, falls
	 * back to the city centre.
	 */
	private LocationSmartManager.LocationUpdateListener locationCallback = new LocationSmartManager.LocationUpdateListener()
	{
		@Override
		public void onLocationUpdated(Location location)
		{
			mLocationManager.removeLocationUpdateListener(this);
			getCurrentCoordinates();
		}

		@Override
		public float getDessiredPrecission()
		{
			return 75.f;
		}

		@Override
		public int getTimeout()
		{
			return 500;
		}
	};

	public static void confirmParkingZoneSelection(ParkingParamsContainer parkingParamsContainer, Activity activity)
	{
		confirmParkingZoneSelection(parkingParamsContainer, activity, false);
	}

	/**
	 * Sends a chosen zone onward; nothing happens without a container and a zone. A missing
	 * location is first filled with the zone's centre. Then merchant mode loads the zone tariff, a
	 * plate tied to a service type queries parking for zone and plate, and every other case asks
	 * the server for available tariffs.
	 */
	public static void confirmParkingZoneSelection(ParkingParamsContainer parkingParamsContainer, Activity activity, boolean autoSelected)
	{
		if(parkingParamsContainer != null && parkingParamsContainer.getZone() != null)
		{
			QueryLoginCityResponse mResponseZones = CityDataSaver.getInstance().getCityData();
			if(parkingParamsContainer.getLocation() == null)
			{
				// calculateGeoZoneCenter returns a location at 0,0 rather than null when the zone
				// has no geometry entry, so the container then carries that point.
				Location geoLocation = calculateGeoZoneCenter(mResponseZones.zoneGIS.zones, parkingParamsContainer.getZone());
				if(geoLocation != null)
				{
					CLocation location = new CLocation();
					location.setPhyLocation(geoLocation);
					parkingParamsContainer.setLocation(location);
				}
			}
			if(parkingParamsContainer.isMerchantMode())
			{
				UserParkSelectPlateFragment.loadZoneTarifFromServer(parkingParamsContainer, activity);
			}
			else if(parkingParamsContainer.isPlateWithTypeOfServiceType())
			{
				UserParkSelectPlateFragment.queryForParkingWithZoneAndPlate(parkingParamsContainer, activity);
			}
			else
			{
				callAvailableTariffs(parkingParamsContainer, activity);
			}
		}
	}

	/**
	 * Returns the centre of the bounding box of the points. A bound still equal to 0 counts as
	 * unset and takes the current point. Example: (40.1, -3.7) and (40.3, -3.5) give latitudes
	 * 40.1 to 40.3 and longitudes -3.7 to -3.5, so the result is (40.2, -3.6). An empty list
	 * yields 0,0.
	 */
	public static Location calculateGeopointsCenter(List<LatLng> geopoints)
	{
		double maxX = 0;
		double maxY = 0;
		double minX = 0;
		double minY = 0;
		double geoX = 0;
		double geoY = 0;
		for(LatLng p : geopoints)
		{
			if(minX == 0)
			{
				minX = p.latitude;
			}
			if(maxX == 0)
			{
				maxX = p.latitude;
			}
			if(minY == 0)
			{
				minY = p.longitude;
			}
			if(maxY == 0)
			{
				maxY = p.longitude;
			}
			if(minX > p.latitude)
			{
				minX = p.latitude;
			}
			if(maxX < p.latitude)
			{
				maxX = p.latitude;
			}
			if(minY > p.longitude)
			{
				minY = p.longitude;
			}
			if(maxY < p.longitude)
			{
				maxY = p.longitude;
			}
		}
		// Swaps the bounds when the minimum is not below the maximum; with equal values the
		// midpoint is the same either way.
		if(!(minX < maxX))
		{
			double aux = maxX;
			maxX = minX;
			minX = aux;
		}
		if(!(minY < maxY))
		{
			double aux = maxY;
			maxY = minY;
			minY = aux;
		}
		geoX = minX + ((maxX - minX) / 2);
		geoY = minY + ((maxY - minY) / 2);
		Location outGeoPoint = new Location("GPS");
		outGeoPoint.setLatitude(geoX);
		outGeoPoint.setLongitude(geoY);
		return outGeoPoint;
	}

	/**
	 * Looks the zone up by id in the server geometry. A stored centre is used when both
	 * coordinates are non-zero; otherwise the polygons' centres, or else the plain points, are
	 * averaged. Here centerX carries the longitude and centerY the latitude. A zone that is not
	 * found, or has neither polygons nor points, yields a location at 0,0; only a null zone
	 * returns null.
	 */
	public static Location calculateGeoZoneCenter(List<QueryLoginCityResponse.ZoneGis.Zone> geoZones, QueryLoginCityResponse.Zone zone)
	{
		if(zone == null)
		{
			return null;
		}
		double centerX = 0;
		double centerY = 0;
		//First we must find the zone on all zones described in the server
		QueryLoginCityResponse.ZoneGis.Zone zoneFound = null;
		for(QueryLoginCityResponse.ZoneGis.Zone p : geoZones)
		{
			if(zone.getId() == p.id)
			{
				zoneFound = p;
				if((zoneFound.centerLat == 0) || (zoneFound.centerLon == 0))
				{
					if(zoneFound.polygons != null)
					{
						QueryLoginCityResponse.ZoneGis.ServerGeoPoint centerFound = calculateCenterOfPolygons(zoneFound.polygons);
						centerX = centerFound.longitude;
						centerY = centerFound.latitude;
					}
					else if(zoneFound.points != null)
					{
						QueryLoginCityResponse.ZoneGis.ServerGeoPoint centerFound = calculateCenterOfPoints(zoneFound.points);
						centerX = centerFound.longitude;
						centerY = centerFound.latitude;
					}
				}
				else
				{
					centerX = zoneFound.centerLon;
					centerY = zoneFound.centerLat;
				}
				break;
			}
		}
		Location outGeoPoint = new Location("GPS");
		outGeoPoint.setLongitude(centerX);
		outGeoPoint.setLatitude(centerY);
		return outGeoPoint;
	}

	/**
	 * Suppresses the next automatic switch to another installation; checkInstallationHasChanged
	 * clears the flag after one use.
	 */
	public void ignoreSearchForAnotherCity()
	{
		ignoreSearchForAnotherCity = true;
	}

	/**
	 * Averages the per-polygon vertex means, so each polygon counts equally whatever its size.
	 * Example: polygon centres (40, -3) and (42, -5) give (41, -4). An empty list gives 0,0.
	 */
	public static QueryLoginCityResponse.ZoneGis.ServerGeoPoint calculateCenterOfPolygons(List<QueryLoginCityResponse.ZoneGis.ServerPolygon> polygons)
	{
		QueryLoginCityResponse.ZoneGis.ServerGeoPoint myPolygonGPS = new QueryLoginCityResponse.ZoneGis.ServerGeoPoint();
		int numPolygon = polygons.size();
		double centerX = 0, centerY = 0;
		for(QueryLoginCityResponse.ZoneGis.ServerPolygon p : polygons)
		{
			myPolygonGPS = calculateCenterOfPoints(p.points);
			centerX += myPolygonGPS.latitude;
			centerY += myPolygonGPS.longitude;
		}
		if(numPolygon > 0)
		{
			centerX = centerX / (double) numPolygon;
			centerY = centerY / (double) numPolygon;
		}
		myPolygonGPS.latitude = centerX;
		myPolygonGPS.longitude = centerY;
		return myPolygonGPS;
	}

	/**
	 * Returns the arithmetic mean of the vertices. Example: (40, -4), (40, -2), (42, -2) and (42,
	 * -4) give (41, -3). A repeated closing vertex counts twice, and an empty list gives 0,0.
	 */
	public static QueryLoginCityResponse.ZoneGis.ServerGeoPoint calculateCenterOfPoints(List<QueryLoginCityResponse.ZoneGis.ServerGeoPoint> points)
	{
		QueryLoginCityResponse.ZoneGis.ServerGeoPoint myPointGPS = new QueryLoginCityResponse.ZoneGis.ServerGeoPoint();
		int numPoints = 0;
		double centerX = 0, centerY = 0;
		for(QueryLoginCityResponse.ZoneGis.ServerGeoPoint p : points)
		{
			centerX += p.latitude;
			centerY += p.longitude;
			numPoints++;
		}
		if(numPoints > 0)
		{
			centerX = centerX / (double) numPoints;
			centerY = centerY / (double) numPoints;
		}
		myPointGPS.latitude = centerX;
		myPointGPS.longitude = centerY;
		return myPointGPS;
	}

	public void showCloseSearchBoxButton(boolean show)
	{
		if(show)
		{
			aq.id(R.id.btn_close_search_box).visible();
		}
		else
		{
			aq.id(R.id.btn_close_search_box).invisible();
		}
	}

	/**
	 * Keeps the tariff area found by the last detection.
	 */
	public void setZone(QueryLoginCityResponse.Zone parkZone)
	{
		setZone(parkZone, mCurrentTariffZone);
	}

	/**
	 * Switches the screen to the zone search box and keeps a reference to it. This must run before
	 * anything else touches mSearchTextZones, which is why onActivityCreated calls it first.
	 */
	public void configureSearchControl()
	{
		Activity activity = getActivity();
		aq.id(R.id.search_street).gone();
		mSearchTextZones = (SearchText) aq.id(R.id.search_zone).getView();
		mSearchTextZones.setVisibility(View.VISIBLE);
		mSearchTextZones.setSearchActivity(activity);
	}
	public void configureOffStreetControl()
	{
		aq.id(R.id.parking_info_container).gone();
	}

	public GoogleMap getMap()
	{
		return mMap;
	}

	/**
	 * The city name is clickable, and shows its arrow, only when the flavour has multiple cities
	 * and a city list is stored; otherwise no change-city listener is attached here.
	 */
	public void loadChangeCityLayout()
	{
		List<QueryLoginCityResponse.City> cities = CommonDataSaver.getInstance().getCities();
		//Check if we have to display the city name like an arrow or not
		if(FlavourUtils.thereAreMultipleCities() && cities != null && !cities.isEmpty())
		{
			aq.id(R.id.installation_label_arrow).visible();
			aq.id(R.id.current_installation_layout).clicked(onCLickListener);
		}
		else
		{
			aq.id(R.id.installation_label_arrow).gone();
		}
	}

	/**
	 * Opens city selection with the stored login data and registers this fragment as target with
	 * REQUEST_CITY, the code that onActivityResult checks.
	 */
	public void goToChangeCity()
	{
		UserLoginInformationSaver instance = UserLoginInformationSaver.getInstance();
		UserLoginSelectCityFragment cityFragment = UserLoginSelectCityFragment.getFragment(instance.getCurrentUserLogin(),
				instance.getCurrentUserPass(), instance.getSaveInfo(), true, CommonDataSaver.getInstance().getCities());
		cityFragment.setTargetFragment(UserParkMapBaseFragment.this, REQUEST_CITY);
		gotoFragment(cityFragment);
	}

	/**
	 * In this class the back button is hidden; the method is public so it can be overridden.
	 */
	public void updateBackButtonVisibility()
	{
		aq.id(R.id.btn_back).gone();
	}
	/**
	 * The loading flag is cleared before drawing because drawSyncCityPolygons draws nothing while
	 * it is set. initMap then positions the map that setupMap left unpositioned during loading.
	 */
	private void finishBackGroundLogin()
	{
		mLoadingCityPolygons = false;
		endBackgroundLogin();
		initMap(mLocationManager.getLocation());
		drawSyncCityPolygons();
	}
	/**
	 * Builds the outlines of one installation from its database rows, unless the installation is
	 * already in the map. Consecutive rows with the same polygonNumber form one polygon, and a
	 * change of number starts the next. Example: numbers 1, 1, 1, 2, 2 give polygon 1 with three
	 * points and polygon 2 with two.
	 */
	private void loadInstallationGeometry(SyncInstallations installation, Activity activityFinal)
			throws SQLException
	{
		if(syncInstallationPolygons.containsKey(installation.installationId))
		{
			Log.d(TAG, String.format("Skipping geometry load of %s due it is already loaded.",
					installation.installationDescription));
		}
		else
		{
			List<SyncInstallationsGeometry> geopoints = OpenDatabaseHelper.getHelper(activityFinal).getSyncInstallationsGeometryDAO()
					.getByInstallationId(installation.installationId);
			if(geopoints != null && !geopoints.isEmpty())
			{
				ArrayList<SyncInstallationPolygon> polygons = new ArrayList<>();
				//Points are grouped into polygons by their polygonNumber
				SyncInstallationsGeometry geopoint = geopoints.get(0);
				int lastPolygon = geopoint.polygonNumber;
				SyncInstallationPolygon polygon = new SyncInstallationPolygon();
				polygon.polygonPoints = new ArrayList<>();
				polygon.polygonNumber = lastPolygon;
				polygon.installationId = geopoint.installationId;
				for(SyncInstallationsGeometry point : geopoints)
				{
					if(lastPolygon != point.polygonNumber)
					{
						polygons.add(polygon);
						polygon = new SyncInstallationPolygon();
						polygon.polygonPoints = new ArrayList<>();
						polygon.polygonPoints.add(new LatLng(point.latitude, point.longitude));
						polygon.installationId = point.installationId;
						lastPolygon = point.polygonNumber;
						polygon.polygonNumber = lastPolygon;
					}
					else
					{
						polygon.polygonPoints.add(new LatLng(point.latitude, point.longitude));
					}
				}
				// The loop stores a polygon only when the number changes, so the last one is added
				// here.
				polygons.add(polygon);
				// Locks the map because the UI thread iterates it in drawSyncCityPolygons and
				// checkInstallationHasChanged.
				synchronized(syncInstallationPolygons)
				{
					syncInstallationPolygons.put(installation.installationId, polygons);
				}
			}
		}
	}
	/**
	 * Loads installation outlines and shows the loading state until the current city's outline is
	 * ready. When the outlines are already loaded it just finishes after 250 ms. Otherwise a
	 * worker first loads the current city and lets the UI finish, then loads every other
	 * installation and redraws. The list comes from getAvailableDBInstallations, which returns
	 * null in this class; in that case nothing is loaded and finishBackGroundLogin is not reached
	 * from this path.
	 */
	public void loadSyncCityPolygons()
	{
		mLoadingCityPolygons = true;
		startBackgroundLogin();
		if(syncInstallationPolygons != null)
		{
			//Polygons are already loaded, finish after a short delay
			new Handler().postDelayed(() ->
			{
				// The fragment may have been detached during the delay, and finishing touches its
				// views.
				if(isAdded())
				{
					finishBackGroundLogin();
				}
			}, 250);
		}
		else
		{
			// The map exists before the worker starts, so a second call takes the already-loaded
			// branch and readers find a map rather than null.
			syncInstallationPolygons = new HashMap<>();
			final Activity activityFinal = getActivity();
			new Thread(() ->
			{
				try
				{
					Log.d(TAG, "Starting loading geometry.");
					List<SyncInstallations> allAvailableInstallations = getAvailableDBInstallations();
					if( allAvailableInstallations != null && !allAvailableInstallations.isEmpty())
					{
						String cityId = UserModel.single().getUserInfo().getCityId();
						// This pass handles only the current city's row; the break ends it after
						// that one.
						for(SyncInstallations installation : allAvailableInstallations)
						{
							if(!installation.installationId.equals(cityId))
							{
								continue;
							}
							Log.d(TAG, "Loading geometry of current city.");
							loadInstallationGeometry(installation, activityFinal);
							if(activityFinal != null)
							{
								activityFinal.runOnUiThread(() ->
								{
									if(getActivity() != null && isAdded())
									{
										Log.d(TAG, "Finishing loading of current city geometry.");
										finishBackGroundLogin();
									}
								});
							}
							break;
						}
						// This pass meets the current city again, and loadInstallationGeometry
						// skips it because it is already stored.
						Log.d(TAG, "Loading geometry of remaining cities.");
						for(SyncInstallations installation : allAvailableInstallations)
						{
							loadInstallationGeometry(installation, activityFinal);
						}
						if(activityFinal != null)
						{
							//Now we can go back to the main thread because the remaining polygons are loaded
							activityFinal.runOnUiThread(() ->
							{
								if(getActivity() != null && isAdded())
								{
									Log.d(TAG, "Finishing loading remaining cities geometry.");
									drawSyncCityPolygons();
								}
							});
						}
						Log.d(TAG, "Loading geometry completed.");
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}).start();
		}
	}
	/**
	 * With mandatory street sections, only a chosen section counts. Otherwise a detected zone id
	 * is needed, together with the touch and place conditions.
	 */
	public boolean getConfirmButtonCanBeEnabled()
	{
		if(streetSectionIsMandatory())
		{
			return !TextUtils.isEmpty(mParkingParamsContainer.getStreetSectionId());
		}
		else
		{
			return mCurrentZoneId != null && !mMapMustBeTouched && mPlaceEntered;
		}
	}
	public boolean continueButtonDependsOnZone()
	{
		return !streetSectionIsMandatory();
	}
	/**
	 * True for both street section modes, whether optional or mandatory.
	 */
	public boolean continueButtonDependsOnStreetSection()
	{
		return mParkingMapMode == Enums.eParkingMapMode.StreetSections || mParkingMapMode == Enums.eParkingMapMode.StreetSectionsMandatory;
	}
	public boolean streetSectionIsMandatory()
	{
		return (mParkingMapMode == Enums.eParkingMapMode.StreetSectionsMandatory);
	}
	public final boolean isParkingWithStreetSections()
	{
		return mIsParkingWithStreetSections;
	}
	public final void showZoneDescription(String zoneDescription)
	{
		mSearchTextZones.setText(zoneDescription);
	}
	/**
	 * Detects a custom zone at the given point. Subclasses may override it.
	 *
	 * @param mCurrentPoint
	 * @return the detected custom zone id or DEFAULT_CUSTOM_ZONE_ID when there is none
	 */
	public Integer detectCustom(LatLng mCurrentPoint)
	{
		// Called from the detection worker, not the UI thread. UI work belongs in
		// showCustomDetectResult, which detectZone posts to the UI thread.
		return DEFAULT_CUSTOM_ZONE_ID;
	}

	/**
	 * Posted to the UI thread by each detectZone run just before detectCustom is called on the
	 * worker, so the post may execute after detectCustom returns.
	 */
	public void cleanCustom()
	{
	}

	/**
	 * Posted to the UI thread when detectCustom returned a custom zone or when street sections are
	 * mandatory.
	 */
	public void showCustomDetectResult()
	{
	}

	/**
	 * Called on every camera idle with the final camera position; the base class draws nothing.
	 */
	public void drawCustomMapElements(CameraPosition cameraPosition)
	{
	}

	/**
	 * Runs on every camera idle and after loading. The current city is always drawn, with a blue
	 * stroke above the other cities. Another installation is drawn in grey only when the flavour
	 * has multiple cities and one of its vertices lies in the visible bounds; otherwise it is
	 * removed. Nothing happens while outlines load or before the map exists.
	 */
	public void drawSyncCityPolygons()
	{
		if(!mLoadingCityPolygons && mMap != null && syncInstallationPolygons != null && !syncInstallationPolygons.isEmpty())
		{
			LatLngBounds mapBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			String currentCityId = UserModel.single().getUserInfo().getCityId();
			int fillColorGrey = mResources.getColor(R.color.polygon_fill_grey);
			int strokeColorBlue = mResources.getColor(R.color.polygon_stroke_blue);
			//We must add the current city with a differentiated color.
			synchronized(syncInstallationPolygons)
			{
				for(Map.Entry<String, ArrayList<SyncInstallationPolygon>> installationEntry : syncInstallationPolygons
						.entrySet())
				{
					for(SyncInstallationPolygon installationPolygon : installationEntry.getValue())
					{
						// A key such as 12-0 stands for installation 12, polygon 0, matching the
						// entries of syncCityPolygonMap.
						String hashKey = installationPolygon.installationId + "-" + installationPolygon.polygonNumber;
						if(installationPolygon.installationId.equals(currentCityId))
						{
							drawSyncCityPolygonIfNotExists(hashKey, installationPolygon.polygonPoints,
									fillColorGrey, strokeColorBlue, Z_INDEX_CURRENT_INSTALLATION_POLYGON);
							//At this point it cannot be removed because this is the current city
						}
						else
						{
							//We need to add only the polygons that are inside the visible map area
							if(FlavourUtils.thereAreMultipleCities() && polygonIsInsideMapBounds(installationPolygon, mapBounds))
							{
								drawSyncCityPolygonIfNotExists(hashKey, installationPolygon.polygonPoints,
										fillColorGrey, fillColorGrey, Z_INDEX_INSTALLATIONS_POLYGONS);
							}
							else
							{
								removeSyncCityPolygonIfExists(hashKey);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Instant move with bearing 0 and tilt 25, ignored until the map is ready.
	 */
	public void moveMapCamera(LatLng mCurrentPoint, int zoom)
	{
		if(mMap == null)
		{
			return;
		}
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(mCurrentPoint)
				.zoom(zoom)
				.bearing(0)
				.tilt(25)
				.build();
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * Detaches the camera listeners; the marker listener stays attached until configureMapEvents
	 * replaces it.
	 */
	public void disableMapEvents()
	{
		if(mMap == null)
		{
			return;
		}
		mMap.setOnCameraIdleListener(null);
		mMap.setOnCameraMoveStartedListener(null);
		mMap.setOnCameraChangeListener(null);
	}

	/**
	 * Called from configureCurrentMap on every updateCurrentPoint. Setting a listener again
	 * replaces the previous one, so repeated calls do not stack.
	 */
	public void configureMapEvents()
	{
		if(mMap == null)
		{
			return;
		}
		mMap.setOnCameraIdleListener(googleMapOnCameraIdleListener);
		mMap.setOnCameraChangeListener(googleMapCameraChangeListener);
		mMap.setOnCameraMoveStartedListener(googleMapOnCameraMoveStartedListener);
		mMap.setOnMarkerClickListener(googleMapOnMarkerClickListener);
	}
	/**
	 * Returns to pin mode. Confirm stays disabled until showDetectZoneResult enables it for a
	 * detected zone.
	 */
	private void showMovingMapCameraInterface()
	{
		aq.id(R.id.btn_confirm).enabled(false);
		aq.id(R.id.btn_confirm).visible();
		aq.id(R.id.m_marker).visible();
		initializeOffStreetInfoView();
		initializeOnStreetLotInfoView();
		enableDetectionZone(true);
	}
	/**
	 * Restores both selected markers to their default icons and hides the info panel and the
	 * marker buttons.
	 */
	private void initializeOffStreetInfoView()
	{
		if(mSelectedOffStreetMarker != null)
		{
			mSelectedOffStreetMarker.setIcon(BitmapDescriptorFactory.fromResource(getOffStreetMarkerDefaultIcon()));
			mSelectedOffStreetMarker = null;
		}
		if(mSelectedOnStreetLotMarker != null)
		{
			mSelectedOnStreetLotMarker.setIcon(BitmapDescriptorFactory.fromResource(getOnStreetLotMarkerDefaultIcon()));
			mSelectedOnStreetLotMarker = null;
		}
		aq.id(R.id.parking_info_container).gone();
		aq.id(R.id.btn_confirm_offstreet_parking).gone();
		aq.id(R.id.btn_confirm_onstreet_lot).gone();
	}
	private void initializeOnStreetLotInfoView()
	{
		if(mSelectedOnStreetLotMarker != null)
		{
			mSelectedOnStreetLotMarker.setIcon(BitmapDescriptorFactory.fromResource(getOnStreetLotMarkerDefaultIcon()));
			mSelectedOnStreetLotMarker = null;
		}
		aq.id(R.id.parking_info_container).gone();
		aq.id(R.id.btn_confirm_onstreet_lot).gone();
	}
	/**
	 * Switches from the pin to the off-street confirm button, highlights the marker, and shows the
	 * distance from the last fix and the zone data. It also stops zone detection for the following
	 * camera idle.
	 */
	private void showOverOffStreetMarkerInterface(Marker marker)
	{
		String markerID = String.valueOf(marker.getTag());
		aq.id(R.id.btn_confirm).gone();
		aq.id(R.id.btn_confirm_offstreet_parking).visible();
		aq.id(R.id.btn_confirm_onstreet_lot).gone();
		marker.setIcon(BitmapDescriptorFactory.fromResource(getOffStreetMarkerSelectedIcon()));
		aq.id(R.id.m_marker).gone();
		String distanceText = getDistanceToMarker(marker);
		aq.id(R.id.textview_parking_distance).text(distanceText);
		showOffStreetData(markerID);
		enableDetectionZone(false);
	}
	/**
	 * Straight-line distance from the location manager's last fix to the marker, formatted for
	 * display; without a fix the label is empty.
	 */
	private String getDistanceToMarker(Marker marker)
	{
		Location currentLocation = LocationSmartManager.getInstance().getLocation();
		if(currentLocation != null)
		{
			LatLng pointToValidate = marker.getPosition();
			Location bookmarkLocation = new Location("MAP");
			bookmarkLocation.setLatitude(pointToValidate.latitude);
			bookmarkLocation.setLongitude(pointToValidate.longitude);
			float distance = currentLocation.distanceTo(bookmarkLocation);
			return UiUtils.formatDistance(distance);
		}
		else
		{
			return "";
		}
	}
	private void showOverOnStreetLotMarkerInterface(Marker marker)
{
		String markerID = String.valueOf(marker.getTag());
		aq.id(R.id.btn_confirm).gone();
		aq.id(R.id.btn_confirm_offstreet_parking).gone();
		aq.id(R.id.btn_confirm_onstreet_lot).visible();
		marker.setIcon(BitmapDescriptorFactory.fromResource(getOnStreetLotMarkerSelectedIcon()));
		aq.id(R.id.m_marker).gone();
		String distanceText = getDistanceToMarker(marker);
		aq.id(R.id.textview_parking_distance).text(distanceText);
		showOnStreetLotData(markerID);
		enableDetectionZone(false);
	}
	private void enableDetectionZone(boolean enable)
	{
		mEnableDetectionZone = enable;
	}
	private int getOnStreetLotMarkerDefaultIcon()
	{
		return R.drawable.ic_parking_onstreet_lot;
	}
	private int getOnStreetLotMarkerSelectedIcon()
	{
		return R.drawable.ic_parking_onstreet_lot_selected;
	}
	private int getOffStreetMarkerDefaultIcon()
	{
		return R.drawable.ic_parking_offstreet;
	}
	private int getOffStreetMarkerSelectedIcon()
	{
		return R.drawable.ic_parking_offstreet_selected;
	}
	/**
	 * Parses the zone id from the tag and looks it up in responseZones, so loadCityData must have
	 * set responseZones before any marker is handled.
	 */
	private QueryLoginCityResponse.ZoneOffstreet getOffstreetZoneWithTag(String tag)
{
		int zoneId = getOffStreetZoneIdFromMarker(tag);
		return responseZones.getZoneOffstreetById(zoneId);
	}
	private QueryLoginCityResponse.Zone getOnStreetLotWithTag(String tag)
{
		int zoneId = getOnStreetLotIdFromMarker(tag);
		return responseZones.getZoneOrSubzoneById(zoneId);
	}
	/**
	 * Shows the zone name and fills the search box. The info page loads in the web view, and the
	 * panel becomes visible only when ParkingInfoWebviewClient sees the page finish.
	 */
	private void showOffStreetData(String offstreetID)
{
		QueryLoginCityResponse.ZoneOffstreet zoneOffstreet = getOffstreetZoneWithTag(offstreetID);
		if(zoneOffstreet != null)
		{
			aq.id(R.id.parking_info_name).text(zoneOffstreet.getZoneDescription());
			mSearchTextZones.setText(zoneOffstreet.getZoneFullDescription());
			String infoUrl = mOffstreetInfoMap.get(offstreetID);
			if(!TextUtils.isEmpty(infoUrl))
			{
				loadUrl(infoUrl);
			}
		}
	}
	/**
	 * Works like the off-street case, but leaves the search box text unchanged.
	 */
	private void showOnStreetLotData(String onStreetLotID)
	{
		QueryLoginCityResponse.Zone zoneOnStreetLot = getOnStreetLotWithTag(onStreetLotID);
		if(zoneOnStreetLot != null)
		{
			aq.id(R.id.parking_info_name).text(zoneOnStreetLot.getZoneDescription());
			String infoUrl = mOnStreetLotInfoMap.get(onStreetLotID);
			if(!TextUtils.isEmpty(infoUrl))
			{
				loadUrl(infoUrl);
			}
		}
	}
	/**
	 * Installs ParkingInfoWebviewClient before loading, since that client reveals the panel when
	 * the page finishes.
	 */
	private void loadUrl(String infoUrl)
	{
		WebView webview = aq.id(R.id.webview_parking_info).getWebView();
		webview.setWebViewClient(new ParkingInfoWebviewClient());
		webview.loadUrl(infoUrl);
	}
	/**
	 * When the animation ends, the marker becomes the selection and the camera centre becomes the
	 * current point. A cancelled animation selects nothing.
	 */
	private void moveCameraBelowOffStreetMarker(final Marker marker)
{
		GoogleMap.CancelableCallback onFinishMoving = new GoogleMap.CancelableCallback()
		{
			@Override
			public void onFinish()
			{
				mSelectedOffStreetMarker = marker;
				showOverOffStreetMarkerInterface(marker);
				CameraPosition cameraPosition = mMap.getCameraPosition();
				mCurrentLocation = new Location("MAP");
				mCurrentLocation.setLatitude(cameraPosition.target.latitude);
				mCurrentLocation.setLongitude(cameraPosition.target.longitude);
				mCurrentPoint = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
			}

			@Override
			public void onCancel()
			{

			}
		};
		moveCameraBelowMarker(marker, onFinishMoving);
	}
	/**
	 * Besides selecting the marker, a lot found in the city data becomes the current zone, with no
	 * tariff area, so the normal confirm flow uses it.
	 */
	private void moveCameraBelowOnStreetLotMarker(final Marker marker)
	{
		GoogleMap.CancelableCallback onFinishMoving = new GoogleMap.CancelableCallback()
		{
			@Override
			public void onFinish()
			{
				mSelectedOnStreetLotMarker = marker;
				String markerID = String.valueOf(marker.getTag());
				QueryLoginCityResponse.Zone selectedZone = getOnStreetLotWithTag(markerID);
				if(selectedZone != null)
				{
					mCurrentZoneId = selectedZone.getId();
					setZone(selectedZone, null);
				}
				showOverOnStreetLotMarkerInterface(marker);
				CameraPosition cameraPosition = mMap.getCameraPosition();
				mCurrentLocation = new Location("MAP");
				mCurrentLocation.setLatitude(cameraPosition.target.latitude);
				mCurrentLocation.setLongitude(cameraPosition.target.longitude);
				mCurrentPoint = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
			}

			@Override
			public void onCancel()
			{

			}
		};
		moveCameraBelowMarker(marker, onFinishMoving);
	}
	/**
	 * Animates so the marker ends 55 dp below the top of the visible region. It jumps to zoom 17
	 * with bearing 0 at the current centre to measure with that projection, and converts the
	 * screen point 55 dp below the top edge back to a latitude. It then jumps back to the original
	 * camera and animates from there. Example: with the centre at latitude 40.0000 and the
	 * measured point at 40.0020, the offset is 0.0020, so a marker at 40.4150 gets the camera
	 * target 40.4130.
	 */
	private void moveCameraBelowMarker(final Marker marker, GoogleMap.CancelableCallback onFinishMoving)
	{
		float bearing = mMap.getCameraPosition().bearing;
		float currentZoom = mMap.getCameraPosition().zoom;
		LatLng currentLatLng = mMap.getCameraPosition().target;
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
				.target(mMap.getCameraPosition().target)
				.zoom(MAP_ZOOM_OFFSTREET_PARKING)
				.bearing(0)
				.tilt(mMap.getCameraPosition().tilt)
				.build()));
		//get map bounds
		Projection projection = mMap.getProjection();
		LatLngBounds latLngBounds = projection.getVisibleRegion().latLngBounds;
		LatLng bottomCenter = latLngBounds.getCenter();
		// Despite its name, south holds the centre's longitude. Both screen points share it, so
		// only their vertical positions differ.
		double south = bottomCenter.longitude;
		double latCenter = bottomCenter.latitude;
		double north = latLngBounds.northeast.latitude;
		Point pointCenter = projection.toScreenLocation(new LatLng(latCenter, south));
		Point pointNorth = projection.toScreenLocation(new LatLng(north, south));
		//get bounds of 55dp
		int dp55 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getResources().getDisplayMetrics());
		LatLng newLatLng = projection.fromScreenLocation(new Point(pointCenter.x, pointNorth.y + dp55));
		//get bounds of center marker.
		LatLng newMarkerPosition = new LatLng(
				marker.getPosition().latitude - newLatLng.latitude + latCenter,
				marker.getPosition().longitude);
		// Restoring the original camera before animating makes the animation start from the view
		// the user had.
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
				.target(currentLatLng)
				.zoom(currentZoom)
				.bearing(bearing)
				.tilt(mMap.getCameraPosition().tilt)
				.build()));
		//Animate the camera to the new coordinate
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
				.target(newMarkerPosition)
				.zoom(MAP_ZOOM_OFFSTREET_PARKING)
				.bearing(0)
				.tilt(mMap.getCameraPosition().tilt)
				.build()), onFinishMoving);
	}
	public void customizeLabels()
	{
		TextView labelZone = aq.id(R.id.location_label).getTextView();
		labelZone.setVisibility(View.VISIBLE);
		labelZone.setText(R.string.map_label);
		aq.id(R.id.textview_confirm).text(R.string.confirm);
	}
	public void closeSearchBox()
	{
		showCloseSearchBoxButton(false);
		aq.id(R.id.search_street_section).gone();
		mSearchTextZones.lostFocus();
	}
	/**
	 * Reads the app configuration and the cached city data, so both must be available before the
	 * view is created. It also wires every button to the shared handlers.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fr_user_park_map, null);
		FontManager.overrideFonts(rootView);
		mResources = getResources();
		aq = new AQuery(rootView);
		mAppConfiguration = AppConfigurationManager.getInstance().getConfiguration();
		mParkingMapMode = mAppConfiguration.parkingMapMode;
		mIsParkingWithStreetSections = mAppConfiguration.isParkingWithStreetSections();
		mLimitZoneWarning = CityDataSaver.getInstance().getCityData().cityOpt.limit_zone_warning_meters;
		aq.id(R.id.btn_confirm).clicked(onCLickListener);
		aq.id(R.id.btn_confirm_offstreet_parking).clicked(onCLickListener);
		aq.id(R.id.btn_confirm_onstreet_lot).clicked(onCLickListener);
		aq.id(R.id.btn_close_offstreet_info).clicked(onCLickListener);
		aq.id(R.id.button_apply_filter).clicked(onCLickListener);
		aq.id(R.id.btn_menu).clicked(onCLickListener);
		aq.id(R.id.btn_back).clicked(onCLickListener);
		aq.id(R.id.btn_close_search_box).clicked(onCLickListener);
		aq.id(R.id.linear_layout_current_location).clicked(onCLickListener);
		aq.id(R.id.checkBox_filter_onstreet).clicked(onFilterClickListener);
		aq.id(R.id.checkBox_filter_offstreet).clicked(onFilterClickListener);
		aq.id(R.id.checkBox_filter_curbside).clicked(onFilterClickListener);
		aq.id(R.id.checkBox_filter_mall).clicked(onFilterClickListener);
		aq.id(R.id.checkBox_filter_gasstation).clicked(onFilterClickListener);
		aq.id(R.id.checkBox_filter_dum).clicked(onFilterClickListener);
		// The confirm-location text is clickable only in test builds, and its handler does
		// nothing.
		if(IntegraApp.isTestBuild())
		{
			aq.id(R.id.textview_confirm_location).clicked(onCLickListener);
		}
		mLocationManager = LocationSmartManager.getInstance();
		mDefaultZoneColor = mResources.getColor(R.color.polygon_fill_blue);
		if(mParkingParamsContainer == null)
		{
			mParkingParamsContainer = new ParkingParamsContainer();
		}
		return rootView;
	}
	/**
	 * Sets up the controls. Then it either loads zones, city, parkings and outlines or, without a
	 * valid payment method, sends the user to the subscription screen.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		configureSearchControl();
		configureOffStreetControl();
		configureFilters();
		updateInstallationLayout(activity);
		loadChangeCityLayout();
		if(paymentMethodIsOk())
		{
			configureSpinnerSearchZones();
			loadZones();
			showCurrentCity();
			setMapHintText();
			loadCurrentParkings();
			setAlternativeStatusBarColor();
			loadSyncCityPolygons();
			customizeLabels();
		}
		else
		{
			goToSubscriptionTypeScreen();
		}
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingMapScreen.getName());
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	/**
	 * The map is obtained and positioned on every resume because onPause clears and releases it.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		setupMap();
		checkGPSRequisites();
		checkNotificationRequisites();
		hideKeyboard();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		unloadMap();
	}
	/**
	 * Stores the city chosen on the selection screen; the next initMap centres on it. The returned
	 * intent is expected to be present with RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, returnedIntent);
		if(requestCode == REQUEST_CITY && resultCode == Activity.RESULT_OK)
		{
			newCitySelectedByUser = returnedIntent.getStringExtra("newCity");
		}
	}
	/**
	 * Shows a progress dialog and asks the server for the tariffs available in the container's
	 * zone, sending the parking space, the location when known and the merchant flag. A result
	 * code of 1 opens plate selection in parking mode. Code -28 shows the server's custom message
	 * when present, and any other code shows the mapped error text.
	 */
	private static void callAvailableTariffs(final ParkingParamsContainer parkingParamsContainer, final Activity activity)
	{
		if(parkingParamsContainer != null)
		{
			final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getString(R.string.pt_summary_query), activity);
			pd.setOwnerActivity(activity);
			CLocation location = parkingParamsContainer.getLocation();
			QueryLoginCityResponse.Zone zone = parkingParamsContainer.getZone();
			Location phyLocation = null;
			if((location != null) && (location.getPhyLocation() != null))
			{
				phyLocation = location.getPhyLocation();
			}
			if(zone != null)
			{
				IntegraApiClient client = new IntegraApiClient(activity);
				client.queryAvailableTariffs(
						zone.getId(),
						parkingParamsContainer.getParkingSpace(),
						phyLocation,
						parkingParamsContainer.isMerchantMode(),
						new IntegraBaseApiClient.ApiCallback<QueryAvailableTariffsResponse>()
				{
					@Override
					public void callback(QueryAvailableTariffsResponse response)
					{
						// Nothing is shown once the activity is finishing.
						if(activity.isFinishing())
						{
							return;
						}
						pd.dismiss();
						switch(response.resultCode)
						{
							case 1:
							{
								FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) activity;
								fragmentsSwitcher.switchFragmentWithMarker(new UserParkSelectPlateFragment(parkingParamsContainer,
										UserParkSelectPlateFragment.eSelectPlateMode.Park), "parkingContainer");
								break;
							}
							case -28:
							{
								if((response.customMessage != null) && !response.customMessage.isEmpty())
								{
									UserParkSelectPlateFragment.showTariffCustomErrorMessage(response.customMessage, activity);
								}
								else
								{
									Toast.showToast(activity, UiUtils.getErrorMessageId(response.resultCode));
								}
								break;
							}
							default:
							{
								Toast.showToast(activity, UiUtils.getErrorMessageId(response.resultCode));
								break;
							}
						}
					}
					@Override
					public void error()
					{
						if(!activity.isFinishing())
						{
							pd.dismiss();
							Toast.showToast(activity, R.string.error_server);
						}
					}
				});
			}
		}
	}
	/**
	 * It calculate the zone's center
	 *
	 * @param p_hCayGeo
	 *            zone's geometry
	 * @return
	 */
	private static LatLng getCenterOfPolygon(List<LatLng> p_hCayGeo)
	{
		LatLng gLngGeo1;
		// Starting from the last vertex makes the first edge the closing edge from last to first,
		// so the ring need not be closed. Each edge adds its cross product to twice the signed
		// area and weights its end points for the centroid.
		LatLng gLngGeo2 = p_hCayGeo.get(p_hCayGeo.size() - 1);
		double dbFactor;
		double dbArea = 0;
		double dCx = 0;
		double dCy = 0;
		for(LatLng gLngAux : p_hCayGeo)
		{
			gLngGeo1 = gLngGeo2;
			gLngGeo2 = gLngAux;
			dbFactor = gLngGeo1.latitude * gLngGeo2.longitude - gLngGeo2.latitude * gLngGeo1.longitude;
			dbArea += dbFactor;
			dCx += (gLngGeo1.latitude + gLngGeo2.latitude) * dbFactor;
			dCy += (gLngGeo1.longitude + gLngGeo2.longitude) * dbFactor;
		}
		// dbArea is twice the signed area, so dividing by two and multiplying by six gives six
		// times the area, the centroid divisor. Example: (0,0), (0,2), (2,2), (2,0) give sums of
		// -24, -24 and -8, a divisor of -24 and the centroid (1,1); the sign cancels for either
		// orientation. The list must not be empty.
		dbFactor = dbArea / 2 * 6;
		return new LatLng(dCx / dbFactor, dCy / dbFactor);
	}
	/**
	 * overrideGPSPosition decides the check. Mode 0 requires the pin near the GPS fix, and mode 2
	 * warns when the user moved the map. Any other mode, or mode 2 without a move, confirms
	 * directly.
	 */
	private void onButtonConfirm()
	{
		if(mAppConfiguration.overrideGPSPosition == 0)
		{
			checkMarkerPosition();
		}
		else if(mAppConfiguration.overrideGPSPosition == 2 && mUserHasChangedParkingPosition)
		{
			showMessageUserWarningCheckParkingPosition();
		}
		else
		{
			goToConfirm();
		}
	}
	/**
	 * Counts filters that are both visible and checked, to label and enable the apply button.
	 * Example: with on-street and off-street visible and checked and curbside hidden, the label is
	 * followed by (2). Zero checked shows the bare label and disables the button.
	 */
	private void updateNumFiltersActivated()
	{
		if(!isAdded()){
			return;
		}
		int numFilters = 0;
		if(aq.id(R.id.filter_onstreet_layout).getView().getVisibility() == View.VISIBLE)
		{
			if(aq.id(R.id.checkBox_filter_onstreet).isChecked())
			{
				numFilters++;
			}
		}
		if(aq.id(R.id.filter_offstreet_layout).getView().getVisibility() == View.VISIBLE)
		{
			if(aq.id(R.id.checkBox_filter_offstreet).isChecked())
			{
				numFilters++;
			}
		}
		if(aq.id(R.id.filter_curbside_layout).getView().getVisibility() == View.VISIBLE)
		{
			if(aq.id(R.id.checkBox_filter_curbside).isChecked())
			{
				numFilters++;
			}
		}
		if(aq.id(R.id.filter_mall_layout).getView().getVisibility() == View.VISIBLE)
		{
			if(aq.id(R.id.checkBox_filter_mall).isChecked())
			{
				numFilters++;
			}
		}
		if(aq.id(R.id.filter_gasstation_layout).getView().getVisibility() == View.VISIBLE)
		{
			if(aq.id(R.id.checkBox_filter_gasstation).isChecked())
			{
				numFilters++;
			}
		}
		if(aq.id(R.id.filter_dum_layout).getView().getVisibility() == View.VISIBLE)
		{
			if(aq.id(R.id.checkBox_filter_dum).isChecked())
			{
				numFilters++;
			}
		}
		String text = numFilters == 0 ? getString(R.string.apply_filters)
				: String.format("%s (%d)", getString(R.string.apply_filters), numFilters);
		aq.id(R.id.button_apply_filter_text).text(text);
		aq.id(R.id.button_apply_filter).enabled(numFilters > 0);
	}
	/**
	 * Copies only the offered checkboxes into the applied flags, then relists the zones and
	 * redraws the map. Without any on-street type the zone is cleared, and hiding off-street
	 * closes an open off-street panel.
	 */
	private void applyFilters()
	{
		if(mFilterByOnStreetEnabled)
		{
			mFilterByOnStreet = aq.id(R.id.checkBox_filter_onstreet).isChecked();
		}
		if(mFilterByOffStreetEnabled)
		{
			mFilterByOffStreet = aq.id(R.id.checkBox_filter_offstreet).isChecked();
		}
		if(mFilterByCurbsideEnabled)
		{
			mFilterByCurbside = aq.id(R.id.checkBox_filter_curbside).isChecked();
		}
		if(mFilterByMallEnabled)
		{
			mFilterByMall = aq.id(R.id.checkBox_filter_mall).isChecked();
		}
		if(mFilterByGasstationEnabled)
		{
			mFilterByGasstation = aq.id(R.id.checkBox_filter_gasstation).isChecked();
		}
		if(mFilterByDumEnabled)
		{
			mFilterByDum = aq.id(R.id.checkBox_filter_dum).isChecked();
		}
		if(mFilterByPMREnabled)
		{
			mFilterByPMR = aq.id(R.id.checkBox_filter_pmr).isChecked();
		}
		if(mFilterByDrivingSchoolEnabled)
		{
			mFilterByDrivingSchool = aq.id(R.id.checkBox_filter_drivingschool).isChecked();
		}
		loadZones();
		loadCityData();
		if(!searchInOnStreetZonesOfAnyTypeOfServiceType())
		{
			setZone(null);
		}
		if(!mFilterByOffStreet)
		{
			closeOffStreetInfo();
		}
	}
	/**
	 * Resets the checkboxes to the applied values, so changes not applied last time are dropped,
	 * then refreshes the counter before showing the panel.
	 */
	private void showFilters()
	{
		aq.id(R.id.button_apply_filter).enabled(false);
		aq.id(R.id.checkBox_filter_onstreet).checked(mFilterByOnStreet);
		aq.id(R.id.checkBox_filter_offstreet).checked(mFilterByOffStreet);
		aq.id(R.id.checkBox_filter_curbside).checked(mFilterByCurbside);
		aq.id(R.id.checkBox_filter_mall).checked(mFilterByMall);
		aq.id(R.id.checkBox_filter_gasstation).checked(mFilterByGasstation);
		updateNumFiltersActivated();
		aq.id(R.id.filter_container_layout).getView().setVisibility(View.VISIBLE);
	}
	private void hideFilters()
	{
		aq.id(R.id.filter_container_layout).getView().setVisibility(View.INVISIBLE);
	}
	/**
	 * Confirms only when both a fix and a map centre exist and are close enough; without either,
	 * the tap does nothing.
	 */
	private void checkMarkerPosition()
	{
		Location currentLocation = mLocationManager.getLocation();
		if(currentLocation != null && mCurrentPoint != null)
		{
			if(HaversineAlgorithm.haversineInM(currentLocation, mCurrentPoint) < MAXIMUM_DISTANCE_BETWEEN_MARKER_AND_GPS)
			{
				goToConfirm();
			}
			else
			{
				Toast.showToast(getActivity(), R.string.parking_map_no_move_min_distance);
			}
		}
	}
	/**
	 * Mode 0 needs location settings on; otherwise the confirm button and zone search are disabled
	 * and a toast explains why. Mode 1 only offers a dialog to open location settings or to
	 * continue at the averaged city centre at overview zoom. Other modes need nothing.
	 */
	private void checkGPSRequisites()
	{
		AppConfigurationManager.AppConfiguration configuration = AppConfigurationManager.getInstance().getConfiguration();
		int gpsOverride = configuration.overrideGPSPosition;
		//If implicit GPS coordinates used for parking, must be validated
		if(gpsOverride == 0)
		{
			boolean isGPSEnabled = mLocationManager.isLocationSettingsEnabled();
			if(isGPSEnabled)
			{
				aq.id(R.id.btn_confirm).enabled(true);
				aq.id(R.id.search_zone).visible();
			}
			else
			{
				aq.id(R.id.btn_confirm).enabled(false);
				aq.id(R.id.search_zone).invisible();
				Toast.showToast(getActivity(), R.string.parking_gps_mandatory);
			}
		}
		else if(gpsOverride == 1)
		{
			boolean isGPSEnabled = mLocationManager.isLocationSettingsEnabled();
			//GPS for map dialog
			if(!isGPSEnabled)
			{
				View.OnClickListener openSettingsListener;
				View.OnClickListener continueListener;
				final Activity activity = getActivity();
				List<String> buttonsText = new ArrayList<>();
				buttonsText.add(getString(R.string.GPS_disabled_lbl4));
				buttonsText.add(getString(R.string.gps_disabled_but_continue));
				List<View.OnClickListener> onButtonClickList = new ArrayList<>();
				openSettingsListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						if(activity != null)
						{
							activity.startActivity(myIntent);
						}
					}
				};
				continueListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						QueryLoginCityResponse.ZoneGis zoneGIS = CityDataSaver.getInstance().getCityData().zoneGIS;
						Location geoLocation = null;
						if(zoneGIS != null)
						{
							geoLocation = calculateGeoCityCenter(zoneGIS.zones);
						}
						//In this moment there is no current point configured
						mMapZoom = MAP_ZOOM_DEFAULT_OUT;
						//The map is centered on the city location
						if(geoLocation != null)
						{
							initMap(geoLocation);
						}
					}
				};
				onButtonClickList.add(openSettingsListener);
				onButtonClickList.add(continueListener);
				String message = getString(R.string.gps_disabled_message);
				Toast.showToast(message, getString(R.string.gps_disabled_title), getActivity(), onButtonClickList, buttonsText);
			}
		}
		else
		{
			//Nothing to do
		}
	}
	/**
	 * A dialog offering the exact alarm settings appears only when the activity reports
	 * notifications enabled and the device runs Android 12 or later without exact alarm
	 * permission. Earlier versions return at once.
	 */
	private void checkNotificationRequisites()
	{
		final Activity activity = getActivity();
		if(activity != null && ((FragmentsSwitcher) activity).checkNotificationsEnabled())
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
				if(alarmManager.canScheduleExactAlarms())
				{
					return;
				}
			}
			else
			{
				return;
			}
			View.OnClickListener continueListener;
			View.OnClickListener cancelListener;
			List<String> buttonsText = new ArrayList<>();
			buttonsText.add(getString(R.string.alarms_disabled_button_continue));
			buttonsText.add(getString(R.string.alarms_disabled_button_cancel));
			List<View.OnClickListener> onButtonClickList = new ArrayList<>();
			continueListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent myIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
					activity.startActivity(myIntent);
				}
			};
			cancelListener = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							//Nothing to do
						}
					};
			onButtonClickList.add(continueListener);
			onButtonClickList.add(cancelListener);
			String message = getString(R.string.alarms_disabled_message);
			Toast.showToast(message, getString(R.string.alarms_disabled_title), getActivity(), onButtonClickList, buttonsText);
		}
	}
	/**
	 * True only when the user data exists and a payment method is set.
	 */
	private boolean paymentMethodIsOk()
	{
		UserInfo userInfo = UserModel.single().getUserInfo();
		UserDataCommon appUserData = null;
		if(userInfo != null)
		{
			appUserData = userInfo.getUserData();
		}
		return appUserData != null && !appUserData.isPayMethodNotSet();
	}
	private void loadCurrentParkings()
	{
		Activity activity = getActivity();
		if((activity != null))
		{
			((FragmentsSwitcher) activity).loadParkings();
		}
	}
	/**
	 * For each drawn city polygon containing the centre, shows the server message lines of the
	 * city polygon at the same index, one toast per line, guarded against a missing index.
	 * Failures are only logged, so confirmation still follows.
	 */
	private void goToConfirm()
	{
		if(cityPolygons != null)
		{
			int i = 0;
			for(Polygon p : cityPolygons)
			{
				if(GeomUtils.isPointInPolygon(p, mCurrentPoint))
				{
					try
					{
						if(i < responseZones.cityPolygons.cityPolygonList.size())
						{
							QueryLoginCityResponse.CityPolygon polygon = responseZones.cityPolygons.cityPolygonList.get(i);
							if(polygon.message != null && polygon.message.line != null)
							{
								for(int iLoopLine = 0; iLoopLine < polygon.message.line.size(); iLoopLine++)
								{
									QueryLoginCityResponse.LineMessage lineMessage = polygon.message.line.get(iLoopLine);
									Toast.showToastWithWait(getActivity(), getLineText(lineMessage));
								}
							}
						}
					}
					catch(Exception ex)
					{
						Log.e(TAG, ex.getMessage());
					}
				}
				i++;
			}
		}

		confirmParkingZoneSelection(mParkingParamsContainer, getActivity());
	}
	/**
	 * Confirms a lot with a fresh container holding only its zone, so the location becomes the lot
	 * centre and the map state is not carried over.
	 */
	private void gotoConfirmOnStreetLot()
	{
		if(mSelectedOnStreetLotMarker != null)
		{
			QueryLoginCityResponse.Zone selectedOnStreetLotZone = getOnStreetLotWithTag((String) mSelectedOnStreetLotMarker.getTag());
			if(selectedOnStreetLotZone != null)
			{
				Activity activity = getActivity();
				if(activity != null)
				{
					ParkingParamsContainer parkingParamsContainer = new ParkingParamsContainer();
					parkingParamsContainer.setZone(selectedOnStreetLotZone);
					confirmParkingZoneSelection(parkingParamsContainer, activity);
				}
			}
		}
	}
	/**
	 * Off-street parking skips the tariff query and goes to plate selection in off-street mode.
	 */
	private void goToConfirmOffStreetParking()
	{
		if(mSelectedOffStreetMarker != null)
		{
			QueryLoginCityResponse.ZoneOffstreet selectedOffStreetZone = getOffstreetZoneWithTag((String) mSelectedOffStreetMarker.getTag());
			if(selectedOffStreetZone != null)
			{
				ParkingParamsContainer parkingParamsContainer = new ParkingParamsContainer();
				parkingParamsContainer.setZoneOffstreet(selectedOffStreetZone);
				gotoFragment(new UserParkSelectPlateFragment(parkingParamsContainer, UserParkSelectPlateFragment.eSelectPlateMode.OffstreetPark));
			}
		}
	}
	final void closeOffStreetInfo()
	{
		showMovingMapCameraInterface();
	}
	private void goToSubscriptionTypeScreen()
	{
		gotoFragment(new UserSettingsChangeSubscriptionFragment());
	}

	/**
	 * Turns pairs of $ signs into links: the signs are removed, and the text between the nth pair
	 * links to urls[n]. Example: 'See $terms$ and $map$' with two URLs becomes 'See terms and
	 * map', with 'terms' linking to the first URL and 'map' to the second.
	 */
	private SpannableStringBuilder getLineText(QueryLoginCityResponse.LineMessage message)
	{
		SpannableStringBuilder spanText = new SpannableStringBuilder();
		spanText.append(message.text);        //Find the indexes of "$" in the string
		CharSequence text = null;
		text = message.text;
		List<Integer> tokens = new ArrayList<>();
		int tokenPosition = 0;
		int i1 = -1;
		int i2 = -1;
		while(tokenPosition >= 0)
		{
			//Search from the previous token position, the token itself has already been removed
			tokenPosition = text.toString().indexOf('$', (tokenPosition));
			if(tokenPosition >= 0)
			{
				// After removal, the character that followed the sign sits at tokenPosition, which
				// is where the next search starts. In the example, the first $ at index 4 is
				// removed and the closing one is then found at index 9.
				spanText = spanText.replace(tokenPosition, tokenPosition + 1, "");
				text = spanText.toString();
				if(i1 == -1)
				{
					//Opening token
					i1 = tokenPosition;
				}
				else
				{
					//Closing token
					if(i2 == -1)
					{
						i2 = tokenPosition;
					}
					tokens.add(tokenPosition);
				}
				//Now we try creating a Span
				if((i1 != -1) && (i2 != -1) && (message.urls != null) && (message.urls.size() > tokens.size() - 1))
				{
					// tokens holds one entry per closing sign, so its size minus one is the index
					// of this pair's URL. An empty URL leaves the pair as plain text.
					final String url = message.urls.get(tokens.size() - 1);
					if(!TextUtils.isEmpty(url))
					{
						ClickableSpan p1ClickableSpan = new ClickableSpan()
						{
							@Override
							public void onClick(View widget)
							{
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(browserIntent);
							}
							@Override
							public void updateDrawState(TextPaint ds)
							{
								ds.setColor(mResources.getColor(R.color.text_black));
								ds.setUnderlineText(true);
							}
						};
						spanText.setSpan(p1ClickableSpan, i1, i2, 0);
					}
					//Now we reset markers of token positions
					i1 = -1;
					i2 = -1;
				}
			}
		}
		return spanText;
	}
	/**
	 * Few selectable zones lead to the zone list and many to the search screen. Example: 8 zones
	 * with a minimum of 10 open the list.
	 */
	private void gotoSelectZone()
	{
		if(weMustGoToZoneSelection())
		{
			gotoFragment(UserParkZoneSelectionFragment.getFragment(mParkingParamsContainer));
		}
		else
		{
			gotoFragment(UserParkZoneSearchFragment.getFragment(mParkingParamsContainer));
		}
	}
	private boolean weMustGoToZoneSelection()
	{
		QueryLoginCityResponse city = CityDataSaver.getInstance().getCityData();
		List<QueryLoginCityResponse.Zone> selectableZones = city.getSelectableZones();
		return selectableZones.size() < city.cityOpt.zone_searcher_min_zones;
	}
	/**
	 * Parsing and reformatting the city id normalises it, so 007 matches installation 7. The name
	 * comes from the installations stored for the user's country. Any failure, such as a
	 * non-numeric id, is logged and the label is left as it was.
	 */
	final void showCurrentCity()
	{
		try
		{
			UserInfo userInfo = UserModel.single().getUserInfo();
			String cityIdActive = userInfo.getCityId();
			int id = Integer.parseInt(cityIdActive);
			String installationName = "";
			String countryCode = CommonDataSaver.getInstance().getUserCountry();
			SyncInstallationsDAO syncInstallationsDAO = OpenDatabaseHelper.getHelper(getActivity()).getSyncInstallationsDAO();
			List<SyncInstallations> allInstallations = syncInstallationsDAO.getInstallationsByCountryId(countryCode);
			for(SyncInstallations installation : allInstallations)
			{
				if(installation.installationId.equals(String.valueOf(id)))
				{
					installationName = installation.installationDescription;
					break;
				}
			}
			aq.id(R.id.label_map_city).text(installationName);
			showZone(mParkingParamsContainer.getZone(), null);
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
	}
	/**
	 * Detaches the camera listeners and clears everything drawn; the map is obtained again on the
	 * next resume.
	 */
	private void unloadMap()
	{
		if(mMap != null)
		{
			try
			{
				disableMapEvents();
				mMap.clear();
				mMap = null;
			}
			catch(Exception e)
			{
				//Send to log
				Log.e(TAG, android.util.Log.getStackTraceString(e));
			}
		}
	}
	/**
	 * Hides the map behind a progress bar, then positions it once it is available. The first time,
	 * the map is fetched asynchronously and styled, with a 125 dp top padding that keeps the
	 * camera centre clear of the top controls. A known location initialises the map unless
	 * outlines are still loading, in which case finishBackGroundLogin does it. Without a location,
	 * one is requested if location settings are on.
	 */
	private void setupMap()
	{
		configureUIMapLoading();
		final Activity activity = getActivity();
		if(mMap == null)
		{
			SupportMapFragment fragment = getMapFragment();
			if(fragment != null)
			{
				fragment.getMapAsync(
						mMap ->
						{
							// The lambda parameter shadows the field, hence the qualified
							// assignments.
							UserParkMapBaseFragment.this.mMap = mMap;
							UserParkMapBaseFragment.this.mMap.setBuildingsEnabled(false);
							UserParkMapBaseFragment.this.mMap.setTrafficEnabled(false);
							UserParkMapBaseFragment.this.mMap.setIndoorEnabled(false);
							UserParkMapBaseFragment.this.mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.map_style));
							//Top padding of 125dp for the map
							int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, mResources.getDisplayMetrics());
							UserParkMapBaseFragment.this.mMap.setPadding(0, paddingTop, 0, 0);
							mCurrentLocation = mLocationManager.getLocation();
							if(mCurrentLocation != null)
							{
								if(!mLoadingCityPolygons)
								{
									initMap(mCurrentLocation);
								}
							}
							else
							{
								isLocationEnabled();
							}
							configureUIMapLoaded(mCurrentLocation);
						}
				);
			}
		}
		else
		{
			mCurrentLocation = mLocationManager.getLocation();
			if(mCurrentLocation != null)
			{
				if(!mLoadingCityPolygons)
				{
					initMap(mCurrentLocation);
				}
			}
			else
			{
				isLocationEnabled();
			}
			configureUIMapLoaded(mCurrentLocation);
		}
	}
	/**
	 * Requests coordinates only when location settings are on; otherwise the map keeps its current
	 * position.
	 */
	private void isLocationEnabled()
	{
		boolean gpsEnabled = mLocationManager.isLocationSettingsEnabled();
		if(gpsEnabled)
		{
			getCurrentCoordinates();
		}
	}
	/**
	 * Allows one retry. Without a fix, the first call waits for one update; the next falls back to
	 * the averaged city zone points at zoom 16. initMap runs here whenever a location is found,
	 * whether or not city polygons are still loading.
	 */
	private void getCurrentCoordinates()
	{
		Location location = mLocationManager.getLocation();
		if(location == null)
		{
			// The retry counter is not reset, so after the single wait every later call without a
			// fix goes straight to the city centre.
			if(mGetLocationRetries < 1 && mLocationManager.isLocationSettingsEnabled())
			{
				mLocationManager.addLocationUpdateListener(locationCallback);
				mGetLocationRetries++;
			}
			else
			{
				QueryLoginCityResponse.ZoneGis zoneGIS = CityDataSaver.getInstance().getCityData().zoneGIS;
				if(zoneGIS != null)
				{
					location = calculateGeoCityCenter(zoneGIS.zones);
				}
				mMapZoom = MAP_ZOOM_DEFAULT_OUT;
			}
		}
		if(location != null)
		{
			initMap(location);
		}
	}
	/**
	 * Averages every top-level point of every zone; zones given only as polygons add nothing.
	 * Example: two zones with points (40,-4) and (42,-2) give (41,-3). Without points the result
	 * is 0,0; only a null list returns null.
	 */
	private Location calculateGeoCityCenter(List<QueryLoginCityResponse.ZoneGis.Zone> geoZones)
	{
		if(geoZones == null)
		{
			return null;
		}
		double centerX = 0;
		double centerY = 0;
		int numPoints = 0;
		for(QueryLoginCityResponse.ZoneGis.Zone p : geoZones)
		{
			List<QueryLoginCityResponse.ZoneGis.ServerGeoPoint> pointList = p.points;
			if(pointList != null)
			{
				for(QueryLoginCityResponse.ZoneGis.ServerGeoPoint point : pointList)
				{
					centerX += point.latitude;
					centerY += point.longitude;
					numPoints++;
				}
			}
		}
		if(numPoints > 0)
		{
			centerX = centerX / (double) numPoints;
			centerY = centerY / (double) numPoints;
		}
		Location outGeoPoint = new Location("GPS");
		outGeoPoint.setLongitude(centerY);
		outGeoPoint.setLatitude(centerX);
		return outGeoPoint;
	}
	/**
	 * Recentres on the container's zone only when it differs from the last detected zone, then
	 * moves the camera and redraws. With no zone, the camera just returns to the current point.
	 */
	final void initMapWithSelectedZone()
	{
		QueryLoginCityResponse.Zone currentZone = mParkingParamsContainer.getZone();
		if(currentZone != null)
		{
			//If zone has changed respect to the current zone set or is the first zone set
			if(mCurrentZoneId == null || currentZone.getId() != mCurrentZoneId)
			{
				QueryLoginCityResponse city = CityDataSaver.getInstance().getCityData();
				QueryLoginCityResponse.ZoneGis zoneGIS = city.zoneGIS;
				if(zoneGIS != null)
				{
					mCurrentLocation = calculateGeoZoneCenter(zoneGIS.zones, currentZone);
				}
			}
			mMapMustBeTouched = false;
		}
		updateCurrentPoint();
	}
	/**
	 * Selects the off-street marker for a zone present in the off-street geometry; without a drawn
	 * marker, nothing moves.
	 */
	final void initMapWithSelectedOffStreetParking(QueryLoginCityResponse.ZoneOffstreet offStreetParkingZone)
	{
		QueryLoginCityResponse city = CityDataSaver.getInstance().getCityData();
		QueryLoginCityResponse.ZoneGis zoneOffStreetGIS = city.zoneOffstreetGIS;
		QueryLoginCityResponse.ZoneGis.Zone zone = zoneOffStreetGIS.getZoneById(offStreetParkingZone.getId());
		if(zone != null)
		{
			Marker correspondingMarker = mOffstreetMarkersMap.get(getOffStreetMarkerId(offStreetParkingZone.getId()));
			if(correspondingMarker != null)
			{
				moveCameraBelowOffStreetMarker(correspondingMarker);
			}
		}
	}
	/**
	 * Same as the off-street case, but for lots, whose geometry lives in the on-street set.
	 */
	final void initMapWithSelectedOnStreetLot(QueryLoginCityResponse.Zone onStreetLot)
{
		QueryLoginCityResponse city = CityDataSaver.getInstance().getCityData();
		QueryLoginCityResponse.ZoneGis zoneGIS = city.zoneGIS;
		QueryLoginCityResponse.ZoneGis.Zone zone = zoneGIS.getZoneById(onStreetLot.getId());
		if(zone != null)
		{
			Marker correspondingMarker = mOnStreetLotMarkersMap.get(getOnStreetLotMarkerId(onStreetLot.getId()));
			if(correspondingMarker != null)
			{
				moveCameraBelowOnStreetLotMarker(correspondingMarker);
			}
		}
	}
	private void initMap(Location location)
	{
		// A null location, or one at exactly 0,0, counts as missing. A pending city choice or a
		// missing location centres the map on the chosen city's first outline: on its centroid
		// when that lies inside, otherwise on its first vertex. With no city chosen and no
		// location, the lookup finds nothing and the centre stays as it was.
		boolean isLocationNull = location == null || (location.getLatitude() == 0 && location.getLongitude() == 0);
		//Center of the map according to given location by parameter
		if(newCitySelectedByUser == null && !isLocationNull)
		{
			mCurrentLocation = new Location("MAP");
			mCurrentLocation.setLatitude(location.getLatitude());
			mCurrentLocation.setLongitude(location.getLongitude());
		}
		else
		{
			//Center of the map according to the city polygon
			ArrayList<SyncInstallationPolygon> cityPolygons = syncInstallationPolygons.get(newCitySelectedByUser);
			//We check that there are polygons for this city
			if(cityPolygons != null)
			{
				LatLng polygonCenter = getCenterOfPolygon(cityPolygons.get(0).polygonPoints);
				//We need to check that the mapCenter point is inside the polygon because the visual center is not
				//the same as calculated from the formula of the pointList
				mCurrentLocation = new Location("MAP");
				if(GeomUtils.isPointInsidePolygon(cityPolygons.get(0).polygonPoints, polygonCenter))
				{
					mCurrentLocation.setLatitude(polygonCenter.latitude);
					mCurrentLocation.setLongitude(polygonCenter.longitude);
				}
				else
				{
					//If not, we take the first point as the center
					LatLng firstPoint = cityPolygons.get(0).polygonPoints.get(0);
					mCurrentLocation.setLatitude(firstPoint.latitude);
					mCurrentLocation.setLongitude(firstPoint.longitude);
				}
			}
			//Reset the city selected by the user
			newCitySelectedByUser = null;
		}
		// A zoom of 16 set for the city overview is kept.
		if(mMapZoom != MAP_ZOOM_DEFAULT_OUT)
		{
			// Any zoom other than the overview snaps to the close view: 14.5 becomes 18, while 16
			// stays 16. The counter reset makes the next camera change count as the programmatic
			// one.
			mMapZoom = MAP_ZOOM_DEFAULT_IN;
		}
		mNumPosGPSMovedbyUser = 0;
		updateCurrentPoint();
	}
	/**
	 * Moves the camera to mCurrentLocation and redraws the city data, which also starts a zone
	 * detection.
	 */
	private void updateCurrentPoint()
	{
		if(mCurrentLocation != null)
		{
			mCurrentPoint = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
		}
		configureCurrentMap(mCurrentPoint);
		loadCityData();
	}
	/**
	 * Only the on-street, off-street and curbside filters can be offered, each when the city has
	 * matching geometry; the others are switched off.
	 */
	public void configureEnabledFilters()
	{
		//Check UIFilters that must be visible
		QueryLoginCityResponse cityData = CityDataSaver.getInstance().getCityData();
		mFilterByOnStreetEnabled = cityData.zoneGIS != null && thereAreOnStreetZones(cityData.zoneGIS.zones);
		mFilterByOffStreetEnabled = cityData.zoneOffstreetGIS != null && cityData.zoneOffstreetGIS.zones != null;
		mFilterByCurbsideEnabled = cityData.zoneGIS != null && thereAreOnStreetLots(cityData.zoneGIS.zones);
		mFilterByMallEnabled = false;
		mFilterByGasstationEnabled = false;
		mFilterByDumEnabled = false;
		mFilterByPMREnabled = false;
		mFilterByDrivingSchoolEnabled = false;
	}
	/**
	 * In onAir mode only on-street is offered and the filter button is hidden. Otherwise every
	 * offered filter starts applied, and the filter button appears only when more than one filter
	 * is offered, since one alone leaves nothing to choose. The panel manager is then rebuilt.
	 */
	private void configureFilters()
	{
		if(mAppConfiguration.onAir)
		{
			//Only the OnStreet filter must be displayed on onAir mode
			mFilterByOnStreetEnabled = true;
			aq.id(R.id.button_filter).gone();
		}
		else
		{
			configureEnabledFilters();
			mFilterByOnStreet = mFilterByOnStreetEnabled;
			mFilterByOffStreet = mFilterByOffStreetEnabled;
			mFilterByCurbside = mFilterByCurbsideEnabled;
			mFilterByMall = mFilterByMallEnabled;
			mFilterByGasstation = mFilterByGasstationEnabled;
			mFilterByDum = mFilterByDumEnabled;
			mFilterByPMR = mFilterByPMREnabled;
			mFilterByDrivingSchool = mFilterByDrivingSchoolEnabled;
			//Configure the visibility of the filters components contained in the the filter layout
			aq.id(R.id.filter_onstreet_layout).visibility(mFilterByOnStreetEnabled ? View.VISIBLE : View.GONE);
			aq.id(R.id.filter_offstreet_layout).visibility(mFilterByOffStreetEnabled ? View.VISIBLE : View.GONE);
			aq.id(R.id.filter_curbside_layout).visibility(mFilterByCurbsideEnabled ? View.VISIBLE : View.GONE);
			aq.id(R.id.filter_mall_layout).visibility(mFilterByMallEnabled ? View.VISIBLE : View.GONE);
			aq.id(R.id.filter_gasstation_layout).visibility(mFilterByGasstationEnabled ? View.VISIBLE : View.GONE);
			aq.id(R.id.filter_dum_layout).visibility(mFilterByDumEnabled ? View.VISIBLE : View.GONE);
			aq.id(R.id.filter_pmr_layout).visibility(mFilterByPMREnabled ? View.VISIBLE : View.GONE);
			aq.id(R.id.filter_drivingschool_layout).visibility(mFilterByDrivingSchoolEnabled ? View.VISIBLE : View.GONE);
			//Use the count of the filters that must be visible to display the Apply Filter button
			int count = 0;
			if(mFilterByOnStreetEnabled)
			{
				count++;
			}
			if(mFilterByOffStreetEnabled)
			{
				count++;
			}
			if(mFilterByCurbsideEnabled)
			{
				count++;
			}
			if(mFilterByMallEnabled)
			{
				count++;
			}
			if(mFilterByGasstationEnabled)
			{
				count++;
			}
			if(mFilterByDumEnabled)
			{
				count++;
			}
			if(mFilterByPMREnabled)
			{
				count++;
			}
			if(mFilterByDrivingSchoolEnabled)
			{
				count++;
			}
			View filterButtonView = aq.id(R.id.button_filter).getView();
			filterButtonView.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
			updateNumFiltersActivated();
			//Configure the animation of the filter panel
			View panelView = aq.id(R.id.filter_layout).getView();
			View panelBackgroundView = aq.id(R.id.filter_background).getView();
			View panelApplyView = aq.id(R.id.button_apply_filter).getView();
			if(mAmountPanelGestureDetector != null)
			{
				mAmountPanelGestureDetector.destroy();
			}
			mAmountPanelGestureDetector = new PanelManager(panelView,
					Arrays.asList(filterButtonView),
					Arrays.asList(panelBackgroundView, panelApplyView),
					this::showFilters, this::hideFilters);
		}
	}
	//Property to enable the zone detection only if there are OnStreet zones of any type of service type enabled
	private boolean searchInOnStreetZonesOfAnyTypeOfServiceType()
	{
		// The last three terms are offered flags, which start false and which
		// configureEnabledFilters sets to false.
		return mFilterByOnStreet || mFilterByDumEnabled || mFilterByPMREnabled || mFilterByDrivingSchoolEnabled;
	}
	/**
	 * Maps the applied filters to service types; on-street alone gives [Normal]. An empty list
	 * matches no zone, so no zone is listed or detected and no on-street zone polygon is drawn.
	 */
	private List<Enums.eTypeOfServiceType> getEnabledTypeOfServiceTypes()
	{
		List<Enums.eTypeOfServiceType> typeOfServiceTypeList = new ArrayList<>();
		if(mFilterByOnStreet)
		{
			typeOfServiceTypeList.add(Enums.eTypeOfServiceType.Normal);
		}
		if(mFilterByDum)
		{
			typeOfServiceTypeList.add(Enums.eTypeOfServiceType.LoadAndUnload);
		}
		if(mFilterByPMR)
		{
			typeOfServiceTypeList.add(Enums.eTypeOfServiceType.ReducedMobility);
		}
		if(mFilterByDrivingSchool)
		{
			typeOfServiceTypeList.add(Enums.eTypeOfServiceType.DrivingSchool);
		}
		return typeOfServiceTypeList;
	}
	/**
	 * Only a successful city response with zone geometry is used. Everything is cleared and then
	 * redrawn unless in onAir mode, and a worker detects the zone under the current point. That
	 * worker is not stored in mDetectNearZonesThread, so a later detection does not interrupt it.
	 */
	private void loadCityData()
	{
		QueryLoginCityResponse city = CityDataSaver.getInstance().getCityData();
		if(city.result == 1 && city.zoneGIS.zones != null)
		{
			responseZones = city;
			clearPolygonsFromMap();
			if(!mAppConfiguration.onAir)
			{
				if(searchInOnStreetZonesOfAnyTypeOfServiceType() || mFilterByCurbside){
					drawPolygonsOnMap(responseZones.zoneGIS.zones);
				}
				drawCityPolygonsOnMap(responseZones.cityPolygons);
				drawTariffPolygonsOnMap(city.infoTar.tariffsList);
				if(mFilterByOffStreet && responseZones.zoneOffstreetGIS != null && responseZones.zoneOffstreetGIS.zones != null)
				{
					drawOffstreetPolygonsOnMap(responseZones.zoneOffstreetGIS.zones);
				}
				updateNumFiltersActivated();
			}
			Thread thread = new Thread(() ->
					mCurrentZoneId = detectZone(responseZones.zoneGIS.zones, mCurrentPoint));
			thread.start();
		}
	}
	/**
	 * Removes zones, tariff areas, city polygons and markers from the map; the installation
	 * outlines in syncCityPolygonMap are kept.
	 */
	private void clearPolygonsFromMap()
	{
		if(zonePolygons != null && zonePolygons.size() > 0)
		{
			for(Polygon pol : zonePolygons)
			{
				pol.remove();
			}
		}
		if(tariffPolygons != null && tariffPolygons.size() > 0)
		{
			for(Polygon pol : tariffPolygons)
			{
				pol.remove();
			}
		}
		if(cityPolygons != null && cityPolygons.size() > 0)
		{
			for(Polygon pol : cityPolygons)
			{
				pol.remove();
			}
		}
		clearOffstreetPolygons();
		clearOnStreetLotPolygons();
	}
	/**
	 * Empties the marker map, whose markers clearOffstreetPolygons already removed, then draws one
	 * marker per off-street zone from its polygons, or else from its points.
	 */
	private void drawOffstreetPolygonsOnMap(List<QueryLoginCityResponse.ZoneGis.Zone> offStreetZones)
	{
		if(mMap == null){
			return;
		}
		mOffstreetMarkersMap.clear();
		for(QueryLoginCityResponse.ZoneGis.Zone zone : offStreetZones)
		{
			if(zone.polygons != null && !zone.polygons.isEmpty())
			{
				drawOffStreetMarkerWithPolygons(zone, zone.polygons);
			}
			else if(zone.points != null && !zone.points.isEmpty())
			{
				drawOffStreetMarkerWithPoints(zone, zone.points);
			}
		}
	}
	private void drawOffStreetMarkerWithPolygons(QueryLoginCityResponse.ZoneGis.Zone zone, List<QueryLoginCityResponse.ZoneGis.ServerPolygon> polygons)
	{
		for(QueryLoginCityResponse.ZoneGis.ServerPolygon polygon : polygons)
		{
			if(polygon.points != null && !polygon.points.isEmpty())
			{
				drawOffStreetMarkerWithPoints(zone, polygon.points);
			}
		}
	}
	/**
	 * The marker sits at the zone's server centre; the points only decide whether a marker is
	 * drawn. The tag check limits a zone with several polygons to one marker.
	 */
	private void drawOffStreetMarkerWithPoints(QueryLoginCityResponse.ZoneGis.Zone zone, List<QueryLoginCityResponse.ZoneGis.ServerGeoPoint> points)
	{
		//We check if the offStreet parking is already drawed on the map
		String markerId = getOffStreetMarkerId(zone.id);
		if(!mOffstreetMarkersMap.containsKey(markerId))
		{
			int iconID = getOffStreetMarkerDefaultIcon();
			Marker offStreetMarker = mMap.addMarker(new MarkerOptions()
					.position(new LatLng(zone.centerLat, zone.centerLon))
					.icon(BitmapDescriptorFactory.fromResource(iconID)));
			offStreetMarker.setTag(markerId);
			mOffstreetMarkersMap.put(markerId, offStreetMarker);
			QueryLoginCityResponse.ZoneOffstreet offStreetZone = getOffstreetZoneWithTag(markerId);
			//We save the url for each marker to donwload
			if(offStreetZone != null && offStreetZone.getInfoUrl() != null)
			{
				mOffstreetInfoMap.put(markerId, offStreetZone.getInfoUrl());
			}
		}
	}
	/**
	 * Removes the markers from the map and drops the selection; the marker map itself is emptied
	 * when the markers are drawn again.
	 */
	private void clearOffstreetPolygons()
	{
		if(mOffstreetMarkersMap == null)
		{
			return;
		}
		for(String key : mOffstreetMarkersMap.keySet())
		{
			Marker marker = mOffstreetMarkersMap.get(key);
			if(marker != null)
			{
				marker.remove();
			}
		}
		mSelectedOffStreetMarker = null;
	}
	private String getOffStreetMarkerId(int offStreetZoneId)
	{
		return String.format("%s%s", MARKER_ID_OFFSTREET, offStreetZoneId);
	}
	private boolean isMarkerOffStreet(String markerID)
{
		return markerID != null && markerID.startsWith(MARKER_ID_OFFSTREET);
	}
	/**
	 * A null tag becomes 0; a remainder that is not a number throws NumberFormatException.
	 */
	private int getOffStreetZoneIdFromMarker(String markerID)
{
		markerID = markerID != null ? markerID.replace(MARKER_ID_OFFSTREET, "") : "0";
		return Integer.parseInt(markerID);
	}
	/**
	 * Removes the lot markers from the map and drops the lot selection; drawPolygonsOnMap empties
	 * the marker map.
	 */
	private void clearOnStreetLotPolygons()
	{
		if(mOnStreetLotMarkersMap == null){
			return;
		}
		for(String key : mOnStreetLotMarkersMap.keySet())
		{
			Marker marker = mOnStreetLotMarkersMap.get(key);
			if(marker != null){
				marker.remove();
			}
			marker.remove();
		}
		mSelectedOnStreetLotMarker = null;
	}
	private String getOnStreetLotMarkerId(int onStreetLotId)
	{
		return String.format("%s%s", MARKER_ID_ONSTREETLOT, onStreetLotId);
	}
	private boolean isMarkerOnStreetLot(String markerID)
{
		return markerID != null && markerID.startsWith(MARKER_ID_ONSTREETLOT);
	}
	private int getOnStreetLotIdFromMarker(String markerID)
{
		markerID = markerID != null ? markerID.replace(MARKER_ID_ONSTREETLOT, "") : "0";
		return Integer.parseInt(markerID);
	}
	public boolean thereAreOnStreetZones(List<QueryLoginCityResponse.ZoneGis.Zone> zones)
	{
		return thereAreOnStreetsOfType(zones, Enums.eGroupType.ON_STREET_ZONE);
	}
	public boolean thereAreOnStreetLots(List<QueryLoginCityResponse.ZoneGis.Zone> zones)
	{
		return thereAreOnStreetsOfType(zones, Enums.eGroupType.ON_STREET_LOT);
	}
	public boolean thereAreLoadAndUnloadZones(List<QueryLoginCityResponse.ZoneGis.Zone> zones)
	{
		return thereAreOnStreetsOfServiceType(zones, Enums.eTypeOfServiceType.LoadAndUnload);
	}
	public boolean thereAreReducedMobilityZones(List<QueryLoginCityResponse.ZoneGis.Zone> zones)
	{
		return thereAreOnStreetsOfServiceType(zones, Enums.eTypeOfServiceType.ReducedMobility);
	}
	public boolean thereAreDrivingSchoolZones(List<QueryLoginCityResponse.ZoneGis.Zone> zones)
	{
		return thereAreOnStreetsOfServiceType(zones, Enums.eTypeOfServiceType.DrivingSchool);
	}
	/**
	 * True when any geometry zone has a zone or subzone of the given group type in the cached city
	 * data.
	 */
	private boolean thereAreOnStreetsOfType(List<QueryLoginCityResponse.ZoneGis.Zone> zones, Enums.eGroupType groupType)
	{
		QueryLoginCityResponse zonesResponse = CityDataSaver.getInstance().getCityData();
		if(zones != null){
			for(QueryLoginCityResponse.ZoneGis.Zone zone : zones)
			{
				QueryLoginCityResponse.Zone onStreetZoneOrLot = zonesResponse.getZoneOrSubzoneById(zone.id);
				if(thereAreOnStreetsOfType(onStreetZoneOrLot, groupType)){
					return true;
				}
			}
		}
		return false;
	}
	private boolean thereAreOnStreetsOfType(QueryLoginCityResponse.Zone zone, Enums.eGroupType groupType)
{
		return zone != null && (zone.getGroupType() == groupType);
	}
	/**
	 * True when the city zone of any geometry zone offers the service type; a null zone list gives
	 * false.
	 */
	private boolean thereAreOnStreetsOfServiceType(List<QueryLoginCityResponse.ZoneGis.Zone> zones, Enums.eTypeOfServiceType typeOfServiceType)
	{
		QueryLoginCityResponse city = CityDataSaver.getInstance().getCityData();
		if(zones != null){
			for(QueryLoginCityResponse.ZoneGis.Zone zone : zones)
			{
				QueryLoginCityResponse.Zone onStreetZoneOrLot = city.getZoneOrSubzoneById(zone.id);
				if((onStreetZoneOrLot != null) && onStreetZoneOrLot.hasTypeOfServiceType(typeOfServiceType)){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * True when the zone offers any of the types; an empty type list gives false.
	 */
	private boolean thereAreOnStreetsOfServiceType(QueryLoginCityResponse.Zone zone, List<Enums.eTypeOfServiceType> typesOfServiceType)
{
		for(Enums.eTypeOfServiceType typeOfServiceType : typesOfServiceType)
		{
			if(zone.hasTypeOfServiceType(typeOfServiceType)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Resets the zone polygon list and the lot marker map, then draws each zone from its polygons
	 * or, when it has none, from its points, filtered by the applied service types.
	 */
	private void drawPolygonsOnMap(List<QueryLoginCityResponse.ZoneGis.Zone> zones)
	{
		zonePolygons = new ArrayList<>();
		mOnStreetLotMarkersMap.clear();
		if(zones != null)
		{
			List<Enums.eTypeOfServiceType> typesOfServiceType = getEnabledTypeOfServiceTypes();
			for(QueryLoginCityResponse.ZoneGis.Zone zone : zones)
			{
				if(zone.polygons != null)
				{
					drawPolygonsOnMapWithPolygons(zone.polygons, zone.id, zone.centerLat, zone.centerLon, typesOfServiceType);
				}
				else if(zone.points != null)
				{
					drawPolygonsOnMapWithPoints(zone.points, zone.id, zone.centerLat, zone.centerLon, typesOfServiceType);
				}
			}
		}
	}
	/**
	 * Draws one outline. An on-street zone becomes a polygon in its own colour, or the default
	 * blue, when a searched service type matches. A lot becomes one marker at the zone centre when
	 * curbside is applied. A zone missing from the city data is handled as an on-street zone
	 * without colour.
	 */
	private void drawPolygonsOnMapWithPoints(List<QueryLoginCityResponse.ZoneGis.ServerGeoPoint> points, int zoneId, double centerLat, double centerLon,
											 List<Enums.eTypeOfServiceType> typesOfServiceType)
	{
		//Fill each polygon with their color
		Enums.eGroupType groupType = Enums.eGroupType.ON_STREET_ZONE;
		int iconID = getOnStreetLotMarkerDefaultIcon();
		String color = null;
		QueryLoginCityResponse.Zone onStreetZoneOrLot = responseZones.getZoneOrSubzoneById(zoneId);
		if(onStreetZoneOrLot != null)
		{
			color = onStreetZoneOrLot.getZoneColour();
			groupType = onStreetZoneOrLot.getGroupType();
		}
		//onstreet zones and onstreet lots must be filtered properly respect to the user filters chose for map
		if(searchInOnStreetZonesOfAnyTypeOfServiceType() && (groupType == Enums.eGroupType.ON_STREET_ZONE))
		{
			if(zoneHasTypeOfServiceType(onStreetZoneOrLot, typesOfServiceType))
			{
				PolygonOptions polygonUI = new PolygonOptions();
				for(QueryLoginCityResponse.ZoneGis.ServerGeoPoint point : points)
				{
					polygonUI.add(new LatLng(point.latitude, point.longitude));
				}
				polygonUI.zIndex(Z_INDEX_PARKING_ZONES_POLYGONS);
				polygonUI.strokeColor(Color.BLACK);
				polygonUI.strokeWidth(3);
				// Color.parseColor takes forms such as #RRGGBB and throws IllegalArgumentException
				// for text it cannot parse.
				polygonUI.fillColor((TextUtils.isEmpty(color)) ? mDefaultZoneColor : Color.parseColor(color));
				if(mMap != null)
				{
					zonePolygons.add(mMap.addPolygon(polygonUI));
				}
			}
		}
		else if(mFilterByCurbside && (groupType == Enums.eGroupType.ON_STREET_LOT))
		{
			//We check if the onStreet lot is already drawed on the map
			String markerId = getOnStreetLotMarkerId(zoneId);
			// The tag check gives a lot drawn from several polygons a single marker.
			if(mMap != null && !mOnStreetLotMarkersMap.containsKey(markerId))
			{
				Marker onStreetLotMarker = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(centerLat, centerLon))
						.icon(BitmapDescriptorFactory.fromResource(iconID)));
				onStreetLotMarker.setTag(markerId);
				mOnStreetLotMarkersMap.put(markerId, onStreetLotMarker);
				//We save the url for each marker to donwload
				String infoUrl = onStreetZoneOrLot.infoUrl;
				if(infoUrl != null)
				{
					mOnStreetLotInfoMap.put(markerId, infoUrl);
				}
			}
		}
	}
	private boolean zoneHasTypeOfServiceType(QueryLoginCityResponse.Zone onStreetZoneOrLot, List<Enums.eTypeOfServiceType> typesOfServiceType)
{
		for(Enums.eTypeOfServiceType typeOfServiceType : typesOfServiceType)
		{
			if(onStreetZoneOrLot.hasTypeOfServiceType(typeOfServiceType)){
				return true;
			}
		}
		return false;
	}
	private void drawPolygonsOnMapWithPolygons(List<QueryLoginCityResponse.ZoneGis.ServerPolygon> polygons, int zoneId, double centerLat, double centerLon,
											   List<Enums.eTypeOfServiceType> typesOfServiceType)
{
		for(QueryLoginCityResponse.ZoneGis.ServerPolygon polygon : polygons)
		{
			drawPolygonsOnMapWithPoints(polygon.points, zoneId, centerLat, centerLon, typesOfServiceType);
		}
	}
	/**
	 * Collects every tariff area with polygons into mZonesInfo, which detectTariffZone also uses,
	 * sorts it by descending z and draws from the end. Example: z values 1, 3 and 2 sort to 3, 2,
	 * 1 and are drawn as 1, 2, 3, all at the same z index, while detection tries z 3 first.
	 */
	private void drawTariffPolygonsOnMap(List<QueryParkingTariffsResponse.Tariff> tariffsList)
	{
		mZonesInfo = new ArrayList<>();
		tariffPolygons = new ArrayList<>();
		if(tariffsList != null)
		{
			for(QueryParkingTariffsResponse.Tariff tariff : tariffsList)
			{
				if(tariff.zones != null && tariff.zones.sz != null)
				{
					for(QueryParkingTariffsResponse.ZonesInfo sz : tariff.zones.sz)
					{
						if(sz.zonesInfoPolygons != null && sz.zonesInfoPolygons.poligonList != null)
						{
							mZonesInfo.add(sz);
						}
					}
				}
			}
		}
		if(mZonesInfo.isEmpty())
		{
			//There are no polygons to draw
		}
		else
		{
			//Zones info are sorted by descending z and drawn in reverse order to manage the priority of the tariff areas
			Collections.sort(mZonesInfo, new Comparator<QueryParkingTariffsResponse.ZonesInfo>()
			{
				public int compare(QueryParkingTariffsResponse.ZonesInfo zonesInfo1,
								   QueryParkingTariffsResponse.ZonesInfo zonesInfo2)
				{
					if(zonesInfo2.getZ() < zonesInfo1.getZ())
					{
						return -1;
					}
					if(zonesInfo2.getZ() > zonesInfo1.getZ())
					{
						return 1;
					}
					return 0;
				}
			});
			for(int i = mZonesInfo.size() - 1; i >= 0; --i)
			{
				QueryParkingTariffsResponse.ZonesInfo zoneInfo = mZonesInfo.get(i);
				PolygonOptions polygonUITariff;
				for(QueryParkingTariffsResponse.ZonesInfoPolygon polygon : zoneInfo.zonesInfoPolygons.poligonList)
				{
					polygonUITariff = new PolygonOptions();
					for(QueryParkingTariffsResponse.ZonesInfoPolygonPoint point : polygon.points)
					{
						polygonUITariff.add(new LatLng(point.getLat(), point.getLon()));
					}
					polygonUITariff.zIndex(Z_INDEX_PARKING_TARIFF_POLYGONS);
					polygonUITariff.strokeColor(Color.BLACK);
					polygonUITariff.strokeWidth(3);
					String color = zoneInfo.colour;
					polygonUITariff.fillColor((TextUtils.isEmpty(color)) ? mDefaultZoneColor : Color.parseColor(color));
					if(mMap != null)
					{
						tariffPolygons.add(mMap.addPolygon(polygonUITariff));
					}
				}
			}
		}
	}
	/**
	 * Adds one map polygon per point list of each city polygon, coloured by that city polygon. The
	 * parameter shadows the field, hence this.cityPolygons.
	 */
	private void drawCityPolygonsOnMap(QueryLoginCityResponse.CityPolygons cityPolygons)
	{
		this.cityPolygons = new ArrayList<>();
		if(cityPolygons != null)
		{
			if(cityPolygons.cityPolygonList != null)
			{
				for(QueryLoginCityResponse.CityPolygon cityPolygon : cityPolygons.cityPolygonList)
				{
					if(cityPolygon.polygonlist != null)
					{
						PolygonOptions polygonUITariff;
						polygonUITariff = new PolygonOptions();
						for(QueryLoginCityResponse.PolygonPoint polygonPoint : cityPolygon.polygonlist)
						{
							if(polygonPoint.pointList != null)
							{
								polygonUITariff = new PolygonOptions();
								for(QueryLoginCityResponse.PolygonPointPos pos : polygonPoint.pointList)
								{
									polygonUITariff.add(new LatLng(pos.latitude, pos.longitude));
								}
								polygonUITariff.zIndex(Z_INDEX_PARKING_INSTALLATIONS_POLYGONS);
								polygonUITariff.strokeColor(Color.BLACK);
								polygonUITariff.strokeWidth(3);
								String color = cityPolygon.colour;
								polygonUITariff.fillColor((TextUtils.isEmpty(color)) ? mDefaultZoneColor : Color.parseColor(color));
								if(mMap != null)
								{
									this.cityPolygons.add(mMap.addPolygon(polygonUITariff));
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Tests only the first outline of the installation. Unloaded outlines or an unknown city give
	 * false, so the point counts as outside.
	 */
	private boolean checkLocationIntoInstallation(String cityId, LatLng point)
	{
		boolean inside = false;
		if(syncInstallationPolygons != null)
		{
			ArrayList<SyncInstallationPolygon> cityPolygons = syncInstallationPolygons.get(cityId);
			if(cityPolygons != null && !cityPolygons.isEmpty())
			{
				//Only the first polygon of the installation is checked
				inside = GeomUtils.isPointInsidePolygon(cityPolygons.get(0).polygonPoints, point);
			}
		}
		return inside;
	}
	/**
	 * Checks whether the point is outside the given installation. If it is inside another installation, a
	 * background login into that installation is started.
	 *
	 * @param currentCityId
	 * @param mCurrentPoint
	 * @return false if the point is inside the given installation, true otherwise.
	 */
	private boolean checkInstallationHasChanged(String currentCityId, LatLng mCurrentPoint)
	{
		if(checkLocationIntoInstallation(currentCityId, mCurrentPoint))
		{
			// Back inside the current installation, any running background login state is ended.
			if(backgroundLoginInProcess)
			{
				endBackgroundLogin();
			}
			return false;
		}
		else
		{
			String activeCityId = UserModel.single().getUserInfo().getCityId();
			// No other city is searched while a login runs, or once after
			// ignoreSearchForAnotherCity; the current and active cities are skipped.
			if(!backgroundLoginInProcess && !ignoreSearchForAnotherCity)
			{
				synchronized(syncInstallationPolygons)
				{
					for(Map.Entry<String, ArrayList<SyncInstallationPolygon>> installationEntry : syncInstallationPolygons
							.entrySet())
					{
						String cityId = installationEntry.getKey();
						if(cityId.equals(currentCityId) || cityId.equals(activeCityId))
						{
							continue;
						}
						for(SyncInstallationPolygon installationPolygon : installationEntry.getValue())
						{
							if(GeomUtils.isPointInsidePolygon(installationPolygon.polygonPoints, mCurrentPoint))
							{
								// The first installation containing the point wins: its name is
								// shown and a login into it starts.
								showInstallationName(cityId);
								doBackgroundLogin(cityId, mCurrentPoint);
								return true;
							}
						}
					}
				}
				// When the point lies inside no other installation, the active city's name is
				// restored.
				showInstallationName(activeCityId);
			}
			ignoreSearchForAnotherCity = false;
			return true;
		}
	}
	private void showInstallationName(String cityId)
	{
		int id = Integer.parseInt(cityId);
		QueryLoginCityResponse.City city = CommonDataSaver.getInstance().getCity(id);
		if(city != null)
		{
			aq.id(R.id.current_installation_label).text(city.getName());
		}
	}
	/**
	 * Closes the ring by appending the first point when needed, which changes the stored list so
	 * later calls find it closed. An existing polygon is updated only when its stroke colour
	 * differs, which happens when a city becomes or stops being current; a new polygon is added
	 * and cached. Example: after a switch to city B, B's grey-stroked outline gets a blue stroke
	 * and z index 11.
	 */
	private void drawSyncCityPolygonIfNotExists(final String hashCode, List<LatLng> polygonPoints,
												int fillColor, int strokeColor, int zIndex)
	{
		//Close the polygon with its first point if needed
		if(!polygonPoints.get(0).equals(polygonPoints.get(polygonPoints.size() - 1)))
		{
			polygonPoints.add(polygonPoints.get(0));
		}
		//Check if the polygon is in the polygonCache, then we need to add the polygon or update
		if(syncCityPolygonMap.containsKey(hashCode))
		{
			Polygon curPoly = syncCityPolygonMap.get(hashCode);
			if(curPoly != null)
			{
				if(curPoly.getStrokeColor() != strokeColor)
				{
					curPoly.setFillColor(fillColor);
					curPoly.setStrokeColor(strokeColor);
					curPoly.setZIndex(zIndex);
				}
			}
		}
		else
		{
			PolygonOptions polygonArea = new PolygonOptions();
			polygonArea.addAll(polygonPoints);
			polygonArea.zIndex(zIndex);
			polygonArea.fillColor(fillColor);
			polygonArea.strokeColor(strokeColor);
			polygonArea.strokeWidth(3);
			try
			{
				if(mMap != null)
				{
					Polygon curPoly = mMap.addPolygon(polygonArea);
					syncCityPolygonMap.put(hashCode, curPoly);
				}
			}
			catch(Exception e)
			{
				Log.d(TAG, "Error adding a polygon to the map.");
			}
		}
	}
	private void removeSyncCityPolygonIfExists(final String hashCode)
	{
		if(syncCityPolygonMap.containsKey(hashCode))
		{
			syncCityPolygonMap.get(hashCode).remove();
			syncCityPolygonMap.remove(hashCode);
		}
	}
	/**
	 * True when any vertex lies in the bounds, so an outline that encloses the whole view with no
	 * vertex inside counts as outside.
	 */
	private boolean polygonIsInsideMapBounds(SyncInstallationPolygon installationPolygon, LatLngBounds mapBounds)
	{
		for(LatLng point : installationPolygon.polygonPoints)
		{
			if(mapBounds.contains(point))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Logs into the city with the stored credentials. The stored city list is JSON parsed with
	 * Gson, and an empty string leaves it null. A non-numeric city id throws
	 * NumberFormatException.
	 */
	private void doBackgroundLogin(String cityId, LatLng mCurrentPoint)
	{
		UserLoginInformationSaver userInfoSaver = UserLoginInformationSaver.getInstance();
		CommonDataSaver commonDataSaver = CommonDataSaver.getInstance();
		String user = userInfoSaver.getCurrentUserLogin();
		String pass = userInfoSaver.getCurrentUserPass();
		boolean saveInfo = userInfoSaver.getSaveInfo();
		String cities = commonDataSaver.getUserCities();
		List<QueryLoginCityResponse.City> citiesList = null;
		if(!TextUtils.isEmpty(cities))
		{
			Type listType = new TypeToken<List<QueryLoginCityResponse.City>>()
			{
			}.getType();
			Gson gson = new Gson();
			citiesList = gson.fromJson(cities, listType);
		}
		loginWithCityIdBackground(user, pass, Integer.valueOf(cityId), saveInfo, citiesList, mCurrentPoint, getActivity());
	}
	/**
	 * Does nothing without an activity. It shows the loading state, which also blocks further city
	 * searches, and ends it in both callbacks before handling the response or showing a server
	 * error.
	 */
	private void loginWithCityIdBackground(final String userName, final String password, final Integer cityId,
											final boolean keepSession, final List<QueryLoginCityResponse.City> cities,
											final LatLng mCurrentPoint, final Activity mActivity)
	{
		if(mActivity == null)
		{
			return;
		}
		startBackgroundLogin();
		final IntegraApiClient client = new IntegraApiClient(mActivity);
		client.queryLoginCityBackground(userName, password, cityId, keepSession, new IntegraBaseApiClient.ApiCallback<QueryLoginCityResponse>()
		{
			@Override
			public void callback(QueryLoginCityResponse response)
			{
				endBackgroundLogin();
				manageLoginResponse(response, userName, password, cityId, keepSession, cities, client, mActivity);
			}
			@Override
			public void error()
			{
				endBackgroundLogin();
				Toast.showToast(mActivity, R.string.error_server);
			}
		});
	}
	/**
	 * Ignores failed responses. The response is dropped when the current map centre, which may
	 * have moved during the login, lies outside the city just logged into; that check may itself
	 * start another login. Otherwise the session is stored, post-login work runs, and filters,
	 * parkings, city data, zones and the menu are refreshed.
	 */
	private void manageLoginResponse(QueryLoginCityResponse response, String userName, String password, Integer cityId,
									 boolean keepSession, List<QueryLoginCityResponse.City> cities,
									 IntegraApiClient client, Activity mActivity)
	{
		String cityIdString = String.valueOf(cityId);
		if(response == null || response.result != 1)
		{
			return;
		}
		//The current point must still be outside the logged city
		boolean changed = checkInstallationHasChanged(cityIdString, mCurrentPoint);
		if(changed)
		{
			return;
		}
		client.manageLoginResponse(response, userName, password, cityId, keepSession, true);
		UserLoginBaseFragment.manageLoginResponse(response, userName, password, cityIdString, keepSession, cities, null, aq, mActivity, null);
		if(response.cityOpt != null)
		{
			IntegraApp.subscriptionType = response.cityOpt.subscriptionType;
			// Unless the city allows no payment method, an invalid one sends the user to the
			// payment method screen.
			if(response.cityOpt.allownopaymethod != 1 && UserModel.single().getUserInfo().getUserData().isPayMethodInvalid())
			{
				InvalidPaymentMethodFragment fragment = new InvalidPaymentMethodFragment();
				gotoFragment(fragment);
			}
		}
		//We update the parking app configuration
		mAppConfiguration = AppConfigurationManager.getInstance().getConfiguration();
		UserLoginBaseFragment.mergePlateNumbersData(mActivity);
		UserLoginBaseFragment.doWorkAfterLogin(response, mActivity);
		configureFilters();
		loadCurrentParkings();
		loadCityData();
		loadZones();
		// The activity must be a HomeCommonActivity here. The label and outlines are refreshed
		// only when it shows no prerequisites screen.
		HomeCommonActivity homeCommonActivity = (HomeCommonActivity) mActivity;
		homeCommonActivity.createSlideMenu();
		if(!homeCommonActivity.showPrerequisites(response))
		{
			updateInstallationLayout(mActivity);
			drawSyncCityPolygons();
		}
	}
	private void enableChangeCityControls(boolean enabled)
	{
		aq.id(R.id.current_installation_layout).clickable(enabled);
		aq.id(R.id.current_installation_layout).enabled(enabled);
	}
	private void enableChangeZoneControls(boolean enabled)
	{
		//Search zone with text box and List
		((SearchText) aq.id(R.id.search_zone).getView()).enabled(enabled);
		//Search zone with text box
		((SearchText) aq.id(R.id.search_street).getView()).enabled(enabled);
		((SearchText) aq.id(R.id.search_street_section).getView()).enabled(enabled);
	}
	/**
	 * The progress bar replaces the arrow, and the city and zone controls stay disabled until
	 * endBackgroundLogin.
	 */
	private void startBackgroundLogin()
	{
		backgroundLoginInProcess = true;
		aq.id(R.id.progress_loading_installation).visible();
		//We hide this because we will show the progress bar instead.
		aq.id(R.id.installation_label_arrow).gone();
		enableChangeCityControls(false);
		enableChangeZoneControls(false);
	}
	/**
	 * Restores the controls according to mUserCanChangeCity and asks the activity to hide its
	 * animation if this fragment is still attached.
	 */
	private void endBackgroundLogin()
	{
		backgroundLoginInProcess = false;
		aq.id(R.id.progress_loading_installation).gone();
		if(mUserCanChangeCity)
		{
			aq.id(R.id.installation_label_arrow).visible();
		}
		else
		{
			aq.id(R.id.installation_label_arrow).gone();
		}
		enableChangeCityControls(mUserCanChangeCity);
		enableChangeZoneControls(true);
		FragmentActivity activity =   getActivity();
		if(activity != null && isAdded()){
			((FragmentsSwitcher)activity).hideAnimation();
		}
	}
	/**
	 * Clears the installation label, then reads the installation name on a worker and posts it.
	 * Errors are swallowed and leave the label empty.
	 */
	private void updateInstallationLayout(Activity activity)
	{
		aq.id(R.id.current_installation_label).text("");
		updateBackButtonVisibility();
		final Activity activityFinal = activity;
		Thread thread = new Thread(() ->
		{
			SyncInstallationsDAO syncInstallationsDAO = OpenDatabaseHelper.getHelper(activityFinal).getSyncInstallationsDAO();
			try
			{
				String currentCityId = UserModel.single().getUserInfo().getCityId();
				final SyncInstallations installation = syncInstallationsDAO.getByInstallationId(currentCityId);
				activityFinal.runOnUiThread(() ->
				{
					if(isAdded())
					{
						if(installation != null)
						{
							aq.id(R.id.current_installation_label).text(installation.installationDescription);
						}
					}
				});
			}
			catch(Exception ex)
			{
			}
		});
		thread.start();
	}
	/**
	 * Enables the location layer, the my-location button and the compass; setMyLocationEnabled
	 * throws SecurityException without location permission, and that is logged. It then attaches
	 * the listeners and moves to the point when one exists.
	 */
	private void configureCurrentMap(LatLng mCurrentPoint)
	{
		if(mMap != null)
		{
			try
			{
				mMap.setMyLocationEnabled(true);
				mMap.getUiSettings().setMyLocationButtonEnabled(true);
				mMap.getUiSettings().setCompassEnabled(true);
			}
			catch(Exception e)
			{
				//Send to log
				Log.e(TAG, e.getMessage());
			}
			configureMapEvents();
			if(mCurrentPoint != null)
			{
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(mCurrentPoint)
						.zoom(mMapZoom)
						.bearing(0)
						.tilt(25)
						.build();
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		}
	}

	/**
	 * Interrupts a running detection and starts a worker that finds the tariff area, the zone and
	 * any near zone for the point. When no zone contains the point but exactly one zone is near,
	 * the camera is centred on that zone.
	 */
	private void checkLatLngInZone(final LatLng point)
	{
		if(responseZones != null && responseZones.zoneGIS != null && responseZones.zoneGIS.zones != null)
		{
			if(mDetectNearZonesThread != null && mDetectNearZonesThread.isAlive())
			{
				mDetectNearZonesThread.interrupt();
			}
			mDetectNearZonesThread = new Thread(() ->
			{
				mCurrentTariffZone = detectTariffZone(point);
				Integer detectedZoneId = mCurrentZoneId = detectZone(responseZones.zoneGIS.zones, point);
				Integer nearZoneId = detectNearOtherZone(responseZones.zoneGIS.zones, detectedZoneId, point);
				if(mCurrentZoneId == null && nearZoneId != null)
				{
					positionInCenterOfZone(nearZoneId);
				}
			});
			mDetectNearZonesThread.start();
		}
	}
	/**
	 * Runs on the detection worker: it computes the zone centre and updates the fields there, and
	 * posts only the camera move to the UI thread.
	 */
	private void positionInCenterOfZone(int nearZoneId)
	{
		QueryLoginCityResponse cityData = CityDataSaver.getInstance().getCityData();
		QueryLoginCityResponse.Zone zoneNear = cityData.getZoneOrSubzoneById(nearZoneId);
		if(zoneNear != null)
		{
			mCurrentLocation = calculateGeoZoneCenter(CityDataSaver.getInstance().getCityData().zoneGIS.zones, zoneNear);
			mCurrentPoint = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(mCurrentPoint)
					.zoom(mMapZoom)
					.bearing(0)
					.tilt(25)
					.build();
			Activity activity = getActivity();
			if(activity != null)
			{
				activity.runOnUiThread(() ->
				{
					if(isAdded())
					{
						mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
				});
			}
		}
	}
	/**
	 * Acts only when the city's warning option is 1 and the container already holds a zone. Other
	 * zones whose top-level points lie closer than mLimitZoneWarning count as near. With a
	 * detected zone, the first near one triggers a toast about the selected zone and returns its
	 * id. Without one, a single near zone is returned and a second gives null. Example: only A
	 * near gives A; A and B near gives null.
	 */
	private Integer detectNearOtherZone(List<QueryLoginCityResponse.ZoneGis.Zone> geoZones, Integer detectedZoneId, final LatLng point)
	{
		QueryLoginCityResponse cityData = CityDataSaver.getInstance().getCityData();
		QueryLoginCityResponse.CityOpt cityOpt = cityData.cityOpt;
		Integer outZoneId = null;
		if((point != null) && (cityOpt.limit_zone_warning == 1))
		{
			int currentZoneId = detectedZoneId != null ? detectedZoneId : -1;
			int zoneCounter = 0;
			for(QueryLoginCityResponse.ZoneGis.Zone p : geoZones)
			{
				if(Thread.interrupted())
				{
					return null;
				}
				if(p.id != currentZoneId){
					List<QueryLoginCityResponse.ZoneGis.ServerGeoPoint> zonePoints = p.points;
					if(zonePoints != null)
					{
						if(GeomUtils.minDistanceFromPointToPolygon(point, zonePoints) < mLimitZoneWarning)
						{
							QueryLoginCityResponse.Zone selectedZone = mParkingParamsContainer.getZone();
							if(selectedZone == null){
								continue;
							}
							zoneCounter++;
							if(detectedZoneId != null)
							{
								final Activity activity = getActivity();
								if(activity != null && isAdded())
								{
									String newMessage = String.format(getString(R.string.parking_limit_zone),
											selectedZone.getZoneDescription());
									activity.runOnUiThread(() ->
									{
										if(isAdded())
										{
											Toast.showToast(activity, newMessage);
										}
									});
								}
								return selectedZone.getId();
							}
							else if(zoneCounter > 1)
							{
								outZoneId = null;
								break;
							}
							else
							{
								outZoneId = p.id;
							}
						}
					}
				}
			}
		}
		return outZoneId;
	}
	private void configureUIMapLoading()
	{
		//Show downloading progressbar and hide the map
		aq.id(R.id.mapview).invisible();
		aq.id(R.id.progress_loading_map).visible();
		aq.id(R.id.linear_layout_current_location).gone();
		aq.id(R.id.btn_confirm).enabled(false);
		aq.id(R.id.btn_confirm_onstreet_lot).gone();
		aq.id(R.id.btn_confirm_offstreet_parking).gone();
	}
	/**
	 * Shows the map. A location outside the current installation's first outline, including the
	 * case where outlines are not loaded yet, is replaced by the averaged city centre when one
	 * exists, and the camera moves there.
	 */
	private void configureUIMapLoaded(Location currentLocation)
	{
		//Show the map and hide the downloading progressbar
		aq.id(R.id.mapview).visible();
		aq.id(R.id.progress_loading_map).invisible();
		// the row opens the zone list or search where its click handler does: overrideGPSPosition 1 outside onAir mode
		aq.id(R.id.linear_layout_current_location).visibility(mAppConfiguration.overrideGPSPosition == 1 && !mAppConfiguration.onAir ? View.VISIBLE : View.GONE);
		//Check that the device is into the current installation bounds
		if(currentLocation != null)
		{
			LatLng point = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
			boolean insideInstallation = checkLocationIntoInstallation(UserModel.single().getUserInfo().getCityId(), point);
			if(!insideInstallation)
			{
				//Center the map to the installation postion
				LatLng centerCityCoordinates = getCurrentInstallationCenterPosition();
				point = centerCityCoordinates != null ? centerCityCoordinates : point;
				mCurrentLocation = locationFromLatLng(point);
			}
			moveMapToLocation(point);
		}
	}
	private Location locationFromLatLng(LatLng coordinates)
	{
		Location location = new Location("MAP");
		location.setLatitude(coordinates.latitude);
		location.setLongitude(coordinates.longitude);
		return location;
	}
	/**
	 * Returns the averaged city centre, or null without geometry; zones without points give 0,0.
	 */
	private LatLng getCurrentInstallationCenterPosition()
	{
		QueryLoginCityResponse.ZoneGis zoneGIS = CityDataSaver.getInstance().getCityData().zoneGIS;
		LatLng installationCenterPosition = null;
		if(zoneGIS != null)
		{
			Location geoLocation = calculateGeoCityCenter(zoneGIS.zones);
			if(geoLocation != null)
			{
				installationCenterPosition = new LatLng(geoLocation.getLatitude(), geoLocation.getLongitude());
			}
		}
		return installationCenterPosition;
	}
	private void moveMapToLocation(LatLng coordinates)
	{
		if(mMap != null)
		{
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(coordinates)
					.zoom(mMapZoom)
					.bearing(0)
					.tilt(25)
					.build();
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}
	private SupportMapFragment getMapFragment()
	{
		return isAdded() ? (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapview) : null;
	}
	/**
	 * Returns the first area containing the point in mZonesInfo order, highest z first.
	 * Thread.interrupted also clears the flag, so an interrupt consumed here is not seen by the
	 * later steps of the same worker.
	 */
	private QueryParkingTariffsResponse.ZonesInfo detectTariffZone(final LatLng point)
	{
		if(point != null && mZonesInfo != null)
		{
			for(QueryParkingTariffsResponse.ZonesInfo zoneInfo : mZonesInfo)
			{
				if(Thread.interrupted())
				{
					return null;
				}
				if(zoneInfo.zonesInfoPolygons != null && zoneInfo.zonesInfoPolygons.poligonList != null)
				{
					for(QueryParkingTariffsResponse.ZonesInfoPolygon poligon : zoneInfo.zonesInfoPolygons.poligonList)
					{
						if(Thread.interrupted())
						{
							return null;
						}
						if(poligon.points != null)
						{
							if(GeomUtils.isPointInPolygon2(poligon.points, point))
							{
								return zoneInfo;
							}
						}
					}
				}
			}
		}
		return null;
	}
	/**
	 * Returns the detected zone id.
	 *
	 * @param points
	 * @param zoneId
	 * @param point
	 * @return
	 */
	private Integer detectZoneInPoints(List<QueryLoginCityResponse.ZoneGis.ServerGeoPoint> points, int zoneId, final LatLng point,
			final Activity activity)
	{
		// Subzones are walked from last to first, and each match posts a UI update, so the
		// matching subzone with the lowest index is the one left selected. Without a matching
		// subzone the zone itself is reported. A zone id not at the top level of zoneTar is looked
		// up as a subzone. Each update records its zone first, since the detecting thread stores
		// the zone it returns only after this update may have run.
		Integer detectedZoneId = null;
		if(GeomUtils.isPointInPolygon(points, mCurrentPoint))
		{
			QueryLoginCityResponse city = responseZones;
			QueryLoginCityResponse.Zone zoneParking = city.zoneTar.getZoneById(zoneId);
			if(zoneParking != null)
			{
				List<QueryLoginCityResponse.Zone> subZones = zoneParking.getSubzones();
				if(subZones != null)
				{
					for(int i = subZones.size() - 1; i >= 0; --i)
					{
						QueryLoginCityResponse.Zone subZone = subZones.get(i);
						if(Thread.interrupted())
						{
							return null;
						}
						QueryLoginCityResponse.ZoneGis.Zone subZoneGis = responseZones.zoneGIS.getZoneById(subZone.getId());
						if(GeomUtils.isPointInPolygon(subZoneGis.points, mCurrentPoint) && activity != null)
						{
							activity.runOnUiThread(() ->
							{
								if(isAdded())
								{
									mCurrentZoneId = subZone.getId();
									showDetectZoneResult(subZone.getZoneDescription(), getConfirmButtonCanBeEnabled());
									setZone(subZone);
								}
							});
							detectedZoneId = subZone.getId();
						}
					}
				}
			}
			else
			{
				zoneParking = city.zoneTar.getSubZoneById(zoneId);
			}
			if(detectedZoneId == null)
			{
				detectedZoneId = zoneId;
				if(activity != null)
				{
					final QueryLoginCityResponse.Zone zoneFound = zoneParking;
					activity.runOnUiThread(() ->
					{
						if(isAdded())
						{
							mCurrentZoneId = zoneId;
							showDetectZoneResult(zoneFound.getZoneDescription(), getConfirmButtonCanBeEnabled());
							setZone(zoneFound);
						}
					});
				}
			}
		}
		return detectedZoneId;
	}
	/**
	 * Returns the detected zone id.
	 *
	 * @param polygons
	 * @param zoneId
	 * @param point
	 * @return
	 */
	private Integer detectZoneInPolygons(List<QueryLoginCityResponse.ZoneGis.ServerPolygon> polygons, int zoneId, final LatLng point,
			final Activity activity)
	{
		// The first polygon that yields a zone ends the search.
		Integer detectedZoneId = null;
		for(QueryLoginCityResponse.ZoneGis.ServerPolygon polygon : polygons)
		{
			List<QueryLoginCityResponse.ZoneGis.ServerGeoPoint> points = polygon.points;
			detectedZoneId = detectZoneInPoints(points, zoneId, point, activity);
			if(detectedZoneId != null)
			{
				break;
			}
		}
		return detectedZoneId;
	}
	/**
	 * Returns the detected zone id.
	 *
	 * @param geoZones
	 * @param point
	 * @return
	 */
	private Integer detectZone(List<QueryLoginCityResponse.ZoneGis.Zone> geoZones, final LatLng point)
	{
		// Zones are tried from last to first, and only those whose city zone offers an applied
		// service type; the first hit wins. Without a hit, the zone is cleared on the UI thread.
		// Custom detection then runs: with mandatory street sections, or a custom result other
		// than the default, that result replaces the zone id and its display is posted.
		Activity activity = getActivity();
		Integer detectedZoneId = null;
		if(mCurrentPoint != null)
		{
			//Zones are checked from the last one to the first one
			List<Enums.eTypeOfServiceType> typesOfServiceType = getEnabledTypeOfServiceTypes();
			for(int i = geoZones.size() - 1; i >= 0; --i)
			{
				QueryLoginCityResponse.ZoneGis.Zone zone = geoZones.get(i);
				QueryLoginCityResponse.Zone onStreetZoneOrLot = responseZones.getZoneOrSubzoneById(zone.id);
				if(Thread.interrupted())
				{
					return null;
				}
				if(thereAreOnStreetsOfServiceType(onStreetZoneOrLot, typesOfServiceType))
				{
					if(zone.polygons != null)
					{
						detectedZoneId = detectZoneInPolygons(zone.polygons, zone.id, point, activity);
						if(detectedZoneId != null)
						{
							break;
						}
					}
					else if(zone.points != null)
					{
						detectedZoneId = detectZoneInPoints(zone.points, zone.id, point, activity);
						if(detectedZoneId != null)
						{
							break;
						}
					}
				}
			}
		}
		if(detectedZoneId == null)
		{
			if(activity != null)
			{
				activity.runOnUiThread(() ->
				{
					if(isAdded())
					{
						setZone(null);
					}
				});
			}
		}
		if(activity != null)
		{
			activity.runOnUiThread(() ->
			{
				cleanCustom();
			});
		}
		Integer customZoneId = detectCustom(mCurrentPoint);
		// With mandatory street sections and the base detectCustom, the returned id is
		// DEFAULT_CUSTOM_ZONE_ID, not null.
		if(streetSectionIsMandatory() || (customZoneId != null && customZoneId != DEFAULT_CUSTOM_ZONE_ID))
		{
			detectedZoneId = customZoneId;
			if(activity != null)
			{
				activity.runOnUiThread(() ->
				{
					if(isAdded())
					{
						showCustomDetectResult();
					}
				});
			}
		}
		return detectedZoneId;
	}
	/**
	 * Shows the detected zone and enables the confirm button accordingly.
	 *
	 * @param description
	 * @param canBeEnabled
	 */
	private void showDetectZoneResult(String description, boolean canBeEnabled)
	{
		// In onAir mode the hint replaces the zone and city labels even after a detection. A
		// failed detection clears the search box and shows the hint.
		Resources resources = mResources;
		if(continueButtonDependsOnZone())
		{
			aq.id(R.id.btn_confirm).enabled(canBeEnabled);
		}
		if(resources != null)
		{
			if(canBeEnabled)
			{
				aq.id(R.id.label_map_zone).text(description);
				aq.id(R.id.label_map_zone).getTextView().setTextColor(resources.getColor(R.color.text_white));
				if(!mAppConfiguration.onAir)
				{
					aq.id(R.id.label_map_zone).visible();
					aq.id(R.id.label_map_city).visible();
					aq.id(R.id.label_map_hint).gone();
				}
				else
				{
					aq.id(R.id.label_map_zone).gone();
					aq.id(R.id.label_map_city).gone();
					aq.id(R.id.label_map_hint).visible();
				}
				if(continueButtonDependsOnZone())
				{
					aq.id(R.id.btn_confirm).enabled(true);
				}
			}
			else
			{
				mSearchTextZones.setText("");//select zone for parking
				aq.id(R.id.label_map_zone).text(R.string.park_select_zone);
				aq.id(R.id.label_map_zone).getTextView().setTextColor(resources.getColor(R.color.red_primary));
				aq.id(R.id.label_map_zone).gone();
				aq.id(R.id.label_map_city).gone();
				aq.id(R.id.label_map_hint).visible();
				if(continueButtonDependsOnZone())
				{
					aq.id(R.id.btn_confirm).enabled(false);
				}
			}
		}
	}
	/**
	 * Updates the parking params container with the new detected zone.
	 *
	 * @param newZone
	 * @param tariff
	 */
	private void setZone(final QueryLoginCityResponse.Zone newZone, final QueryParkingTariffsResponse.ZonesInfo tariff)
	{
		// The tariff is always cleared, while space and street section survive only when the same
		// zone id is set again. For example, re-detecting zone 12 keeps the chosen space, and
		// moving to zone 13 drops it. The display update is posted because detection threads call
		// this.
		QueryLoginCityResponse.Zone oldZone = mParkingParamsContainer.getZone();
		mParkingParamsContainer.setZone(newZone);
		mParkingParamsContainer.setTariff(null);
		if(oldZone == null || newZone == null || (oldZone.getId() != newZone.getId()))
		{
			mParkingParamsContainer.setSpace(null);
			mParkingParamsContainer.setStreetSection(null, null, null);
		}
		mParkingParamsContainer.setSpaceLetter(getZoneLetter());
		Activity activity = getActivity();
		if(activity != null)
		{
			activity.runOnUiThread(() ->
			{
				if(isAdded())
				{
					showZone(newZone, tariff);
				}
			});
		}
	}
	/**
	 * The hint depends on the mode: onAir warns about the position, few zones point to the list,
	 * and many point to search with a 16-unit icon. The density is truncated before multiplying,
	 * so at 2.625 the icon becomes 32 px.
	 */
	private void setMapHintText()
	{
		if(mAppConfiguration.onAir)
		{
			aq.id(R.id.label_map_hint).text(R.string.warning_map_position);
			aq.id(R.id.imageview_search_zone).invisible();
		}
		else if(weMustGoToZoneSelection())
		{
			aq.id(R.id.label_map_hint).text(R.string.parking_map_hint);
			aq.id(R.id.imageview_search_zone).getImageView().setImageResource(R.drawable.ic_next_3);
		}
		else
		{
			aq.id(R.id.label_map_hint).text(R.string.parking_map_code_hint);
			ImageView imageView = aq.id(R.id.imageview_search_zone).getImageView();
			imageView.setImageResource(R.drawable.ic_search_2);
			int maxSize = 16 * (int) mResources.getDisplayMetrics().density;
			imageView.getLayoutParams().height = maxSize;
			imageView.getLayoutParams().width = maxSize;
			imageView.requestLayout();
		}
	}
	/**
	 * Without a zone, the hint replaces the labels. Otherwise the full description is shown, and
	 * the search box appends the tariff area's description when one is known.
	 */
	private void showZone(QueryLoginCityResponse.Zone zone, QueryParkingTariffsResponse.ZonesInfo tariffZone)
	{
		if(zone == null)
		{
			aq.id(R.id.label_map_zone).text("");
			aq.id(R.id.label_map_zone).gone();
			aq.id(R.id.label_map_city).gone();
			aq.id(R.id.label_map_hint).visible();
			mSearchTextZones.setText("");
		}
		else
		{
			String tariffZoneName = null;
			aq.id(R.id.label_map_zone).visible();
			aq.id(R.id.label_map_city).visible();
			aq.id(R.id.label_map_hint).gone();
			aq.id(R.id.label_map_zone).text(zone.getFullDescription()).getView().setSelected(true);
			Resources resources = mResources;
			if(resources != null)
			{
				aq.id(R.id.label_map_zone).getTextView().setTextColor(resources.getColor(R.color.text_black));
			}
			String createText = zone.getFullDescription();
			if(tariffZone != null)
			{
				tariffZoneName = tariffZone.description;
				createText += " " + tariffZoneName;
			}
			mSearchTextZones.setText(createText);
		}
	}
	/**
	 * Returns the last two char of the zone description.
	 *
	 * @return
	 */
	private String getZoneLetter()
	{
		// Example: 'Zone B' yields ' B', trimmed to 'B'. A description shorter than two characters
		// makes substring throw.
		String letter = "";
		QueryLoginCityResponse.Zone zone = mParkingParamsContainer.getZone();
		if(zone != null)
		{
			String name = zone.getZoneDescription();
			int position = name.length() - 2;
			letter = name.substring(position).trim();
		}
		return letter;
	}
	/**
	 * Flattens zones to their deepest subzones, keeping only zones that offer an applied service
	 * type; a parent without one hides its whole subtree. Example: A with subzones A1 and A2 adds
	 * A1 and A2, not A.
	 */
	private void addLatestLevelZone(List<QueryLoginCityResponse.Zone> zones, List<QueryLoginCityResponse.Zone> result)
	{
		List<Enums.eTypeOfServiceType> typesOfServiceType = getEnabledTypeOfServiceTypes();
		for(QueryLoginCityResponse.Zone zone : zones)
		{
			if(!zoneHasTypeOfServiceType(zone, typesOfServiceType))
			{
				//Zones without an enabled type of service type are not listed
				continue;
			}
			if((zone.getSubzones() != null) && !zone.getSubzones().isEmpty())
			{
				addLatestLevelZone(zone.getSubzones(), result);
			}
			else
			{
				result.add(zone);
			}
		}
	}
	/**
	 * Builds the zone list off the UI thread: leaf on-street zones when those are searched and
	 * off-street zones when applied, each sorted by their text. It then posts the adapter to the
	 * search box. Errors are only logged.
	 */
	private void loadZones()
	{
		Thread thread = new Thread(() ->
		{
			try
			{
				QueryLoginCityResponse city = CityDataSaver.getInstance().getCityData();
				List<QueryLoginCityResponse.Zone> zones = city.getSelectableZones();
				ArrayList<QueryLoginCityResponse.Zone> selectableZones = new ArrayList<>();
				List<QueryLoginCityResponse.ZoneOffstreet> offstreetZones = new ArrayList<>();
				if(searchInOnStreetZonesOfAnyTypeOfServiceType())
				{
					addLatestLevelZone(zones, selectableZones);
					Collections.sort(selectableZones, (zone1, zone2) -> zone1.toString().compareTo(zone2.toString()));
				}
				if(mFilterByOffStreet)
				{
					offstreetZones.addAll(city.getOffstreetZones());
					Collections.sort(offstreetZones, (zone1, zone2) -> zone1.toString().compareTo(zone2.toString()));
				}
				mAvailableZones = ZonesAdapter.createList(selectableZones, offstreetZones);
				ZonesAdapter adapterZones = new ZonesAdapter(getActivity(), mAvailableZones);
				Activity activity = getActivity();
				if(activity != null)
				{
					activity.runOnUiThread(() ->
					{
						if(isAdded())
						{
							showZones(adapterZones);
						}
					});
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, e.getMessage());
			}
		});
		thread.start();
	}
	/**
	 * Continue is offered only when a zone was detected; cancel does nothing more.
	 */
	private void showMessageUserWarningCheckParkingPosition()
	{
		View.OnClickListener continueListener;
		View.OnClickListener cancelListener;
		List<String> buttonsText = new ArrayList<>();
		List<View.OnClickListener> onButtonClickList = new ArrayList<>();
		if(mCurrentZoneId != null)
		{
			continueListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					goToConfirm();
				}
			};
			onButtonClickList.add(continueListener);
			buttonsText.add(getString(R.string.parking_map_zone_warning_continue));
		}
		cancelListener = view ->
		{
		};
		onButtonClickList.add(cancelListener);
		buttonsText.add(getString(R.string.parking_map_zone_warning_cancel));
		String message = getString(R.string.parking_map_zone_warning);
		Toast.showToast(message, getString(R.string.warning_map_position), getActivity(), onButtonClickList, buttonsText);
	}
	/**
	 * Confirms immediately when the city data says the zone confirmation step may be skipped.
	 */
	final void manageAutoConfirmZone()
	{
		if(CityDataSaver.getInstance().getCityData().skipParkingZoneSelectionConfirmation())
		{
			onButtonConfirm();
		}
	}
	/**
	 * The zone search box hands its events to ZoneSearchListener.
	 */
	private void configureSpinnerSearchZones()
	{
		mSearchTextZones.setSearchTextListener(new ZoneSearchListener(this));
	}
	/**
	 * The list and autocomplete adapters share mAvailableZones, which loadZones sets before this
	 * is posted.
	 */
	private void showZones(ZonesAdapter zonesAdapter)
	{
		FragmentActivity activity = getActivity();
		ZonesAutoCompleteAdapter autoCompleteAdapter;
		autoCompleteAdapter = new ZonesAutoCompleteAdapter(activity, mAvailableZones,
				mSearchTextZones.getSpinnerElementViewLayout());
		mSearchTextZones.setAdapter(zonesAdapter, autoCompleteAdapter);
	}
	/**
	 * Requires an attached activity; it hides the keyboard opened for the zone search box.
	 */
	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(aq.id(R.id.search_zone).getView().getWindowToken(), 0);
	}

	/**
	 * Installations whose outlines loadSyncCityPolygons loads; this class supplies none.
	 */
	public List<SyncInstallations> getAvailableDBInstallations()
	{
		return null;
	}
	/**
	 * Reveals the info panel only after a page has finished loading, and logs each URL.
	 */
	public class ParkingInfoWebviewClient extends WebViewClient {
		private ParkingInfoWebviewClient() {
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d(TAG, "Loading URL: " + url);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			aq.id(R.id.parking_info_container).visible();
			Log.d(TAG, "Loaded URL: " + url);
		}
	}
}

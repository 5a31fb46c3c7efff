/*
 * Lets the user pick a city from a list passed in as JSON arguments, then either hands the chosen
 * city id back to a target fragment or logs in with it. The factory serializes the credentials,
 * flags and cities into the argument bundle, and onCreateView copies them into fields.
 * onActivityCreated wires the listeners and starts loadCities, which parses the JSON on a worker
 * thread and posts back to the UI thread to fill the search adapters, set up the map and open the
 * search. Picking an item in the search leads to doLogin. A change-country row is shown only to a
 * signed-in user with a resolvable saved country.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryLoginCityResponse.City;
import com.telvero.privatelib.api.manager.BaseSessionManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.utils.CountriesLoader;
import com.welreria.library.utils.CountriesLoader.Country;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.view.CitiesAdapter;
import com.welreria.library.view.CitiesAutoCompleteAdapter;
import com.welreria.library.view.CitiesAutoCompleteItem;
import com.welreria.library.view.SearchText;
import com.welreria.library.view.SearchTextListener;
import com.welreria.library.view.Toast;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UserLoginSelectCityFragment extends BaseFragment {
	
	private static final String TAG = "UserLoginSelectCityFragment";
	
	/**
	 * Zoom level for the camera when setupMap centres the map on the user's location.
	 */
	private static final int MAP_ZOOM_DEFAULT_OUT = 16;

	protected AQuery aq;
	/**
	 * Full parsed city list, set on the worker thread in loadCities and passed on to the login
	 * call in doLogin.
	 */
	protected List<City> mCities;
	protected String mCitiesJson;
	/**
	 * Cities backing both search adapters; positions received in OnItemSelected index into this
	 * list. It is written on the worker thread and read on the UI thread only after runOnUiThread
	 * posts.
	 */
	private List<City> mAvailableCities;
	protected String mUsername;
	protected String mPassword;
	protected boolean mKeepSessionAlive;
	private boolean mSkipCurrentCity;
	private SearchText mSearchTextCities;
	/**
	 * Stays null until the map callback fires; setupMap requests a map only while this is null.
	 */
	private GoogleMap mMap;
		
	/**
	 * Argument keys, also reused by UserLoginSelectCountryFragment so both fragments read the same
	 * bundle layout.
	 */
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_KEEP_SESSION = "keep_session";
	public static final String PARAM_SKIP_CURRENT_CITY = "skip_current_city";
	public static final String PARAM_CITIES = "mCities";

	
	/**
	 * A null city list is replaced by an empty one, so the bundle always holds a JSON array
	 * string, for example "[]" when no cities are given.
	 */
	public static UserLoginSelectCityFragment getFragment(
			String username, String password, boolean keepSessionAlive, boolean skipCurrentCity, List<City> cities) {
		UserLoginSelectCityFragment fragment = new UserLoginSelectCityFragment();
		Bundle b = new Bundle();
		b.putString(PARAM_USERNAME, username);
		b.putString(PARAM_PASSWORD, password);
		b.putBoolean(PARAM_KEEP_SESSION, keepSessionAlive);
		b.putBoolean(PARAM_SKIP_CURRENT_CITY, skipCurrentCity);
		
		if(cities == null) {
			cities = new ArrayList<City>();
		}else {
			// A non-null list is copied into a new ArrayList, and it is that copy which Gson
			// serializes.
			List<City> cities2 = new ArrayList<City>();
			cities2.addAll(cities);
			cities = cities2;
		}
		b.putString(PARAM_CITIES, new Gson().toJson(cities));
		
		fragment.setArguments(b);
		return fragment;
	}
	
	/**
	 * TypeToken keeps the generic element type so Gson builds City objects. Any exception while
	 * parsing yields null instead of propagating, so callers must handle null.
	 */
	public static List<City> getCityListFromJson(String json) {
		try {
			Type listType = new TypeToken<List<QueryLoginCityResponse.City>>(){}.getType();
			Gson gson = new Gson();
			return gson.fromJson(json, listType);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fr_user_login_select_city, null);
		FontManager.overrideFonts(view);
		
		aq = new AQuery(view);

		// Reset per view so a recreated view starts without a stale map, which makes setupMap
		// request the map again.
		mCities = null;
		mMap = null;

		Bundle bundle = getArguments();
		
		// When there are no arguments, none of these fields is assigned here.
		if (bundle != null) {
			mUsername = bundle.getString(PARAM_USERNAME);
			mPassword = bundle.getString(PARAM_PASSWORD);
			mKeepSessionAlive = bundle.getBoolean(PARAM_KEEP_SESSION);
			mSkipCurrentCity = bundle.getBoolean(PARAM_SKIP_CURRENT_CITY);
			mCitiesJson = bundle.getString(PARAM_CITIES);
		}

		mSearchTextCities = (SearchText) aq.id(R.id.search_city).getView();
				
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Done here rather than in onCreateView because the search view is given the hosting
		// activity.
		mSearchTextCities.setSearchActivity(getActivity());
		mSearchTextCities.setSearchTextListener(citiesSearchTextListener);
		
		aq.id(R.id.linear_layout_change_country).clicked(onClickListener);
		aq.id(R.id.btn_back).clicked(onClickListener);
		
		// loadCities returns at once and finishes asynchronously, while showUserCountry runs
		// synchronously on the UI thread.
		loadCities();
		showUserCountry();
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.LoginSelectCityScreen.getName());
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The saved country id must parse as an integer and resolve to a country; a parse failure or
	 * an unknown id leaves selectedCountry null and hides the row. For example, a saved "34" that
	 * resolves shows the row with the country name.
	 */
	private void showUserCountry() {
		Resources res = this.getResources();
		boolean isLogged = BaseSessionManager.session().isSignedIn();
		
		if(isLogged) {
			String savedCountryId = CommonDataSaver.getInstance().getUserCountry();
			Country selectedCountry = null;
			
			if(!TextUtils.isEmpty(savedCountryId)) {
				try {
					selectedCountry = CountriesLoader.getCountryById(Integer.parseInt(savedCountryId), res);
				}catch (Exception e) {				
				}
			}
			
			if(selectedCountry == null) {
				aq.id(R.id.linear_layout_change_country).gone();
			}else {
				aq.id(R.id.linear_layout_change_country).visible();
				// The label is the country name followed by ": ".
				aq.id(R.id.textview_country).text(String.format("%s: ", selectedCountry.getCountry()));
			}
		}else {
			aq.id(R.id.linear_layout_change_country).gone();
		}
	}
	
	/**
	 * One listener serves both clickable views and dispatches on the view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
        @Override
        public void onClick(View arg0) {
            int id = arg0.getId();
            
            if (id == R.id.linear_layout_change_country) {
                goToChangeCountry();
            } else if (id == R.id.btn_back) {
                goToBack();
            } 
        }
    };

	/**
	 * The hosting activity is cast to FragmentsSwitcher; when the fragment has no activity,
	 * nothing happens.
	 */
	private void goToChangeCountry() {
		UserSelectCountryFragment fragment = UserSelectCountryFragment.getFragment();
		FragmentsSwitcher parkingListActivity = (FragmentsSwitcher) getActivity();
        if (parkingListActivity != null) {
        	parkingListActivity.switchFragment(fragment);
        }
	}

	/**
	 * Parsing runs on a new thread and all view work is posted back with runOnUiThread. If the
	 * fragment was detached in the meantime, the method returns before touching any views.
	 */
	private void loadCities() {
		new Thread(() -> {
			if (mCitiesJson != null) {
				Log.d(TAG, "Loading cities...");
				mCities = getCityListFromJson(mCitiesJson);
				mAvailableCities = new ArrayList<>();

				Log.d(TAG, "Loading user info...");
				
				Log.d(TAG, "Loading available cities...");
				for (City mCity : mCities) {
					mAvailableCities.add(mCity);
				}
			}

			Log.d(TAG, "Ready for showing cities...");
			Activity activity = getActivity();
			if (!isAdded() || activity == null) return;

			activity.runOnUiThread(() -> {
				Log.d(TAG, "Showing cities...");
				// The list is null when no JSON was passed, and "[]" gives size 0; both take the
				// error path, which shows a toast and goes back.
				if (mAvailableCities == null || mAvailableCities.size() <= 0) {
					reportError(R.string.load_cities, activity);
					goToBack();
				} else {
					showCities();
					setupMap();
					// Opens the search right away so the list is visible without a tap.
					mSearchTextCities.click();
					if (activity != null) {
						((FragmentsSwitcher) activity).hideAnimation();
					}
				}
			});
		}).start();
	}

	/**
	 * Shows a list with available cities
	 */
	private void showCities() {
		FragmentActivity parkingListActivity = getActivity();
		
		if(parkingListActivity == null) {
			return;
		}
		
		// The plain adapter and the autocomplete adapter are both built from mAvailableCities, so
		// they share the same order.
		CitiesAdapter adapter = new CitiesAdapter(parkingListActivity, mAvailableCities);
		
		CitiesAutoCompleteAdapter autoCompleteAdapter = new CitiesAutoCompleteAdapter(parkingListActivity, getGridItems(mAvailableCities), mSearchTextCities.getSpinnerElementViewLayout());

		mSearchTextCities.setAdapter(adapter, autoCompleteAdapter);
	}

	
	/**
	 * Each city is wrapped with a selected flag that is true only when its id equals the user's
	 * current city id. For example, with user city 7 and cities [3, 7, 9], the flags are false,
	 * true, false.
	 */
	public List<CitiesAutoCompleteItem> getGridItems(List<City> cities) {
		List<CitiesAutoCompleteItem> cityGridList = new ArrayList<CitiesAutoCompleteItem>();
		int userCityId = UserModel.single().getUserInfo().getIntCityId();
		
		boolean itemSeleted = false;
		for(City city : cities){
			if(city.getId() == userCityId) {
				itemSeleted = true;
			}else {
				itemSeleted = false;
			}
			cityGridList.add(new CitiesAutoCompleteItem(city, itemSeleted));
		}
		return cityGridList;
	}
	
	private SearchTextListener citiesSearchTextListener = new SearchTextListener() {
		@Override
		public void onClick(View view) {
		}

		@Override
		public void onLostFocus(View v) {
		}

		@Override
		public void onBackClick(View v) {
			goToBack();
		}

		// The position is bounds-checked against mAvailableCities, and cities with an id of zero
		// or below are ignored. A valid pick shows the loading animation before doLogin runs.
		@Override
		public void OnItemSelected(View view, int position) {
			if(position>=0 && position<mAvailableCities.size()) {
				City city = (City) mAvailableCities.get(position);
				if(city.getId() > 0) {
					FragmentActivity activity = getActivity();
					if (activity != null) {
						((FragmentsSwitcher)activity).showAnimationLoadingCity();
					}
					
					doLogin(city.getId());
				}
			}
		}

		@Override
		public void onClearClick(View view) {
		}
	};
	
	/**
	 * Sets up the custom City map
	 */
	private void setupMap() {
        // The map callback centres the camera on the last location from LocationSmartManager. With
        // no location, it returns early, leaving the map at its default view and without the
        // my-location controls. Exceptions from these calls, such as a SecurityException when
        // location permission is missing, are only logged.
        if (mMap == null) {
            SupportMapFragment supportMapFragment = getMapFragment();
            if (supportMapFragment != null) {
                supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        mMap = googleMap;
                        if(mMap != null) {
                        	Location userLocation = LocationSmartManager.getInstance().getLocation();
                        	if (userLocation == null) return;

                        	LatLng currentLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                        	CameraPosition cameraPosition = new CameraPosition.Builder()
                        			.target(currentLatLng)      // Sets the center of the map to location user
                        			.zoom(MAP_ZOOM_DEFAULT_OUT)          // Sets the zoom
                        			.bearing(0)                // Sets the orientation of the camera to north
                        			.tilt(25)                   // Sets the tilt of the camera to 25 degrees
                        			.build();
                        	try {
                        		mMap.setMyLocationEnabled(true);
                        		mMap.getUiSettings().setMyLocationButtonEnabled(true);
                        		mMap.getUiSettings().setCompassEnabled(true);
                        		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        	} catch (Exception e) {
                        		Log.e(TAG, e.getMessage());
                        	}
                        }
                    }
                });
            }
        }
    }

	
	/**
	 * Looked up in the child fragment manager, so the map must be nested in this fragment's
	 * layout; it returns null when the fragment is not added, and setupMap then does nothing.
	 */
	private SupportMapFragment getMapFragment() {
        if(isAdded())
            return (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapview);
        else
            return null;
    }
	
	
	/**
	 * With a target fragment, the id goes back as the string extra "newCity" with RESULT_OK and
	 * this screen closes. Otherwise the stored credentials, the id and the full city list go to
	 * UserLoginFragment.loginWithCityId.
	 */
	private void doLogin(int cityId) {
		if (getTargetFragment() != null) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("newCity", String.valueOf(cityId)));
			goToBack();
		} else {
			UserLoginFragment.loginWithCityId(mUsername, mPassword, cityId, mKeepSessionAlive, mCities, aq, getActivity());
		}
	}

	private void reportError(int messageResId, Activity activityContext) {
		Toast.showToast(activityContext, messageResId);
	}
}

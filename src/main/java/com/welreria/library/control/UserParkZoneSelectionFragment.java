/*
 * Lists parking zones and lets the user drill down through subzones until a leaf zone is chosen.
 * When the arguments carry a zone ID, that zone becomes the parent and only its selectable
 * subzones are listed; otherwise the top-level selectable zones are shown. ZoneSectorAdapter both
 * renders the rows and handles taps. Tapping a zone that has subzones pushes a new instance of
 * this fragment for that zone, so each nesting level adds a screen. Tapping a leaf stores it in
 * the ParkingParamsContainer with the tariff cleared, then either confirms it directly or returns
 * to the "parkingContainer" marker, depending on the zone's map-bypass flag.
 */
package com.welreria.library.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.FontManager;

import java.util.List;

/**
 * This fragment will let the user select a zone, when
 * click over them the next event will matter:
 * <p>
 * First, needs to check if the selected zone have subzones
 * if it has, then we launch the same fragment again, so then
 * we instantiate that fragment with the selected zone ID
 */
public class UserParkZoneSelectionFragment extends BaseFragment {

    private static final String TAG = "UserParkZoneSelectionFragment";

    private AQuery aq;
    private QueryLoginCityResponse.Zone parentZone;

    /**
     * No zone ID is stored here, so Bundle.getInt later returns its default 0, and 0 is the ID
     * looked up for the parent zone.
     */
    public static UserParkZoneSelectionFragment getFragment(ParkingParamsContainer parkingParamsContainer) {
        UserParkZoneSelectionFragment userParkZoneSelectionFragment = new UserParkZoneSelectionFragment();
        Bundle args = new Bundle();
        String jsonParkingParams = new Gson().toJson(parkingParamsContainer);
        args.putString(PARAM_PARKING_PARAMS_CONTAINER, jsonParkingParams);
        userParkZoneSelectionFragment.setArguments(args);
        return userParkZoneSelectionFragment;
    }

    /**
     * Used when drilling down: zoneID names the zone whose subzones the new screen lists.
     */
    public static UserParkZoneSelectionFragment getFragment(ParkingParamsContainer parkingParamsContainer, int zoneID) {
        UserParkZoneSelectionFragment userParkZoneSelectionFragment = new UserParkZoneSelectionFragment();
        Bundle args = new Bundle();
        String jsonParkingParams = new Gson().toJson(parkingParamsContainer);
        args.putString(PARAM_PARKING_PARAMS_CONTAINER, jsonParkingParams);
        args.putInt(PARAM_ZONE_ID, zoneID);
        userParkZoneSelectionFragment.setArguments(args);
        return userParkZoneSelectionFragment;
    }

    private static final String PARAM_PARKING_PARAMS_CONTAINER = "parking_params_container";
    private static final String PARAM_ZONE_ID = "zone";

    private ParkingParamsContainer mParkingParamsContainer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_park_zone_selection, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt yields 0 when the key is absent, which is the case for instances made
            // by the one-argument factory.
            int zoneID = args.getInt(PARAM_ZONE_ID);
            parentZone = CityDataSaver.getInstance().getCityData().getZoneOrSubzoneById(zoneID);
            String jsonParkingParams = args.getString(PARAM_PARKING_PARAMS_CONTAINER);
            mParkingParamsContainer = new Gson().fromJson(jsonParkingParams, ParkingParamsContainer.class);
        }

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<QueryLoginCityResponse.Zone> list;
        // A resolved parent switches the screen to that zone's subzones and changes the subtitle
        // to the sector wording; a null parent shows the top-level zones.
        if (parentZone != null) {
            list = CityDataSaver.getInstance().getCityData().getSelectableZones(parentZone);
            aq.id(R.id.subtitle).text(R.string.sector_selection);
        } else {
            list = CityDataSaver.getInstance().getCityData().getSelectableZones();
        }
        ZoneSectorAdapter adapter = new ZoneSectorAdapter(getActivity(), list);
        // The same adapter object serves as the list's data source and its item-click listener, so
        // a click position always indexes the list being shown.
        aq.id(R.id.zone_list).adapter(adapter).itemClicked(adapter)
        ;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            }
        }
    };

    /**
     * Row type depends on whether a zone has subzones, and taps either recurse into this fragment
     * or finish the selection.
     */
    public class ZoneSectorAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private static final int TYPE_PARENT_ZONE = 0;
        private static final int TYPE_SINGULAR_ZONE = 1;
        private List<QueryLoginCityResponse.Zone> list;
        private LayoutInflater inflater;
        private String currentCity;

        public ZoneSectorAdapter(final Context context, final List<QueryLoginCityResponse.Zone> list) {
            this.list = list;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The city name is read from the local database using the logged-in user's city id; on
            // any failure it is logged and currentCity stays null, so city labels show empty text.
            try {
                currentCity = OpenDatabaseHelper.getHelper(getActivity()).getSyncInstallationsDAO().getInstallationName(String.valueOf(UserModel.single().getUserInfo().getIntCityId()));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        public void setList(List<QueryLoginCityResponse.Zone> list) {
            this.list = list;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public String getItem(int position) {
            return list.get(position).getZoneDescription();
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position, because onItemClick reads the zone from the list
            // by position.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must stay equal to the number of values getItemViewType returns, so ListView only
            // recycles a row into a view of the same layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            QueryLoginCityResponse.Zone item = list.get(position);
            // A zone with, say, 3 subzones is TYPE_PARENT_ZONE and uses v_zone_item; a zone whose
            // subzones are null or empty is TYPE_SINGULAR_ZONE and uses v_sector_item.
            if (item.getSubzones() != null && item.getSubzones().size() > 0) {
                return TYPE_PARENT_ZONE;
            } else {
                return TYPE_SINGULAR_ZONE;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Parent rows never fill parentZoneName, so the singular branch below is the only
            // place that field is touched.
            ZoneSectorViewHolder holder = null;
            int type = getItemViewType(position);
            if (view == null) {
                switch (type) {
                    case TYPE_PARENT_ZONE:
                        view = inflater.inflate(R.layout.v_zone_item, parent, false);
                        holder = new ZoneSectorViewHolder();
                        holder.zoneName = view.findViewById(R.id.zone_name);
                        holder.cityName = view.findViewById(R.id.city_name);
                        break;
                    case TYPE_SINGULAR_ZONE:
                        view = inflater.inflate(R.layout.v_sector_item, parent, false);
                        holder = new ZoneSectorViewHolder();
                        holder.zoneName = view.findViewById(R.id.zone_name);
                        holder.parentZoneName = view.findViewById(R.id.parent_zone_name);
                        holder.cityName = view.findViewById(R.id.city_name);
                        break;
                }
                // The holder is kept in the view tag so a recycled row reuses its looked-up
                // TextViews instead of calling findViewById again.
                view.setTag(holder);
                FontManager.overrideFonts(view);
            } else {
                holder = (ZoneSectorViewHolder) view.getTag();
            }

            QueryLoginCityResponse.Zone item = list.get(position);
            switch (type) {
                case TYPE_PARENT_ZONE:
                    // Inside a parent zone, parent-type rows show their own description as well.
                    if (parentZone != null) {
                        holder.zoneName.setText(item.getFullDescription());
                    } else {
                        if (item != null) {
                            holder.zoneName.setText(item.getFullDescription());
                        }
                    }
                    break;
                case TYPE_SINGULAR_ZONE:
                    holder.zoneName.setText(item.getFullDescription());
                    holder.parentZoneName.setVisibility(View.GONE);
                    break;
            }
            // Guarded because findViewById returns null when the inflated layout has no city_name
            // view.
            if (holder.cityName != null) {
                holder.cityName.setText(currentCity);
            }
            // The zone colour tints the side line; a value without a leading "#", such as
            // "FF8800", is prefixed to "#FF8800" before Color.parseColor, and an unparsable value
            // throws, is logged, and leaves the tint unchanged.
            if (!TextUtils.isEmpty(list.get(position).getZoneColour())) {
                String textColor = list.get(position).getZoneColour();
                try {
                    if (!textColor.startsWith("#")) {
                        textColor = "#" + textColor;
                    }
                    ImageView lateralLine = view.findViewById(R.id.view_line_lateral);
                    ImageViewCompat.setImageTintList(lateralLine, ColorStateList.valueOf(Color.parseColor(textColor)));
                } catch (Exception e) {
                    Log.e(TAG, "Invalid text color: " + textColor);
                }
            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            QueryLoginCityResponse.Zone selectedItem = list.get(position);
            // Drill-down is checked first: any zone with subzones opens a new screen instead of
            // becoming the selection.
            if (selectedItem.getSubzones() != null && selectedItem.getSubzones().size() > 0) {
                // The container and the tapped zone's id go into the new instance's arguments, so
                // the next level lists that zone's subzones.
                UserParkZoneSelectionFragment userParkZoneSelectionFragment = UserParkZoneSelectionFragment.getFragment(mParkingParamsContainer, selectedItem.getId());
                ((FragmentsSwitcher)getActivity()).switchFragmentWithoutCheckBackStack(userParkZoneSelectionFragment);
            } else {
                // With no container a leaf tap does nothing; otherwise the zone is stored and the
                // tariff reset to null before navigating.
                if (mParkingParamsContainer != null) {
                    mParkingParamsContainer.setZone(selectedItem);
                    mParkingParamsContainer.setTariff(null);
                    if (selectedItem.allowBypassMap()) {
                        UserParkMapBaseFragment.confirmParkingZoneSelection(mParkingParamsContainer, getActivity());
                    } else {
                        ((FragmentsSwitcher) getActivity()).backToMarker("parkingContainer");
                    }
                }
            }
        }
    }

    /**
     * The three fields are filled by getView; parentZoneName is only set for sector rows and
     * cityName may be null.
     */
    public static class ZoneSectorViewHolder {
        TextView zoneName;
        TextView parentZoneName;
        TextView cityName;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so returning to this screen from a deeper level reports it again.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ZoneSectorSelectionScreen.getName());
    }
}

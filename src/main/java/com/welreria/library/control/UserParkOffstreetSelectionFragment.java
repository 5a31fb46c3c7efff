/*
 * Lists the city's off-street parking zones and passes the chosen one on to plate selection.
 * onActivityCreated takes the zones from the cached city data in CityDataSaver and attaches a
 * ZoneSectorAdapter that both builds the rows and handles their clicks. A click wraps the zone in
 * a new ParkingParamsContainer and switches to UserParkSelectPlateFragment in OffstreetPark mode.
 * The back and menu buttons go back or open the slide menu through the hosting activity, which
 * must implement FragmentsSwitcher.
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
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.Toast;

import java.util.List;

public class UserParkOffstreetSelectionFragment extends BaseFragment {

    private static final String TAG = "UserParkOffstreetSelectionFragment";

    /*
	 * UI
	 */

    private AQuery aq;

    /*
	 * OVERRIDES
	 */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_park_zone_selection, null);

        FontManager.overrideFonts(view);

        aq = new AQuery(view);

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);

        aq.id(R.id.text_title).text(getResources().getString(R.string.uld_menu_offstreet));
        // The screen view is reported from onCreateView, so it is sent each time the view is
        // created.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ZoneOffstreetSelectionScreen.getName());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<QueryLoginCityResponse.ZoneOffstreet> zones = CityDataSaver.getInstance().getCityData().getOffstreetZones();

        // With no zones a toast is shown and back navigation is requested. The method still goes
        // on, so an empty adapter is attached to the list of the screen being left.
        if (zones.size() == 0) {
            showMessage(getResources().getString(R.string.offstreet_no_zones_available_error));
            ((FragmentsSwitcher) getActivity()).back();
        }

        ZoneSectorAdapter adapter = new ZoneSectorAdapter(getActivity(), zones);

        aq.id(R.id.zone_list).adapter(adapter).itemClicked(adapter);
    }

    /*
	 * PUBLIC METHODS
	 */

    /**
     * Shows a message to the user
     *
     * @param message to show to the user
     */
    @Override
    public void showMessage(String message) {
        // showToastWithWait belongs to the app's own Toast class in com.welreria.library.view, not
        // to android.widget.Toast.
        Toast.showToastWithWait(getActivity(), message);
    }

    /**
     * ---------------------------------------
     * ||||||||||  LISTENERS --------------- |
     * ---------------------------------------
     */

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            // The early return keeps a back click from also being tested against btn_menu.
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
                return;
            }
            if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            }
        }
    };

    /**
     * ---------------------------------------
     * ||||||  CLASSES EXTENDS ADAPTERS ----- |
     * ---------------------------------------
     */

    public class ZoneSectorAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        // Constants
        private static final int TYPE_PARENT_ZONE = 0;
        private static final int TYPE_SINGULAR_ZONE = 1;

        private LayoutInflater inflater;
        private List<QueryLoginCityResponse.ZoneOffstreet> list;
        private String currentCity;

        /**
         * Keeps a reference to the given list and looks up the display name of the user's city
         * once, for every row's city label. If the lookup throws, the error is logged and
         * currentCity stays null, so the rows show empty city text.
         */
        public ZoneSectorAdapter(Context ctx, List<QueryLoginCityResponse.ZoneOffstreet> offstreetList) {
            list = offstreetList;
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            try {

                UserModel userModel = UserModel.single();
                currentCity = OpenDatabaseHelper.getHelper(getActivity())
                        .getSyncInstallationsDAO()
                        .getInstallationName(String.valueOf(userModel.getUserInfo().getIntCityId()));

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        /**
         * Replaces the backing list and tells the list view to redraw; positions in getView and
         * onItemClick then refer to the new list.
         */
        public void setList(List<QueryLoginCityResponse.ZoneOffstreet> newList) {
            this.list = newList;
            notifyDataSetChanged();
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
            // A row's id is just its position, so ids do not stay with a zone across setList
            // calls.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let the list keep separate recycling pools for the zone and sector
            // layouts; getItemViewType must return values below this count.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position reports TYPE_SINGULAR_ZONE, so each row is built from v_sector_item
            // with the parent-zone label hidden.
            int paymentType;
            paymentType = TYPE_SINGULAR_ZONE;
            return paymentType;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserParkZoneSelectionFragment.ZoneSectorViewHolder holder = null;

            int type = getItemViewType(position);

            // A new row gets a layout by its type and a ZoneSectorViewHolder stored as its tag. A
            // recycled row reuses the holder from its tag, so the lookups by id happen once per
            // row view.
            if (convertView == null) {
                switch (type) {
                    case TYPE_PARENT_ZONE:
                        convertView = inflater.inflate(R.layout.v_zone_item, parent, false);
                        holder = new UserParkZoneSelectionFragment.ZoneSectorViewHolder();
                        holder.zoneName = (TextView) convertView.findViewById(R.id.zone_name);
                        holder.cityName = (TextView) convertView.findViewById(R.id.city_name);
                        break;
                    case TYPE_SINGULAR_ZONE:
                        convertView = inflater.inflate(R.layout.v_sector_item, parent, false);
                        holder = new UserParkZoneSelectionFragment.ZoneSectorViewHolder();
                        holder.zoneName = (TextView) convertView.findViewById(R.id.zone_name);
                        holder.parentZoneName = (TextView) convertView.findViewById(R.id.parent_zone_name);
                        holder.cityName = (TextView) convertView.findViewById(R.id.city_name);
                        break;
                }

                convertView.setTag(holder);
                FontManager.overrideFonts(convertView);

            } else {
                holder = (UserParkZoneSelectionFragment.ZoneSectorViewHolder) convertView.getTag();
            }

            QueryLoginCityResponse.ZoneOffstreet offstreet = list.get(position);

            if (type == TYPE_PARENT_ZONE) {
                if (offstreet != null) {
                    holder.zoneName.setText(offstreet.getZoneDescription());
                    holder.zoneName.setTextColor(getResources().getColor(R.color.background_color));
                }
            } else if (type == TYPE_SINGULAR_ZONE) {
                holder.zoneName.setText(offstreet.getZoneDescription());
                holder.zoneName.setTextColor(getResources().getColor(R.color.background_color));
                holder.parentZoneName.setVisibility(View.GONE);
            }

            // findViewById returns null when the inflated layout has no city_name view, hence the
            // check.
            if (holder.cityName != null) {
                holder.cityName.setText(currentCity);
                holder.cityName.setTextColor(getResources().getColor(R.color.text_black));
            }

            String backColor = list.get(position).getZoneColour();

            // A colour of "3366CC" becomes "#3366CC" before Color.parseColor. A string parseColor
            // cannot read throws IllegalArgumentException, which is logged and leaves the side
            // bar's tint unchanged, possibly the tint of a recycled row.
            if (!TextUtils.isEmpty(list.get(position).getZoneColour())) {
                try {
                    if (!backColor.startsWith("#")) {
                        backColor = "#" + backColor;
                    }

                    ImageView zoneColor = (ImageView) convertView.findViewById(R.id.view_line_lateral);
                    ImageViewCompat.setImageTintList(zoneColor, ColorStateList.valueOf(Color.parseColor(backColor)));
                } catch (Exception e) {
                    Log.e(TAG, "Invalid text color: " + backColor);
                }
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The click position indexes the same list the adapter shows, and each click builds a
            // new container holding only the chosen zone.
            QueryLoginCityResponse.ZoneOffstreet offstreet = list.get(position);
            ParkingParamsContainer container = new ParkingParamsContainer();
            container.setZoneOffstreet(offstreet);

            UserParkSelectPlateFragment fragment = new UserParkSelectPlateFragment(container,
                    UserParkSelectPlateFragment.eSelectPlateMode.OffstreetPark);

            ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
        }
    }
}

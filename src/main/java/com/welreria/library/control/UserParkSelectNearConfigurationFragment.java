/*
 * Shows a list of near parking configurations passed in as JSON arguments, inflating one row per
 * configuration, and moves on when a row is tapped. The configurations come from the "configs"
 * argument, or from the params container if that argument is missing. A tap stores the chosen
 * configuration and the full set in the container. It then opens space selection if the app
 * configuration enables zone-by-space, and otherwise starts the tariff query with time steps.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.ImageViewCompat;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryParkingNearConfigurationsResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.FontManager;

import java.util.List;

public class UserParkSelectNearConfigurationFragment extends BaseFragment {

    private static String TAG = UserParkSelectNearConfigurationFragment.class.getSimpleName();
    private static final String PARAM_CONFIGS = "configs";
    private QueryParkingNearConfigurationsResponse.QueryParkingNearConfigurations mConfigurations;
    private ParkingParamsContainer mParkingParamsContainer;
    private AQuery aq;


    /**
     * Serializes both objects to JSON strings, which onActivityCreated parses back with Gson.
     */
    public static UserParkSelectNearConfigurationFragment getFragment(ParkingParamsContainer parkingParamsContainer, QueryParkingNearConfigurationsResponse.QueryParkingNearConfigurations configs) {
        UserParkSelectNearConfigurationFragment userParkSelectNearConfigurationFragment = new UserParkSelectNearConfigurationFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_CONFIGS, new Gson().toJson(configs));
        args.putString("params_container", new Gson().toJson(parkingParamsContainer));
        userParkSelectNearConfigurationFragment.setArguments(args);
        return userParkSelectNearConfigurationFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_park_config_selection, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Cleared first, so each call reflects only the current arguments.
        mConfigurations = null;
        mParkingParamsContainer = null;
        if (args != null) {
            String oConfigs = args.getString(PARAM_CONFIGS);
            String oParamsContainer = args.getString("params_container");
            if (!TextUtils.isEmpty(oConfigs)) {
                mConfigurations = new Gson().fromJson(oConfigs, QueryParkingNearConfigurationsResponse.QueryParkingNearConfigurations.class);
            }
            if (!TextUtils.isEmpty(oParamsContainer)) {
                mParkingParamsContainer = new Gson().fromJson(oParamsContainer, ParkingParamsContainer.class);
            }
            // Falls back to configurations already held by the container when the "configs"
            // argument was missing or empty.
            if (mConfigurations == null && mParkingParamsContainer != null) {
                mConfigurations = mParkingParamsContainer.getConfigurations();
            }
        }
        if (mConfigurations != null) {
            List<QueryParkingNearConfigurationsResponse.QueryParkingNearConfiguration> configs = mConfigurations.configurations;
            if (configs != null) {
                fillConfigs(configs);
            }
        }
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UnparkSelectNearConfigurationScreen.getName());
    }

    private void fillConfigs(List<QueryParkingNearConfigurationsResponse.QueryParkingNearConfiguration> data) {
        LinearLayout viewGroup = (LinearLayout) aq.id(R.id.config_list).getView();
        // Clearing first keeps repeated calls from stacking duplicate rows.
        viewGroup.removeAllViews();
        if (data != null && data.size() > 0) {
            for (final QueryParkingNearConfigurationsResponse.QueryParkingNearConfiguration configuration : data) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = layoutInflater.inflate(R.layout.v_config_item, null);
                FontManager.overrideFonts(view);
                AQuery aq = new AQuery(view);
                aq.id(R.id.config_description).text(configuration.segmentName);
                if (!TextUtils.isEmpty(configuration.zoneRGB)) {
                    String colorStr = configuration.zoneRGB;
                    try {
                        // Adds a missing leading "#", so "FF8800" becomes "#FF8800".
                        // Color.parseColor throws on a malformed string; the catch logs it, and
                        // the row keeps the layout's default tint.
                        if (!colorStr.startsWith("#")) {
                            colorStr = "#" + colorStr;
                        }
                        ImageView imageView = view.findViewById(R.id.view_line_lateral);
                        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(Color.parseColor(colorStr)));
                    } catch (Exception e) {
                        Log.e(TAG, "Invalid text color: " + colorStr);
                    }
                }
                // An empty rate description hides its whole row. A non-empty one is marked
                // selected, which lets a marquee-ellipsized TextView scroll; the schedule block
                // below follows the same rule.
                if (!TextUtils.isEmpty(configuration.rateDescription)) {
                    aq.id(R.id.config_rate_description).text(configuration.rateDescription);
                    aq.id(R.id.config_rate_description).getTextView().setSelected(true);
                } else {
                    aq.id(R.id.linear_layout_config_rate).gone();
                }
                if (!TextUtils.isEmpty(configuration.scheduleDescription)) {
                    aq.id(R.id.config_schedule_description).text(configuration.scheduleDescription);
                    aq.id(R.id.config_schedule_description).getTextView().setSelected(true);
                } else {
                    aq.id(R.id.linear_layout_config_schedule).gone();
                }
                // The row is tagged with configurationId. A tap writes the chosen configuration
                // and the full list into the shared container in place before handing it to the
                // next step.
                aq.id(R.id.ll_rate_layout).tag(configuration.configurationId).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mParkingParamsContainer.setConfiguration(configuration);
                        mParkingParamsContainer.setConfigurations(mConfigurations);
                        // The zone-by-space flag from AppConfigurationManager decides the next
                        // step: the space picker gets the container, and otherwise the tariff
                        // query runs directly from it.
                        if (AppConfigurationManager.getInstance().getConfiguration().isZoneBySpaceEnabled()) {
                            UserParkSelectSpaceFragment userParkSelectSpaceFragment = UserParkSelectSpaceFragment.newInstance(mParkingParamsContainer);
                            ((FragmentsSwitcher) getActivity()).switchFragment(userParkSelectSpaceFragment);
                        } else {
                            UserParkTariffSelectionFragment.callQueryParkingOperationWithTimeSteps(mParkingParamsContainer, getActivity());
                        }
                    }
                });
                viewGroup.addView(view);
            }
        }
    }

    /**
     * Handles only the back and menu buttons, and the casts require the host activity to implement
     * FragmentsSwitcher.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            }
        }
    };

}

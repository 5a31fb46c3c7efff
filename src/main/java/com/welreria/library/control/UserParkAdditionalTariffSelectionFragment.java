/*
 * Shows the alternative tariffs for the current parking operation, which it reads from the static
 * saved QueryParkingOperationWithTimeStepsResponse. onCreateView reads the arguments, and onResume
 * rebuilds the list each time the screen resumes. One row is drawn for each entry whose tariff
 * type exists in the city's cached tariffs. When the user taps a row, the chosen tariff (and
 * possibly a zone) is written into the parking params container and the argument bundle is
 * rebuilt. Control then passes to UserParkTariffSelectionFragment.goToParkingTime. If the response
 * has no additionals, the screen forwards at once with its original arguments.
 */
package com.welreria.library.control;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse.Additionals;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse.ParkingData;
import com.telvero.privatelib.api.QueryParkingTariffsResponse.Tariff;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;

import java.util.List;

/**
 * Displays a list of the additional tariffs available for parking
 */
public class UserParkAdditionalTariffSelectionFragment extends BaseFragment {
    /**
     * Starts as the fragment arguments. A tariff tap replaces it with the bundle built by
     * fillArgs, and goToParkingTime always forwards whatever it holds at that moment.
     */
    private Bundle params;
    private ParkingParamsContainer mParkingParamsContainer;
    private AQuery aq;
    /**
     * Used only for the immediate forward when there are no additionals. A tapped row forwards
     * with that tariff's own behaviour instead.
     */
    private int behaviour;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_park_tariff_selection, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        params = getArguments();
        if (params != null) {
            // When the key is absent, the behaviour falls back to SelectTimeWithSlider.
            behaviour = params.getInt("tariffBehaviour", Enums.eTariffBehaviour.SelectTimeWithSlider.getValue());
            String parkingParamsContainer = params.getString("params_container");
            // The container arrives as a JSON string under "params_container". When there are no
            // arguments at all, it stays null.
            mParkingParamsContainer = new Gson().fromJson(parkingParamsContainer, ParkingParamsContainer.class);
        }


        // Prebooking cities replace the layout's title with the pass-selection text.
        if (FlavourUtils.cityIsPrebooking()) {
            aq.id(R.id.text_title).text(R.string.pass_selection);
        }

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ZoneSectorSelectionScreen.getName());

        // This is a static field shared with other screens. If it is null, the list is left
        // untouched.
        QueryParkingOperationWithTimeStepsResponse savedResponse = QueryParkingOperationWithTimeStepsResponse.savedResponse;
        if (savedResponse != null) {
            // With zero additionals this screen is skipped, and the original arguments and
            // behaviour are forwarded.
            if (savedResponse.numAdditionals == 0) {
                goToParkingTime(behaviour);
            } else {
                List<ParkingData> tariffList = null;

                Additionals additionals = savedResponse.additionals;
                if (additionals != null) {
                    tariffList = additionals.parkingDataList;
                    if (tariffList != null && tariffList.size() > 0) {
                        ParkingData parkingData = tariffList.get(0);
                        // The response's own tariff is prepended unless the first entry already
                        // has that type. For example, tariffId 5 with [7, 9] becomes [5, 7, 9],
                        // while [5, 9] is left as is. Because the list belongs to the static
                        // response, this check also stops a second onResume from adding the entry
                        // twice.
                        if (savedResponse.tariffId != parkingData.tariffType) {
                            tariffList.add(0, new ParkingData(savedResponse));
                        }
                    } else {
                        // An empty list ends up holding only the response's own tariff.
                        if (tariffList != null) {
                            tariffList.add(0, new ParkingData(savedResponse));
                        }
                    }
                }

                // If additionals is null, no rows are drawn.
                if (tariffList != null) {
                    fillTariffs(tariffList);
                }
            }
        }
    }

    private void fillTariffs(List<ParkingData> tariffList) {
        LinearLayout tariffsList = (LinearLayout) aq.id(R.id.tariff_list).getView();
        // The container is cleared first, so a repeated onResume does not stack duplicate rows.
        tariffsList.removeAllViews();

        for (final ParkingData tariffData : tariffList) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View tariffItem = inflater.inflate(R.layout.v_tariff_item, null);
            FontManager.overrideFonts(tariffItem);
            AQuery aq2 = new AQuery(tariffItem);

            final Tariff tariff = getTariff(tariffData.tariffType);

            // Tariff types missing from the city's tariff list are skipped. The row is inflated
            // but never added.
            if (tariff == null) continue;

            aq2.id(R.id.tariff_description).text(tariff.getTariffDescription());

            fillLiterals(tariff, aq2);

            // The row's tariff_id view is tagged with the tariff id and receives the click.
            aq2.id(R.id.tariff_id).tag(tariff.id).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mParkingParamsContainer.setTariff(tariff);
                    String tariffDescription = tariff.getTariffDescription();
                    int behaviour = tariff.behaviour;
                    // A non-empty parkingSector is parsed as an integer zone or subzone id and set
                    // on the container. A non-numeric value makes Integer.valueOf throw.
                    if (!TextUtils.isEmpty(tariffData.parkingSector)) {
                        mParkingParamsContainer.setZone(CityDataSaver.getInstance().getCityData().getZoneOrSubzoneById(Integer.valueOf(tariffData.parkingSector)));
                    }

                    // The rebuilt bundle is stored in params, so goToParkingTime below forwards
                    // the updated container, the tariff id as a string, the description and the
                    // tariff's behaviour.
                    params = UserParkSelectTimeBaseFragment.fillArgs(mParkingParamsContainer,
                                                                             String.valueOf(tariff.id),
                                                                             tariffDescription,
                                                                             behaviour);

                    goToParkingTime(behaviour);
                }
            });


            tariffsList.addView(tariffItem);

        }
    }

    /**
     * Literals lit2 and lit3 fill row 1, lit4 and lit5 fill row 2, and lit6 fills row 3. An empty
     * literal becomes invisible and keeps its space, while a row whose literals are all empty is
     * set to gone.
     */
    private void fillLiterals(Tariff tariff, AQuery aq2) {
        boolean row1Visible = false;
        boolean row2Visible = false;
        boolean row3Visible = false;

        if (!TextUtils.isEmpty(tariff.lit2)) {
            aq2.id(R.id.tariff_lit_2).text(tariff.lit2);
            aq2.id(R.id.tariff_lit_2).visible();
            row1Visible = true;
        } else {
            aq2.id(R.id.tariff_lit_2).invisible();
        }

        if (!TextUtils.isEmpty(tariff.lit3)) {
            aq2.id(R.id.tariff_lit_3).text(tariff.lit3);
            aq2.id(R.id.tariff_lit_3).visible();
            row1Visible = true;
        } else {
            aq2.id(R.id.tariff_lit_3).invisible();
        }

        if (!TextUtils.isEmpty(tariff.lit4)) {
            aq2.id(R.id.tariff_lit_4).text(tariff.lit4);
            aq2.id(R.id.tariff_lit_4).visible();
            row2Visible = true;
        } else {
            aq2.id(R.id.tariff_lit_4).invisible();
        }

        if (!TextUtils.isEmpty(tariff.lit5)) {
            aq2.id(R.id.tariff_lit_5).text(tariff.lit5);
            aq2.id(R.id.tariff_lit_5).visible();
            row2Visible = true;
        } else {
            aq2.id(R.id.tariff_lit_5).invisible();
        }

        if (!TextUtils.isEmpty(tariff.lit6)) {
            SpannableString spannableString = new SpannableString(tariff.lit6);
            // The span covers the whole lit6 text, so it is shown fully underlined.
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);

            aq2.id(R.id.tariff_lit_6).text(spannableString);
            aq2.id(R.id.tariff_lit_6).visible();
            row3Visible = true;
        } else {
            aq2.id(R.id.tariff_lit_6).invisible();
        }

        if (row1Visible) {
            aq2.id(R.id.liner_layout_tariff_literals_row_1).visible();
        } else {
            aq2.id(R.id.liner_layout_tariff_literals_row_1).gone();
        }

        if (row2Visible) {
            aq2.id(R.id.liner_layout_tariff_literals_row_2).visible();
        } else {
            aq2.id(R.id.liner_layout_tariff_literals_row_2).gone();
        }

        if (row3Visible) {
            aq2.id(R.id.liner_layout_tariff_literals_row_3).visible();
        } else {
            aq2.id(R.id.liner_layout_tariff_literals_row_3).gone();
        }
    }

    /**
     * Scans the city's cached tariffs linearly and returns the first description whose id matches,
     * or "" if none does.
     */
    private String getTariffDescription(int tariffId) {
        List<Tariff> tariffList = CityDataSaver.getInstance().getCityData().getCityTariffs();
        for (Tariff tariff : tariffList) {
            if (tariff.getId() == tariffId) return tariff.getTariffDescription();
        }
        return "";
    }

    /**
     * Same linear scan as above, but returns the Tariff itself, or null when no id matches.
     */
    private Tariff getTariff(int tariffId) {
        List<Tariff> tariffList = CityDataSaver.getInstance().getCityData().getCityTariffs();
        for (Tariff tariff : tariffList) {
            if (tariff.getId() == tariffId) return tariff;
        }
        return null;
    }

    private void goToParkingTime(int behaviour) {
        UserParkTariffSelectionFragment.goToParkingTime(params, behaviour, getActivity());
    }

    /**
     * Back pops to the previous screen, and the menu button goes to home. Both casts assume the
     * activity implements FragmentsSwitcher.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (viewId == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).gotoHome();
            }
        }
    };

}

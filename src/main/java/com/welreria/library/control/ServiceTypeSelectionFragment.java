/*
 * Lists the city's service types as tappable rows and opens a sign-up screen for the chosen type.
 * onCreateView builds the root view and keeps it in aq. It also wires the two header buttons to
 * one shared listener. fillServiceTypes runs from onActivityCreated and reads the list container
 * through aq, so the view must already exist. Each row comes from the user model's city service
 * list, and its click goes through selectedServiceType to a fragment shown by the hosting
 * FragmentsSwitcher activity.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

public class ServiceTypeSelectionFragment extends BaseFragment {

    /**
     * Wraps the root view from onCreateView; inside the row loop a local AQuery of the same name
     * wraps each row instead.
     */
    private AQuery aq;

    public ServiceTypeSelectionFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout params on the XML root are not resolved against
        // container.
        View view = inflater.inflate(R.layout.fr_service_type_selection, null);

        FontManager.overrideFonts(view);

        aq = new AQuery(view);

        // Both header buttons share onClickListener, which branches on the clicked view's id.
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fillServiceTypes();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so coming back from a sign-up screen reports this screen again.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ServiceTypeSelectionScreen.getName());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void fillServiceTypes() {

        LinearLayout layout = (LinearLayout) aq.id(R.id.tariff_list).getView();
        // Cleared first so that a repeated call replaces the rows instead of appending to them.
        layout.removeAllViews();

        UserInfo.CityServiceList cityServiceList = UserModel.single().getUserInfo().getCityServiceList();
        // With no city service list or no services, the container stays empty and no row is added.
        if (cityServiceList == null || cityServiceList.serviceList == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final UserInfo.Service service : cityServiceList.serviceList) {

            View item = inflater.inflate(R.layout.v_service_type_item, null);

            FontManager.overrideFonts(item);
            AQuery aq = new AQuery(item);
            aq.id(R.id.service_name).text(service.description);
            aq.id(R.id.service_description).text(service.longDescription);

            aq.id(R.id.imageView_icon).image(getIconForServiceType(service));
            // The row is tagged with the service type id, but the click handler uses the captured
            // service object, not the tag.
            aq.id(R.id.row_layout).tag(service.idServiceType).clicked(view -> {
                selectedServiceType(service);
            });

            layout.addView(item);
        }


    }

    private void selectedServiceType(UserInfo.Service service) {
        // Compares the service's type value against the three enum values in turn.
        int selectedServiceType = service.getTypeOfServiceType();

        // LoadAndUnload opens DumSignUpIndustrialesFragment, ReducedMobility opens
        // DumSignUpPMRFragment and DrivingSchool opens DumSignUpEscuelaFragment; any other value
        // makes the click do nothing.
        if (selectedServiceType == Enums.eTypeOfServiceType.LoadAndUnload.getValue()) {
            gotoServiceTypeDUM();

        } else if (selectedServiceType == Enums.eTypeOfServiceType.ReducedMobility.getValue()) {

            gotoServiceTypeLoadAndUnload();

        } else if (selectedServiceType == Enums.eTypeOfServiceType.DrivingSchool.getValue()) {

            gotoServiceTypeDrivingSchool();
        }
    }

    private void gotoServiceTypeDUM() {

        DumSignUpIndustrialesFragment fragment = DumSignUpIndustrialesFragment.getFragment();
        FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();

        // getActivity() is null once the fragment is detached; in that case no switch happens.
        if (activity != null)
            activity.switchFragment(fragment);
    }

    private void gotoServiceTypeLoadAndUnload() {

        DumSignUpPMRFragment fragment = DumSignUpPMRFragment.getFragment();
        FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();

        if (activity != null)
            activity.switchFragment(fragment);
    }

    private void gotoServiceTypeDrivingSchool() {

        DumSignUpEscuelaFragment fragment = DumSignUpEscuelaFragment.getFragment();
        FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();

        if (activity != null)
            activity.switchFragment(fragment);
    }

    private int getIconForServiceType(UserInfo.Service service) {

        int selectedServiceType = service.getTypeOfServiceType();

        if (selectedServiceType == Enums.eTypeOfServiceType.LoadAndUnload.getValue())
            return R.drawable.dum_industriales;
        else if (selectedServiceType == Enums.eTypeOfServiceType.ReducedMobility.getValue())
            return R.drawable.dum_pmr;
        else if (selectedServiceType == Enums.eTypeOfServiceType.DrivingSchool.getValue())
            return R.drawable.dum_escuela;
        // Any type other than the three gets the same icon as LoadAndUnload.
        return R.drawable.dum_industriales;
    }

    /**
     * btn_menu opens the slide menu and btn_back goes back as the system back key does.
     */
    private View.OnClickListener onClickListener = v -> {
        if (v.getId() == R.id.btn_menu) {
            ((FragmentsSwitcher) getActivity()).openSlideMenu();
        } else if (v.getId() == R.id.btn_back) {
            getActivity().onBackPressed();
        }
    };

}

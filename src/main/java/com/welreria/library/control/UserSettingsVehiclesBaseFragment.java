/*
 * Lists the user's saved licence plates for one service-type mode in a RecyclerView, with a search
 * box that filters them and swipe-revealed edit and delete buttons on each row. showVehicles loads
 * the plates into plates and copies them into filteredPlates, which the adapter displays. The
 * search watcher rebuilds filteredPlates, and a delete goes through a confirmation dialog or
 * straight to a removal request that reloads both lists on success. The goTo navigation hooks do
 * nothing here; a subclass overrides them. onCreateView must set aq before onActivityCreated and
 * the listeners use it.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.DeleteLicensePlateResponse;
import com.telvero.privatelib.api.DeleteLicensePlateServiceResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.SwipeHelper;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

public class UserSettingsVehiclesBaseFragment extends BaseFragment {

    /**
     * Selects which saved plates are loaded, the title shown and where the new-plate button leads;
     * the no-argument constructor keeps Normal.
     */
    protected Enums.eTypeOfServiceType mode = Enums.eTypeOfServiceType.Normal;
    /**
     * Built in showVehicles over filteredPlates, so any change to that list needs a notify call on
     * this adapter.
     */
    private UserParkSelectPlateFragment.VehiclesRecyclerAdapter platesRecyclerViewAdapter;
    /**
     * Full plate list for the mode; stays null until showVehicles runs, and filterVehicles checks
     * for that.
     */
    private ArrayList<UserDataCommon.UserLicencePlate> plates;
    /**
     * Subset of plates matching the current search, and the list the adapter displays.
     */
    private ArrayList<UserDataCommon.UserLicencePlate> filteredPlates;
    private RecyclerView platesRecyclerView;
    private AQuery aq;

    public UserSettingsVehiclesBaseFragment(Enums.eTypeOfServiceType mode) {
        this.mode = mode;
    }

    public UserSettingsVehiclesBaseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View vi = inflater.inflate(R.layout.fr_user_settings_vehicles, null);
        FontManager.overrideFonts(vi);

        aq = new AQuery(vi);

        aq.id(R.id.btn_new_plate).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);

        // The watcher can fire before showVehicles has loaded plates, which is why filterVehicles
        // guards against null.
        aq.id(R.id.search_plate).getTextView().addTextChangedListener(searchPlateTextWatcher);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserSettingsConfigurationVehicles.getName());

        return vi;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only these two modes replace the title; every other mode keeps the title from the
        // layout.
        if (mode == Enums.eTypeOfServiceType.ReducedMobility) {
            aq.id(R.id.tv_title).text(R.string.reduced_mobility_title);
        } else if (mode == Enums.eTypeOfServiceType.LoadAndUnload) {
            aq.id(R.id.tv_title).text(R.string.load_and_unload_title);
        }

        // Runs here rather than in onCreateView because it needs getActivity() to load plates and
        // build the adapter.
        showVehicles();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the soft keyboard opened for the search field so it does not stay up once the
        // screen is left.
        hideKeyboard(aq.id(R.id.search_plate).getView());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            } else if (id == R.id.btn_new_plate) {
                // Normal and All share the add-plate flow, and any other mode value makes the
                // button do nothing.
                if (mode == Enums.eTypeOfServiceType.Normal
                    || mode == Enums.eTypeOfServiceType.All) {
                    goToAddNewPlate();
                } else if (mode == Enums.eTypeOfServiceType.ReducedMobility) {
                    goToReducedMobility();
                } else if (mode == Enums.eTypeOfServiceType.LoadAndUnload) {
                    goToLoadAndUnload();
                } else if (mode == Enums.eTypeOfServiceType.DrivingSchool) {
                    goToDrivingSchool();
                }
            }
        }
    };

    public void goToReducedMobility() {

    }

    public void goToLoadAndUnload() {

    }

    public void goToDrivingSchool() {

    }

    public void goToAddNewPlate() {

    }

    public void goToEditPlate(UserDataCommon.UserLicencePlate plate) {

    }

    private void updatePlatesByRemovingPlate(UserDataCommon.UserLicencePlate plateToBeDeleted, Activity activity) {

        // Reloads plates from PlateNumbersManager after updating the local store, rather than
        // removing one entry, so the list matches what is saved; filteredPlates is reset to the
        // full list, which drops any active search filter.
        UserParkSelectPlateFragment.updateLocalPlates(plateToBeDeleted, activity);

        plates.clear();
        plates.addAll(PlateNumbersManager.getInstance(activity).getSavedPlateNumbers(mode));
        filteredPlates.clear();
        filteredPlates.addAll(plates);
        platesRecyclerViewAdapter.notifyDataSetChanged();
    }


    /**
     * Deletes a plate registered under a service type, identified by its plate text and service
     * type, using the city saved at login. A result of 1 means success and triggers the reload;
     * any other code is mapped to a message by UiUtils.getErrorMessageId. The progress dialog is
     * dismissed on both success and network error.
     */
    private void removePlateNumber(final UserDataCommon.UserLicencePlate plateToBeDeleted, String idServiceType) {

        String message = getString(R.string.upps_remove_plate_number);
        final Activity activity = getActivity();
        final ProgressWindowDialog pd = ProgressWindowDialog.show(message, activity);

        UserLoginInformationSaver userLoginInformationSaver = UserLoginInformationSaver.getInstance();
        int cityId = userLoginInformationSaver.getSavedUserCitySelection();

        IntegraApiClient ic = new IntegraApiClient(activity);
        ic.deleteLicensePlateService(plateToBeDeleted.plate, idServiceType, cityId,
                new IntegraBaseApiClient.ApiCallback<DeleteLicensePlateServiceResponse>() {
                    @Override
                    public void callback(DeleteLicensePlateServiceResponse object) {

                        aq.dismiss(pd);
                        if (object.result == 1) {
                            updatePlatesByRemovingPlate(plateToBeDeleted, activity);
                        } else {
                            reportError(UiUtils.getErrorMessageId(object.result), activity);
                        }

                    }

                    @Override
                    public void error() {

                        Toast.showToast(activity, R.string.error_server);
                        aq.dismiss(pd);

                    }
                });
    }

    /**
     * Deletes an ordinary plate by its id, using the city from the current user's info. Unlike the
     * service-type variant, both callbacks first check isAdded(), so when the fragment has been
     * detached nothing is done, including dismissing the dialog.
     */
    private void removePlateNumber(final UserDataCommon.UserLicencePlate plateToBeDeleted) {

        String message = getString(R.string.upps_remove_plate_number);
        final Activity activity = getActivity();
        final ProgressWindowDialog pd = ProgressWindowDialog.show(message, activity);

        int cityId = UserModel.single().getUserInfo().getIntCityId();
        IntegraApiClient ic = new IntegraApiClient(activity);

        ic.deleteLicensePlate(plateToBeDeleted.id,
                cityId,
                new IntegraBaseApiClient.ApiCallback<DeleteLicensePlateResponse>() {
                    @Override
                    public void callback(DeleteLicensePlateResponse object) {

                        if (isAdded()) {
                            aq.dismiss(pd);
                            if (object.result == 1) {
                                updatePlatesByRemovingPlate(plateToBeDeleted, activity);
                            } else {
                                reportError(UiUtils.getErrorMessageId(object.result),activity);
                            }
                        }

                    }

                    @Override
                    public void error() {

                        if (isAdded()) {
                            Toast.showToast(activity, R.string.error_server);
                            aq.dismiss(pd);
                        }

                    }
                });
    }

    private static void reportError(int resourceId, Activity activity) {

        Toast.showToast(activity, resourceId);
    }

    private void showVehicles() {

        FragmentActivity currentActivity = getActivity();

        // plates is the list returned by PlateNumbersManager, while filteredPlates is a separate
        // ArrayList, so filtering never alters plates.
        plates = PlateNumbersManager.getInstance(currentActivity).getSavedPlateNumbers(mode);
        filteredPlates = new ArrayList<>();
        filteredPlates.addAll(plates);

        platesRecyclerView = (RecyclerView) aq.id(R.id.plate_list).getView();

        platesRecyclerViewAdapter =
                new UserParkSelectPlateFragment.VehiclesRecyclerAdapter(currentActivity, filteredPlates, plateData -> goToEditPlate(plateData));

        platesRecyclerView.setAdapter(platesRecyclerViewAdapter);

        // Must come after the adapter and platesRecyclerView are set, because the swipe helper
        // attaches to that view.
        createSwipeHelper(currentActivity);
    }


    private TextWatcher searchPlateTextWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Filters once the edit has been applied, so every keystroke or paste refilters the list.
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            filterVehicles(text);
        }
    };

    /**
     * Matching ignores case and accepts a substring of the plate text or of a non-empty
     * description. For example, a search for "ab" keeps a plate "1234AB" and a plate whose
     * description contains "Lab". An empty search restores the full list.
     */
    private void filterVehicles(String rawSearch) {

        if (plates != null) {
            String search = rawSearch.toLowerCase();

            filteredPlates.clear();
            if (TextUtils.isEmpty(search)) {
                filteredPlates.addAll(plates);
            } else {
                for (UserDataCommon.UserLicencePlate plate : plates) {
                    String numberToCompare = plate.plate.toLowerCase();
                    if (numberToCompare.contains(search) || (!TextUtils.isEmpty(plate.description) && plate.description.toLowerCase().contains(search))) {
                        filteredPlates.add(plate);
                    }
                }
            }
            platesRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    private void showDeletePlateConfirmationDialog(UserDataCommon.UserLicencePlate plateToBeDeleted) {

        List<String> buttons = new ArrayList<>();
        buttons.add(getString(R.string.upps_confirm));
        buttons.add(getString(R.string.cancel));

        List<View.OnClickListener> onClicks = new ArrayList<>();
        onClicks.add(v -> {
            // Plates with a positive service type id go to the service-type delete, and all others
            // are deleted by plate id.
            if (plateToBeDeleted.getIdServiceType() > 0) {
                removePlateNumber(plateToBeDeleted, plateToBeDeleted.idServiceType);
            } else {
                removePlateNumber(plateToBeDeleted);
            }
        });
        // Cancel does nothing beyond whatever closing the dialog does.
        onClicks.add(v -> {
        });

        // The confirmation text puts the plate number into the string's format placeholder.
        Toast.showToastVertical(String.format(getString(R.string.upps_remove_confirmation_message), plateToBeDeleted.plate), "",
                getActivity(), getString(R.string.upps_remove_plate_number), true, onClicks, buttons);
    }

    private SwipeHelper swipeHelper;

    SwipeHelper.UnderlayButtonClickListener onButtonDeletePlate = new SwipeHelper.UnderlayButtonClickListener() {

        @Override
        public void onClick(int position) {
            // Position indexes the adapter's current data, which is the filtered list, so it picks
            // the plate that was swiped.
            UserDataCommon.UserLicencePlate plateToDelete = platesRecyclerViewAdapter.getData().get(position);

            // Service-type plates always ask for confirmation. Other plates are deleted at once
            // only when the user's confirmBeforeRemoving setting is off.
            if (plateToDelete.getIdServiceType() > 0) {
                showDeletePlateConfirmationDialog(plateToDelete);
            } else if (!UserModel.single().getUserInfo().confirmBeforeRemoving()) {
                removePlateNumber(plateToDelete);
            } else {
                showDeletePlateConfirmationDialog(plateToDelete);
            }
            // Rebinds the swiped row whatever branch was taken, since the delete itself is either
            // asynchronous or still waiting for confirmation.
            platesRecyclerViewAdapter.notifyItemChanged(position);
        }
    };

    SwipeHelper.UnderlayButtonClickListener onButtonEditPlate = new SwipeHelper.UnderlayButtonClickListener() {

        @Override
        public void onClick(int position) {

            // Despite its name, this variable holds the plate to edit.
            UserDataCommon.UserLicencePlate plateToDelete = platesRecyclerViewAdapter.getData().get(position);

            goToEditPlate(plateToDelete);

            platesRecyclerViewAdapter.notifyItemChanged(position);
        }
    };

    private void createSwipeHelper(Context context) {
        swipeHelper = new SwipeHelper(context) {

            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                // Each row gets two icon-only buttons, edit and then delete, each with a fixed
                // background color and its own click listener.
                underlayButtons.add(new SwipeHelper.UnderlayButton(
                        "",
                        R.drawable.ic_edit_white,
                        Color.parseColor("#034FC7"),
                        onButtonEditPlate, context));

                underlayButtons.add(new SwipeHelper.UnderlayButton(
                        "",
                        R.drawable.ic_trash_white,
                        Color.parseColor("#FF4C5A"),
                        onButtonDeletePlate, context));
            }
        };

        swipeHelper.attachToRecyclerView(platesRecyclerView);

        // After 500 ms, if the fragment is still added and at least one plate is shown, a left
        // swipe is triggered on the first child row. The isAdded check avoids touching views after
        // the fragment has been detached.
        new Handler().postDelayed(() -> {
            if (isAdded() && filteredPlates.size() > 0) {
                swipeHelper.performSwipeToLeft(platesRecyclerView, platesRecyclerView.getChildAt(0));
            }
        }, 500);
    }
}

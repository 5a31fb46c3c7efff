/*
 * Lets the user pick a parking space for each slot of a tariff from a search text, one slot at a
 * time. The parameters container arrives as JSON in the arguments and is rebuilt in onCreate.
 * onCreateView wires the buttons and search listener, starts a background load of the filtered
 * spaces and disables confirm. Picking an item stores mSelectedParkingSpace and enables confirm.
 * Confirm writes the pick into the container, then either queries the time steps once all slots
 * are filled or resets the screen and reloads the list for the next slot.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryLoginCityResponse.ParkingSpace;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.ParkingSpacesAdapter;
import com.welreria.library.view.ParkingSpacesAutoCompleteAdapter;
import com.welreria.library.view.SearchText;
import com.welreria.library.view.SearchTextListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserParkSelectParkingSpaceFragment extends BaseFragment {
    private static final String TAG = "UserParkSelectParkingSpaceFragment";

    /**
     * Routes clicks by view id; back and menu cast the host activity to FragmentsSwitcher, so the
     * activity must implement it.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_confirm) {
                confirm();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).gotoHome();
            }
        }
    };

    /**
     * Search text listener.
     */
    private SearchTextListener searchTextListener = new SearchTextListener() {

        @Override
        public void OnItemSelected(View v, int position) {
            // Positions index into the list last published by loadParkingSpaceList, so a position
            // outside that list is ignored.
            List<ParkingSpace> parkingSpaces = mCurrentParkingSpaces;
            if (position >= 0 && position < parkingSpaces.size()) {
                ParkingSpace parkingSpace = parkingSpaces.get(position);
                // A space with id 0 is never accepted; the previous selection and button state
                // stay as they were.
                if (parkingSpace.getId() != 0) {
                    mSelectedParkingSpace = parkingSpace;
                    checkButtonConfirmStatus();
                }
            }
        }

        @Override
        public void onBackClick(View v) {
        }

        @Override
        public void onClick(View v) {
            // Tapping the field drops the selection but leaves the button alone; confirm() then
            // does nothing until a new item is picked.
            mSelectedParkingSpace = null;
        }

        @Override
        public void onClearClick(View v) {
            // Clearing also disables confirm directly, since no later status check is triggered
            // here.
            mSelectedParkingSpace = null;
            enableConfirmButton(false);
        }

        @Override
        public void onLostFocus(View v) {
        }
    };

    private ParkingParamsContainer mParkingParamsContainer;
    private AQuery aq;
    private SearchText mSearchTextParkingZones;
    private ParkingSpacesAdapter mParkingSpacesAdapter;
    private ParkingSpacesAutoCompleteAdapter mParkingSpacesAutoCompleteAdapter;

    /**
     * Null whenever no valid space is chosen; checkButtonConfirmStatus and confirm both key off
     * this.
     */
    private ParkingSpace mSelectedParkingSpace;

    /**
     * Replaced only on the UI thread, together with mParkingSpacesAdapter, once a background load
     * finishes.
     */
    private List<ParkingSpace> mCurrentParkingSpaces;


    /**
     * The container travels as JSON under "params_container"; onCreate reads it back with Gson
     * into a new object, so this fragment works on its own instance.
     */
    public static UserParkSelectParkingSpaceFragment newInstance(ParkingParamsContainer parkingParamsContainer) {
        UserParkSelectParkingSpaceFragment fragment = new UserParkSelectParkingSpaceFragment();
        Bundle args = new Bundle();
        String json = new Gson().toJson(parkingParamsContainer);
        args.putString("params_container", json);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String json = args.getString("params_container");
            // Without arguments the container stays null, and later methods that read it expect it
            // to be set.
            mParkingParamsContainer = new Gson().fromJson(json, ParkingParamsContainer.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_select_parking_space, null);

        FontManager.overrideFonts(view);

        aq = new AQuery(view);

        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);

        mSearchTextParkingZones = (SearchText) aq.id(R.id.search_parking_space).getView();
        mSearchTextParkingZones.setSearchTextListener(searchTextListener);

        // The load runs on a worker thread, so the list appears later; confirm stays disabled
        // until an item is picked.
        loadParkingSpaceList();
        enableConfirmButton(false);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.SpaceSelectionScreen.getName());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so aq already exists when the title is written.
        updateTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resyncs the button with the selection kept in the field, for example after returning
        // from another screen.
        checkButtonConfirmStatus();
    }

    /**
     * Called once a slot is filled but more remain: clears the text and selection, shows the new
     * slot position in the title and loads the list filtered for that slot.
     */
    private void calculateNextSlots() {
        mSearchTextParkingZones.setText("");
        mSelectedParkingSpace = null;

        // update title
        updateTitle();
        loadParkingSpaceList();
        checkButtonConfirmStatus();
    }

    private void updateTitle() {
        // Only multi-slot tariffs get this title; for the second of three slots the format
        // receives "2" and "3".
        if (mParkingParamsContainer.getTariff().hasMultipleSlots()) {
            String title = String.format(
                    getString(R.string.slots_selection_title),
                    String.valueOf(mParkingParamsContainer.getCurrentParkingSpacePosition()),
                    String.valueOf(mParkingParamsContainer.getNumParkingSlots()));

            aq.id(R.id.textview_title).text(title);
        }
    }

    private void checkButtonConfirmStatus() {
        enableConfirmButton(mSelectedParkingSpace != null);
    }

    private void enableConfirmButton(boolean enabled) {
        aq.id(R.id.btn_confirm).enabled(enabled);
    }

    private void confirm() {
        // Without a selection nothing happens.
        if (mSelectedParkingSpace != null) {
            mParkingParamsContainer.setParkingSpace(mSelectedParkingSpace);

            // When areSlotsFilled is false, the screen repeats for the next slot instead of moving
            // on.
            if (mParkingParamsContainer.areSlotsFilled()) {
                UserParkTariffSelectionFragment.callQueryParkingOperationWithTimeSteps(mParkingParamsContainer, getActivity());
            } else {
                calculateNextSlots();
            }
        }
    }

    /**
     * The first slot (position 1) sees every tariff space; from position 2 on, the tariff's
     * spaceAdjacentAlg chooses a filter, and only ByOrderPrefixNumber changes the list.
     */
    private List<ParkingSpace> filterParkingSpaces() {
        List<ParkingSpace> parkingSpacesList = mParkingParamsContainer.getParkingSpacesFromTariff();
        if (mParkingParamsContainer.getCurrentParkingSpacePosition() > 1) {
            Enums.eSlotsCalculationAlgorithm spaceAdjacentAlg =
                    Enums.eSlotsCalculationAlgorithm.fromInteger(mParkingParamsContainer.getTariff().spaceAdjacentAlg);
            switch (spaceAdjacentAlg) {
                case ByOrderPrefixNumber:
                    parkingSpacesList = filterByAlgorithmByOrderPrefixNumber(parkingSpacesList);
                    break;
                // other algorithms here
                default:
                    break;
            }
        }
        return parkingSpacesList;
    }

    /**
    * Load the parking space list.
    */
    private void loadParkingSpaceList() {
        // Kept so the UI-thread callback can check isAdded and skip the update if the fragment was
        // detached while loading.
        final UserParkSelectParkingSpaceFragment context = this;

        // Both values are built on the worker thread and assigned to the fields on the UI thread.
        // On an exception the error is only logged and no new list is shown.
        Runnable loadata = () -> {
            try {

                // Filtering and adapter creation happen on the worker thread.
                final List<ParkingSpace> parkingSpaces = filterParkingSpaces();
                final ParkingSpacesAdapter adapter = new ParkingSpacesAdapter(getActivity(), parkingSpaces);

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        if (context.isAdded()) {
                            mCurrentParkingSpaces = parkingSpaces;
                            mParkingSpacesAdapter = adapter;
                            showParkingSpaces(mParkingSpacesAdapter);
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        };

        Thread parkingSpacesThread = new Thread(loadata);
        parkingSpacesThread.start();
    }

    /**
     * Sets the parking spaces adapters in the search text view.
     */
    private void showParkingSpaces(ParkingSpacesAdapter adapter) {
        // Built from mCurrentParkingSpaces, so that field must already hold the new list, as the
        // UI-thread callback ensures.
        mParkingSpacesAutoCompleteAdapter =
                new ParkingSpacesAutoCompleteAdapter(
                        getActivity(),
                        mCurrentParkingSpaces,
                        mSearchTextParkingZones.getSpinnerElementViewLayout());
        mSearchTextParkingZones.setAdapter(adapter,
                mParkingSpacesAutoCompleteAdapter);
    }

    /**
     * Returns at most two spaces, the neighbours just below the lowest and just above the highest
     * already-chosen number among spaces sharing the first chosen space's prefix. Example:
     * same-prefix numbers 1 to 5, chosen 2 and 3: indexFirst 1 and indexLast 2, so newFirst 0 and
     * newLast 3, giving spaces 1 and 4.
     */
    private List<ParkingSpace> filterByAlgorithmByOrderPrefixNumber(List<ParkingSpace> spaces) {
        List<ParkingSpace> selectedParkingSpacesWithSamePrefix = new ArrayList<>();
        List<ParkingSpace> filteredSpaces = new ArrayList<>();

        // get first parking space
        ParkingSpace firstParkingSpace = mParkingParamsContainer.getParkingSpace(0);

        // filter spaces with the same prefix
        for (ParkingSpace space: spaces) {
            // Spaces with a null prefix are never candidates.
            if (space.prefix!= null && space.prefix.equals(firstParkingSpace.prefix)) {
                selectedParkingSpacesWithSamePrefix.add(space);
            }
        }
        if (selectedParkingSpacesWithSamePrefix.isEmpty()) {
            // No space shares the first chosen prefix, so there is nothing to offer.
            return filteredSpaces;
        }
        List<ParkingSpace> alreadySelectedSpaces = mParkingParamsContainer.getParkingSpaceList();
        // sort both arrays
        Collections.sort(selectedParkingSpacesWithSamePrefix, (a, b) -> Integer.compare(a.number, b.number));
        // Sorts the returned list of chosen spaces in place by number, so that get(0) and the last
        // element are the lowest and highest.
        Collections.sort(alreadySelectedSpaces, (a, b) -> Integer.compare(a.number, b.number));

        // found initial and end parking space
        ParkingSpace firstSelected = alreadySelectedSpaces.get(0);
        ParkingSpace lastSelected = alreadySelectedSpaces.get(alreadySelectedSpaces.size() - 1);

        // found the index of first and last selected into the list
        int indexFirst = 0;
        int indexLast = 0;
        int index = 0;

        for (ParkingSpace space: selectedParkingSpacesWithSamePrefix) {
            // A chosen number that is not in the prefix list leaves its index at 0.
            if (space.number == firstSelected.number) {
                indexFirst = index;
            }
            if (space.number == lastSelected.number) {
                indexLast = index;
            }
            index++;
        }

        // select begin and end of filtered interval
        int newFirst = indexFirst - 1;
        int newLast = indexLast + 1;

        // Clamping keeps the window inside the list; if chosen 1 sits at index 0, newFirst stays
        // 0.
        if (newFirst < 0) {
            newFirst = 0;
        }
        if (newLast >= selectedParkingSpacesWithSamePrefix.size()) {
            newLast = selectedParkingSpacesWithSamePrefix.size() - 1;
        }

        // add first and last selectable space to the list
        if (newFirst != indexFirst) {
            filteredSpaces.add(selectedParkingSpacesWithSamePrefix.get(newFirst));
        }
        if (newLast != indexLast) {
            filteredSpaces.add(selectedParkingSpacesWithSamePrefix.get(newLast));
        }

        return filteredSpaces;
    }
}

/*
 * Lists how many parking slots the user can occupy, one row per count from the selected tariff's
 * minimum to its maximum, and passes the chosen count to the parking space selection screen. The
 * ParkingParamsContainer travels as Gson JSON in the arguments, is decoded in onCreate and turned
 * into rows in onActivityCreated. A tapped row writes its count into that same container before
 * the container is handed to the next fragment. The hardware back key and the back button both go
 * back, and the menu button opens the slide menu.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.FontManager;

public class UserParkNumberSlotsSelectionFragment extends BaseFragment {

	private AQuery aq;
    /**
     * Stays null when the arguments lack "params_container", and then no rows are built.
     */
    private ParkingParamsContainer mParkingParamsContainer;

    public static UserParkNumberSlotsSelectionFragment newInstance(ParkingParamsContainer parkingParamsContainer) {
        UserParkNumberSlotsSelectionFragment fragment = new UserParkNumberSlotsSelectionFragment();

        final Bundle args = new Bundle();
        Gson paramsContainerJson = new Gson();
        // Stored as a JSON string so the whole container fits in the Bundle; onCreate rebuilds it
        // with the same Gson mapping.
        args.putString("params_container", paramsContainerJson.toJson(parkingParamsContainer));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null && args.containsKey("params_container")) {
            String paramsContainerStr = args.getString("params_container");
            Gson paramsContainerJson = new Gson();
            mParkingParamsContainer = paramsContainerJson.fromJson(paramsContainerStr, ParkingParamsContainer.class);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_user_park_number_slots_selection, null);
		FontManager.overrideFonts(v);
		aq = new AQuery(v);
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView has created aq, which fillNumberSlots needs to find the list
		// view.
		fillNumberSlots();
	}

    @Override
    public void onResume() {
        super.onResume();

        final View view = getView();
        // The root view must be focusable and hold focus for its key listener to receive the back
        // key; only ACTION_UP is handled, so one press goes back once, and returning true consumes
        // the event.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( (v, keyCode, event) -> {
            if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                goBack();
                return true;
            }
            return false;
        });

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.NumberSlotsSelectionScreen.getName());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
	 * Loads the list of number slots.
	 */
	private void fillNumberSlots() {
		final LinearLayout listView = (LinearLayout) aq.id(R.id.number_slots_list).getView();

		// Cleared first so that building the list again does not duplicate rows.
		listView.removeAllViews();

		if (mParkingParamsContainer != null) {
		    QueryParkingTariffsResponse.Tariff mSelectedTariff = mParkingParamsContainer.getTariff();
            int numSlotsMin = mSelectedTariff.spaceCountMin;
            int numSlotsMax = mSelectedTariff.spaceCountMax;
            LayoutInflater inflater = LayoutInflater.from(getContext());

            // The range includes both ends: a minimum of 1 and a maximum of 3 give rows for 1, 2
            // and 3, and a minimum above the maximum gives no rows.
            for (int i = numSlotsMin; i <= numSlotsMax ; i++) {
                View view = inflater.inflate(R.layout.v_number_slot_item, null);
                FontManager.overrideFonts(view);
                AQuery slotItemAQuery = new AQuery(view);
                AQuery mNumberSlotsDescriptionTextView = slotItemAQuery.id(R.id.number_slots_description);
                final String slotsText = String.format(getString(R.string.slots_occupied_cell_title), String.valueOf(i));
                mNumberSlotsDescriptionTextView.text(slotsText);

                // Each row's count is stored as its tag and read back on click. The shared
                // container is changed in place, so the next screen receives the chosen count.
                slotItemAQuery.id(R.id.ll_number_slots_layout).tag(i).clicked( v -> {
                    mParkingParamsContainer.setNumParkingSlots((Integer) v.getTag());
                    gotoSelectParkingSlots(mParkingParamsContainer, getActivity());
                });

                listView.addView(view);
            }
        }
	}

	/**
	 * Goes back to last fragment
	 */
	private void goBack() {
		((FragmentsSwitcher) getActivity()).back();
	}

    private View.OnClickListener onClickListener = v -> {
        int id = v.getId();
        if (id == R.id.btn_back) {
            goBack();
        } else if (id == R.id.btn_menu) {
            ((FragmentsSwitcher) getActivity()).openSlideMenu();
        }
    };

    /**
     * Opens the list of parking spaces for the selected number of slots
     */
    private void gotoSelectParkingSlots(ParkingParamsContainer parkingParamsContainer, Activity activity) {
        ((FragmentsSwitcher) activity).switchFragment(UserParkSelectParkingSpaceFragment.newInstance(parkingParamsContainer));
    }

}

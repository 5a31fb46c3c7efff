/*
 * Lets the user type a numeric space number next to the zone letter. Both values are prefilled
 * from the parameters container, which arrives as JSON in the arguments. The confirm button or the
 * Enter key calls setSpace. setSpace checks the input and hands the container on to the time-step
 * query. onResume focuses the field and asks for the soft keyboard.
 */
package com.welreria.library.control;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.FontManager;

public class UserParkSelectSpaceFragment extends BaseFragment {
    private static final String TAG = "UserParkSelectSpaceFragment";

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_confirm) {
                // The keyboard is hidden before moving on, so it does not stay over the next
                // screen.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                setSpace();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).gotoHome();
            }
        }
    };


    private String mZone;
    private String mSpace;

    private ParkingParamsContainer mParkingParamsContainer;
    private AQuery aq;

    /**
     * Creates a new fragment to select a parking space.
     */
    public static UserParkSelectSpaceFragment newInstance(ParkingParamsContainer parkingParamsContainer) {
        UserParkSelectSpaceFragment fragment = new UserParkSelectSpaceFragment();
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
            mParkingParamsContainer = new Gson().fromJson(json, ParkingParamsContainer.class);

            if (mParkingParamsContainer != null) {
                mZone = mParkingParamsContainer.getSpaceLetter();
                mSpace = mParkingParamsContainer.getSpace();
            }
        }
        // Missing arguments or null container values become empty strings, so the text setters in
        // onCreateView always get a value.
        if (mZone == null)
            mZone = "";
        if (mSpace == null)
            mSpace = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_user_select_space, null);

        FontManager.overrideFonts(v);

        aq = new AQuery(v);

        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);

        aq.id(R.id.textview_space_letter).text(mZone);
        aq.id(R.id.edit_space).text(mSpace);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.SpaceSelectionScreen.getName());

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //user presses next when pressing the return key on the keyboard
        ((EditText) aq.id(R.id.edit_space).getView()).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event counts, so one Enter press submits once; returning true
                // consumes it.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    setSpace();
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        EditText editSpace = (EditText) aq.id(R.id.edit_space).getView();
        editSpace.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editSpace, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The user pressed confirm after entering the parking space, query the parking operation time steps.
     */
    private void setSpace() {
        String parkingSpace = aq.id(R.id.edit_space).getText().toString().trim();

        //Parking space validation
        try {
            // Parsed only to check the input: " 12 " trims to "12" and passes, while "12A" or a
            // number beyond int range such as "99999999999" becomes empty and nothing happens.
            Integer.parseInt(parkingSpace);
        } catch (Exception e) {
            parkingSpace = "";
        }

        if (!parkingSpace.equals("")) {
            // The trimmed text is stored as typed, so "007" stays "007" rather than 7.
            mParkingParamsContainer.setSpace(parkingSpace);
            UserParkTariffSelectionFragment.callQueryParkingOperationWithTimeSteps(mParkingParamsContainer, getActivity());
        }
    }
}

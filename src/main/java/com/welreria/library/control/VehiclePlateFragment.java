/*
 * Lets the user enter a vehicle plate and, where the feature is on, mark it as a vanity plate,
 * storing both in a VehicleParamsContainer. onCreateView binds the view and loads the container,
 * either parsed from the "vehicle_container" JSON argument or taken from
 * VehicleParamsContainer.getInstance(), so it must run before onResume fills the fields from it. A
 * text watcher reformats each edit and enables confirm only while the trimmed plate is non-empty.
 * Confirm validates the length, writes the values back, hides the keyboard and calls onDataSaved,
 * which subclasses override to change where the user goes next.
 */
package com.welreria.library.control;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.utilslib.TextUtils;
import com.welreria.library.R;
import com.welreria.library.model.VehicleParamsContainer;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.Toast;

public class VehiclePlateFragment extends BaseFragment {
	
	/**
	 * Subclasses declare their own TAG and override getTAG, so getNextFragment receives the name
	 * of the subclass actually running.
	 */
	public static final String TAG = VehiclePlateFragment.class.getSimpleName();
	//
	private AQuery aq;
	//
	protected VehicleParamsContainer vehicleParamsContainer;
	
	public static VehiclePlateFragment newInstance() {
		return new VehiclePlateFragment();
	}

	public String getTAG() {
		return TAG;
	}

	public void loadArguments() {
		Bundle arguments = getArguments();
		if (arguments != null){
			String vpcString = arguments.getString("vehicle_container", "");
			// The null check keeps a container that is already loaded, so a second onCreateView on
			// the same instance does not overwrite edits with the original argument.
			if (!android.text.TextUtils.isEmpty(vpcString) && vehicleParamsContainer == null){
				Gson gson = new Gson();
				vehicleParamsContainer = gson.fromJson(vpcString, VehicleParamsContainer.class);
			}
		}
		//
		if (vehicleParamsContainer == null)
			vehicleParamsContainer = VehicleParamsContainer.getInstance();
	}
	
	/**
	 * action performed when data are saved. Default action is to go to next fragment
	 */
	public void onDataSaved(){
		// The container picks the next screen from this screen's tag.
		gotoFragment(vehicleParamsContainer.getNextFragment(getTAG()));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_vehicle_plate, null);
		FontManager.overrideFonts(v);
		//
		aq = new AQuery(v);
		//
		loadArguments();
		//
		aq.id(R.id.btn_confirm).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.btn_back).clicked(onClickListener);
		//
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		showData();
		checkConfirmButtonStatus(); // enable confirm button only if a plate is entered
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * ClickListener used by confirm, menu and back buttons
	 */
	private View.OnClickListener onClickListener = (v) -> {
		int id = v.getId();
		if (id == R.id.btn_back){
			// The keyboard opened by showData is closed before leaving, so it does not stay over
			// the previous screen.
			hideKeyboard(aq.id(R.id.edittext_vehicle_plate).getView());
			goToBack();
		}
		else if (id == R.id.btn_confirm){
			buttonConfirmClick();
		}
		else if (id == R.id.btn_menu){
			showSideMenu();
		}
	};

	private void showData() {
		CheckBox cbVanityPlate = aq.id(R.id.checkbox_vanity_plate).getCheckBox();
		EditText etPlate = aq.id(R.id.edittext_vehicle_plate).getEditText();
		// The watcher is attached before setText, so the stored plate also passes through
		// reformatting and the confirm-button check.
		etPlate.addTextChangedListener(plateTextWatcher);
		etPlate.setText(vehicleParamsContainer.getPlate());
		//
		if (vehicleParamsContainer.isVanityPlateEnabled()){
			// A null stored flag counts as unchecked.
			cbVanityPlate.setChecked((vehicleParamsContainer.getIsVanityPlate() != null && vehicleParamsContainer.getIsVanityPlate()));
		}
		else{
			aq.id(R.id.linear_layout_vanity_plate).invisible();
		}
		//
		if (vehicleParamsContainer.isVanityPlateIsMandatory()){
			cbVanityPlate.setChecked(true);
			cbVanityPlate.setEnabled(false);
		}
		//
		etPlate.requestFocus();
		// toggleSoftInput switches the keyboard's state rather than forcing it open.
		showKeyboard();
	}

	TextWatcher plateTextWatcher = new TextWatcher() {

	    // s.replace below fires afterTextChanged again; this flag makes that nested call do
	    // nothing, which prevents endless recursion.
	    boolean replacingText = false;

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	checkConfirmButtonStatus();
	    }
	    
	    @Override
	    public void afterTextChanged(Editable s) {
	        if (!replacingText)  {
	            replacingText = true;
	            // The text is cut to the plate format and maximum length, then passed through the
	            // flavour's validation, and the result replaces the whole field.
	            String validatedPlate = TextUtils.getStringSatisfyingPlateFormat(s.toString(), FlavourUtils.getPlateMaxLen());
	            String newPlateFormat = FlavourUtils.validatePlate(validatedPlate);
	            s.replace(0, s.length(), newPlateFormat);
	            replacingText = false;
	        }
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	};
	
	private void buttonConfirmClick(){
		// Navigation happens only if validation passed; on failure a toast has already been shown.
		if (saveData()){
			hideKeyboard(aq.id(R.id.edittext_vehicle_plate).getView());
			onDataSaved();
		}
	}
	
	private void showKeyboard(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, 0); 
	}
	
	private boolean saveData(){
		String plate = aq.id(R.id.edittext_vehicle_plate).getText().toString().trim();
		//
		Boolean isVanityPlate;
		// When the vanity feature is off, null is stored rather than false.
		if (vehicleParamsContainer.isVanityPlateEnabled()){
			isVanityPlate = aq.id(R.id.checkbox_vanity_plate).isChecked();
		}
		else{
			isVanityPlate = null;
		}
		
		//
		// parameters are valid? save to vehicle container
		boolean ok = verifyPlate(plate, isVanityPlate);
		// On failure the container keeps its earlier values.
		if (ok){
			vehicleParamsContainer.setPlate(plate);
			vehicleParamsContainer.setIsVanityPlate(isVanityPlate);
		}
		//
		return ok;
	}
	
	/**
	 * A vanity plate uses fixed bounds of 1 to 50; false or null uses the flavour's configured
	 * bounds.
	 */
	private boolean verifyPlate(String plate, Boolean isVanityPlate){ 
		if (isVanityPlate != null && isVanityPlate == true){
			return validateVanityPlateLen(plate);
		}
		else{
			return validatePlateLen(plate); 
		}
	}
	
	private boolean validatePlateLen(String plate){
		boolean ok = true;
		//
		// plate mandatory?
		ok = validateEmptyPlate(plate);
		if (ok){
			// plate should be between configured min and max len
			ok = validatePlate(plate, FlavourUtils.getPlateMinLen(), FlavourUtils.getPlateMaxLen());
		}
		//
		return ok;
	}
	
	private boolean validateVanityPlateLen(String plate){
		boolean ok = true;
		//
		// plate mandatory?
		ok = validateEmptyPlate(plate);
		if (ok){
			// For example, "AB" with vanity checked passes because 2 lies in 1..50, even if the
			// flavour minimum is higher.
			ok = validatePlate(plate, 1, 50);
		}
		//
		return ok;
	}
	
	/**
	 * The plate arrives trimmed, so input made only of spaces also counts as empty and shows the
	 * empty-field toast.
	 */
	private boolean validateEmptyPlate(String plate){
		boolean ok = true;
		//
		if (android.text.TextUtils.isEmpty(plate)){
			ok = false;
			Toast.showToast(getActivity(), R.string.field_is_empty);
		}
		//
		return ok;
	}
	
	/**
	 * Both bounds are inclusive; with minLen 2 and maxLen 8, length 9 fails and the message is
	 * formatted with "2" and "8".
	 */
	private boolean validatePlate(String plate, int minLen, int maxLen){
		boolean ok = true;
		//
		if ((plate.length() < minLen) || (plate.length() > maxLen)){
			ok = false;
			String errMsg = String.format(getString(R.string.error_invalid_plate_len), String.valueOf(minLen), String.valueOf(maxLen));
			Toast.showToast(getActivity(), errMsg);
		}
		//
		return ok;
	}
	
	private void checkConfirmButtonStatus(){
		// only enable confirm button when editext has text
		boolean textEmpty = android.text.TextUtils.isEmpty(aq.id(R.id.edittext_vehicle_plate).getText().toString().trim());
		if (textEmpty){
			aq.id(R.id.btn_confirm).enabled(false);
		}
		else{
			aq.id(R.id.btn_confirm).enabled(true);
		}
	}

}

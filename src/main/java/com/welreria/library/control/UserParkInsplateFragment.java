/*
 * Shows a screen for adding a licence plate or renaming one the user already has. The factory
 * methods put the existing plate and a subtitle flag into the arguments. A stored plate switches
 * confirm from add to edit. Confirming, by button or keyboard, upper-cases and validates the text,
 * checks its length and calls the server's add endpoint. An edit then deletes the old plate's id
 * and moves matching last-used and most-used preferences to the new plate. On success the target
 * fragment gets the plate under "newPlate" and the switcher goes back.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.AddLicensePlateResponse;
import com.telvero.privatelib.api.DeleteLicensePlateResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.IntegraCommonApiClient;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

/**
 * The hosting activity must be a FragmentsSwitcher, because back, menu and post-save navigation
 * all cast it to that type.
 */
public class UserParkInsplateFragment extends BaseFragment implements View.OnClickListener {
	
	private EditText plateDescription;
	private EditText plateNumber;
	
	public static final int REQUEST_PLATE = 5;

	public static final String ACTUAL_PLATE = "actual_plate";
	private static final String ACTUAL_DESCRIPTION = "actual_description";
	private static final String ACTUAL_STATE = "actual_state";
	private static final String ARG_PARAM_SUBTITLE = "subtitle";

	/**
	 * Non-null only when the screen was opened with a plate, which puts it in edit mode. It is
	 * also the key used to find the server id to delete.
	 */
	private String oldPlateNumber = null;
	private String oldPlateDescription = null;
	private String oldPlateState = null;
	private AQuery aq;
	/**
	 * The window's soft input mode from before this screen. It is captured in onCreateView and
	 * restored in onDestroyView.
	 */
	int defaultSoftInputMode;
	/**
	 * Add mode: no plate is stored, so initWithBundle shows the parking title and adds the
	 * first-vehicle title only when showSubtitle is true.
	 */
	public static UserParkInsplateFragment newInstance(boolean showSubtitle){
		UserParkInsplateFragment f = new UserParkInsplateFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_PARAM_SUBTITLE, showSubtitle);
		f.setArguments(args);
		return f;		
	}

	/**
	 * Edit mode without the subtitle key, so initWithBundle leaves the top title as the layout
	 * defines it.
	 */
	public static UserParkInsplateFragment getFragment(UserDataCommon.UserLicencePlate plateData){
		UserParkInsplateFragment f = new UserParkInsplateFragment();
		Bundle args = new Bundle();
		args.putString(ACTUAL_PLATE, plateData.plate);
		args.putString(ACTUAL_DESCRIPTION, plateData.description);
		f.setArguments(args);
		return f;		
	}

	/**
	 * Edit mode. The subtitle key's mere presence sets the parking title, whether showSubtitle is
	 * true or false.
	 */
	public static UserParkInsplateFragment getFragment(UserDataCommon.UserLicencePlate plateData, boolean showSubtitle){
		UserParkInsplateFragment f = new UserParkInsplateFragment();
		Bundle args = new Bundle();
		args.putString(ACTUAL_PLATE, plateData.plate);
		args.putString(ACTUAL_DESCRIPTION, plateData.description);
		args.putBoolean(ARG_PARAM_SUBTITLE, showSubtitle);
		f.setArguments(args);
		return f;		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getActivity().getWindow();
        // Resize mode lets the scroll view shrink above the keyboard, so manageScrollPosition can
        // bring the fields into view.
        defaultSoftInputMode = window.getAttributes().softInputMode;
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		View layout = inflater.inflate(R.layout.fr_user_park_insplate,  null);
		FontManager.overrideFonts(layout);
		
		aq=new AQuery(layout);
		aq.id(R.id.btn_back).clicked(this);
		aq.id(R.id.btn_confirm).clicked(this);
		aq.id(R.id.btn_menu).clicked(this);
		// Confirm starts disabled; the plate TextWatcher enables it as soon as the field holds any
		// text.
		aq.id(R.id.btn_confirm).enabled(false);
		
		// Touching the background hides the keyboard, drops focus and consumes the touch.
		layout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				v.clearFocus();
				return true;
			}
		});
		return layout;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The edit texts must be wired first, because initWithBundle writes into plateNumber and
        // plateDescription, which are null until then.
        initializeEditTexts();
        initWithBundle(getArguments());
    }

    @Override
	public void onResume() {
		super.onResume();
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PlateCreationScreen.getName());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// need to set this because for the rest of the screens should work as usually
		getActivity().getWindow().setSoftInputMode(defaultSoftInputMode);
	}

    @Override
	public void onClick(View v) {
		
		int i = v.getId();
		// The keyboard is hidden for every button, including back and menu.
		hideKeyboard();
		if (i == R.id.btn_back) {
			((FragmentsSwitcher)getActivity()).back();
		} else if (i == R.id.btn_menu) {
			((FragmentsSwitcher)getActivity()).openSlideMenu();
			
		} else if (i == R.id.btn_confirm) {
			// The text is upper-cased before validation, so "ab12" is submitted as "AB12".
			String plateNum = plateNumber.getText().toString().toUpperCase();
			if (oldPlateNumber != null)
				editPlateNumber(plateNum);
			else
				addPlateNumber(plateNum);
		}
	}

	private void initializeEditTexts() {
		plateNumber = aq.id(R.id.edit_number).getEditText();
		plateDescription = aq.id(R.id.edit_description).getEditText();
		// The description field and the state picker are hidden, so only the number is edited on
		// this screen.
		plateDescription.setVisibility(View.GONE);
		aq.id(R.id.sp_state).gone();
		CustomTypefaceSpan typeface = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
		SpannableString newPlateHint = new SpannableString(getResources().getString(R.string.new_plate));
		newPlateHint.setSpan(typeface, 0, newPlateHint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE) ;
		plateNumber.setHint(newPlateHint);
		SpannableString descHint = new SpannableString(getResources().getString(R.string.description));
		descHint.setSpan(typeface, 0, descHint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE) ;
		plateDescription.setHint(descHint);
		plateNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Handled for the Done action, or a key-down of Enter or D-pad centre.
				if (actionId==EditorInfo.IME_ACTION_DONE || (event!=null && event.getAction() == KeyEvent.ACTION_DOWN
	                    && (event.getKeyCode() == android.view.KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER))) {
					hideKeyboard();
					if (oldPlateNumber != null)
						editPlateNumber(plateNumber.getText().toString().toUpperCase());
					else
						addPlateNumber(plateNumber.getText().toString().toUpperCase());
					return true;
	            }
	            return false;
			}
		});
			// Clicking or focusing either field scrolls the ScrollView to its bottom.
			plateNumber.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(plateNumber.hasFocus())
						manageScrollPosition();
					
				}
			});
			plateNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus)
						manageScrollPosition();	
				}
			});
			plateDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Unlike the plate field, this needs a non-null event even for Done. It only
					// hides the keyboard and submits nothing.
					if (event!=null&& (actionId==EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.ACTION_DOWN
		                    && (event.getKeyCode() == android.view.KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER))) {
						hideKeyboard();
						return true;
		            }
		            return false;
				}
			});
			plateDescription.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(plateDescription.hasFocus())
						manageScrollPosition();
					
				}
			});
				plateDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus)
						manageScrollPosition();
					
				}
			});
		// Keeps confirm enabled only while the field is non-empty, and reformats the text after
		// every edit.
		plateNumber.addTextChangedListener(new TextWatcher() {
			boolean replacingText = false;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (TextUtils.isEmpty(String.valueOf(s))) {
					aq.id(R.id.btn_confirm).enabled(false);
				} else {
					aq.id(R.id.btn_confirm).enabled(true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// guard against re-entering while the text is replaced below
				if (!replacingText) {
					replacingText = true;
					String plateStr = s.toString();
					// The text is cut to the flavour's plate format and maximum length, then
					// passed through validatePlate. s.replace fires onTextChanged again, so a
					// result that comes out empty disables confirm.
					plateStr = com.telvero.utilslib.TextUtils.getStringSatisfyingPlateFormat(plateStr, FlavourUtils.getPlateMaxLen());
					plateStr = FlavourUtils.validatePlate(plateStr);
					s.replace(0, s.length(), plateStr);
					replacingText = false;
				}
			}
		});
		// Focus is requested on the plate field last, so it ends up as the focused field.
		showKeyboard();
		plateDescription.requestFocus();
		plateNumber.requestFocus();
		}
	// to init this screen for 2 different functionalities: Edit an existing number or add a new number.
	private void initWithBundle(Bundle bundle) {
		// Null arguments leave the layout's titles in place and the screen in add mode.
		if (bundle != null)
			if (bundle.containsKey(ACTUAL_PLATE)) {
				oldPlateNumber = bundle.getString(ACTUAL_PLATE);
				oldPlateDescription = bundle.getString(ACTUAL_DESCRIPTION);
				oldPlateState = bundle.getString(ACTUAL_STATE);
				// append leaves the cursor after the old plate and fires the TextWatcher, which
				// enables confirm and reformats the text.
				aq.id(R.id.edit_number).getEditText().append(oldPlateNumber);
				plateDescription.setText(oldPlateDescription);
				if(bundle.containsKey(ARG_PARAM_SUBTITLE)){
					aq.id(R.id.text_top_title).text(getResources().getString(R.string.uld_menu_parking));
				}
			} 
			else{
				aq.id(R.id.text_top_title).text(getResources().getString(R.string.uld_menu_parking));
				// getBoolean returns false when the key is missing, so a bundle with no subtitle
				// flag shows no first-vehicle title.
				if(bundle.getBoolean(ARG_PARAM_SUBTITLE))
					aq.id(R.id.text_title).text(getResources().getString(R.string.add_first_vehicle));
			}
	}
	
	private void manageScrollPosition() {
		ScrollView scrollView = (ScrollView) aq.id(R.id.scrollView_add_plate).getView();
		
		UiUtils.moveScrollViewToBottom(scrollView); 
	}

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput toggles rather than forces, so the keyboard is shown only if it was
		// hidden.
		imm.toggleSoftInput(0, 0);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the plate field, the view that owns the keyboard on this
		// screen.
		imm.hideSoftInputFromWindow(aq.id(R.id.edit_number).getView().getWindowToken(), 0);
	}
	
	private void addPlateNumber(final String plateNum) {
		
		String newNumber = FlavourUtils.validatePlate(plateNum);
		final String validatedPlate = newNumber;
		if (!validatedPlateLenIsOk(validatedPlate))
			return;
		 
		final Activity activity = getActivity();		
		final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.tkeys_query ), activity);
		IntegraCommonApiClient apiClient = new IntegraApiClient(activity);
		// Only the plate and the user's city id carry values; the other arguments are sent as null
		// or false.
		apiClient.addLicensePlate(validatedPlate, false, null, null,
									null, null, null, null,
									false, false, null,
									UserModel.single().getUserInfo().getCityId(),
									new IntegraBaseApiClient.ApiCallback<AddLicensePlateResponse>() {
										@Override
										public void callback(AddLicensePlateResponse obj) {
											// If the fragment was detached while the request ran,
											// isAdded skips the dialog, the toasts and the
											// navigation.
											if (isAdded()){
												aq.dismiss(pd);
												// Result 1 is success. Any other code is turned into
												// a message id by UiUtils.getErrorMessageId and
												// shown as a toast.
												switch (obj.result) {
												case 1: {
														 	// The plate is saved locally with the server's
														 	// warning. A plate that fails validPlate is still
														 	// saved, but a wrong_plate toast is shown.
														 	PlateNumbersManager.getInstance(activity).savePlateNumber(validatedPlate, obj.plateWarning);
														 	
														 	if(!UserParkTariffSelectionFragment.validPlate(validatedPlate, activity))
														 		Toast.showToast(activity, R.string.wrong_plate);
															// If a target fragment is set, it gets RESULT_OK
															// with the plate under "newPlate" before the screen
															// goes back.
															if (getTargetFragment() != null) {
																getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
																		new Intent().putExtra("newPlate", validatedPlate));
															}
															((FragmentsSwitcher)activity).back();
														}
														break;
												default:
													Toast.showToast(activity, UiUtils.getErrorMessageId(obj.result));
												}
											}
										}
										@Override
										public void error() {
											if (isAdded()) {
												aq.dismiss(pd);
												Toast.showToast(activity, R.string.error_server);
											}
									}
									});
		
	}
	
	private void editPlateNumber(final String plateNum) {
		String newNumber = FlavourUtils.validatePlate(plateNum);
		final String validatedPlate = newNumber;
		
		// The comparison runs after upper-casing and validatePlate. If validatePlate keeps it as
		// is, typing "ab12" over a stored "AB12" counts as unchanged and goes back without any
		// request.
		if (validatedPlate.equals(oldPlateNumber)) {
			((FragmentsSwitcher)getActivity()).back();
			return;
		}
		
		if (!validatedPlateLenIsOk(validatedPlate))
			return;
		final Activity activity = getActivity();
		final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.tkeys_query ), getActivity());
		IntegraCommonApiClient apiClient = new IntegraApiClient(activity);
		// An edit adds first and deletes second. The old plate is deleted only after this call
		// returns 1, so any other result leaves it in place.
		apiClient.addLicensePlate(validatedPlate, false, null, null,
									null, null, null, null,
									false, false, null,
									UserModel.single().getUserInfo().getCityId(),
									new IntegraBaseApiClient.ApiCallback<AddLicensePlateResponse>() {
										@Override
										public void callback(AddLicensePlateResponse obj) {
											if (isAdded()){
												aq.dismiss(pd);
												switch (obj.result) {
												case 1: {
																PlateNumbersManager.getInstance(getActivity()).savePlateNumber(validatedPlate, obj.plateWarning);
																 	if(!UserParkTariffSelectionFragment.validPlate(validatedPlate, activity))
																 		Toast.showToast(activity, R.string.wrong_plate);
																// the new plate is stored, so the old one is removed
																removePlateNumber(validatedPlate);
															}
														break;
												default:{
													Toast.showToast(activity, UiUtils.getErrorMessageId(obj.result));
														}
												}
											}
										}
										@Override
										public void error() {
											if (isAdded()) {
												aq.dismiss(pd);
												Toast.showToast(activity, R.string.error_server);
											}
										}
									});
		
	}

	/**
	 * newPlateNumber has already been added. oldPlateNumber is mapped to its server id through the
	 * user's stored plate list.
	 */
	private void removePlateNumber(final String newPlateNumber) {
		
		String action = getString(R.string.upps_remove_plate_number);
		// Show Progress window dialog
		final Activity activity = getActivity();
		final ProgressWindowDialog pd = ProgressWindowDialog.show(action, activity);

		UserDataCommon userData = UserModel.single().getUserInfo().getUserData();
		final String oldPlateNumberId = userData.userLicensePlates.getLicensePlateId(oldPlateNumber);
		// the API call
		IntegraApiClient apiClient = new IntegraApiClient(activity);
		apiClient.deleteLicensePlate(oldPlateNumberId,
									 UserModel.single().getUserInfo().getIntCityId(),
				                     new IntegraBaseApiClient.ApiCallback<DeleteLicensePlateResponse>() {
										@Override
										public void callback(DeleteLicensePlateResponse obj) {
											if (isAdded()) {
												aq.dismiss(pd);
												// Any result other than 1 stops here with a toast.
												// The new plate stays added and the screen stays
												// open.
												if (obj.result != 1) {
													Toast.showToast(activity, UiUtils.getErrorMessageId(obj.result));
													return;
												}
												PlateNumbersManager.getInstance(getActivity()).removePlateNumber(oldPlateNumber);
												// the stored last and most used plates follow the renamed plate
												UserInfo userInfo = UserModel.single().getUserInfo();
												if (userInfo != null) {
													UserDataCommon userData = userInfo.getUserData();
													if (userData != null) {
														UserDataCommon.UserPreferences userPref = userData.userPreferences;
														// Each preference that matched the old plate is
														// switched and the user info saved. For example, a
														// lastUsedPlate of "AB12" renamed to "CD34" becomes
														// "CD34".
														if (!TextUtils.isEmpty(userPref.lastUsedPlate))
															if (userPref.lastUsedPlate.equals(oldPlateNumber)) {
																userPref.lastUsedPlate = newPlateNumber;
																UserModel.single().saveUserInfo(userInfo);
															}
														if (!TextUtils.isEmpty(userPref.mostUsedPlate))
															if (userPref.mostUsedPlate.equals(oldPlateNumber)) {
																userPref.mostUsedPlate = newPlateNumber;
																UserModel.single().saveUserInfo(userInfo);
															}
													}
												}
												// The target fragment gets the new plate, not the
												// old one, under "newPlate".
												if (getTargetFragment() != null) {
													getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
															new Intent().putExtra("newPlate", newPlateNumber));
												}
												((FragmentsSwitcher)getActivity()).back();
											}
										}
										@Override
										public void error() {
											if (isAdded()) {
												Toast.showToast(activity, R.string.error_server);
												aq.dismiss(pd);
											}
										}
									}
				                     );
		
	}
	
	/**
	 * Empty text shows field_is_empty. Otherwise the length must lie in [min, max] inclusive. With
	 * bounds 2 and 8, "A" and a 9-character plate both fail with a message naming the range.
	 */
	private boolean validatedPlateLenIsOk(String plate) {
		if(TextUtils.isEmpty(plate)){
			Toast.showToast(getActivity(), R.string.field_is_empty);
			return false;
		}

		int minLen = FlavourUtils.getPlateMinLen();
		int maxLen = FlavourUtils.getPlateMaxLen();
		if (plate.length() >= minLen && plate.length() <= maxLen) {
			return true;
		} else {
			String errorMsg = String.format(getString(R.string.error_invalid_plate_len), minLen, maxLen);
			Toast.showToast(getActivity(), errorMsg);
			return false;
		}
	}
	
	private void reportError(int result, Activity activity) {
		Toast.showToast(activity, result);
	}

}

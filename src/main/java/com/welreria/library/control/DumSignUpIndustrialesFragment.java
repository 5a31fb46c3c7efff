/*
 * Collects a company name, VAT number and licence plate, at least one camera photo and acceptance
 * of a mandatory conditions question, then submits them as a load-and-unload service request.
 * onCreateView inflates the layout and routes every button through one shared click listener.
 * onActivityCreated binds the fields, creates the photo list and camera surface, renders the
 * question and asks once for camera permission. A photo flows from showCameraPreview through
 * takePhoto and mPicture into pictureTaken, and confirmPicture appends it to photos.
 * checkEditTexts runs after every text, photo or checkbox change and enables confirm only when
 * everything is filled; saveData checks the fields and photos again before sending.
 */
package com.welreria.library.control;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.AddLicensePlateServiceRequest;
import com.telvero.privatelib.api.SignUpStep1Response;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.utils.CameraSurfaceManager;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ImagesAdapter;
import com.welreria.library.view.ImagesListener;
import com.welreria.library.view.QuestionsView;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with QuestionsView to receive taps on legal links and checkbox toggles of the
 * rendered question.
 */
public class DumSignUpIndustrialesFragment extends BaseServiceInfoFragment implements QuestionsView.OnLinkSelectedListener, QuestionsView.OnQuestionCheckedListener {

	private static final String TAG = DumSignUpIndustrialesFragment.class.getSimpleName();
	/**
	 * Request code matched in onRequestPermissionsResult to recognise the camera permission
	 * answer.
	 */
	private static int CAMERA_PERMISSION_REQUEST = 50;

	private EditText edCompany;
	private EditText edPlate;
	private EditText edVat;
	private AQuery aq;
	/**
	 * Confirmed camera bitmaps. The same list instance is handed to ImagesAdapter, so every add or
	 * remove must be followed by notifyDataSetChanged; a non-empty list is required to enable
	 * confirm and to submit.
	 */
	private ArrayList<Bitmap> photos;
	private ImagesAdapter mAdapter;
	/**
	 * True between showCameraPreview and hideCameraPreview; decides whether back (hardware key or
	 * btn_back) closes the camera or leaves the screen.
	 */
	private boolean showingCamera = false;
	private CameraSurfaceManager cameraManager;
	/**
	 * Activity soft input mode saved in onActivityCreated and restored in onDestroyView, so the
	 * resize mode applies only while this view exists.
	 */
	int defaultSoftInputMode;
	/**
	 * Keeps the permission request to at most once per fragment instance, even if
	 * onActivityCreated runs again.
	 */
	private boolean permissionsChecked = false;

	private UserInfo userAccount;

	private List<SignUpStep1Response.Question> mQuestions;
	private QuestionsView mQuestionsView;

	/**
	 * Sets an empty arguments bundle so getArguments() in onActivityCreated returns a bundle
	 * rather than nothing.
	 */
	public static DumSignUpIndustrialesFragment getFragment() {
		DumSignUpIndustrialesFragment f = new DumSignUpIndustrialesFragment();
		f.setArguments(new Bundle());
		return f;
	}

	private void initWithBundle(Bundle b) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fr_dum_signup_industriales, null);
		FontManager.overrideFonts(v);

		aq = new AQuery(v);
		// Every clickable control shares onClickListener, which dispatches on the view id.
		aq.id(R.id.add_pictures_layout).clicked(onClickListener);

		aq.id(R.id.btn_confirm).clicked(onClickListener);
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);

		aq.id(R.id.button_close_camera).clicked(onClickListener);
		aq.id(R.id.button_confirm_camera).clicked(onClickListener);
		aq.id(R.id.button_take_photo).clicked(onClickListener);
		aq.id(R.id.button_torchlight).clicked(onClickListener);
		aq.id(R.id.imageview_big_image).clicked(onClickListener);
		// Read here because onActivityCreated uses its url1 and url2 to build the conditions
		// question.
		userAccount = UserModel.single().getUserInfo();

		// Touching the background hides the keyboard and clears focus; returning true consumes the
		// touch.
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				v.clearFocus();
				return true;
			}
		});

		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.DumSignUpIndustriales.getName());
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//Changing to resize to be able to layout above keyboard
		Window window = getActivity().getWindow();
		// Captured before the mode is changed so onDestroyView can put the original value back.
		defaultSoftInputMode =  window.getAttributes().softInputMode;
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Binds edCompany, edVat and edPlate; this must run before onResume, whose
		// showUserInformation call reads them through checkEditTexts.
		initializeListeners();

		// Created here, before onResume's initializeGridView passes it to the adapter.
		photos = new ArrayList<Bitmap>();

		FragmentActivity a = getActivity();
		cameraManager = new CameraSurfaceManager(a);
		RelativeLayout surfaceAquery = (RelativeLayout) aq.id(R.id.surface_layout).getView();
		surfaceAquery.addView(cameraManager);

		initWithBundle(getArguments());

		// The view is cleared and then filled by render with the local list q, which holds only
		// the single conditions question.
		mQuestionsView = new QuestionsView(mQuestions, (LinearLayout) aq.id(R.id.linearlayout_questions).getView());
		mQuestionsView.clear();
		mQuestionsView.setOnItemSelectedListener(this);
		mQuestionsView.setOnQuestionCheckedListener(this);
		List<SignUpStep1Response.Question> q = new ArrayList<SignUpStep1Response.Question>();
		SignUpStep1Response.Question question;

		// mandatory = 1 makes checkMandatoryQuestions require this box, so confirm stays disabled
		// until it is ticked; the two account URLs become links that arrive in OnLinkSelected.
		question = new SignUpStep1Response.Question();
		question.idVersion = 5;
		question.literal = getResources().getString(R.string.conditions_of_use_privacy_policy_literal);
		question.mandatory = 1;
		SignUpStep1Response.QuestionURL qu = new SignUpStep1Response.QuestionURL();
		qu.urlList = new ArrayList<String>();
		qu.urlList.add(userAccount.url1);
		qu.urlList.add(userAccount.url2);
		question.urls = qu;
		q.add(question);

		mQuestionsView.render(q);

		// Manage permissions to take pictures
		if (!permissionsChecked && !UiUtils.isCameraPermissionGranted(a)) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
			hideCameraOptions();
			permissionsChecked = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		final View v = getView();
		// The root view takes focus so its key listener gets events; only a back key release is
		// consumed, and other keys return false and pass on.
		v.setFocusableInTouchMode(true);
		v.requestFocus();
		v.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {

				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (showingCamera) {
							hideCameraPreview();
						}
						else {
							gotoBack();
						}
						return true;
					}
				}
				return false;
			}
		});

		// Releases the camera and preview, as onPause does, so every resume starts with the camera
		// released.
		stopCameraManager();

		showUserInformation();

		// A new adapter over the same photos list is attached on each resume, so confirmed photos
		// survive pause and resume.
		initializeGridView();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopCameraManager();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		//Restoring the default soft input mode
		getActivity().getWindow().setSoftInputMode(defaultSoftInputMode);
	}

	@Override
	public void OnLinkSelected(String url) {
		((FragmentsSwitcher) getActivity()).switchFragment(new WebViewFragment2(url, WebViewFragment2.WebViewScreenName.LEGAL_TERMS));
	}

	@Override
	public void OnQuestionChecked(int questionIndex, boolean isChecked) {
		hideKeyboard();
		checkEditTexts();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == CAMERA_PERMISSION_REQUEST) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showCameraOptions();
			}
			else {
				hideCameraOptions();
			}
		}
	}

	private void hideCameraOptions() {
		// invisible rather than gone, so the area keeps its layout space.
		aq.id(R.id.add_pictures_layout).invisible();
	}

	private void showCameraOptions() {
		aq.id(R.id.add_pictures_layout).visible();
	}

	private void initializeGridView() {
		FragmentActivity a = getActivity();

		GridView gw = aq.id(R.id.gridViewImages).getGridView();
		mAdapter = new ImagesAdapter(a, photos);
		mAdapter.setOnClickListener(new ImagesListener() {
			@Override
			public void onRemoveClick(ImagesAdapter adapter, int index) {
				// Ignores out-of-range indexes; after removal the confirm state is recomputed
				// because the list may now be empty.
				if (index > -1 && index < photos.size()) {
					photos.remove(index);
					mAdapter.notifyDataSetChanged();
					checkEditTexts();
				}
			}
		});

		gw.setAdapter(mAdapter);
		gw.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long l) {
				showCurrentPhotoBig(position);
			}
		});
	}

	/**
	 * Shows the tapped photo full size over the form; tapping the big image calls
	 * hideCurrentPhotoBig. A null entry opens the camera instead.
	 */
	private void showCurrentPhotoBig(int index) {
		if (index > -1 && index < photos.size()) {
			Bitmap bitmap = photos.get(index);
			if (bitmap != null) {
				ImageView imageView_big = aq.id(R.id.imageview_big_image).getImageView();
				imageView_big.setImageBitmap(bitmap);
				imageView_big.setVisibility(View.VISIBLE);
			}
			else {
                showCameraPreview();
			}
		}
	}

	private void gotoBack (){
		((FragmentsSwitcher)getActivity()).gotoHome();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			// The keyboard is hidden before any click is handled, whichever control was tapped.
			hideKeyboard();

			if (id == R.id.btn_back) {
				if(showingCamera){
					hideCameraPreview();
				}
				else {
					gotoBack();
				}
			}
			else if (id == R.id.btn_menu) {
				((FragmentsSwitcher) getActivity()).openSlideMenu();
			}
			else if (id == R.id.btn_confirm) {
				saveData();
			}
			else if (id == R.id.add_pictures_layout) {
				showCameraPreview();
			}
			else if (id == R.id.button_take_photo) {
				takePhoto();
			}
			else if (id == R.id.button_torchlight) {
				manageTorchlight();
			}
			else if (id == R.id.imageview_big_image) {
				hideCurrentPhotoBig();
			}

			else if (id == R.id.button_close_camera) {
				// Retake: restarts the preview frozen by the capture and switches back to the
				// capture buttons; the next capture overwrites pictureTaken.
				cameraManager.getCamera().startPreview();
				showCameraButtons();
			}
			else if (id == R.id.button_confirm_camera) {
				confirmPicture();
			}
		}
	};

	private void hideCurrentPhotoBig(){
		aq.id(R.id.imageview_big_image).invisible();
	}

	private void takePhoto(){
		cameraManager.takePicture(mPicture);
	}

	/**
	 * Capture state, with the photo and torch buttons shown; showCameraConfirmButtons is the
	 * opposite post-capture state.
	 */
	private void showCameraButtons(){
		aq.id(R.id.button_confirm_camera).gone();
		aq.id(R.id.button_close_camera).gone();
		aq.id(R.id.button_torchlight).visible();
		aq.id(R.id.button_take_photo).visible();
	}

	private void showCameraConfirmButtons(){
		aq.id(R.id.button_confirm_camera).visible();
		aq.id(R.id.button_close_camera).visible();
		aq.id(R.id.button_torchlight).gone();
		aq.id(R.id.button_take_photo).gone();
	}

	/**
	 * Appends the last capture (nothing if it is null), closes the camera and recomputes confirm,
	 * which may now become enabled.
	 */
	private void confirmPicture(){
		setCameraBitmap(pictureTaken);
		hideCameraPreview();
		checkEditTexts();
	}

	/**
	 * Camera callback after a capture: swaps to the confirm/retake buttons and decodes the JPEG
	 * bytes into pictureTaken, which waits for confirmPicture.
	 */
	Camera.PictureCallback mPicture = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera c) {
			showCameraConfirmButtons();
			pictureTaken = CameraSurfaceManager.getBitmap(data, c);
		}
	};

	private Bitmap pictureTaken;

	private void setCameraBitmap(Bitmap photo){
		if (photo != null) {
			photos.add(photo);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hides the title, subtitle, questions and confirm button and shows the camera controls; the
	 * preview starts only if the manager currently holds a camera.
	 */
	private void showCameraPreview(){

		showingCamera = true;

		aq.id(R.id.btn_confirm).gone();
		aq.id(R.id.camera_elements).visible();
		aq.id(R.id.title_layout).gone();
		aq.id(R.id.subtitle_layout).gone();
		aq.id(R.id.linearlayout_questions).gone();
		setCameraStatusBarColorNow();
		showCameraButtons();
		Camera c = cameraManager.getCamera();
		if (c != null) {
			c.startPreview();
		}
	}

	/**
	 * Reverses showCameraPreview, then resets zoom and stops the preview so the next opening
	 * starts unzoomed.
	 */
	private void hideCameraPreview(){
		showingCamera = false;
		aq.id(R.id.btn_confirm).visible();
		aq.id(R.id.camera_elements).gone();
		aq.id(R.id.title_layout).visible();
		aq.id(R.id.subtitle_layout).visible();
		aq.id(R.id.linearlayout_questions).visible();

		setAlternativeStatusBarColorNow();
		cameraManager.resetZoom();
		cameraManager.stopPreview();
	}

	/**
	 * Toggles the torch: torch mode goes to off, and any other mode goes to torch. The preview is
	 * restarted after the parameters are applied, and any failure is reported as non-fatal and
	 * otherwise ignored.
	 */
	private void manageTorchlight(){

		Camera c=cameraManager.getCamera();
		if (c != null) {
			try {
				Camera.Parameters parameters = c.getParameters();
				if (parameters != null) {
					String flashMode = parameters.getFlashMode();

					if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					}
					else {
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					}

					c.setParameters(parameters);
					c.startPreview();
				}
			}
			catch (Exception ex) {
				Log.reportNonFatalException(ex);
			}
		}
	}

	private void stopCameraManager(){
		if (cameraManager != null) {
			cameraManager.releaseCameraAndPreview();
		}
	}

	private void showUserInformation(){
		// Only recomputes the confirm button state from the current fields, photos and question.
		checkEditTexts();
		return;
	}

	private void saveData(){
		// Built from photos by the base class; submission needs all three fields filled and at
		// least one entry in photoList.photo.
		AddLicensePlateServiceRequest.PhotoList photoList = getPhotoList(photos);
		if(!anyEditTextEmpty() && !photoList.photo.isEmpty()){
			String company = edCompany.getText().toString();
			String vat = edVat.getText().toString();
			String plate = edPlate.getText().toString();

			Enums.eTypeOfServiceType type = Enums.eTypeOfServiceType.LoadAndUnload;
			// When the city offers no load-and-unload service (null), nothing is sent and no
			// message is shown.
			UserInfo.Service autoEncendido = getCityService(type);
			if(autoEncendido != null){

				// Pick the message depending on how the service is initialized
				int errorMessage = R.string.load_and_unload_auth_message;
				if(autoEncendido.getInitializationType() == Enums.eServiceInitializationType.PreAuthorized.getValue()) {
					errorMessage = R.string.load_and_unload_preauth_message;
				}
				else if(autoEncendido.getInitializationType() ==  Enums.eServiceInitializationType.AuthorizationRequired.getValue()) {
					errorMessage = R.string.load_and_unload_pending_message;
				}

				// Arguments are positional; photos, company and vat are passed through with the
				// plate, and the unused slots are null.
				saveDataToServer(	type,
						plate,
						R.string.reduced_mobility_correct_request,
						R.string.load_and_unload_success_message,
						errorMessage,
						R.drawable.ic_load_unload_main,
						R.string.GPS_disabled_bttn,
						photos, null,
						null,
						null,
						company,
						vat,
						null,
						null,
						null,
						null);
			}
		}
	}

	private void initializeListeners(){

		edCompany = aq.id(R.id.editText_company).getEditText();
		edVat = aq.id(R.id.editText_vat).getEditText();
		edPlate = aq.id(R.id.editText_plate).getEditText();

		// One span instance is shared by all three hints so each hint is drawn in the regular
		// Poppins typeface.
		CustomTypefaceSpan spanPopinsRegular = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);

		SpannableString companyHint = new SpannableString(getResources().getString(R.string.load_and_unload_company_hint));
		companyHint.setSpan(spanPopinsRegular, 0, companyHint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		edCompany.setHint(companyHint);

		SpannableString vatHint = new SpannableString(getResources().getString(R.string.usettings_modify_billing_address_vat));
		vatHint.setSpan(spanPopinsRegular, 0, vatHint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		edVat.setHint(vatHint);

		SpannableString plateHint = new SpannableString(getResources().getString(R.string.plate));
		plateHint.setSpan(spanPopinsRegular, 0, plateHint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		edPlate.setHint(plateHint);

		edCompany.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Hides the keyboard only when a key event is present and either the action is
				// DONE or it is an ENTER or DPAD_CENTER key-down; && binds tighter than ||, so the
				// key checks apply only to the key-down branch.
				if (event != null &&
						(actionId==EditorInfo.IME_ACTION_DONE || event.getAction()==KeyEvent.ACTION_DOWN &&
								((event.getKeyCode()==KeyEvent.KEYCODE_ENTER) || (event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER)))) {
					hideKeyboard();
					return true;
				}
				return false;
			}
		});

		edCompany.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(edCompany.hasFocus()) {
					// Asks the parent to treat the field as its focused child, both when it gains
					// focus and when it is tapped while already focused; the VAT and plate fields
					// repeat this pattern.
					edCompany.getParent().requestChildFocus(edCompany, edCompany);
				}
			}
		});

		edCompany.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					edCompany.getParent().requestChildFocus(edCompany, edCompany);
				}
			}
		});

		edVat.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null &&
						(actionId==EditorInfo.IME_ACTION_DONE || event.getAction()==KeyEvent.ACTION_DOWN &&
								((event.getKeyCode()==KeyEvent.KEYCODE_ENTER) || (event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER)))) {
					hideKeyboard();
					return true;
				}
				return false;
			}
		});

		edVat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(edVat.hasFocus()) {
					edVat.getParent().requestChildFocus(edVat, edVat);
				}
			}
		});

		edVat.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					edVat.getParent().requestChildFocus(edVat, edVat);
				}
			}
		});

		edPlate.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null &&
						(actionId==EditorInfo.IME_ACTION_DONE || event.getAction()==KeyEvent.ACTION_DOWN &&
								((event.getKeyCode()==KeyEvent.KEYCODE_ENTER) || (event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER)))) {
					hideKeyboard();
					return true;
				}
				return false;
			}
		});

		edPlate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(edPlate.hasFocus()) {
					edPlate.getParent().requestChildFocus(edPlate, edPlate);
				}
			}
		});

		edPlate.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					edPlate.getParent().requestChildFocus(edPlate, edPlate);
				}
			}
		});

		// Each edit in any of the three fields recomputes whether confirm is enabled.
		edCompany.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkEditTexts();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}
		});

		edVat.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkEditTexts();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}
		});

		edPlate.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkEditTexts();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}
		});
	}

	private void checkEditTexts(){
		// Enabled only when all three fields are non-empty, at least one photo exists and
		// checkMandatoryQuestions(false) reports the mandatory box ticked; any failure disables
		// it.
		if (!anyEditTextEmpty() && photos != null && !photos.isEmpty() && mQuestionsView.checkMandatoryQuestions(false)) {
			aq.id(R.id.btn_confirm).enabled(true);
		} else {
			aq.id(R.id.btn_confirm).enabled(false);
		}
	}

	private boolean anyEditTextEmpty(){
		// TextUtils.isEmpty checks length only, so a field holding just spaces counts as filled.
		return (TextUtils.isEmpty(edCompany.getText().toString()) ||
				TextUtils.isEmpty(edVat.getText().toString())   ||
				TextUtils.isEmpty(edPlate.getText().toString()));
	}

	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in the window gives a valid token, so edPlate's token hides the keyboard
		// whichever field has focus.
		imm.hideSoftInputFromWindow(edPlate.getWindowToken(), 0 );
	}

	private void showKeyboard(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard, so it hides it if it is already visible.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}
}

/*
 * Runs a sign-up form with company, four address fields, a plate, photos captured through an
 * in-screen camera preview, and one mandatory conditions question with two links. onCreateView
 * inflates the layout and routes every button through one id-dispatching listener;
 * onActivityCreated sets up the text fields, the camera surface and the questions view, and asks
 * for camera permission; onResume installs the back-key handler, releases the camera and rebuilds
 * the photo grid. A photo goes from takePhoto to mPicture, which stores pictureTaken and shows
 * confirm/close buttons; confirmPicture then appends it to photos. Every field, photo or question
 * change re-runs checkEditTexts, which enables btn_confirm, and saveData sends the form through
 * saveDataToServer.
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
 * Implements the QuestionsView callbacks so a tapped link opens a web view and a toggled question
 * re-runs the confirm-button check.
 */
public class DumSignUpEscuelaFragment extends BaseServiceInfoFragment implements QuestionsView.OnLinkSelectedListener, QuestionsView.OnQuestionCheckedListener {
	/**
	 * Read in onCreateView; its url1 and url2 become the links of the conditions question built in
	 * onActivityCreated, so onCreateView must run first.
	 */
	private UserInfo userAccount;
	private static final String TAG = "DumSignUpEscuelaFragment";
	
	/**
	 * Attaches an empty arguments Bundle, so getArguments() in onActivityCreated returns a bundle
	 * rather than null.
	 */
	public static DumSignUpEscuelaFragment getFragment(){
		DumSignUpEscuelaFragment fragment = new DumSignUpEscuelaFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	private AQuery aq;
	/**
	 * True between showCameraPreview and hideCameraPreview; both the on-screen back button and the
	 * hardware back key read it to close the preview instead of leaving the screen.
	 */
	private boolean showingCamera = false;
	/**
	 * Set once the permission request has been issued and never reset, so this fragment instance
	 * asks at most once.
	 */
	private boolean permissionsChecked = false;
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static int CAMERA_PERMISSION_REQUEST = 50;
	/**
	 * Null until onActivityCreated creates it, which is why stopCameraManager checks for null.
	 */
	private CameraSurfaceManager cameraManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_dum_signup_escuela, null);

		FontManager.overrideFonts(view);
		
		// Every later view lookup goes through this AQuery bound to the inflated root, so it must
		// exist before onActivityCreated, onResume or any listener runs.
		aq = new AQuery(view);
		
		// All these views share onClickListener, which tells them apart by view id.
		aq.id(R.id.add_pictures_layout).clicked(onClickListener);
		aq.id(R.id.btn_confirm).clicked(onClickListener);
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.button_close_camera).clicked(onClickListener);
		aq.id(R.id.button_confirm_camera).clicked(onClickListener);
		aq.id(R.id.button_take_photo).clicked(onClickListener);
		aq.id(R.id.button_torchlight).clicked(onClickListener);
		aq.id(R.id.imageview_big_image).clicked(onClickListener);
		userAccount = UserModel.single().getUserInfo();

		// A touch on the background hides the keyboard and clears focus; returning true consumes
		// the touch.
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                //esconder teclado
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
				return true;
			}
		});
		
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.DumSignUpEscuela.getName());
		
		return view;
	}
	
	/**
	 * Hides the keyboard before every action, then routes by id; back closes the camera preview
	 * when it is open and otherwise leaves for the home screen.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		//Listener for the clicked action
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			hideKeyboard();
			if (viewId == R.id.btn_back) {
				//click boton atras
				if(showingCamera){
					hideCameraPreview();
				}
				else{
					gotoBack();
				}
			}
			else if (viewId == R.id.btn_menu) {
				((FragmentsSwitcher)getActivity()).openSlideMenu();
			}
			else if (viewId == R.id.btn_confirm) {
				//click boton confirm
				saveData();
			}
			else if (viewId == R.id.add_pictures_layout) {
				//click boton add pictures
				showCameraPreview();
			}
			else if (viewId == R.id.button_take_photo) {
				//click boton take photo
				takePhoto();
			}
			else if (viewId == R.id.button_torchlight) {
				//click boton torchlight
				manageTorchlight();
			}
			else if (viewId == R.id.imageview_big_image) {
				//click big image
				hideCurrentPhotoBig();
			}
			else if (viewId == R.id.button_close_camera) {
				//click boton close
				cameraManager.getCamera().startPreview();
				// The camera stops its preview after takePicture, so closing a captured shot
				// restarts the preview and brings back the shutter and torch buttons; pictureTaken
				// is only read when confirm is pressed.
				showCameraButtons();
			}
			else if (viewId == R.id.button_confirm_camera) {
				//click boton confirm
				confirmPicture();
			}
		}
	};

	/**
	 * Window soft-input mode saved in onActivityCreated and written back in onDestroyView, so the
	 * host activity's window gets its old mode back.
	 */
	int defaultSoftInputMode;
	private EditText edCompany, edAddress1, edAddress2, edAddress3, edAddress4, edPlate;
	private QuestionsView mQuestionsView;
	private List<SignUpStep1Response.Question> mQuestions;
	/**
	 * Confirmed bitmaps; this same list is handed to ImagesAdapter, so each add or remove here is
	 * followed by notifyDataSetChanged, and checkEditTexts requires it to hold at least one
	 * bitmap.
	 */
	private ArrayList<Bitmap> photos;
	private ImagesAdapter mAdapter;

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Window window = getActivity().getWindow();
		this.defaultSoftInputMode = window.getAttributes().softInputMode;
		// With adjust-resize the window shrinks when the keyboard opens, so the lower fields can
		// still be scrolled into view.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Assigns the EditText fields that anyEditTextEmpty reads, so it must run before any path
		// reaches checkEditTexts.
		initializeListeners();

		// Created here, before onResume builds the grid adapter over it.
		photos = new ArrayList<Bitmap>();
		
		FragmentActivity activity = getActivity();
		
		cameraManager = new CameraSurfaceManager(activity);
		
		((RelativeLayout)aq.id(R.id.surface_layout).getView()).addView(cameraManager);

		this.initWithBundle(this.getArguments());

		// The view is built with mQuestions, then cleared and filled by render with the local list
		// below.
		this.mQuestionsView = new QuestionsView(this.mQuestions, (LinearLayout)this.aq.id(R.id.linearlayout_questions).getView());
		this.mQuestionsView.clear();
		this.mQuestionsView.setOnItemSelectedListener(this);
		this.mQuestionsView.setOnQuestionCheckedListener(this);

		
		// Builds one question: the conditions text with the user's url1 and url2 as its links,
		// flagged mandatory so the check in checkEditTexts can hold back the confirm button until
		// it is ticked.
		List<SignUpStep1Response.Question> questions = new ArrayList<SignUpStep1Response.Question>();
		
		// Add terms and conditions of use question
		SignUpStep1Response.Question termsAndConditionsQuestion = new SignUpStep1Response.Question();
		termsAndConditionsQuestion.idVersion = 5;
		termsAndConditionsQuestion.literal = getResources().getString(R.string.conditions_of_use_privacy_policy_literal);
		termsAndConditionsQuestion.mandatory = 1;
		SignUpStep1Response.QuestionURL urls = new SignUpStep1Response.QuestionURL();
		urls.urlList = new ArrayList<String>();
		urls.urlList.add(this.userAccount.url1);
		urls.urlList.add(this.userAccount.url2);
		termsAndConditionsQuestion.urls = urls;
		questions.add(termsAndConditionsQuestion);
		
		this.mQuestionsView.render(questions);

		// When permission is missing and has not been asked for yet, the add-pictures area stays
		// hidden until onRequestPermissionsResult decides to show it.
		if(!permissionsChecked && !UiUtils.isCameraPermissionGranted(activity)){
			requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
			hideCameraOptions();
			permissionsChecked = true;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
        final View view = this.getView();
        // The root view must be focusable and focused to receive key events, otherwise the
        // back-key listener below never fires.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, android.view.KeyEvent event ) {
                // Only the release of BACK is handled, and it is consumed with true; other keys
                // return false and keep their default handling.
                if( (event.getAction() == android.view.KeyEvent.ACTION_UP) && (keyCode == android.view.KeyEvent.KEYCODE_BACK) ) {
                    // Back pressed
                    if(showingCamera){
						hideCameraPreview();
					}
                    else{
                    	gotoBack();
					}
                    return true;
                }else{
                    return false;
                }
            }
        });
		// Releases any camera held from before on every resume; showCameraPreview later asks
		// cameraManager for a camera again.
		stopCameraManager();
		// Brings the confirm button in line with the current fields, photos and question.
		showUserInformation();
		// A new adapter is built on each resume over the same photos list, so confirmed photos
		// survive a pause and resume.
		this.initializeGridView();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases the camera whenever the fragment pauses, so it is not held in the background.
		stopCameraManager();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Puts back the soft-input mode saved in onActivityCreated.
		getActivity().getWindow().setSoftInputMode(this.defaultSoftInputMode);
	}
	
	private void initWithBundle(Bundle bundle) {
	}

	@Override
	public void OnLinkSelected(String url) {
		((FragmentsSwitcher) this.getActivity()).switchFragment(new WebViewFragment2(url, WebViewFragment2.WebViewScreenName.LEGAL_TERMS));
	}

	@Override
	public void OnQuestionChecked(int textStringResource, boolean isChecked) {
		hideKeyboard();
		// Ticking or unticking the mandatory question can change whether confirm is allowed.
		checkEditTexts();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the camera request is handled; an empty grantResults, as when the request is
		// cancelled, counts as denied and keeps the add-pictures area hidden.
		if(requestCode == CAMERA_PERMISSION_REQUEST){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				showCameraOptions();
			}
			else{
				hideCameraOptions();
			}
		}
	}


	private void hideCameraOptions(){
		// invisible keeps the area's space in the layout, while gone would remove it.
		this.aq.id(R.id.add_pictures_layout).invisible();
	}

	private void showCameraOptions(){
		this.aq.id(R.id.add_pictures_layout).visible();
	}

	/**
	 * Connects the grid to photos: a remove tap deletes that bitmap, and an item tap shows it full
	 * size.
	 */
	private void initializeGridView(){
		FragmentActivity activity = this.getActivity();
		GridView gridView = aq.id(R.id.gridViewImages).getGridView();

		final GridView gView = gridView;
		mAdapter = new ImagesAdapter(activity, photos);

		mAdapter.setOnClickListener(new ImagesListener(){
			@Override
			public void onRemoveClick(ImagesAdapter sender, int index) {
				// Indexes are bound-checked: with 2 photos, index 1 removes the second and leaves
				// 1, while index 2 or -1 is ignored; checkEditTexts then runs because removing the
				// last photo must disable confirm.
				if(index > -1 && index < photos.size()){
					photos.remove(index);
					mAdapter.notifyDataSetChanged();
					checkEditTexts();
				}
			}
		});
		gView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				showCurrentPhotoBig(i);
			}
		});
	}

	/**
	 * Out-of-range positions do nothing; a null entry opens the camera preview instead of the
	 * enlarged view.
	 */
	private void showCurrentPhotoBig(int position){
		if(position > -1 && position < photos.size()){
			Bitmap bitmap = photos.get(position);
			if(bitmap != null){
				ImageView iv = aq.id(R.id.imageview_big_image).getImageView();
				iv.setImageBitmap(bitmap);
				iv.setVisibility(View.VISIBLE);
			}
			else{
				showCameraPreview();
			}
		}
	}

	/**
	 * Leaves through the host activity's gotoHome rather than popping the back stack.
	 */
	private void gotoBack() {
		//opc atras
		((FragmentsSwitcher)getActivity()).gotoHome();
	}

	private void hideCurrentPhotoBig(){
		// Tapping the enlarged image hides it again.
		aq.id(R.id.imageview_big_image).invisible();
	}

	private void takePhoto(){
		// The result arrives asynchronously in mPicture.
		cameraManager.takePicture(mPicture);
	}

	/**
	 * Live-preview state: shutter and torch shown, confirm and close hidden.
	 */
	private void showCameraButtons(){
		aq.id(R.id.button_confirm_camera).gone();
		aq.id(R.id.button_close_camera).gone();
		aq.id(R.id.button_torchlight).visible();
		aq.id(R.id.button_take_photo).visible();
	}

	/**
	 * Post-capture state, the reverse of showCameraButtons: the user keeps the shot with confirm
	 * or drops it with close.
	 */
	private void showCameraConfirmButtons(){
		aq.id(R.id.button_confirm_camera).visible();
		aq.id(R.id.button_close_camera).visible();
		aq.id(R.id.button_torchlight).gone();
		aq.id(R.id.button_take_photo).gone();
	}

	/**
	 * Adds the last capture to photos, leaves the camera view and re-runs the confirm-button
	 * check.
	 */
	private void confirmPicture(){
		this.setCameraBitmap(pictureTaken);
		hideCameraPreview();
		checkEditTexts();
	}

	private void setCameraBitmap(Bitmap bitmap){
		// A null bitmap is ignored, so confirming a failed decode adds nothing.
		if(bitmap != null){
			photos.add(bitmap);
			mAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Last captured bitmap, written by mPicture and read by confirmPicture; it is not cleared
	 * after use.
	 */
	private Bitmap pictureTaken;
	Camera.PictureCallback mPicture = new Camera.PictureCallback(){

		@Override
		public void onPictureTaken(byte[] bytes, Camera camera) {
			// The buttons switch to confirm/close before decoding, so the user can act on the shot
			// at once.
			DumSignUpEscuelaFragment.this.showCameraConfirmButtons();
			Bitmap bitmap = CameraSurfaceManager.getBitmap(bytes, camera);
			pictureTaken = bitmap;
		}
	};

	/**
	 * Hides the title, subtitle, questions and confirm button, shows the camera overlay, and
	 * starts the preview only if cameraManager returns a camera.
	 */
	private void showCameraPreview(){
		showingCamera = true;
		aq.id(R.id.btn_confirm).gone();
		aq.id(R.id.camera_elements).visible();
		aq.id(R.id.title_layout).gone();
		aq.id(R.id.subtitle_layout).gone();
		aq.id(R.id.linearlayout_questions).gone();
		this.setCameraStatusBarColorNow();
		this.showCameraButtons();
		Camera camera = cameraManager.getCamera();
		if(camera != null){
			camera.startPreview();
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
		this.setAlternativeStatusBarColorNow();
		cameraManager.resetZoom();
		cameraManager.stopPreview();
	}

	private void manageTorchlight(){
		Camera camera = cameraManager.getCamera();
		if(camera != null){
			try{
				Camera.Parameters p = camera.getParameters();
				if(p != null){
					// Toggles: torch goes to off, and any other mode goes to torch; the preview is
					// restarted after the new parameters are applied.
					if(p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)){
						p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					}
					else{
						p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					}
					camera.setParameters(p);
					camera.startPreview();
				}
			}
			catch(Exception e){
				// A failure while reading or applying camera parameters is reported as non-fatal
				// and not rethrown.
				Log.reportNonFatalException(e);
			}
		}
	}

	/**
	 * Safe to call from onResume and onPause whether or not a camera is currently open.
	 */
	private void stopCameraManager(){
		if(cameraManager != null){
			cameraManager.releaseCameraAndPreview();
		}
		
	}
	/**
	 * Only refreshes the confirm-button state; no user data is written into the fields.
	 */
	private void showUserInformation(){
		checkEditTexts();
	}

		private void saveData() {
			// The photo list comes from getPhotoList; if a required field is empty or it holds no
			// photo, the method returns without sending anything.
			AddLicensePlateServiceRequest.PhotoList photosList = getPhotoList(photos);
			if(anyEditTextEmpty() || photosList.photo.isEmpty()){
			}
			else{

        //extraer datos del form
        String company = aq.id(R.id.editText_company).getText().toString();
        // All six fields are read, but only company, address1 and plate are required, so address2
        // to address4 may be empty strings.
        String address1 = aq.id(R.id.editText_address1).getText().toString();
        String address2 = aq.id(R.id.editText_address2).getText().toString();
        String address3 = aq.id(R.id.editText_address3).getText().toString();
        String address4 = aq.id(R.id.editText_address4).getText().toString();
        String matricula = aq.id(R.id.editText_plate).getText().toString();

        Enums.eTypeOfServiceType type = Enums.eTypeOfServiceType.DrivingSchool;
        // Nothing is sent when the user info holds no service of type DrivingSchool.
        UserInfo.Service service = getCityService(type);

        if(service != null){
          // Message choice: PreAuthorized gives driving_school_preauth_message,
          // AuthorizationRequired gives load_and_unload_pending_message, and any other
          // initialization type keeps driving_school_auth_message.
          int idMessageToShow = R.string.driving_school_auth_message;
          if (service.getInitializationType() == Enums.eServiceInitializationType.PreAuthorized.getValue()) {
            idMessageToShow = R.string.driving_school_preauth_message;
          } else if (service.getInitializationType() == Enums.eServiceInitializationType.AuthorizationRequired.getValue()) {
            idMessageToShow = R.string.load_and_unload_pending_message;
          }
          // The photos bitmap list itself is passed, not the photosList built above; address
          // fields follow the company name in order 1 to 4.
          saveDataToServer(type, matricula, R.string.reduced_mobility_correct_request, R.string.driving_school_success_message, idMessageToShow, R.drawable.ic_load_unload_main, R.string.GPS_disabled_bttn, photos, null, null, null, company, null,address1,address2, address3, address4);
        }
			}
			
		}

	/**
	 * Confirm is enabled only when company, address1 and plate are non-empty, there is at least
	 * one photo, and the questions view reports its mandatory questions as checked.
	 */
	private void checkEditTexts(){
		if (anyEditTextEmpty()
				|| this.photos == null || this.photos.isEmpty()
				|| !this.mQuestionsView.checkMandatoryQuestions(false)
				){
			
			aq.id(R.id.btn_confirm).enabled(false);
			
		}
		else{
			aq.id(R.id.btn_confirm).enabled(true);
		}
	}

	/**
	 * Looks up the six EditTexts, gives each a hint set in the Poppins regular typeface, and
	 * attaches the same three listeners and a text watcher to each.
	 */
	private void initializeListeners(){
		
		edCompany = (EditText) aq.id(R.id.editText_company).getEditText();
		edAddress1 = (EditText) aq.id(R.id.editText_address1).getEditText();
		edAddress2 = (EditText) aq.id(R.id.editText_address2).getEditText();
		edAddress3 = (EditText) aq.id(R.id.editText_address3).getEditText();
		edAddress4 = (EditText) aq.id(R.id.editText_address4).getEditText();
		edPlate = (EditText) aq.id(R.id.editText_plate).getEditText();

		CustomTypefaceSpan poppinsTypefaceSpan = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);

		SpannableString autoescuelaName = new SpannableString(getResources().getString(R.string.autoescuela_name));
		// The span covers the whole hint, from 0 to its length.
		autoescuelaName.setSpan(poppinsTypefaceSpan, 0, autoescuelaName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		edCompany.setHint(autoescuelaName);
		SpannableString autoescuelaAddress1 = new SpannableString(getResources().getString(R.string.autoescuela_address1));
		autoescuelaAddress1.setSpan(poppinsTypefaceSpan, 0, autoescuelaAddress1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		edAddress1.setHint(autoescuelaAddress1);
		SpannableString autoescuelaAddress2 = new SpannableString(getResources().getString(R.string.autoescuela_address2));
		autoescuelaAddress2.setSpan(poppinsTypefaceSpan, 0, autoescuelaAddress2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		edAddress2.setHint(autoescuelaAddress2);
		SpannableString autoescuelaAddress3 = new SpannableString(getResources().getString(R.string.autoescuela_address3));
		autoescuelaAddress3.setSpan(poppinsTypefaceSpan, 0, autoescuelaAddress3.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		edAddress3.setHint(autoescuelaAddress3);
		SpannableString autoescuelaAddress4 = new SpannableString(getResources().getString(R.string.autoescuela_address4));
		autoescuelaAddress4.setSpan(poppinsTypefaceSpan, 0, autoescuelaAddress4.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		edAddress4.setHint(autoescuelaAddress4);
		SpannableString matriculaName = new SpannableString(getResources().getString(R.string.plate));
		matriculaName.setSpan(poppinsTypefaceSpan, 0, matriculaName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		edPlate.setHint(matriculaName);
	
		//Listeners para cerrar el keyboard al apretar ENTER en los editText de la pantalla
		edCompany.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The event must be non-null; then DONE, or a key-down of ENTER or DPAD_CENTER,
				// hides the keyboard and consumes the action.
				if (event != null && 
						(actionId == EditorInfo.IME_ACTION_DONE || ((event.getAction() == KeyEvent.ACTION_DOWN) 
								&& ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)))
						)
						) 
					{
						hideKeyboard();
						return true;
					}
				return false;
			}
			
		});
		
		edCompany.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On a tap while already focused, asks the parent to treat this field as its
				// focused child, which in a scrolling parent brings it into view.
				if (edCompany.hasFocus()) {
				    v.getParent().requestChildFocus(edCompany, edCompany);
				}
				
			}
		});
		

		edCompany.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Same request when focus arrives, so a field reached by keyboard navigation is
				// also brought into view.
				if (hasFocus) {
				       v.getParent().requestChildFocus(edCompany, edCompany);
				}
			}
		});
					
	// Same ENTER/DONE handling as edCompany, for the first address line.
	edAddress1.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null && 
						(actionId == EditorInfo.IME_ACTION_DONE || ((event.getAction() == KeyEvent.ACTION_DOWN) 
								&& ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)))
						)
						) 
					{
						hideKeyboard();
						return true;
					}
				return false;
			}
			
		});
		
	edAddress1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (edAddress1.hasFocus()) {
				    v.getParent().requestChildFocus(edAddress1, edAddress1);
				}
				
			}
		});
		

	edAddress1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
				       v.getParent().requestChildFocus(edAddress1, edAddress1);
				}
			}
		});

	// Same pattern for address2; its content is optional for the confirm check but still triggers
	// it through its text watcher.
	edAddress2.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null && 
						(actionId == EditorInfo.IME_ACTION_DONE || ((event.getAction() == KeyEvent.ACTION_DOWN) 
								&& ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)))
						)
						) 
				{
						hideKeyboard();
					
					return true;
				}
				return false;
			}
			
		});
		
	edAddress2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (edAddress2.hasFocus()) {
				    v.getParent().requestChildFocus(edAddress2, edAddress2);
				}
				
			}
		});
		

	edAddress2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
				       v.getParent().requestChildFocus(edAddress2, edAddress2);
				}
			}
		});

	// Same pattern for address3.
	edAddress3.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (event != null &&
					(actionId == EditorInfo.IME_ACTION_DONE || ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)))
			)
			) {
				hideKeyboard();

				return true;
			}
			return false;
		}

	});

	edAddress3.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (edAddress3.hasFocus()) {
				v.getParent().requestChildFocus(edAddress3, edAddress3);
			}

		}
	});


	edAddress3.setOnFocusChangeListener(new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				v.getParent().requestChildFocus(edAddress3, edAddress3);
			}
		}
	});

	// Same pattern for address4.
	edAddress4.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (event != null &&
					(actionId == EditorInfo.IME_ACTION_DONE || ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)))
			)
			) {
				hideKeyboard();

				return true;
			}
			return false;
		}

	});

	edAddress4.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (edAddress4.hasFocus()) {
				v.getParent().requestChildFocus(edAddress4, edAddress4);
			}

		}
	});


	edAddress4.setOnFocusChangeListener(new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				v.getParent().requestChildFocus(edAddress4, edAddress4);
			}
		}
	});


	// Same pattern for the plate field, whose window token hideKeyboard also uses.
	edPlate.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (event != null && 
					(actionId == EditorInfo.IME_ACTION_DONE || ((event.getAction() == KeyEvent.ACTION_DOWN) 
							&& ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)))
					)
					) 
			{
				hideKeyboard();
				
				return true;
			}
			return false;
		}
		
	});
	
	edPlate.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (edPlate.hasFocus()) {
			    v.getParent().requestChildFocus(edPlate, edPlate);
			}
			
		}
	});
	

	edPlate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
			       v.getParent().requestChildFocus(edPlate, edPlate);
			}
		}
	});
	//fin listener del boton ENTER
	
	//para verificar si activar el boton confirm.
	//chequear con cada tecla cuando editamos los edit texts
	edCompany.addTextChangedListener(new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every keystroke re-runs checkEditTexts, so the confirm button follows the fields as
			// they are typed.
			checkEditTexts();
		}
	});
	//mismo caso
	edAddress1.addTextChangedListener(new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			checkEditTexts();
		}
	});

	// Optional fields are watched too, so any edit re-evaluates the button, even though their
	// content never changes the result.
	edAddress2.addTextChangedListener(new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			checkEditTexts();
		}
	});

		edAddress3.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				checkEditTexts();
			}
		});
	edAddress4.addTextChangedListener(new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			checkEditTexts();
		}
	});
	//mismo caso
	edPlate.addTextChangedListener(new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			checkEditTexts();
		}
	});


	}
	
	/**
	 * Only company, address1 and plate count: company "X", address1 "" and plate "123" give true,
	 * so confirm stays disabled, while empty address2 to address4 fields never do.
	 */
	private boolean anyEditTextEmpty(){
		return TextUtils.isEmpty(edCompany.getText().toString()) ||
              TextUtils.isEmpty(edAddress1.getText().toString()) ||
              TextUtils.isEmpty(edPlate.getText().toString());
	}

	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view's window token identifies the same window, so the plate field's token closes
		// the keyboard whichever field is focused.
		imm.hideSoftInputFromWindow(
				(aq.id(R.id.editText_plate).getView().getWindowToken()),
				0
		);
	}
	private void showKeyboard(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

}

/*
 * Drives a reduced-mobility sign-up form made of text fields, a mandatory terms question and a
 * grid of photos taken with an embedded camera preview. The confirm button is enabled only when
 * checkEditTexts finds the name, identification and plate fields filled, at least one photo held
 * and the mandatory question checked. Text changes, photo removal, photo confirmation and question
 * toggles each re-run that check. Photos are captured by opening the preview, capturing into
 * pictureTaken through mPicture, then confirming it into photos, which the grid adapter shares. On
 * confirm, saveData looks up the city service and passes the fields and photos to
 * saveDataToServer, with a fallback message chosen by the service's initialization type.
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

public class DumSignUpPMRFragment extends BaseServiceInfoFragment implements QuestionsView.OnLinkSelectedListener, QuestionsView.OnQuestionCheckedListener {
    private static final String TAG = DumSignUpPMRFragment.class.getSimpleName();
    /**
     * Bound to their layout views in initializeListeners, which must run before checkEditTexts or
     * saveData read them.
     */
    private EditText edName, edSurname, edIdentification, edPlate;
    private UserInfo userAccount;
    /**
     * Handed to the QuestionsView constructor. The question actually shown is the one built in
     * onActivityCreated and passed to render.
     */
    private List<SignUpStep1Response.Question> mQuestions;
    private QuestionsView mQuestionsView;
    private AQuery aq;
    /**
     * True from showCameraPreview until hideCameraPreview. Both the back button and the hardware
     * back key check it, so they close the preview instead of leaving the screen.
     */
    private boolean showingCamera = false;
    /**
     * Holds the latest decoded capture. It joins photos only through confirmPicture, and the next
     * capture overwrites it.
     */
    private Bitmap pictureTaken;
    private CameraSurfaceManager cameraManager;
    /**
     * Captured before the window is switched to ADJUST_RESIZE so that onDestroyView can put the
     * original mode back.
     */
    int defaultSoftInputMode;
    /**
     * Backing list shared with mAdapter, so every add or remove must be followed by
     * notifyDataSetChanged. It is created in onActivityCreated and is null before then, which is
     * why checkEditTexts tests for null.
     */
    private ArrayList<Bitmap> photos;
    private ImagesAdapter mAdapter;
    /**
     * Request code sent with the camera permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static int CAMERA_PERMISSION_REQUEST = 50;
    /**
     * Set only when the permission was missing and has just been requested. Because it is an
     * instance field, a later onActivityCreated on the same fragment does not ask again.
     */
    private boolean permissionsChecked = false;


    /**
     * One handler for every clickable view wired in onCreateView, dispatched on the view id. The
     * keyboard is hidden before any action runs.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View sender) {
            int id = sender.getId();
            hideKeyboard();
            // Same choice as the back-key listener in onResume: close the camera preview if it is
            // open, otherwise go home.
            if (id == R.id.btn_back) {
                if (showingCamera)
                    hideCameraPreview();
                else
                    gotoBack();

            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();

            } else if (id == R.id.btn_confirm) {
                saveData();

            } else if (id == R.id.add_pictures_layout) {
                showCameraPreview();

            } else if (id == R.id.button_take_photo) {
                takePhoto();

            } else if (id == R.id.button_torchlight) {
                manageTorchlight();

            } else if (id == R.id.imageview_big_image) {
                hideCurrentPhotoBig();

            } else if (id == R.id.button_close_camera) {
                // Discards the capture shown on the confirm screen by restarting the frozen
                // preview and restoring the capture buttons. pictureTaken keeps the discarded
                // bitmap, but it is not added to photos.
                cameraManager.getCamera().startPreview();
                showCameraButtons();

            } else if (id == R.id.button_confirm_camera) {
                confirmPicture();
            }
        }
    };

    /**
     * Attaches an empty argument bundle, which onActivityCreated later passes to initWithBundle.
     */
    public static DumSignUpPMRFragment getFragment() {
        DumSignUpPMRFragment fragment = new DumSignUpPMRFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container.
        final View view = inflater.inflate(R.layout.fr_dum_signup_pmr, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);
        aq.id(R.id.add_pictures_layout).clicked(onClickListener);
        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.button_close_camera).clicked(onClickListener);
        aq.id(R.id.button_confirm_camera).clicked(onClickListener);
        aq.id(R.id.button_take_photo).clicked(onClickListener);
        aq.id(R.id.button_torchlight).clicked(onClickListener);
        aq.id(R.id.imageview_big_image).clicked(onClickListener);

        //Get current userInfo
        userAccount = UserModel.single().getUserInfo();

        // Hide keyboard when touching screen
        view.setOnTouchListener(new View.OnTouchListener() {
            // Consumes every touch on the root view, closing the keyboard and clearing focus.
            // Returning true stops the event from reaching anything else.
            public boolean onTouch(View v, MotionEvent ev) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
                return true;
            }
        });
        // Reports the screen to analytics each time the view is created.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.DumSignUpPMR.getName());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Handle Alert Components position on screen - Keyboard & title
        Window window = getActivity().getWindow();
        // Must be read before setSoftInputMode overwrites it.
        defaultSoftInputMode = window.getAttributes().softInputMode;
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Runs before anything below can trigger checkEditTexts, because that method dereferences
        // the edit texts.
        initializeListeners();

        // Initialize photos array
        photos = new ArrayList<>();
        // Initialize Camera Manager
        FragmentActivity activity = getActivity();
        // The manager is itself a view, added into surface_layout as the live preview. Its camera
        // is also what the torch and capture actions use.
        cameraManager = new CameraSurfaceManager(activity);
        RelativeLayout previewFrame = (RelativeLayout) aq.id(R.id.surface_layout).getView();
        previewFrame.addView(cameraManager);


        initWithBundle(getArguments());

        // Renders into linearlayout_questions and reports link taps and checkbox changes back to
        // this fragment.
        mQuestionsView = new QuestionsView(mQuestions, (LinearLayout) aq.id(R.id.linearlayout_questions).getView());
        mQuestionsView.clear();
        mQuestionsView.setOnItemSelectedListener(this);
        mQuestionsView.setOnQuestionCheckedListener(this);

        // Builds a single terms and privacy question, flagged mandatory, whose two links come from
        // the current user's account. This is what mQuestionsView.checkMandatoryQuestions(false)
        // tests in checkEditTexts.
        List<SignUpStep1Response.Question> questionList = new ArrayList<SignUpStep1Response.Question>();
        SignUpStep1Response.Question mandatory = new SignUpStep1Response.Question();
        mandatory.idVersion = 5;
        mandatory.literal = getResources().getString(R.string.conditions_of_use_privacy_policy_literal);
        mandatory.mandatory = 1;
        SignUpStep1Response.QuestionURL mandatoryUrl = new SignUpStep1Response.QuestionURL();
        mandatoryUrl.urlList = new ArrayList<>();
        mandatoryUrl.urlList.add(userAccount.url1);
        mandatoryUrl.urlList.add(userAccount.url2);
        mandatory.urls = mandatoryUrl;
        questionList.add(mandatory);
        mQuestionsView.render(questionList);

        // If the permission is already granted, nothing changes here and the add-pictures entry
        // stays visible. Otherwise the entry is hidden until onRequestPermissionsResult decides.
        if (!permissionsChecked) {
            if (!UiUtils.isCameraPermissionGranted(activity)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                hideCameraOptions();
                permissionsChecked = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused for its key listener to receive the back
        // key.
        View currentView = getView();
        currentView.setFocusableInTouchMode(true);
        currentView.requestFocus();
        currentView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the release of Back is handled, so one press navigates once. The press
                // itself returns false and is passed on.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    if (showingCamera)
                        hideCameraPreview();
                    else
                        gotoBack();
                    return true;
                }
                return false;
            }
        });

        // Starts each resume from a released camera; onPause performs the same release. Then the
        // confirm state is refreshed and the grid adapter is rebuilt over the existing photos
        // list, so captures survive a pause.
        stopCameraManager();
        showUserInformation();

        // Initialize GridViews
        initializeGridView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the fragment is not in the foreground.
        stopCameraManager();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Restore the original soft input mode
        getActivity().getWindow().setSoftInputMode(defaultSoftInputMode);
    }

    /**
     * Opens the tapped legal link in a web view fragment. This and the other casts require the
     * host activity to implement FragmentsSwitcher.
     */
    @Override
    public void OnLinkSelected(String url) {
        ((FragmentsSwitcher) getActivity()).switchFragment(new WebViewFragment2(url, WebViewFragment2.WebViewScreenName.LEGAL_TERMS));
    }

    /**
     * Any checkbox change can alter the mandatory-question result, so the confirm button state is
     * re-evaluated.
     */
    @Override
    public void OnQuestionChecked(int pos, boolean isChecked) {
        hideKeyboard();
        checkEditTexts();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored. An empty result array is treated the same as a denial.
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCameraOptions();
            } else {
                hideCameraOptions();
            }
        }
    }

    /**
     * Uses invisible rather than gone, so the entry keeps its place in the layout.
     */
    private void hideCameraOptions() {
        aq.id(R.id.add_pictures_layout).invisible();
    }

    private void showCameraOptions() {
        aq.id(R.id.add_pictures_layout).visible();
    }

    private void initializeGridView() {
        FragmentActivity activity = getActivity();
        GridView gridView = aq.id(R.id.gridViewImages).getGridView();
        ImagesListener imagesListener = new ImagesListener() {
            @Override
            public void onRemoveClick(ImagesAdapter imagesAdapter, int position) {
                // Guards against stale positions. With two photos, positions 0 and 1 are removed
                // and position 2 is ignored. The confirm state is then re-checked because removing
                // the last photo disables it.
                if (position > -1 && position < photos.size()) {
                    photos.remove(position);
                    mAdapter.notifyDataSetChanged();
                    checkEditTexts();
                }
            }
        };
        // Adapter for the gridview
        mAdapter = new ImagesAdapter(activity, photos);
        mAdapter.setOnClickListener(imagesListener);
        gridView.setAdapter(mAdapter);
        // Tapping a cell shows that photo enlarged over the form.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    showCurrentPhotoBig(position);
                }
            }
        );
    }

    /**
     * An out-of-range index does nothing. A null entry opens the camera preview instead of
     * enlarging anything.
     */
    private void showCurrentPhotoBig(int index) {
        if (index > -1 && index < photos.size()) {
            Bitmap currentPhotoClicked = photos.get(index);
            if (currentPhotoClicked != null) {
                ImageView view = aq.id(R.id.imageview_big_image).getImageView();
                view.setImageBitmap(currentPhotoClicked);
                view.setVisibility(View.VISIBLE);
            } else
                showCameraPreview();

        }
    }

    /**
     * Leaves the form for the home screen through the host activity.
     */
    private void gotoBack() {
        ((FragmentsSwitcher) getActivity()).gotoHome();
    }

    private void hideCurrentPhotoBig() {

        // Hides the enlarged image; tapping the image itself triggers this.
        aq.id(R.id.imageview_big_image).invisible();
    }

    private void initWithBundle(Bundle extra) {
    }

    /**
     * Capture is asynchronous: the confirm and close buttons appear only when mPicture is called
     * back.
     */
    private void takePhoto() {
        cameraManager.takePicture(mPicture);
    }

    /**
     * Capture mode: shows the torch and shutter buttons and hides confirm and close.
     */
    private void showCameraButtons() {
        aq.id(R.id.button_confirm_camera).gone();
        aq.id(R.id.button_close_camera).gone();
        aq.id(R.id.button_torchlight).visible();
        aq.id(R.id.button_take_photo).visible();
    }

    /**
     * Review mode after a capture: the reverse set of buttons from showCameraButtons.
     */
    private void showCameraConfirmButtons() {
        aq.id(R.id.button_confirm_camera).visible();
        aq.id(R.id.button_close_camera).visible();
        aq.id(R.id.button_torchlight).gone();
        aq.id(R.id.button_take_photo).gone();
    }

    /**
     * The bitmap is added before the preview closes. checkEditTexts runs last so the confirm
     * button reflects the new photo count.
     */
    private void confirmPicture() {
        setCameraBitmap(pictureTaken);
        hideCameraPreview();
        checkEditTexts();
    }

    /**
     * A null bitmap is skipped, so this path never puts null into photos.
     */
    private void setCameraBitmap(Bitmap bm) {
        if (bm != null) {
            photos.add(bm);
            mAdapter.notifyDataSetChanged();
        }
    }

    /*******************************************************************************************
     *	 Camera Methods
     *******************************************************************************************/
    Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        // The camera freezes its preview after a capture. The close button restarts it, and the
        // confirm button keeps the decoded frame.
        @Override
        public void onPictureTaken(byte[] dataArray, Camera camera) {
            showCameraConfirmButtons();
            pictureTaken = CameraSurfaceManager.getBitmap(dataArray, camera);
        }
    };

    /**
     * Replaces the form, titles, questions and confirm button with the camera elements. The
     * preview starts only when the manager currently holds a camera.
     */
    private void showCameraPreview() {
        showingCamera = true;
        aq.id(R.id.btn_confirm).gone();
        aq.id(R.id.camera_elements).visible();
        aq.id(R.id.title_layout).gone();
        aq.id(R.id.subtitle_layout).gone();
        aq.id(R.id.linearlayout_questions).gone();
        setCameraStatusBarColorNow();
        showCameraButtons();
        Camera camera = cameraManager.getCamera();
        if (camera != null)
            camera.startPreview();
    }

    /**
     * Reverses showCameraPreview. Zoom is reset so the next preview starts unzoomed.
     */
    private void hideCameraPreview() {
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
     * Toggles the flash: torch turns off, and any other mode switches to torch. Any exception
     * while reading or applying parameters is reported as non-fatal instead of crashing the
     * screen.
     */
    private void manageTorchlight() {

        Camera camera = cameraManager.getCamera();

        if (camera != null) {
            try {

                Camera.Parameters mainparams = camera.getParameters();
                if (mainparams != null) {
                    String flashmode = mainparams.getFlashMode();

                    if (flashmode.equals(Camera.Parameters.FLASH_MODE_TORCH))
                        mainparams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    else
                        mainparams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

                    camera.setParameters(mainparams);
                    camera.startPreview();
                }
            } catch (Exception e) {
                Log.reportNonFatalException(e);
            }
        }
    }

    /**
     * cameraManager is null until onActivityCreated has run.
     */
    private void stopCameraManager() {
        if (cameraManager != null)
            cameraManager.releaseCameraAndPreview();
    }

    /**
     * Only refreshes the confirm button state from the current fields, photos and question.
     */
    private void showUserInformation() {
        checkEditTexts();
    }

    /**
     * Does nothing unless the three checked fields are filled and getPhotoList yields at least one
     * photo. It also does nothing when the city has no reduced-mobility service.
     */
    private void saveData() {

        AddLicensePlateServiceRequest.PhotoList licensePlatePhotos = getPhotoList(photos);
        if (!anyEditTextEmpty() && !licensePlatePhotos.photo.isEmpty()) {
            String name = edName.getText().toString();
            String surname = edSurname.getText().toString();
            String identification = edIdentification.getText().toString();
            String plate = edPlate.getText().toString();
            int successContent = R.string.reduced_mobility_success_message;
            int fallbackContent = R.string.reduced_mobility_auth_message;
            int emailSubject = R.string.reduced_mobility_correct_request;
            int Logo = R.drawable.ic_reduced_mobility_main;
            int helpContent = R.string.GPS_disabled_bttn;
            Enums.eTypeOfServiceType petitionType = Enums.eTypeOfServiceType.ReducedMobility;

            // Get service
            UserInfo.Service service = this.getCityService(petitionType);
            // fallbackContent defaults to the auth message. PreAuthorized selects the preauth
            // message, AuthorizationRequired selects the pending message, and any other type keeps
            // the default.
            if (service != null) {
                if (service.getInitializationType() == Enums.eServiceInitializationType.PreAuthorized.getValue())
                    fallbackContent = R.string.reduced_mobility_preauth_message;
                else if (service.getInitializationType() == Enums.eServiceInitializationType.AuthorizationRequired.getValue())
                    fallbackContent = R.string.reduced_mobility_pending_message;
                // Sends the bitmap list itself, not licensePlatePhotos, together with the four
                // field values. The last six arguments are null.
                saveDataToServer(petitionType, plate, emailSubject, successContent, fallbackContent, Logo, helpContent, photos, name, surname, identification, null, null, null, null, null, null);
            }
        }
    }

    /**
     * Binds the four edit texts, styles their hints, and attaches the editor, click, focus and
     * text listeners.
     */
    private void initializeListeners() {
        edName = aq.id(R.id.editText_name).getEditText();
        edSurname = aq.id(R.id.editText_surname).getEditText();
        edIdentification = aq.id(R.id.editText_identification).getEditText();
        edPlate = aq.id(R.id.editText_plate).getEditText();

        // The span is applied over the whole hint text so each hint is drawn in the regular
        // Poppins face. The surname span is then reused for the identification and plate hints.
        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);

        SpannableString spannableString = new SpannableString(getResources().getString(R.string.aui1_name));
        spannableString.setSpan(typefaceSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        edName.setHint(spannableString);

        typefaceSpan = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
        spannableString = new SpannableString(getResources().getString(R.string.aui1_last_name));
        spannableString.setSpan(typefaceSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        edSurname.setHint(spannableString);

        spannableString = new SpannableString(getResources().getString(R.string.pmr_identification));
        spannableString.setSpan(typefaceSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        edIdentification.setHint(spannableString);

        spannableString = new SpannableString(getResources().getString(R.string.plate));
        spannableString.setSpan(typefaceSpan, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        edPlate.setHint(spannableString);

        // The Done action or an Enter or D-pad-center key press closes the keyboard and is
        // consumed. When the IME sends no KeyEvent, event is null and the whole condition is
        // false, so the action is passed on.
        edName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (event != null && (actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.ACTION_DOWN && (event
                        .getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))) {
                    hideKeyboard();
                    return true; // consume.
                }
                return false; // pass on to other listeners.
            }
        });

        // A tap on the already focused field tells its parent again that this child wants focus,
        // which lets a scrolling parent bring the field back into view.
        edName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edName.hasFocus()) {
                    edName.getParent().requestChildFocus(edName, edName); //child is the edittext
                }
            }
        });
        // On gaining focus, does the same parent notification as the click handler.
        edName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edName.getParent().requestChildFocus(edName, edName); // child is the edittext
                }
            }
        });


        // Same Done and Enter handling as the name field.
        edSurname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (event != null && (actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.ACTION_DOWN && (event
                        .getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))) {
                    hideKeyboard();
                    return true; // consume.
                }
                return false; // pass on to other listeners.
            }
        });

        // Same re-focus handling as the name field.
        edSurname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edSurname.hasFocus()) {
                    edSurname.getParent().requestChildFocus(edSurname, edSurname); //child is the edittext
                }
            }
        });
        edSurname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edSurname.getParent().requestChildFocus(edSurname, edSurname); // child is the edittext
                }
            }
        });

        // Same Done and Enter handling as the name field.
        edIdentification.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (event != null && (actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.ACTION_DOWN && (event
                        .getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))) {
                    hideKeyboard();
                    return true; // consume.
                }
                return false; // pass on to other listeners.
            }
        });

        // Same re-focus handling as the name field.
        edIdentification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edIdentification.hasFocus()) {
                    edIdentification.getParent().requestChildFocus(edIdentification, edIdentification); //child is the edittext
                }
            }
        });
        edIdentification.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edIdentification.getParent().requestChildFocus(edIdentification, edIdentification); // child is the edittext
                }
            }
        });

        // Same Done and Enter handling as the name field.
        edPlate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (event != null && (actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent.ACTION_DOWN && (event
                        .getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))) {
                    hideKeyboard();
                    return true; // consume.
                }
                return false; // pass on to other listeners.
            }
        });

        // Same re-focus handling as the name field.
        edPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edPlate.hasFocus()) {
                    edPlate.getParent().requestChildFocus(edPlate, edPlate); //child is the edittext
                }
            }
        });
        edPlate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    edPlate.getParent().requestChildFocus(edPlate, edPlate); // child is the edittext
                }
            }
        });

        // Name, identification and plate each re-run checkEditTexts on every edit through the
        // shared watcher.
        edName.addTextChangedListener(tew);
        edIdentification.addTextChangedListener(tew);
        edPlate.addTextChangedListener(tew);
    }

    /**
     * Only onTextChanged acts; it re-evaluates the confirm button after every change.
     */
    private TextWatcher tew = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkEditTexts();
        }

        @Override
        public void afterTextChanged(Editable s) { }
    };

    private void checkEditTexts() {
        // All four conditions must hold. For example, with all fields filled and the question
        // checked but photos empty, the button stays disabled until a photo is confirmed.
        if (!anyEditTextEmpty() && photos != null && !photos.isEmpty() && mQuestionsView.checkMandatoryQuestions(false))
            aq.id(R.id.btn_confirm).enabled(true);
        else
            aq.id(R.id.btn_confirm).enabled(false);
    }

    private boolean anyEditTextEmpty() {
        // True if any of name, identification or plate is empty. For example, with name "A",
        // identification "" and plate "X" it returns true.
        return TextUtils.isEmpty(edName.getText().toString()) || TextUtils.isEmpty(edIdentification.getText().toString()) || TextUtils.isEmpty(edPlate.getText().toString());
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view's token from this window works for closing the keyboard; the plate field is
        // used for all fields.
        inputManager.hideSoftInputFromWindow(edPlate.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
}

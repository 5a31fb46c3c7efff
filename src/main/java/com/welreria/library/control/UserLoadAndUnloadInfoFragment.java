/*
 * Collects a company name, a VAT number, a plate, at least one photo taken with an in-page camera
 * preview, and acceptance of a mandatory conditions question, then submits them through
 * saveDataToServer as a LoadAndUnload service request. onCreateView wires the click listeners.
 * onActivityCreated binds the fields, attaches the camera surface, renders the question and
 * requests camera permission. onResume then re-arms back-key handling, releases the camera and
 * rebuilds the photo grid. checkEditTexts is the single gate for the confirm button and is re-run
 * after every text change, question toggle and photo add or remove. The showingCamera flag decides
 * whether Back closes the camera overlay or leaves the screen.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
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
import java.util.Date;
import java.util.List;

public class UserLoadAndUnloadInfoFragment extends BaseServiceInfoFragment implements QuestionsView.OnLinkSelectedListener, QuestionsView.OnQuestionCheckedListener {

    // ---------------------------------------------------------------------------------------------
    // Permissions

    private static int CAMERA_PERMISSION_REQUEST = 50;

    // ---------------------------------------------------------------------------------------------
    // Constants
    private static final String TAG = "UserLoadAndUnloadInfoFragment";

    // ---------------------------------------------------------------------------------------------
    // Attributes
    private AQuery aq;

    /**
     * Read from the UserModel singleton in onCreateView; its url1 and url2 become the links of the
     * conditions question.
     */
    private UserInfo userAccount;

    /**
     * Bound in initializeListeners; confirm stays disabled while any of the three is empty.
     */
    private EditText edCompany, edVat, edPlate;

    /**
     * Created in onActivityCreated and handed by reference to ImagesAdapter, so every add or
     * remove here must be followed by notifyDataSetChanged.
     */
    private ArrayList<Bitmap> photos;  // Main list of photos

    /**
     * True while the camera overlay is up; both the back button and the hardware Back key use it
     * to close the overlay instead of navigating home.
     */
    private boolean showingCamera = false;
    /**
     * Keeps the permission request to one per fragment instance, even if onActivityCreated runs
     * again for a recreated view.
     */
    private boolean permissionsChecked = false;

    private CameraSurfaceManager cameraManager;

    /**
     * Rebuilt on every onResume around the same photos list, so taken photos survive a pause
     * within this instance.
     */
    private ImagesAdapter mAdapter;

    // ---------------------------------------------------------------------------------------------
    // QuestionsView

    private QuestionsView mQuestionsView;
    private List<SignUpStep1Response.Question> mQuestions;
    /**
     * Last capture from mPicture, held until the user confirms it; confirming adds it to photos.
     */
    private Bitmap pictureTaken;


    // ---------------------------------------------------------------------------------------------
    // OnClickListener

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();

            // Any click first dismisses the soft keyboard, so no handler below has to.
            hideKeyboard();

            if (id == R.id.btn_back) {
                // While the camera overlay is shown, back only closes it and keeps the user on
                // this form.
                if (showingCamera) {
                    hideCameraPreview();
                } else {
                    gotoBack();
                }
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher)getActivity()).openSlideMenu();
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
                // Retake: takePicture leaves the preview frozen on the captured frame, so it is
                // restarted and the capture buttons come back; the next capture overwrites
                // pictureTaken.
                cameraManager.getCamera().startPreview();
                showCameraButtons();
            } else if (id == R.id.button_confirm_camera) {
                // Accepts the frame held in pictureTaken and returns to the form.
                confirmPicture();
            }
        }
    };

    /**
     * Called asynchronously after takePhoto; it swaps in the confirm and retake buttons and keeps
     * the converted bitmap without adding it to photos yet.
     */
    Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            showCameraConfirmButtons();

            pictureTaken = CameraSurfaceManager.getBitmap(data, camera);
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Overriding methods

    public static UserLoadAndUnloadInfoFragment getFragment(String plate) {
        UserLoadAndUnloadInfoFragment myFragment = new UserLoadAndUnloadInfoFragment();

        Bundle bundle = new Bundle();

        myFragment.setArguments(bundle);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        /* Inflate the layout for this Fragment */

        View rootView = inflater.inflate(R.layout.fr_load_and_unload_info, null);

        /* Overriding fonts */

        FontManager.overrideFonts(rootView);

        /* Initialise aQuery */

        aq = new AQuery(rootView);

        aq.id(R.id.add_pictures_layout).clicked(onClickListener);
        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.button_close_camera).clicked(onClickListener);
        aq.id(R.id.button_confirm_camera).clicked(onClickListener);
        aq.id(R.id.button_take_photo).clicked(onClickListener);
        aq.id(R.id.button_torchlight).clicked(onClickListener);
        aq.id(R.id.imageview_big_image).clicked(onClickListener);


        /* Getting essential models */

        userAccount = UserModel.single().getUserInfo();

        // Tapping empty background hides the keyboard and clears focus; returning true consumes
        // the touch.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
                return true;
            }
        });

        // Sending screen to analytics
        IntegraApp.sendScreenToAnalytics(
                ScreenAndEventNames.UserLoadingAndUnloadingInfo.getName());
        /* Returning rootView */

        return rootView;
    }

    /**
     * Soft input mode the activity had before this screen, saved in onActivityCreated and put back
     * in onDestroyView.
     */
    int defaultSoftInputMode;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Window window = getActivity().getWindow();

        // Must be read before the next line overwrites it, or the restore would reapply
        // ADJUST_RESIZE.
        defaultSoftInputMode = window.getAttributes().softInputMode;

        // ADJUST_RESIZE shrinks the layout when the keyboard opens, so the lower fields and
        // confirm button stay reachable.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        initializeListeners();

        // Must exist before onResume, where initializeGridView hands it to the adapter and
        // checkEditTexts reads its size.
        photos = new ArrayList<>();

        FragmentActivity activity = getActivity();

        // The camera surface lives inside surface_layout for the whole life of the view;
        // showCameraPreview and hideCameraPreview only toggle its container.
        cameraManager = new CameraSurfaceManager(activity);
        ((RelativeLayout)aq.id(R.id.surface_layout).getView()).addView(cameraManager);

        Bundle bundle = getArguments();
        initWithBundle(bundle);

        // Both listeners point back at this fragment: link taps open a web view and checkbox
        // changes re-run the confirm gate.
        mQuestionsView = new QuestionsView(mQuestions, (LinearLayout) aq.id(R.id.linearlayout_questions).getView());
        mQuestionsView.clear();
        mQuestionsView.setOnItemSelectedListener(this);
        mQuestionsView.setOnQuestionCheckedListener(this);
        // Builds one conditions-of-use question with the user's two URLs; it is flagged mandatory,
        // and checkEditTexts checks mandatory questions through checkMandatoryQuestions before it
        // enables confirm.
        List<SignUpStep1Response.Question> questions = new ArrayList<>();
        SignUpStep1Response.Question question = new SignUpStep1Response.Question();
        question.idVersion=5;
        question.literal = getResources().getString(R.string.conditions_of_use_privacy_policy_literal);
        question.mandatory = 1;
        SignUpStep1Response.QuestionURL urls = new SignUpStep1Response.QuestionURL();
        urls.urlList = new ArrayList<>();
        urls.urlList.add(userAccount.url1);
        urls.urlList.add(userAccount.url2);
        question.urls = urls;
        questions.add(question);
        mQuestionsView.render(questions);

        /* Requesting camera permission if it is not granted */

        if (!permissionsChecked && !UiUtils.isCameraPermissionGranted(activity)) {
            this.requestPermissions(
                    new String[] { android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);

            hideCameraOptions();

            permissionsChecked = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        View focusView = getView();

        // The root view must be focusable and focused for the key listener below to receive the
        // Back key.
        focusView.setFocusableInTouchMode(true);
        focusView.requestFocus();
        focusView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only ACTION_UP is handled, so one press of Back acts once rather than on both
                // down and up.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    if (showingCamera) {
                        hideCameraPreview();
                    } else {
                        gotoBack();
                    }

                    return true;
                }

                return false;
            }
        });

        // Releases any camera held from an earlier preview before the form is refreshed; onPause
        // does the same on the way out.
        stopCameraManager();

        // Recomputes the confirm button state for the current fields, photos and question.
        showUserInformation();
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

        Activity activity = getActivity();

        // Puts back the soft input mode saved in onActivityCreated so other screens in the
        // activity are not left in ADJUST_RESIZE.
        activity.getWindow().setSoftInputMode(defaultSoftInputMode);
    }

    /**
     * A link in the conditions question opens its URL in a web view fragment through the hosting
     * activity's switcher.
     */
    @Override
    public void OnLinkSelected(String url) {

        WebViewFragment2 fragment;

        FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher)getActivity();

        fragment = new WebViewFragment2(url, WebViewFragment2.WebViewScreenName.LEGAL_TERMS);
        fragmentsSwitcher.switchFragment(fragment);
    }

    /**
     * Toggling the conditions checkbox can complete or break the form, so the confirm gate is
     * re-run.
     */
    @Override
    public void OnQuestionChecked(int position, boolean checked) {

        hideKeyboard();

        checkEditTexts();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        /* Checking camera permission */

        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty grantResults array, as when the dialog is dismissed, counts as a denial and
            // keeps the add-pictures option hidden.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCameraOptions();
            } else {
                hideCameraOptions();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Camera options

    private void hideCameraOptions() {
        aq.id(R.id.add_pictures_layout).invisible();
    }

    private void showCameraOptions() {
        aq.id(R.id.add_pictures_layout).visible();
    }

    // ---------------------------------------------------------------------------------------------
    // Grid view

    private void initializeGridView() {
        FragmentActivity activity = getActivity();

        GridView photosGrid = aq.id(R.id.gridViewImages).getGridView();

        mAdapter = new ImagesAdapter(activity, photos);

        mAdapter.setOnClickListener(new ImagesListener() {
            @Override
            public void onRemoveClick(ImagesAdapter adapter, int position) {

                // Bounds check guards against a stale position after a quick double removal.
                if (position > -1 && position < photos.size()) {
                    photos.remove(position);
                    mAdapter.notifyDataSetChanged();

                    // Removing the last photo makes photos empty, which disables confirm.
                    checkEditTexts();
                }
            }
        });

        photosGrid.setAdapter(mAdapter);

        /* Set photos grid element's OnClick listener */

        photosGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showCurrentPhotoBig(position);
            }
        });
    }

    private void showCurrentPhotoBig(int position) {
        // A valid non-null entry is shown full size over the form; a null entry opens the camera
        // preview instead.
        if (position > -1 && position < photos.size()) {
            Bitmap photo = photos.get(position);

            if (photo != null) {
                ImageView bigImage = aq.id(R.id.imageview_big_image).getImageView();
                bigImage.setImageBitmap(photo);
                // The enlarged image is closed by tapping it, which routes to hideCurrentPhotoBig.
                bigImage.setVisibility(View.VISIBLE);
            } else if (position < photos.size()) {
                showCameraPreview();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Navigation methods

    private void gotoBack() {
        FragmentsSwitcher switcher;
        switcher = (FragmentsSwitcher)getActivity();
        switcher.gotoHome();
    }

    private void hideCurrentPhotoBig() {
        aq.id(R.id.imageview_big_image).invisible();
    }

    /**
     * Asynchronous; the result arrives in mPicture, which switches the buttons to the confirm
     * state.
     */
    private void takePhoto() {

        cameraManager.takePicture(mPicture);
    }

    /**
     * Capture state: torch and shutter visible, confirm and retake gone. showCameraConfirmButtons
     * is its exact inverse.
     */
    private void showCameraButtons() {

        aq.id(R.id.button_confirm_camera).gone();
        aq.id(R.id.button_close_camera).gone();

        aq.id(R.id.button_torchlight).visible();
        aq.id(R.id.button_take_photo).visible();
    }

    private void showCameraConfirmButtons() {

        aq.id(R.id.button_confirm_camera).visible();
        aq.id(R.id.button_close_camera).visible();

        aq.id(R.id.button_torchlight).gone();
        aq.id(R.id.button_take_photo).gone();
    }

    private void confirmPicture() {

        // A null pictureTaken is ignored, so confirming before any capture adds nothing.
        setCameraBitmap(pictureTaken);

        hideCameraPreview();
        // Runs after the photo is added, so the first confirmed photo can enable the confirm
        // button.
        checkEditTexts();
    }

    private void setCameraBitmap(Bitmap picture) {
        if (picture != null) {

            photos.add(picture);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the form, its confirm button and the question, and shows the camera controls; the flag
     * set here redirects Back to hideCameraPreview.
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

        // getCamera can return null, for example when no camera could be opened, and then no
        // preview is started.
        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * Reverses showCameraPreview step by step, restores the alternative status bar colour, and
     * resets zoom so the next session starts unzoomed.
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
     * Toggles the flash: any mode other than torch switches to torch, and torch switches to off.
     */
    private void manageTorchlight() {

        Camera camera = cameraManager.getCamera();

        if (camera != null) {
            try {

                Camera.Parameters parameters = camera.getParameters();

                if (parameters != null) {

                    if (parameters.getFlashMode().equals(
                            Camera.Parameters.FLASH_MODE_TORCH)) {

                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }

                    // The preview is restarted after applying the new parameters. Any exception is
                    // reported as non-fatal and the screen carries on.
                    camera.setParameters(parameters);
                    camera.startPreview();
                }
            } catch (Exception e) {
                Log.reportNonFatalException(e);
            }
        }
    }

    private void stopCameraManager() {

        if (cameraManager != null) {
            cameraManager.releaseCameraAndPreview();
        }
    }


    // ---------------------------------------------------------------------------------------------
    // Request data to server methods

    /* Methods to load data in UI */

    private void checkFocus() {
        if (TextUtils.isEmpty(edPlate.getText().toString()))
            edPlate.requestFocus();

        if (TextUtils.isEmpty(edVat.getText().toString()))
            edVat.requestFocus();

        if (TextUtils.isEmpty(edCompany.getText().toString()))
            edCompany.requestFocus();

        /* Showing virtual keyboard if any text field is empty */

        if (anyEditTextEmpty()) {
            showKeyboard();
        }
    }

    /**
     * Compares the time the user data was fetched with now minus settingsExpirationTime seconds;
     * with no fetch date it uses now and returns false. Example: expiration 60 and fetched 90 s
     * ago gives 90000 > 60000 ms, so it returns true.
     */
    private boolean needToReloadUserData() {
        UserInfo userInfo = userAccount;

        long expireMillis = (userInfo.getUserData().settingsExpirationTime * 1000);
        Date date =  new Date();
        long currTimeMillis = date.getTime();
        Date date2 = userInfo.userDataFetchedDate;
        long lastRequestMillis = (date2 != null) ? date2.getTime() : date.getTime();
        return (lastRequestMillis < (currTimeMillis - expireMillis));

    }

    private void showUserInformation() {

        checkEditTexts();
    }

    private void showUserInformationIntoUI() {

        userAccount.getUserData();

        String name = userAccount.getUserData().firstname;
        String surname  =userAccount.getUserData().surname;
        aq.id(R.id.editText_company).text(name);
        aq.id(R.id.editText_vat).text(surname);
    }

    /**
     * Submits only when all three fields are filled and getPhotoList yields at least one photo;
     * photoList is used here just for that count.
     */
    private void saveData() {

        AddLicensePlateServiceRequest.PhotoList photoList = getPhotoList(photos);
        if (!anyEditTextEmpty() && photoList.photo.size() > 0) {
            String name = aq.id(R.id.editText_company).getText().toString();
            String surname = aq.id(R.id.editText_vat).getText().toString();
            String plate = aq.id(R.id.editText_plate).getText().toString();
            Enums.eTypeOfServiceType type = Enums.eTypeOfServiceType.LoadAndUnload;
            UserInfo.Service service = this.getCityService(type);
            // With no city service configured for LoadAndUnload, nothing is sent and the screen
            // stays as it is.
            if (service != null) {
                // Chooses the result subtitle from the service's initialization type:
                // PreAuthorized gives the preauth message, AuthorizationRequired gives the pending
                // message, and any other value keeps the auth message.
                int subtitleId = R.string.load_and_unload_auth_message;
                if (service.getInitializationType() == Enums.eServiceInitializationType.PreAuthorized.getValue()) {
                    subtitleId = R.string.load_and_unload_preauth_message;
                } else if (service.getInitializationType() == Enums.eServiceInitializationType.AuthorizationRequired.getValue()) {
                    subtitleId = R.string.load_and_unload_pending_message;
                }
                // The company text goes in the name slot and the VAT text in the surname slot; the
                // raw photos list is passed, and the unused optional fields are null.
                this.saveDataToServer(type, plate, R.string.reduced_mobility_correct_request, R.string.load_and_unload_success_message, subtitleId, R.drawable.ic_load_unload_main, R.string.GPS_disabled_bttn, photos, null, null, null, name, surname, null, null, null, null);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Listeners

    private void initializeListeners() {

        /* Binding text fields */

        edCompany = aq.id(R.id.editText_company).getEditText();
        // Binds the three fields, gives their hints a Poppins Regular span, and attaches the same
        // editor-action, focus and text listeners to each.
        edVat = aq.id(R.id.editText_vat).getEditText();
        edPlate = aq.id(R.id.editText_plate).getEditText();

        /* Setting text hints font */

        CustomTypefaceSpan typeface =
                new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);

        SpannableString hintCompany =
                new SpannableString(getResources().getString(
                        R.string.load_and_unload_company_hint));
        // The span covers the whole hint, from 0 to its length.
        hintCompany.setSpan(typeface, 0, hintCompany.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        edCompany.setHint(hintCompany);

        SpannableString hintVat =
                new SpannableString(getResources().getString(
                        R.string.usettings_modify_billing_address_vat));
        hintVat.setSpan(typeface, 0, hintVat.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        edVat.setHint(hintVat);

        SpannableString hintPlate =
                new SpannableString(getResources().getString(
                        R.string.plate));
        hintPlate.setSpan(typeface, 0, hintPlate.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        edPlate.setHint(hintPlate);

        /* -- */

        edCompany.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done or Enter/D-pad-centre closes the keyboard only when a KeyEvent is present;
                // with a null event it returns false and the IME's default handling applies.
                if (event != null &&
                        (actionId == EditorInfo.IME_ACTION_DONE
                                || (event.getAction() == KeyEvent.ACTION_DOWN &&
                                    (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        edCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the focus request up to the parent so an enclosing container can bring
                // the field into view when it is tapped again while focused.
                if (edCompany.hasFocus())
                    edCompany.getParent().requestChildFocus(edCompany, edCompany);
            }
        });

        edCompany.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The same request is made when the field gains focus by other means, such as
                // moving from one field to the next.
                if (hasFocus)
                    edCompany.getParent().requestChildFocus(edCompany, edCompany);
            }
        });

        /* -- */

        edVat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (event != null &&
                        (actionId == EditorInfo.IME_ACTION_DONE
                                || (event.getAction() == KeyEvent.ACTION_DOWN &&
                                    (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        edVat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edVat.hasFocus())
                    edVat.getParent().requestChildFocus(edVat, edVat);
            }
        });

        edVat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    edVat.getParent().requestChildFocus(edVat, edVat);
            }
        });

        /* -- */

        edPlate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (event != null &&
                        (actionId == EditorInfo.IME_ACTION_DONE
                                || (event.getAction() == KeyEvent.ACTION_DOWN &&
                                    (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        edPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edPlate.hasFocus())
                    edPlate.getParent().requestChildFocus(edPlate, edPlate);
            }
        });

        edPlate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    edPlate.getParent().requestChildFocus(edPlate, edPlate);
            }
        });

        /* -- */

        edCompany.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke in any of the three fields re-runs the confirm gate, so the
                // button tracks the form live.
                checkEditTexts();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edVat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEditTexts();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        edPlate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEditTexts();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Enables confirm only when all three fields are non-empty, at least one photo exists and
     * mandatory questions pass. Example: company and VAT filled with the plate empty keeps it
     * disabled; filling the plate with one photo and the conditions checked enables it.
     */
    private void checkEditTexts() {

        /* Control disabling confirm button if some text is empty */

        if (anyEditTextEmpty() || (photos == null || photos.size() == 0) ||
                !mQuestionsView.checkMandatoryQuestions(false)) {

            aq.id(R.id.btn_confirm).enabled(false);
        } else {

            aq.id(R.id.btn_confirm).enabled(true);
        }
    }

    /**
     * An empty string counts as empty, but whitespace-only text does not.
     */
    private boolean anyEditTextEmpty() {
        return (TextUtils.isEmpty(edCompany.getText().toString()) ||
                TextUtils.isEmpty(edVat.getText().toString()) ||
                TextUtils.isEmpty(edPlate.getText().toString()));
    }

    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Any view of this window supplies the same window token; the plate field is just a
        // convenient one.
        imm.hideSoftInputFromWindow(aq.id(R.id.editText_plate).getView().getWindowToken(),
                                    0);

    }

    private void showKeyboard() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        imm.toggleSoftInput(0,0);
    }

    // ---------------------------------------------------------------------------------------------
    // Bundle

    private void initWithBundle(Bundle bundle) {

    }

}

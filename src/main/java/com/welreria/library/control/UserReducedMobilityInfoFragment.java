/*
 * Collects a first name, surname, card number, licence plate and one or more camera photos for a
 * reduced-mobility service, then passes them to saveDataToServer for the service the city offers
 * of that type. onCreateView inflates the layout and wires every button to one click listener.
 * onActivityCreated binds the four text fields, adds the camera surface to the layout and asks
 * once for camera permission. onResume releases the camera, re-checks the form and rebuilds the
 * photo grid. The photos list is shared by the grid adapter, the validation in checkEditTexts and
 * saveData, while showingCamera decides whether back closes the camera or leaves the screen.
 */
package com.welreria.library.control;

import android.Manifest;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.AddLicensePlateServiceRequest;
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

import java.util.ArrayList;
import java.util.Date;

public class UserReducedMobilityInfoFragment extends BaseServiceInfoFragment {
    private static final String TAG = "UserReducedMobilityInfoFragment";
    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult ignores results
     * that carry any other code.
     */
    private static int CAMERA_PERMISSION_REQUEST = 50;
    private CameraSurfaceManager cameraManager;
    private AQuery aq;
    private ArrayList<Bitmap> photos;
    /**
     * True while the camera overlay is up; both the back button and the hardware back key read it
     * to close the camera instead of leaving the screen.
     */
    private boolean showingCamera = false;
    private ImagesAdapter mAdapter;
    /**
     * Last frame decoded by mPicture; it is held here until the user confirms it into photos or
     * takes another shot that replaces it.
     */
    private Bitmap pictureTaken;
    private UserInfo userAccount;
    /**
     * Keeps the permission prompt to once per fragment instance, even when onActivityCreated runs
     * again.
     */
    private boolean permissionsChecked = false;

    private EditText edName;
    private EditText edSurname;
    private EditText edCardNumber;
    private EditText edPlate;

    /**
     * Soft input mode the window had before onActivityCreated switched it to adjust-resize;
     * onDestroyView puts it back.
     */
    int defaultSoftInputMode;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final int id = v.getId();
            // Every click first dismisses the keyboard, so it never stays over the camera overlay
            // or the enlarged photo.
            hideKeyboard();
            if (id == R.id.btn_back) {
                // While the camera overlay is showing, back closes only the overlay and leaves the
                // form in place.
                if (showingCamera) {
                    hideCameraPreview();
                } else {
                    UserReducedMobilityInfoFragment.this.gotoBack();
                }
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
                // Throws the pending shot away by restarting the live preview and bringing back
                // the capture and torch buttons.
                cameraManager.getCamera().startPreview();
                showCameraButtons();
            } else if (id == R.id.button_confirm_camera) {
                confirmPicture();
            }
        }
    };
    /**
     * Runs after cameraManager.takePicture finishes: it swaps the capture buttons for confirm and
     * close, then decodes the JPEG bytes into pictureTaken so confirmPicture can add it.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            showCameraConfirmButtons();
            pictureTaken = CameraSurfaceManager.getBitmap(data, camera);
        }
    };

    /**
     * Builds the fragment with an empty arguments Bundle, which onActivityCreated later hands to
     * initWithBundle.
     */
    public static UserReducedMobilityInfoFragment getFragment(final String params) {
        final UserReducedMobilityInfoFragment fragment = new UserReducedMobilityInfoFragment();
        final Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fr_reduced_mobility_info, null);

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

        // The account comes from the UserModel singleton and is read by the user-data helpers
        // further down.
        userAccount = UserModel.single().getUserInfo();

        // Touching the layout outside a field hides the keyboard and drops focus; returning true
        // consumes the touch.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();

                return true;
            }
        });

        // Reports this screen to analytics every time the view is created.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserReducedMobilityInfo.getName());

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //allow the scroll view change with the keyboard
        final Window window = getActivity().getWindow();
        defaultSoftInputMode = window.getAttributes().softInputMode;
        // Adjust-resize shrinks the window for the keyboard so the form can scroll to the focused
        // field; the previous mode was saved just above.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Must run before onResume, because checkEditTexts and checkFocus read the EditText fields
        // that this call binds.
        initializeListeners();

        photos = new ArrayList<>();

        final FragmentActivity activity = getActivity();
        cameraManager = new CameraSurfaceManager(activity);
        final RelativeLayout rl2 = (RelativeLayout) aq.id(R.id.surface_layout).getView();
        // The camera surface lives inside surface_layout and is shown or hidden with the
        // camera_elements group.
        rl2.addView(cameraManager);

        initWithBundle(getArguments());

        //ask for the camera permission only once
        if (!permissionsChecked && !UiUtils.isCameraPermissionGranted(activity)) {
            requestPermissions(new String[]{
                    Manifest.permission.CAMERA,}, CAMERA_PERMISSION_REQUEST);
            // The add-pictures entry stays hidden until onRequestPermissionsResult reports a
            // grant.
            hideCameraOptions();
            permissionsChecked = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        // The root view must be focusable and focused to receive key events, which is what lets
        // the listener below catch the hardware back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is handled on key-up only, so one press runs once; returning true stops the
                // activity from also handling it, and other keys return false.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (showingCamera) {
                            hideCameraPreview();
                        } else {
                            UserReducedMobilityInfoFragment.this.gotoBack();
                        }

                        return true;
                    }
                }

                return false;
            }
        });

        // Any camera still held is released on resume; showCameraPreview later starts a preview
        // only if cameraManager returns a camera.
        stopCameraManager();

        showUserInformation();
        // A new adapter is built on each resume, but it wraps the same photos list, so photos
        // taken earlier stay in the grid.
        initializeGridView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The null check covers a pause that comes before onActivityCreated has created the camera
        // manager.
        stopCameraManager();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getActivity().getWindow().setSoftInputMode(defaultSoftInputMode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An empty grantResults array, as when the prompt is dismissed, counts as a denial and
            // keeps the add-pictures entry hidden.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCameraOptions();
            } else {
                hideCameraOptions();
            }
        }
    }

    private void hideCameraOptions() {
        aq.id(R.id.add_pictures_layout).invisible();
    }

    private void showCameraOptions() {
        aq.id(R.id.add_pictures_layout).visible();
    }

    private void initializeGridView() {
        final FragmentActivity activity = getActivity();
        GridView gridView = aq.id(R.id.gridViewImages).getGridView();

        mAdapter = new ImagesAdapter(activity, photos);
        mAdapter.setOnClickListener(new ImagesListener() {
            @Override
            public void onRemoveClick(ImagesAdapter adapter, final int position) {
                // The bounds check ignores stale positions; after a removal the confirm button is
                // checked again, because removing the last photo must disable it.
                if (position > -1 && position < photos.size()) {
                    photos.remove(position);
                    mAdapter.notifyDataSetChanged();
                    checkEditTexts();
                }
            }
        });
        gridView.setAdapter(mAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a thumbnail opens it full size; tapping the big image then calls
                // hideCurrentPhotoBig through the click listener.
                showCurrentPhotoBig(position);
            }
        });
    }

    private void showCurrentPhotoBig(int position) {
        // Only positions inside the list act; a null entry at a valid position opens the camera
        // preview instead of an empty big image.
        if (position > -1 && position < photos.size()) {
            Bitmap bitmap = photos.get(position);
            if (bitmap != null) {
                ImageView iv = aq.id(R.id.imageview_big_image).getImageView();
                iv.setImageBitmap(bitmap);
                iv.setVisibility(View.VISIBLE);
            } else if (position < photos.size()) {
                showCameraPreview();
            }
        }
    }

    private void gotoBack() {
        FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
        fragmentsSwitcher.gotoHome();
    }

    private void hideCurrentPhotoBig() {
        aq.id(R.id.imageview_big_image).invisible();
    }

    private void takePhoto() {
        cameraManager.takePicture(mPicture);
    }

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

    /**
     * Adds the last captured frame, closes the overlay and re-checks the form, since the first
     * photo can be what enables confirm.
     */
    private void confirmPicture() {
        setCameraBitmap(pictureTaken);
        hideCameraPreview();
        checkEditTexts();
    }

    private void setCameraBitmap(Bitmap bmp) {
        // A null bitmap is ignored, so the list only ever gains decoded frames, and the grid is
        // refreshed for each one added.
        if (bmp != null) {
            photos.add(bmp);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the confirm button and the title and subtitle while the camera is open, and sets the
     * camera status bar color.
     */
    private void showCameraPreview() {
        showingCamera = true;

        aq.id(R.id.btn_confirm).gone();
        aq.id(R.id.camera_elements).visible();
        aq.id(R.id.title_layout).gone();
        aq.id(R.id.subtitle_layout).gone();
        setCameraStatusBarColorNow();

        showCameraButtons();

        Camera camera = cameraManager.getCamera();

        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * Undoes showCameraPreview: it restores the header and confirm button and the status bar
     * color, resets zoom and stops the preview.
     */
    private void hideCameraPreview() {
        showingCamera = false;

        aq.id(R.id.btn_confirm).visible();
        aq.id(R.id.camera_elements).gone();
        aq.id(R.id.title_layout).visible();
        aq.id(R.id.subtitle_layout).visible();
        setAlternativeStatusBarColorNow();

        cameraManager.resetZoom();
        cameraManager.stopPreview();
    }

    /**
     * Toggles between torch and off: any mode other than "torch" switches the torch on. The
     * preview restarts after the new parameters are set, and any failure is reported as non-fatal
     * and swallowed.
     */
    private void manageTorchlight() {
        final Camera camera = cameraManager.getCamera();
        if (camera != null) {
            try {
                final Camera.Parameters params = camera.getParameters();

                if (params != null) {
                    if (params.getFlashMode().equals("torch")) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    } else {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }

                    camera.setParameters(params);
                    camera.startPreview();
                }
            } catch (Exception ex) {
                Log.reportNonFatalException(ex);
            }
        }
    }

    private void stopCameraManager() {
        if (cameraManager != null) {
            cameraManager.releaseCameraAndPreview();
        }
    }

    /**
     * Focus requests run from the bottom field to the top, so the last one wins and the topmost
     * empty field ends up focused. With name filled and surname and plate empty, surname gets
     * focus; the keyboard is toggled only if some field is still empty.
     */
    private void checkFocus() {
        if (TextUtils.isEmpty(edPlate.getText().toString())) {
            edPlate.requestFocus();
        }
        if (TextUtils.isEmpty(edCardNumber.getText().toString())) {
            edCardNumber.requestFocus();
        }
        if (TextUtils.isEmpty(edSurname.getText().toString())) {
            edSurname.requestFocus();
        }
        if (TextUtils.isEmpty(edName.getText().toString())) {
            edName.requestFocus();
        }
        if (anyEditTextEmpty())
            showKeyboard();
    }

    /**
     * Converts settingsExpirationTime from seconds to milliseconds and returns true when the last
     * fetch is older than that window. With 3600 the window is 3,600,000 ms, so a fetch two hours
     * ago returns true; a null fetch date is treated as now and returns false for any non-negative
     * window.
     */
    private boolean needToReloadUserData() {
        final long futureDate = userAccount.getUserData().settingsExpirationTime * 1000;

        final Date todayDate = new Date();
        final long today = todayDate.getTime();

        Date lastFetchedDate = userAccount.userDataFetchedDate;
        final long fetchedDate = lastFetchedDate != null ? lastFetchedDate.getTime() : todayDate.getTime();

        return fetchedDate < today - futureDate;
    }

    /**
     * Re-checks the confirm button state and moves focus to the first empty field; called on every
     * resume.
     */
    private void showUserInformation() {
        checkEditTexts();
        checkFocus();
    }

    /**
     * Fills the name and surname fields from the cached user data of the account.
     */
    private void showUserInformationIntoUI() {
        userAccount.getUserData();

        String name = userAccount.getUserData().firstname;
        String surname = userAccount.getUserData().surname;

        aq.id(R.id.editText_name).text(name);
        aq.id(R.id.editText_surname).text(surname);
    }

    private void saveData() {

        // getPhotoList from the base class builds the request photo list; saving goes ahead only
        // if all four fields hold non-blank text and that list is not empty.
        final AddLicensePlateServiceRequest.PhotoList photoList = getPhotoList(photos);

        if (!anyEditTextEmpty() && photoList.photo.size() > 0) {
            // The values are read as typed, without the trimming that anyEditTextEmpty uses for
            // its check.
            final String name = aq.id(R.id.editText_name).getText().toString();
            final String surname = aq.id(R.id.editText_surname).getText().toString();
            final String cardnumber = aq.id(R.id.editText_cardnumber).getText().toString();
            final String plate = aq.id(R.id.editText_plate).getText().toString();

            final Enums.eTypeOfServiceType serviceType = Enums.eTypeOfServiceType.ReducedMobility;

            UserInfo.Service service = getCityService(serviceType);

            // If the city offers no reduced-mobility service, nothing is sent and the screen stays
            // as it is.
            if (service != null) {

                // The result message depends on how the service is started: the auth message by
                // default, the pre-auth message for PreAuthorized and the pending message for
                // AuthorizationRequired.
                int messageResource = R.string.reduced_mobility_auth_message;
                if (service.getInitializationType() == Enums.eServiceInitializationType.PreAuthorized.getValue()) {
                    messageResource = R.string.reduced_mobility_preauth_message;
                } else if (service.getInitializationType() == Enums.eServiceInitializationType.AuthorizationRequired.getValue()) {
                    messageResource = R.string.reduced_mobility_pending_message;
                }

                saveDataToServer(
                        serviceType,
                        plate,
                        R.string.reduced_mobility_correct_request,
                        R.string.reduced_mobility_success_message,
                        messageResource, R.drawable.ic_reduced_mobility_main,
                        R.string.GPS_disabled_bttn,
                        photos,
                        name,
                        surname,
                        cardnumber,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
            }
        }
    }

    private void initializeListeners() {
        edName = aq.id(R.id.editText_name).getEditText();
        edSurname = aq.id(R.id.editText_surname).getEditText();
        edCardNumber = aq.id(R.id.editText_cardnumber).getEditText();
        edPlate = aq.id(R.id.editText_plate).getEditText();

        // One span object is shared by all four hints, each a SpannableString covering its whole
        // hint text.
        CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);

        SpannableString SS_NAME = new SpannableString(getResources().getString(R.string.urs_user_first_name));
        SS_NAME.setSpan(customTypefaceSpan, 0, SS_NAME.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        edName.setHint(SS_NAME);

        SpannableString SS_SURNAME = new SpannableString(getResources().getString(R.string.urs_user_last_name));
        SS_SURNAME.setSpan(customTypefaceSpan, 0, SS_SURNAME.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        edSurname.setHint(SS_SURNAME);

        SpannableString SS_CARD_NUMBER = new SpannableString(getResources().getString(R.string.reduced_mobility_cardnumber));
        SS_CARD_NUMBER.setSpan(customTypefaceSpan, 0, SS_CARD_NUMBER.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        edCardNumber.setHint(SS_CARD_NUMBER);

        SpannableString SS_PLATE = new SpannableString(getResources().getString(R.string.plate));
        SS_PLATE.setSpan(customTypefaceSpan, 0, SS_PLATE.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        edPlate.setHint(SS_PLATE);

        edName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, or enter or D-pad center on key-down, only hides the keyboard; an action
                // that arrives with a null event returns false and keeps the default behaviour.
                // The same rule is repeated for the other three fields.
                if (event != null && ((actionId == EditorInfo.IME_ACTION_DONE) || (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        edName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Telling the parent this field is its focused child lets a scrolling parent bring
                // it into view; this runs on click while focused and again on focus gain, and the
                // same pair is repeated for each field.
                if (edName.hasFocus())
                    edName.getParent().requestChildFocus(edName, edName);
            }
        });
        edName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    edName.getParent().requestChildFocus(edName, edName);
            }
        });

        edSurname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && ((actionId == EditorInfo.IME_ACTION_DONE) || (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        edSurname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edSurname.hasFocus())
                    edSurname.getParent().requestChildFocus(edSurname, edSurname);
            }
        });
        edSurname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    edSurname.getParent().requestChildFocus(edSurname, edSurname);
            }
        });

        edCardNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && ((actionId == EditorInfo.IME_ACTION_DONE) || (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        edCardNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edCardNumber.hasFocus())
                    edCardNumber.getParent().requestChildFocus(edCardNumber, edCardNumber);
            }
        });
        edCardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    edCardNumber.getParent().requestChildFocus(edCardNumber, edCardNumber);
            }
        });

        edPlate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && ((actionId == EditorInfo.IME_ACTION_DONE) || (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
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

        edName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke in any of the four fields re-evaluates whether confirm may be
                // enabled.
                checkEditTexts();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        edSurname.addTextChangedListener(new TextWatcher() {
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
        edCardNumber.addTextChangedListener(new TextWatcher() {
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

    private void checkEditTexts() {
        // Confirm is enabled only when all four fields hold non-whitespace text and at least one
        // photo exists; a null photos list counts as no photos.
        if (anyEditTextEmpty() || photos == null || photos.size() == 0) {
            aq.id(R.id.btn_confirm).enabled(false);
        } else {
            aq.id(R.id.btn_confirm).enabled(true);
        }
    }

    private boolean anyEditTextEmpty() {
        // Each field is trimmed first, so a field holding only spaces counts as empty.
        return TextUtils.isEmpty(edName.getText().toString().trim())
                || TextUtils.isEmpty(edSurname.getText().toString().trim())
                || TextUtils.isEmpty(edCardNumber.getText().toString().trim())
                || TextUtils.isEmpty(edPlate.getText().toString().trim());
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The plate field's window token is used here, and any view in this window would serve.
        imm.hideSoftInputFromWindow(aq.id(R.id.editText_plate).getView().getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's visibility rather than forcing it open, so it opens
        // the keyboard only while it is hidden.
        imm.toggleSoftInput(0, 0);
    }


    private void initWithBundle(Bundle bundle) {

    }
}

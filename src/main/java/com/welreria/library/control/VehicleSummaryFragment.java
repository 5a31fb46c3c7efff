/*
 * Shows a review screen for a vehicle's plate data before it is saved, one row per enabled
 * attribute, and opens a per-field edit screen when a row is tapped. Vehicle data arrives as a
 * JSON argument or falls back to the shared VehicleParamsContainer instance. fillFieldsList turns
 * that container into FieldData rows, FieldsRecyclerAdapter renders them with one of three view
 * holders chosen by field type, and four delegate interfaces route taps back into the fragment,
 * which writes auto-pay and favourite changes into the container. Confirm checks the mandatory
 * fields, then calls the add or modify plate API; on success it stores the response in the
 * container, publishes the plate as a fragment result and navigates back. onCreateView must load
 * the arguments before onActivityCreated reads the container.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.AddLicensePlateResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.ModifyLicensePlateResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.Enums;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.model.VehicleParamsContainer;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.ImageUtils;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * goToBack, showSideMenu, hideKeyboard, gotoFragment and showError are not defined here; they are
 * called as inherited members.
 */
public class VehicleSummaryFragment extends BaseFragment {

    /**
     * Argument key whose value is a JSON-serialized VehicleParamsContainer, parsed with Gson in
     * loadArguments.
     */
    public static final String PARAM_VEHICLE_CONTAINER = "vehicle_container";
    /**
     * Bundle key under which returnToPlates puts the saved plate string.
     */
    public static final String PARAM_NEW_PLATE = "newPlate";
    /**
     * Request key of the fragment result sent through the parent fragment manager; listeners
     * registered for this key receive the PARAM_NEW_PLATE bundle.
     */
    public static final String FRAGMENT_RESULT_NEW_PLATE = "resultNewPlate";

    public static final String TAG = "VehicleSummaryFragment";

    /**
     * One listener serves the three header buttons and dispatches on the clicked view's id;
     * confirm runs validation and then the network save.
     */
    private View.OnClickListener onClickListener = (View v) -> {
        int id = v.getId();
        if (id == R.id.btn_back) {
            goToBack();
        } else if (id == R.id.btn_confirm) {
            saveData();
        } else if (id == R.id.btn_menu) {
            showSideMenu();
        }
    };

    private RecyclerView fieldsRecyclerView;
    /**
     * The adapter holds the same list object as fields, so FieldData changes made inside the
     * adapter are seen here without copying.
     */
    private FieldsRecyclerAdapter fieldsRecyclerViewAdapter;
    private AQuery aq;
    /**
     * Set once in loadArguments and read or mutated by every edit, validation and save step of
     * this fragment.
     */
    private VehicleParamsContainer vehicleParamsContainer;
    private ArrayList<FieldData> fields;

    public static VehicleSummaryFragment newInstance() {
        return new VehicleSummaryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null parent means the root view's XML layout_ attributes are not resolved against the
        // container during inflation.
        View rootView = inflater.inflate(R.layout.fr_vehicle_summary, null);

        FontManager.overrideFonts(rootView);

        aq = new AQuery(rootView);

        // Must run before onActivityCreated, which dereferences vehicleParamsContainer without a
        // null check.
        loadArguments();

        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only NEW and EDITION change the confirm label; any other creation mode keeps the text
        // set in the layout.
        switch (vehicleParamsContainer.getVehicleCreationMode()) {
            case NEW: {
                aq.id(R.id.btn_confirm_text).text(R.string.save_new_plate_btn_label);
                break;
            }
            case EDITION: {
                aq.id(R.id.btn_confirm_text).text(R.string.save_plate_btn_label);
                break;
            }
        }

        // Built here instead of in onCreateView because the adapter needs the activity as its
        // Context.
        fillFieldsList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // new Handler() uses the current thread's looper, so the keyboard is hidden on the UI
        // thread 200 ms after resume rather than during it.
        new Handler().postDelayed(() ->
                hideKeyboard(getView()), 200);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A non-empty JSON string under PARAM_VEHICLE_CONTAINER gives this fragment its own
     * deserialized container. Missing arguments, an empty string, or a null result from Gson (for
     * example the JSON literal null) fall back to the shared getInstance container.
     */
    private void loadArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String vehicleData = arguments.getString(PARAM_VEHICLE_CONTAINER, "");

            if (!TextUtils.isEmpty(vehicleData)) {
                Gson gson = new Gson();
                vehicleParamsContainer = gson.fromJson(vehicleData, VehicleParamsContainer.class);
            }
        }

        if (vehicleParamsContainer == null) {
            vehicleParamsContainer = VehicleParamsContainer.getInstance();
        }
    }

    /**
     * The plate row is always added first; the other rows follow in a fixed order, each only when
     * its enable flag is on. Picture and favourite share one row, added if either flag is on, and
     * it carries both flags so the adapter can hide the disabled half. Example: with only nickname
     * and favourite enabled, the list is PLATE, NICKNAME, PICTURE_AND_FAVOURITE with field1Enabled
     * false and field2Enabled true.
     */
    private void fillFieldsList() {
        Activity activity = getActivity();

        fields = new ArrayList<>();
        fields.add(new FieldData(Enums.eVehicleFieldType.PLATE, vehicleParamsContainer.getPlate()));
        if (vehicleParamsContainer.isVehicleTypeEnabled()) {
            fields.add(new FieldData(Enums.eVehicleFieldType.VEHICLE_TYPE, vehicleParamsContainer.getVehicleTypeDescription()));
        }
        if (vehicleParamsContainer.isVehicleNicknameEnabled()) {
            fields.add(new FieldData(Enums.eVehicleFieldType.NICKNAME, vehicleParamsContainer.getNickname()));
        }
        if (vehicleParamsContainer.isVehicleBrandEnabled()) {
            fields.add(new FieldData(Enums.eVehicleFieldType.BRAND, vehicleParamsContainer.getBrandDescription()));
        }
        if (vehicleParamsContainer.isVehicleModelEnabled()) {
            fields.add(new FieldData(Enums.eVehicleFieldType.MODEL, vehicleParamsContainer.getModelDescription()));
        }
        if (vehicleParamsContainer.isVehicleColorEnabled()) {
            fields.add(new FieldData(Enums.eVehicleFieldType.COLOR, vehicleParamsContainer.getColorDescription()));
        }
        if (vehicleParamsContainer.isVehicleCountryEnabled()) {
            fields.add(new FieldData(Enums.eVehicleFieldType.STATE, vehicleParamsContainer.getCountryDescription()));
        }
        if (vehicleParamsContainer.isVehicleAutoPayEnabled()) {
            fields.add(new FieldData(Enums.eVehicleFieldType.AUTO_PAY, vehicleParamsContainer.getAutoPayEnabled()));
        }
        if (vehicleParamsContainer.isVehiclePictureEnabled() || vehicleParamsContainer.isVehicleFavouriteEnabled()) {
            // The vehicle type's integer value goes into fieldIntegerValue so the adapter can show
            // that type's default image when the picture data does not decode.
            fields.add(new FieldData(Enums.eVehicleFieldType.PICTURE_AND_FAVOURITE,
                    vehicleParamsContainer.getPictureData(), vehicleParamsContainer.getIsFavourite(), vehicleParamsContainer.getVehicleTypeAsEnum().getValue(),
                    vehicleParamsContainer.isVehiclePictureEnabled(), vehicleParamsContainer.isVehicleFavouriteEnabled()));
        }

        fieldsRecyclerView = (RecyclerView) aq.id(R.id.vehicle_data).getView();
        // One span in vertical orientation makes the staggered grid lay rows out as a single
        // column.
        fieldsRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));

        // Each lambda binds one delegate interface to one handler: row tap, auto-pay toggle,
        // picture tap and favourite toggle.
        fieldsRecyclerViewAdapter = new FieldsRecyclerAdapter(
                activity, fields,
                (FieldData data) -> gotoEditField(data),
                (FieldData data) -> editAutoPay(data),
                (FieldData data) -> editPicture(data),
                (FieldData data) -> editFavourite(data));
        fieldsRecyclerView.setAdapter(fieldsRecyclerViewAdapter);
    }

    /**
     * Posting to the RecyclerView's queue runs the notify after the current layout pass, since
     * RecyclerView rejects change notifications made while it is computing a layout.
     */
    private void notifyItemChanged(int position) {
        fieldsRecyclerView.post(() -> fieldsRecyclerViewAdapter.notifyItemChanged(position));
    }

    /**
     * The adapter has already written the checkbox state into data.fieldBooleanValue; this copies
     * it into the container and rebinds the row at the position recorded during binding.
     */
    private void editAutoPay(FieldData data) {
        vehicleParamsContainer.setAutoPayEnabled(data.fieldBooleanValue);
        notifyItemChanged(data.adapterPosition);
    }

    /**
     * Picture taps take the same route as row taps, reaching the PICTURE_AND_FAVOURITE case of
     * gotoEditField.
     */
    private void editPicture(FieldData data) {
        gotoEditField(data);
    }

    /**
     * Receives the already toggled favourite value from the adapter, saves it into the container
     * and rebinds the row so the icon matches.
     */
    private void editFavourite(FieldData data) {
        vehicleParamsContainer.setFavourite(data.fieldBooleanValue);
        notifyItemChanged(data.adapterPosition);
    }

    /**
     * AUTO_PAY has no case, so a FieldData of that type passed here does nothing.
     */
    private void gotoEditField(FieldData data) {
        switch (data.fieldType) {
            case PLATE: {
                gotoEditPlate();
                break;
            }
            case VEHICLE_TYPE: {
                gotoEditVehicleType();
                break;
            }
            case NICKNAME: {
                gotoEditNickName();
                break;
            }
            case BRAND: {
                gotoEditBrand();
                break;
            }
            case MODEL: {
                gotoEditModel();
                break;
            }
            case COLOR: {
                gotoEditColor();
                break;
            }
            case STATE: {
                gotoEditState();
                break;
            }
            case PICTURE_AND_FAVOURITE: {
                gotoEditPicture();
                break;
            }
        }
    }

    /**
     * When the plate is not editable, a vertical toast with the delete_service_plate text is shown
     * and the user stays on this screen.
     */
    private void gotoEditPlate() {
        if (vehicleParamsContainer.isVehiclePlateEditable()) {
          gotoFragment(VehiclePlateSummaryFragment.newInstance());
        }
        else {
            Toast.showToastVertical(getString(R.string.delete_service_plate), "", getActivity(), "", null, null, true);
        }
    }

    private void gotoEditVehicleType() {
        gotoFragment(VehicleTypeSummaryFragment.newInstance());
    }

    private void gotoEditNickName() {
        gotoFragment(VehicleNicknameSummaryFragment.newInstance());
    }

    private void gotoEditBrand() {
        gotoFragment(VehicleBrandSummaryFragment.newInstance());
    }

    private void gotoEditModel() {
        gotoFragment(VehicleModelSummaryFragment.newInstance());
    }

    private void gotoEditColor() {
        gotoFragment(VehicleColorSummaryFragment.newInstance());
    }

    private void gotoEditState() {
        gotoFragment(VehicleStateSummaryFragment.newInstance());
    }

    private void gotoEditPicture() {
        gotoFragment(VehiclePictureSummaryFragment.newInstance());
    }

    /**
     * Create versus modify is decided by plateIsNew, not by the creation mode used for the confirm
     * label; on failed validation no request is made.
     */
    private void saveData() {
        boolean success = checkData();
        if (success){
            if (vehicleParamsContainer.plateIsNew()) {
                createNewPlate();
            } else {
                modifyCurrentPlate();
            }
        }
        else {
            showError(R.string.vehicle_missing_data);
        }
    }

    /**
     * Each clause passes when its field is optional or its value is present, and all six must
     * pass. Example: brand mandatory with an empty brand id makes the first clause false, so
     * saveData shows vehicle_missing_data. Plate and vehicle type are not checked here.
     */
    private boolean checkData() {
        return (!vehicleParamsContainer.isBrandMandatory() || !TextUtils.isEmpty(vehicleParamsContainer.getBrandId())) &&
                (!vehicleParamsContainer.isModelMandatory() || !TextUtils.isEmpty(vehicleParamsContainer.getModelId())) &&
                (!vehicleParamsContainer.isColorMandatory() || !TextUtils.isEmpty(vehicleParamsContainer.getColorId())) &&
                (!vehicleParamsContainer.isStateMandatory() || !TextUtils.isEmpty(vehicleParamsContainer.getCountryId())) &&
                (!vehicleParamsContainer.isNicknameMandatory() || !TextUtils.isEmpty(vehicleParamsContainer.getNickname())) &&
                (!vehicleParamsContainer.isPictureMandatory() || vehicleParamsContainer.hasPicture());
    }

    /**
     * Sends every container value plus the user's city id while a progress dialog is shown. Both
     * callbacks do nothing unless the fragment is still added, so UI calls and getActivity are not
     * made on a detached fragment.
     */
    private void createNewPlate() {
        final String cityId = UserModel.single().getUserInfo().getCityId();

        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.tkeys_query), getActivity());
        IntegraApiClient apiClient = new IntegraApiClient(getActivity());
        apiClient.addLicensePlate(vehicleParamsContainer.getPlate(), vehicleParamsContainer.getIsVanityPlate(),
                vehicleParamsContainer.getVehicleType(), vehicleParamsContainer.getNickname(), vehicleParamsContainer.getBrandId(),
                vehicleParamsContainer.getModelId(), vehicleParamsContainer.getColorId(), vehicleParamsContainer.getCountryId(),
                vehicleParamsContainer.getAutoPayEnabled(), vehicleParamsContainer.getIsFavourite(), vehicleParamsContainer.getPictureData(),
                cityId, new IntegraBaseApiClient.ApiCallback<AddLicensePlateResponse>() {
                        @Override
                        public void callback(AddLicensePlateResponse response) {
                            if (isAdded()) {
                                pd.dismiss();
                                // A result of 1 means success; any other code is turned into a
                                // message resource by UiUtils.getErrorMessageId.
                                if (response.result == 1) {
                                    // A new plate has no previous license id, so null goes in that
                                    // argument, next to the server's license id, image hash and
                                    // plate warning.
                                    vehicleParamsContainer.saveData(response.licenseId, null, response.imageHash, response.plateWarning, getActivity());
                                    returnToPlates(vehicleParamsContainer.getPlate());
                                } else {
                                    showError(UiUtils.getErrorMessageId(response.result));
                                }
                            }
                        }

                        @Override
                        public void error() {
                            if (isAdded()) {
                                pd.dismiss();
                                // A failed request has no result code, so the fixed code -9 is
                                // passed to the same message lookup used for server results.
                                showError(UiUtils.getErrorMessageId(-9));
                            }
                        }
                    }
        );
    }

    /**
     * Stores the plate's image hash and URL through the plate image DAO; any exception from the
     * helper or DAO is caught and ignored, so nothing reaches the caller.
     */
    private void savePhoto(String plate, String hash, String imgUrl) {
        try {
            OpenDatabaseHelper dbHelper = OpenDatabaseHelper.getHelper(getActivity());
            dbHelper.getDAOPlateImage().setPlateImage(plate, hash, imgUrl);
        }
        catch (Exception e) {}
    }

    /**
     * Same flow as createNewPlate, but the existing license plate id is sent first so the server
     * updates that record instead of adding one.
     */
    private void modifyCurrentPlate() {
        final String cityId = UserModel.single().getUserInfo().getCityId();

        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.tkeys_query), getActivity());
        IntegraApiClient apiClient = new IntegraApiClient(getActivity());
        apiClient.modifyLicensePlate(vehicleParamsContainer.getLicensePlateId(), vehicleParamsContainer.getPlate(), 
                vehicleParamsContainer.getIsVanityPlate(), vehicleParamsContainer.getVehicleType(),
                vehicleParamsContainer.getNickname(), vehicleParamsContainer.getBrandId(),
                vehicleParamsContainer.getModelId(), vehicleParamsContainer.getColorId(), vehicleParamsContainer.getCountryId(),
                vehicleParamsContainer.getAutoPayEnabled(), vehicleParamsContainer.getIsFavourite(), vehicleParamsContainer.getPictureData(),
                cityId, new IntegraBaseApiClient.ApiCallback<ModifyLicensePlateResponse>() {
                    @Override
                    public void callback(ModifyLicensePlateResponse response) {
                        if (isAdded()) {
                            pd.dismiss();
                            if (response.result == 1) {
                                // Passes both the license id returned by the server and the id the
                                // request was made with.
                                vehicleParamsContainer.saveData(response.licenseId, vehicleParamsContainer.getLicensePlateId(),
                                                response.imageHash, response.plateWarning, getActivity());
                                returnToPlates(vehicleParamsContainer.getPlate());
                            } else {
                                showError(UiUtils.getErrorMessageId(response.result));
                            }
                        }
                    }

                    @Override
                    public void error() {
                        if (isAdded()) {
                            pd.dismiss();
                            showError(UiUtils.getErrorMessageId(-9));
                        }
                    }
                }
        );
    }

    /**
     * The result is published before navigating, so a listener on the parent fragment manager gets
     * the plate when its screen returns. The activity is cast to FragmentsSwitcher, so it must
     * implement that type. "parkingContainer" is tried first and "vehiclesManagement" only if that
     * fails; if neither marker is found, a single back step is taken.
     */
    private void returnToPlates(String newPlate) {
        FragmentActivity activity = getActivity();
        if (isAdded() && activity != null) {
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_NEW_PLATE, newPlate);
            getParentFragmentManager().setFragmentResult(FRAGMENT_RESULT_NEW_PLATE, bundle);

            FragmentsSwitcher fragSwitcher = (FragmentsSwitcher) activity;
            boolean backToPlates = fragSwitcher.backToMarker("parkingContainer") || fragSwitcher.backToMarker("vehiclesManagement");

            if (!backToPlates) {
                fragSwitcher.back();
            }
        }
    }

    /**
     * Holds one row's state, and the constructor used decides which fields mean something: the
     * String constructor for text rows, the Boolean one for auto-pay, and the six-argument one for
     * the picture row. In the picture row, fieldValue holds base64 picture data, fieldBooleanValue
     * the favourite flag, field1Enabled the picture part and field2Enabled the favourite part.
     */
    public static class FieldData {
        /**
         * Written by onBindViewHolder so the fragment's delegates know which row to refresh.
         */
        public int adapterPosition;
        public Enums.eVehicleFieldType fieldType;
        public String fieldValue;
        /**
         * Boxed and possibly null; the adapter treats null as false when drawing and as false
         * before toggling.
         */
        public Boolean fieldBooleanValue;
        public int fieldIntegerValue;
        public boolean field1Enabled;
        public boolean field2Enabled;

        public FieldData(Enums.eVehicleFieldType fieldType, String value) {
            this.fieldType = fieldType;
            this.fieldValue = value;
        }

        public FieldData(Enums.eVehicleFieldType fieldType, Boolean value) {
            this.fieldType = fieldType;
            this.fieldBooleanValue = value;
        }

        public FieldData(Enums.eVehicleFieldType fieldType, String fieldValue, Boolean fieldBooleanValue, int fieldIntegerValue,
                         boolean field1Enabled, boolean field2Enabled)
        {
            this.fieldType = fieldType;
            this.fieldValue = fieldValue;
            this.fieldBooleanValue = fieldBooleanValue;
            this.fieldIntegerValue = fieldIntegerValue;
            this.field1Enabled = field1Enabled;
            this.field2Enabled = field2Enabled;
        }
    }

    //Recycler view adapter for the vehicle data fields
    public static class FieldsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Holder for plain label and value rows, used for every field type except auto-pay and
         * picture.
         */
        public class NormalViewHolder extends RecyclerView.ViewHolder {
            private final TextView textViewFieldDescription;
            private final TextView textViewFieldValue;
            private final View container;

            public NormalViewHolder(View view) {
                super(view);
                container = view;
                textViewFieldDescription = (TextView) view.findViewById(R.id.tv_field_desc);
                textViewFieldValue = (TextView) view.findViewById(R.id.tv_field_value);

                // Set after FontManager.overrideFonts has run in onCreateViewHolder, so these two
                // text views end up with POPPINS_REGULAR whatever that override chose.
                textViewFieldDescription.setTypeface(FontManager.POPPINS_REGULAR);
                textViewFieldValue.setTypeface(FontManager.POPPINS_REGULAR);
            }
        }

        /**
         * Holder for the auto-pay row; both the label and the help icon open the auto-pay hint
         * toast.
         */
        public class AutoPayViewHolder extends RecyclerView.ViewHolder {
            private final CheckBox checkBoxAutoPay;
            private final ImageView imageViewAutoPayHelp;
            private final TextView textViewAutoPay;
            private final View container;

            public AutoPayViewHolder(View view) {
                super(view);
                container = view;
                checkBoxAutoPay = (CheckBox) view.findViewById(R.id.checkbox_auto_pay);
                imageViewAutoPayHelp = (ImageView) view.findViewById(R.id.img_field_desc);
                textViewAutoPay = (TextView) view.findViewById(R.id.tv_field_desc);
            }
        }

        /**
         * Holder for the combined picture and favourite row; either part can be made invisible on
         * its own.
         */
        public class PictureViewHolder extends RecyclerView.ViewHolder {
            private final ImageView pictureView;
            private final View pictureViewContainer;
            private final ImageView favouriteView;
            private final View container;

            public PictureViewHolder(View view) {
                super(view);
                container = view;
                pictureView = (ImageView) view.findViewById(R.id.iv_vehicle_image);
                pictureViewContainer = view.findViewById(R.id.relativelayout_add_photo);
                favouriteView = (ImageView) view.findViewById(R.id.imageview_favourite);
            }
        }

        private final Context context;
        private final List<FieldData> data;
        private final FieldsRecyclerAdapterClickDelegate clickDelegate;
        private final FieldsRecyclerAdapterAutoPayDelegate autoPayDelegate;
        private final FieldsRecyclerAdapterPictureDelegate pictureDelegate;
        private final FieldsRecyclerAdapterFavouriteDelegate favouriteDelegate;

        /**
         * Keeps the given list itself, so the fragment and the adapter see the same FieldData
         * objects and the same changes.
         */
        public FieldsRecyclerAdapter(Context context, List<FieldData> data, FieldsRecyclerAdapterClickDelegate delegate,
                                     FieldsRecyclerAdapterAutoPayDelegate autoPayDelegate,
                                     FieldsRecyclerAdapterPictureDelegate pictureDelegate,
                                     FieldsRecyclerAdapterFavouriteDelegate favouriteDelegate)
        {
            this.context = context;
            this.data = data;
            this.clickDelegate = delegate;
            this.autoPayDelegate = autoPayDelegate;
            this.pictureDelegate = pictureDelegate;
            this.favouriteDelegate = favouriteDelegate;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the field type's integer from getItemViewType, turned back into the enum
            // to choose both the layout and the holder class.
            Enums.eVehicleFieldType fieldType = Enums.eVehicleFieldType.fromInteger(viewType);
            int layoutRes = R.layout.user_vehicles_data_field;
            switch (fieldType) {
                case PICTURE_AND_FAVOURITE:
                    layoutRes = R.layout.user_vehicles_data_field_picture;
                    break;
                case AUTO_PAY:
                    layoutRes = R.layout.user_vehicles_data_field_autopay;
                    break;
            }
            View view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            FontManager.overrideFonts(view);
            switch (fieldType) {
                case PICTURE_AND_FAVOURITE:
                    return new PictureViewHolder(view);
                case AUTO_PAY:
                    return new AutoPayViewHolder(view);
                default:
                    return new NormalViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // The holder's adapter position is used rather than i and stored into the row's
            // FieldData for the fragment callbacks.
            int position = viewHolder.getAdapterPosition();
            final FieldData fieldData = data.get(position);
            fieldData.adapterPosition = position;

            if (viewHolder instanceof NormalViewHolder) {
                fillNormalViewHolder(fieldData, (NormalViewHolder) viewHolder, position);
            }
            else if (viewHolder instanceof AutoPayViewHolder) {
                fillAutoPayHolder(fieldData, (AutoPayViewHolder) viewHolder);
            }
            else if (viewHolder instanceof PictureViewHolder) {
                fillPictureHolder(fieldData, (PictureViewHolder) viewHolder);
            }
        }

        @Override
        public int getItemCount() {return data.size();}

        /**
         * Each field type gets its own view type, so holders are only recycled between rows of the
         * same type; onCreateViewHolder relies on fromInteger reversing getValue.
         */
        @Override
        public int getItemViewType(int position) {
            return data.get(position).fieldType.getValue();
        }

        /**
         * The add, remove and replace helpers change the shared list in place and send the
         * matching notification so the view stays in step with the data.
         */
        public void removeItem(int position) {
            data.remove(position);
            notifyItemRemoved(position);
        }

        public void restoreItem(FieldData field, int position) {
            data.add(position, field);
            notifyItemInserted(position);
        }

        public void updateItem(FieldData field, int position) {
            data.set(position, field);
            notifyItemChanged(position);
        }

        public List<FieldData> getData() {return data;}

        private void fillNormalViewHolder(final FieldData field, NormalViewHolder holder, final int position) {
            holder.textViewFieldDescription.setText(getFieldDescription(field.fieldType));
            holder.textViewFieldValue.setText(field.fieldValue);

            // The listener captures the position from bind time and reads the list again on click,
            // passing whatever FieldData is then at that index.
            holder.container.setOnClickListener((View v) -> {
                FieldData fieldData = data.get(position);
                if (clickDelegate != null) {
                    clickDelegate.onClick(fieldData);
                }
            });
        }

        private void fillAutoPayHolder(final FieldData field, AutoPayViewHolder holder) {
            // A null value shows as unchecked.
            holder.checkBoxAutoPay.setChecked(field.fieldBooleanValue != null && field.fieldBooleanValue.booleanValue());
            // The new state is written into the FieldData before the delegate runs, because the
            // fragment reads it from fieldBooleanValue.
            holder.checkBoxAutoPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    field.fieldBooleanValue = isChecked;

                    if (autoPayDelegate != null) {
                        autoPayDelegate.onClick(field);
                    }
                }
            });

            holder.textViewAutoPay.setOnClickListener((View v) -> showAutoPayHelp());
            holder.imageViewAutoPayHelp.setOnClickListener((View v) -> showAutoPayHelp());
        }

        private void showAutoPayHelp() {
            // context must be an Activity for this cast; the fragment passes getActivity().
            Toast.showToast((Activity) context, R.string.add_vehicle_auto_pay_hint);
        }

        /**
         * field1Enabled controls the picture part and field2Enabled the favourite part; a disabled
         * part is set INVISIBLE, so it keeps its space in the layout.
         */
        private void fillPictureHolder(final FieldData field, PictureViewHolder holder) {
            if (field.field1Enabled) {
                try {
                    // If the base64 data decodes to nothing, the default image for the vehicle
                    // type stored in fieldIntegerValue is shown; an exception while decoding is
                    // caught, leaving the view's current image.
                    Bitmap bitmap = ImageUtils.getImageFromBase64Format(field.fieldValue);
                    if (bitmap != null) {
                        holder.pictureView.setImageBitmap(bitmap);
                    } else {
                        int imageResource = VehicleTypeFragment.getVehicleDefaultImage(Enums.eVehicleType.fromInteger(field.fieldIntegerValue));
                        holder.pictureView.setImageResource(imageResource);
                    }
                }
                catch (Exception e) {}

                holder.pictureViewContainer.setOnClickListener((View v) -> {
                    if (pictureDelegate != null) {
                        pictureDelegate.onClick(field);
                    }
                });
            }
            else {
                holder.pictureViewContainer.setVisibility(View.INVISIBLE);
            }

            if (field.field2Enabled) {
                // The filled icon is shown only for a non-null true value; null and false both
                // show the outline icon.
                int resourceImageFavourite = (field.fieldBooleanValue != null && field.fieldBooleanValue.booleanValue()) ?
                        R.drawable.ic_favourite_on : R.drawable.ic_favourite_off_black;
                holder.favouriteView.setImageResource(resourceImageFavourite);

                // Toggles the stored value, with null becoming true, then lets the fragment save
                // it into the container and rebind this row.
                holder.favouriteView.setOnClickListener((View v) -> {
                    if (field.fieldBooleanValue != null) {
                        field.fieldBooleanValue = !field.fieldBooleanValue.booleanValue();
                    } else {
                        field.fieldBooleanValue = true;
                    }

                    if (favouriteDelegate != null) {
                        favouriteDelegate.onClick(field);
                    }
                });
            }
            else {
                holder.favouriteView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Maps each text field type to its label; types with no case here get an empty string.
         */
        private String getFieldDescription(Enums.eVehicleFieldType fieldType) {
            String description = "";
            switch (fieldType) {
                case PLATE: {
                    description = context.getString(R.string.vehicle_field_plate);
                    break;
                }
                case VEHICLE_TYPE: {
                    description = context.getString(R.string.vehicle_field_type);
                    break;
                }
                case NICKNAME: {
                    description = context.getString(R.string.vehicle_field_nickname);
                    break;
                }
                case BRAND: {
                    description = context.getString(R.string.vehicle_field_brand);
                    break;
                }
                case MODEL: {
                    description = context.getString(R.string.vehicle_field_model);
                    break;
                }
                case COLOR: {
                    description = context.getString(R.string.vehicle_field_color);
                    break;
                }
                case STATE: {
                    description = context.getString(R.string.vehicle_field_state);
                    break;
                }
            }
            return description;
        }
    }

    /**
     * Four single-method interfaces with the same signature, so each lambda in fillFieldsList is
     * tied to one kind of event and cannot be swapped with another.
     */
    public interface FieldsRecyclerAdapterClickDelegate {
        void onClick(FieldData field);
    }

    public interface FieldsRecyclerAdapterAutoPayDelegate {
        void onClick(FieldData field);
    }

    public interface FieldsRecyclerAdapterPictureDelegate {
        void onClick(FieldData field);
    }

    public interface FieldsRecyclerAdapterFavouriteDelegate {
        void onClick(FieldData field);
    }
}

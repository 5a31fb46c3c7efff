/*
 * Shows the vehicle types available for the user's country and language and records the one the
 * user taps. onCreateView inflates the layout, wires the header buttons and resolves the shared
 * VehicleParamsContainer, taking it first from a JSON argument and otherwise from its singleton.
 * onActivityCreated then reads the matching rows from the local database and wraps each one in a
 * VehicleType, marked selected when its type id matches the container's current type, and gives
 * the list to the adapter. A row tap goes from the adapter's click delegate into
 * selectVehicleType, which writes the choice into the container and then lets
 * onVehicleTypeSelected move on. Static helpers map a vehicle type enum to icon and placeholder
 * drawables.
 */
package com.welreria.library.control;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.LangUtils;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.SyncVehicleType;
import com.welreria.library.model.VehicleParamsContainer;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses change where a selection leads by overriding onVehicleTypeSelected and getTAG.
 * Navigation reads the tag through getTAG, not through the static field, so an override decides
 * which next fragment the container returns.
 */
public class VehicleTypeFragment extends BaseFragment {

    private AQuery aq;
    public static final String TAG = "VehicleTypeFragment";

    /**
     * Protected so subclasses use the same container. loadArguments sets it only while it is null,
     * so once set it is kept for the life of the fragment.
     */
    protected VehicleParamsContainer vehicleParamsContainer;

    public static VehicleTypeFragment newInstance() {
        VehicleTypeFragment f = new VehicleTypeFragment();
        return f;
    }

    /**
     * Rebuilt as a new list on each fillFieldsList call. The adapter holds this same instance, so
     * the adapter's edit methods change it directly.
     */
    private ArrayList<VehicleType> vehicleTypes;
    private VehicleTypesRecyclerAdapter vehicleTypeRecyclerViewAdapter;
    private RecyclerView vehicleTypeRecyclerView;

    /**
     * Asks the container for the fragment that follows the screen named by getTAG and navigates to
     * it.
     */
    public void onVehicleTypeSelected() {
        gotoFragment(vehicleParamsContainer.getNextFragment(getTAG()));
    }

    public String getTAG() {
        return TAG;
    }

    /**
     * Prefers a container serialized as JSON under the vehicle_container argument. It falls back
     * to the shared singleton when there are no arguments or the string is missing or empty. Both
     * paths run only while the field is null, so calling this again keeps the first container.
     */
    public void loadArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String vehicleJson = bundle.getString("vehicle_container", "");
            if (!TextUtils.isEmpty(vehicleJson)) {
                if (vehicleParamsContainer == null) {
                    vehicleParamsContainer = new Gson().fromJson(vehicleJson, VehicleParamsContainer.class);
                }
            }
        }
        if (vehicleParamsContainer == null)
            vehicleParamsContainer = VehicleParamsContainer.getInstance();
    }

    /**
     * Maps a vehicle type to a drawable id, using the _big variant when isSelected is true. For
     * example, MOTORBIKE gives ic_vehicle_type_motorbike_big when selected and
     * ic_vehicle_type_motorbike when not. Any type without its own case falls to the SUV icon, so
     * every branch, the default included, assigns a drawable. A null vehicleType throws
     * NullPointerException at the switch.
     */
    public static int getVehicleTypeIcon(Enums.eVehicleType vehicleType, boolean isSelected) {
        int iconResourceId = 0;
        if (isSelected) {
            switch (vehicleType) {

                case MOTORBIKE:
                    iconResourceId = R.drawable.ic_vehicle_type_motorbike_big;
                    break;
                case SUV:
                    iconResourceId = R.drawable.ic_vehicle_type_suv_big;
                    break;
                case HATCHBACK:
                    iconResourceId = R.drawable.ic_vehicle_type_hatchback_big;
                    break;
                case CROSSOVER:
                    iconResourceId = R.drawable.ic_vehicle_type_crossover_big;
                    break;
                case CONVERTIBLE:
                    iconResourceId = R.drawable.ic_vehicle_type_convertible_big;
                    break;
                case SEDAN:
                    iconResourceId = R.drawable.ic_vehicle_type_sedan_big;
                    break;
                case SPORT_CAR:
                    iconResourceId = R.drawable.ic_vehicle_type_sport_big;
                    break;
                case COUPE:
                    iconResourceId = R.drawable.ic_vehicle_type_coupe_big;
                    break;
                case MINI_CAN:
                    iconResourceId = R.drawable.ic_vehicle_type_minican_big;
                    break;
                case STATION_WAGON:
                    iconResourceId = R.drawable.ic_vehicle_type_wagon_big;
                    break;
                case PICKUP_TRUCK:
                    iconResourceId = R.drawable.ic_vehicle_type_pickup_big;
                    break;
                default:
                    iconResourceId = R.drawable.ic_vehicle_type_suv_big;
            }
        } else {
            switch (vehicleType) {

                case MOTORBIKE:
                    iconResourceId = R.drawable.ic_vehicle_type_motorbike;
                    break;
                case SUV:
                    iconResourceId = R.drawable.ic_vehicle_type_suv;
                    break;
                case HATCHBACK:
                    iconResourceId = R.drawable.ic_vehicle_type_hatchback;
                    break;
                case CROSSOVER:
                    iconResourceId = R.drawable.ic_vehicle_type_crossover;
                    break;
                case CONVERTIBLE:
                    iconResourceId = R.drawable.ic_vehicle_type_convertible;
                    break;
                case SEDAN:
                    iconResourceId = R.drawable.ic_vehicle_type_sedan;
                    break;
                case SPORT_CAR:
                    iconResourceId = R.drawable.ic_vehicle_type_sport;
                    break;
                case COUPE:
                    iconResourceId = R.drawable.ic_vehicle_type_coupe;
                    break;
                case MINI_CAN:
                    iconResourceId = R.drawable.ic_vehicle_type_minican;
                    break;
                case STATION_WAGON:
                    iconResourceId = R.drawable.ic_vehicle_type_wagon;
                    break;
                case PICKUP_TRUCK:
                    iconResourceId = R.drawable.ic_vehicle_type_pickup;
                    break;
                default:
                    iconResourceId = R.drawable.ic_vehicle_type_suv;
            }
        }
        return iconResourceId;
    }


    /**
     * One listener serves the three header buttons and tells them apart by view id. Back returns
     * to the previous screen and menu opens the side menu.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_back) {
                goToBack();
            } else if (id == R.id.btn_confirm) {

            } else if (id == R.id.btn_menu) {
                showSideMenu();
            }
        }
    };

    /**
     * Same mapping as getVehicleTypeIcon but to the default_vehicle_image placeholders, with no
     * selected variant. Types without their own case get the SUV image.
     */
    public static int getVehicleDefaultImage(Enums.eVehicleType vehicleType) {
        int iconResourceId = 0;
        switch (vehicleType) {

            case MOTORBIKE:
                iconResourceId = R.drawable.default_vehicle_image_motorbike;
                break;
            case SUV:
                iconResourceId = R.drawable.default_vehicle_image_suv;
                break;
            case HATCHBACK:
                iconResourceId = R.drawable.default_vehicle_image_hatchback;
                break;
            case CROSSOVER:
                iconResourceId = R.drawable.default_vehicle_image_crossover;
                break;
            case CONVERTIBLE:
                iconResourceId = R.drawable.default_vehicle_image_convertible;
                break;
            case SEDAN:
                iconResourceId = R.drawable.default_vehicle_image_sedan;
                break;
            case SPORT_CAR:
                iconResourceId = R.drawable.default_vehicle_image_sport;
                break;
            case COUPE:
                iconResourceId = R.drawable.default_vehicle_image_coupe;
                break;
            case MINI_CAN:
                iconResourceId = R.drawable.default_vehicle_image_minican;
                break;
            case STATION_WAGON:
                iconResourceId = R.drawable.default_vehicle_image_wagon;
                break;
            case PICKUP_TRUCK:
                iconResourceId = R.drawable.default_vehicle_image_pickup;
                break;
            default:
                iconResourceId = R.drawable.default_vehicle_image_suv;
        }
        return iconResourceId;
    }

    /**
     * The view is inflated with no parent, so layout params from the container are not applied. aq
     * is bound to this view and loadArguments runs here; both must be done before
     * onActivityCreated, because fillFieldsList uses aq and the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_vehicle_type, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);
        loadArguments();

        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so aq and the container are already set when the list is built.
        fillFieldsList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard for this fragment's view each time the fragment resumes.
        hideKeyboard(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds the rows for the user's saved country and the system language id. An exception from
     * the saver, the language lookup or the query is only logged. vehicleTypes then keeps whatever
     * was added before the failure, possibly nothing, and the adapter is attached anyway, so the
     * screen shows that partial or empty list.
     */
    private void fillFieldsList() {
        FragmentActivity activity = getActivity();

        vehicleTypes = new ArrayList<VehicleType>();
        try {
            String countryId = CommonDataSaver.getInstance().getUserCountry();
            int languageId = LangUtils.getSystemLanguageId();
            String selectedVehicleType = vehicleParamsContainer.getVehicleType();
            List<SyncVehicleType> syncVehicleTypes = OpenDatabaseHelper.getHelper(activity).getSyncVehicleTypeDAO().getByCountryId(countryId, languageId);
            if (syncVehicleTypes != null) {
                for (SyncVehicleType syncVehicleType : syncVehicleTypes) {
                    // A row is selected when its numeric typeId, turned into a string, equals the
                    // container's stored type. For example, typeId 3 matches only the string "3",
                    // so a stored "03" or null selects nothing.
                    vehicleTypes.add(new VehicleType(syncVehicleType, String.valueOf(syncVehicleType.typeId).equals(selectedVehicleType)));
                }
            }
        } catch (Exception e) {
            Log.e(getTAG(), e.getMessage());
        }

        // Found through aq, which onCreateView bound to this fragment's view.
        vehicleTypeRecyclerView = (RecyclerView) aq.id(R.id.vehicle_type_list).getView();
        // The adapter gets the same list instance and a delegate that routes each row tap into
        // selectVehicleType.
        vehicleTypeRecyclerViewAdapter = new VehicleTypesRecyclerAdapter(activity, vehicleTypes, type -> selectVehicleType(type));
        vehicleTypeRecyclerView.setAdapter(vehicleTypeRecyclerViewAdapter);
    }

    /**
     * Stores the tapped row's database record, not its enum, in the container and then navigates.
     */
    private void selectVehicleType(VehicleType vehicleType) {
        vehicleParamsContainer.setVehicleType(vehicleType.syncVehicleType);
        onVehicleTypeSelected();
    }

    /**
     * Binds VehicleType rows to the user_vehicles_type layout and forwards taps to an optional
     * delegate. It works on the caller's list directly, so the edit methods below change that list
     * too.
     */
    public static class VehicleTypesRecyclerAdapter extends RecyclerView.Adapter<VehicleTypesRecyclerAdapter.ViewHolder> {
        private final Context context;
        private final List<VehicleType> data;
        private final VehicleTypeRecyclerAdapterClickDelegate clickDelegate;

        public VehicleTypesRecyclerAdapter(Context context, List<VehicleType> data, VehicleTypeRecyclerAdapterClickDelegate clickDelegate) {
            this.context = context;
            this.data = data;
            this.clickDelegate = clickDelegate;
        }

        @Override
        public VehicleTypesRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            // Inflating against the parent with attachToRoot false gives the row the
            // RecyclerView's layout params and leaves attaching the row to the RecyclerView.
            View itemView = LayoutInflater.from(context).inflate(R.layout.user_vehicles_type, parent, false);
            FontManager.overrideFonts(itemView);
            return new VehicleTypesRecyclerAdapter.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // The row index comes from the holder rather than the position argument, and the click
            // handler below reuses this captured index.
            final int itemAdapterIndex = holder.getAdapterPosition();
            VehicleType dataItem = data.get(itemAdapterIndex);
            holder.textViewVehicleType.setText(dataItem.description);
            // get vehicle type image
            int vehicleTypeImage = VehicleTypeFragment.getVehicleTypeIcon(dataItem.vehicleType, true);
            // Every row uses the big icon; the checkbox below is what shows which row is selected.
            if(vehicleTypeImage != 0){
                holder.imageViewVehicleType.setImageResource(vehicleTypeImage);
                holder.imageViewVehicleType.setVisibility(View.VISIBLE);
            } else
                holder.imageViewVehicleType.setVisibility(View.INVISIBLE);

            // The checkbox shows the flag set when the list was built. The ViewHolder makes it
            // non-clickable, so taps go to the row container.
            holder.checkBoxSelected.setChecked(dataItem.selected);

            // A tap anywhere on the row sends the item at the captured index to the delegate. With
            // a null delegate, taps do nothing.
            holder.container.setOnClickListener(view -> {
                VehicleType vehicleType = data.get(itemAdapterIndex);
                if (clickDelegate != null) {
                    clickDelegate.onClick(vehicleType);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Removes the item from the shared list and notifies only that position, so other rows
         * keep their views. An out-of-range position makes the list throw.
         */
        public void removeItem(int position) {
            data.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Inserts at position and shifts later items down by one. Passing the current size appends
         * the item.
         */
        public void restoreItem(VehicleType item, int position) {
            data.add(position, item);
            notifyItemInserted(position);
        }

        /**
         * Replaces the item in place and rebinds only that row.
         */
        public void updateItem(VehicleType item, int position) {
            data.set(position, item);
            notifyItemChanged(position);
        }

        /**
         * Returns the live backing list, not a copy, so changes made through it skip the notify
         * calls above.
         */
        public List<VehicleType> getData() {
            return data;
        }

        /**
         * Looks up the row's checkbox, label and image once for each inflated row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private final View container;
            private final TextView textViewVehicleType;
            private final ImageView imageViewVehicleType;
            private final CheckBox checkBoxSelected;

            public ViewHolder(View itemView) {
                super(itemView);
                container = itemView;
                checkBoxSelected = container.findViewById(R.id.checkbox_type);
                textViewVehicleType = container.findViewById(R.id.textview_vehicle_type);
                imageViewVehicleType = container.findViewById(R.id.iv_vehicle_type);
                // overrideFonts has already run in onCreateViewHolder, so this typeface is the
                // last one set on the label and the one it keeps.
                textViewVehicleType.setTypeface(FontManager.POPPINS_REGULAR);

                // Non-clickable, so the checkbox does not toggle on its own and the tap is handled
                // by the container's listener.
                checkBoxSelected.setClickable(false);
            }
        }
    }

    /**
     * Callback the adapter uses for row taps; the fragment supplies it as a lambda.
     */
    public interface VehicleTypeRecyclerAdapterClickDelegate {
        void onClick(VehicleType vehicleType);
    }

    /**
     * Data for one row: the database record, its enum type built from typeId, a display text and a
     * selected flag fixed when the row is created.
     */
    public static class VehicleType {
        public Enums.eVehicleType vehicleType;
        public SyncVehicleType syncVehicleType;
        public String description;
        public boolean selected;

        public VehicleType(SyncVehicleType syncVehicleType, boolean selected) {
            this.syncVehicleType = syncVehicleType;
            // The enum chooses the icon, while the raw record is what is stored in the container
            // on selection.
            this.vehicleType = Enums.eVehicleType.fromInteger(syncVehicleType.typeId);
            this.selected = selected;

            // The label is the record's toString, so the text shown depends on how SyncVehicleType
            // formats itself.
            description = syncVehicleType.toString();
        }
    }
}

/*
 * Signs the demo user in, opens the vehicles list from the settings grid and adds a vehicle
 * through the wizard, then changes its nickname, checking the list and the server after each step.
 * RecyclerView rows are read by laying the list out at a fixed size so their holders exist, and
 * texts builds on row to find positions by plate or type name. The server side is read again
 * through serverLogin each time a plate is checked, and vehicleTypes polls the local database for
 * the types the wizard needs. The activity field is set at the start of the test because
 * vehicleTypes reads from its database helper.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.HomeBaseActivity;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.UserSettingsFragment;
import com.welreria.library.control.UserSettingsVehiclesFragment;
import com.welreria.library.control.VehicleNicknameFragment;
import com.welreria.library.control.VehicleNicknameSummaryFragment;
import com.welreria.library.control.VehiclePlateFragment;
import com.welreria.library.control.VehicleSummaryFragment;
import com.welreria.library.control.VehicleTypeFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Job 14: vehicles: the list of plates with their pictures, a new vehicle added through the wizard, then changed. */
public class VehiclesTest extends AppRun {

    /**
     * Set by the test before vehicleTypes is called, since that helper opens the database through
     * it.
     */
    private HomeActivity activity;

    /** The row view a RecyclerView shows at a position, after laying it out as the screen would. */
    private static View row(RecyclerView list, int position) {
        // Measuring and laying out at 1080 by 4000 makes the list bind holders for its rows;
        // findViewHolderForAdapterPosition only returns holders that are laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // One entry per adapter position in order, so an indexOf on the result is a row position.
        for (int n = 0; n < list.getAdapter().getItemCount(); n++) texts.add(((TextView) row(list, n).findViewById(id)).getText().toString());
        return texts;
    }

    private List<UserDataCommon.UserLicencePlate> serverPlates() {
        // Reads the plate list from a fresh server login, so each call sees what the server holds
        // now.
        return serverLogin("demo@example.com", "demo1234").getUserData().userLicensePlates.licensePlates;
    }

    private List<?> vehicleTypes() {
        try {
            // Vehicle types are looked up for the user's country and the system language, the same
            // keys the wizard uses.
            return com.welreria.library.db.OpenDatabaseHelper.getHelper(activity).getSyncVehicleTypeDAO().getByCountryId(
                    com.telvero.privatelib.api.saver.CommonDataSaver.getInstance().getUserCountry(), com.telvero.utilslib.LangUtils.getSystemLanguageId());
        } catch (java.sql.SQLException e) {
            // Wrapped so the query can run inside a waitFor lambda.
            throw new AssertionError(e);
        }
    }

    @Test
    public void newVehicleIsSentToTheServerListedAndChanged() {
        activity = signIn("demo@example.com", "demo1234");
        waitForScreen(activity, UserParkMapFragment.class);
        // the synchronizer the sign-in started fills the vehicle types the wizard offers
        waitFor(() -> !vehicleTypes().isEmpty());
        openMenu(activity, HomeBaseActivity.FRAGMENT_USER_SETTINGS_MENU);
        GridView grid = waitForScreen(activity, UserSettingsFragment.class).getView().findViewById(R.id.gridview);
        // The grid's second cell opens the vehicles list.
        grid.getAdapter().getView(1, null, grid).performClick();
        View vehicles = waitForScreen(activity, UserSettingsVehiclesFragment.class).getView();
        RecyclerView plates = vehicles.findViewById(R.id.plate_list);
        // The demo user starts with two plates.
        assertEquals(2, plates.getAdapter().getItemCount());
        // the van's picture, fetched by the synchronizer (getPlatePictures), is shown in its row: the server's 8x8 image
        int van = texts(plates, R.id.tv_plate_number).indexOf("5678XYZ");
        waitFor(() -> {
            // Rebinding the row on each poll lets it pick up the picture once the synchronizer has
            // fetched it; the check then expects a bitmap 8 pixels wide.
            plates.getAdapter().notifyItemChanged(van);
            android.graphics.drawable.Drawable picture = ((android.widget.ImageView) row(plates, van).findViewById(R.id.iv_vehicle_image)).getDrawable();
            return picture instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) picture).getBitmap().getWidth() == 8;
        });

        vehicles.findViewById(R.id.btn_new_plate).performClick();
        View plate = waitForScreen(activity, VehiclePlateFragment.class).getView();
        ((TextView) plate.findViewById(R.id.edittext_vehicle_plate)).setText("4444EEE");
        plate.findViewById(R.id.btn_confirm).performClick();

        // the wizard's other steps: the vehicle type (Van) is picked, the nickname typed, the rest left as they are
        for (int step = 0; step < 10 && !(shown(activity) instanceof VehicleSummaryFragment); step++) {
            // Each step waits until a screen with a view is shown, since the previous click
            // changes the screen later.
            waitFor(() -> shown(activity) != null && shown(activity).getView() != null);
            Fragment screen = shown(activity);
            View view = screen.getView();
            if (screen instanceof VehicleTypeFragment) {
                RecyclerView types = view.findViewById(R.id.vehicle_type_list);
                assertTrue("no vehicle types", types.getAdapter().getItemCount() > 0);
                // Clicks the row whose type text is Van.
                row(types, texts(types, R.id.textview_vehicle_type).indexOf("Van")).performClick();
            } else {
                if (screen instanceof VehicleNicknameFragment) {
                    ((TextView) view.findViewById(R.id.edittext_vehicle_nickname)).setText("Weekend car");
                }
                View confirm = view.findViewById(R.id.btn_confirm);
                // Confirm may stay disabled until the screen has its data, so it is polled before
                // the click.
                waitFor(confirm::isEnabled);
                confirm.performClick();
            }
            idle();
        }
        waitForScreen(activity, VehicleSummaryFragment.class).getView().findViewById(R.id.btn_confirm).performClick();

        View back = waitForScreen(activity, UserSettingsVehiclesFragment.class).getView();
        RecyclerView listed = back.findViewById(R.id.plate_list);
        // Two starting plates plus the new one give three rows.
        waitFor(() -> listed.getAdapter().getItemCount() == 3);
        assertTrue(texts(listed, R.id.tv_plate_number).contains("4444EEE"));

        // The nickname typed in the wizard must have reached the server.
        assertEquals("Weekend car", serverPlate("4444EEE").nickname);

        // changed: the plate's row opens its summary (the type kept as saved), where the nickname is edited and saved
        row(listed, texts(listed, R.id.tv_plate_number).indexOf("4444EEE")).performClick();
        RecyclerView fields = waitForScreen(activity, VehicleSummaryFragment.class).getView().findViewById(R.id.vehicle_data);
        // In the summary, the second row holds the type and the third the nickname; the type must
        // still read Van.
        assertEquals("Van", ((TextView) row(fields, 1).findViewById(R.id.tv_field_value)).getText().toString());
        row(fields, 2).performClick();
        View nickname = waitForScreen(activity, VehicleNicknameSummaryFragment.class).getView();
        ((TextView) nickname.findViewById(R.id.edittext_vehicle_nickname)).setText("Holiday car");
        nickname.findViewById(R.id.btn_confirm).performClick();
        waitForScreen(activity, VehicleSummaryFragment.class).getView().findViewById(R.id.btn_confirm).performClick();
        waitForScreen(activity, UserSettingsVehiclesFragment.class);
        // After the summary is confirmed, the server must hold the edited nickname.
        assertEquals("Holiday car", serverPlate("4444EEE").nickname);
    }

    private UserDataCommon.UserLicencePlate serverPlate(String plate) {
        // The first server plate with the same text is returned; none found fails the test.
        for (UserDataCommon.UserLicencePlate p : serverPlates()) if (p.plate.equals(plate)) return p;
        throw new AssertionError("the server has no plate " + plate);
    }
}

package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.HomeBaseActivity;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.UserSettingsFragment;
import com.welreria.library.control.UserSettingsVehiclesFragment;
import com.welreria.library.control.VehicleNicknameFragment;
import com.welreria.library.control.VehiclePlateFragment;
import com.welreria.library.control.VehicleSummaryFragment;
import com.welreria.library.control.VehicleTypeFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Job 14: vehicles: the list of plates and a new vehicle added through the wizard. */
public class VehiclesTest extends AppRun {

    private HomeActivity activity;

    /** The row view a RecyclerView shows at a position, after laying it out as the screen would. */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int n = 0; n < list.getAdapter().getItemCount(); n++) texts.add(((TextView) row(list, n).findViewById(id)).getText().toString());
        return texts;
    }

    private List<UserDataCommon.UserLicencePlate> serverPlates() {
        AtomicReference<QueryLoginCityResponse> answer = new AtomicReference<>();
        new IntegraApiClient(IntegraApp.getContext()).queryLoginCityBackground("demo@example.com", "demo1234", 1001, false,
                new IntegraBaseApiClient.ApiCallback<QueryLoginCityResponse>() {
                    @Override public void callback(QueryLoginCityResponse response) { answer.set(response); }
                    @Override public void error() { throw new AssertionError("no answer"); }
                });
        waitFor(() -> answer.get() != null);
        return answer.get().getUserData().userLicensePlates.licensePlates;
    }

    private List<?> vehicleTypes() {
        try {
            return com.welreria.library.db.OpenDatabaseHelper.getHelper(activity).getSyncVehicleTypeDAO().getByCountryId(
                    com.telvero.privatelib.api.saver.CommonDataSaver.getInstance().getUserCountry(), com.telvero.utilslib.LangUtils.getSystemLanguageId());
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void newVehicleIsSentToTheServerAndListed() {
        activity = signIn("demo@example.com", "demo1234");
        waitForScreen(activity, UserParkMapFragment.class);
        // the synchronizer the sign-in started fills the vehicle types the wizard offers
        waitFor(() -> !vehicleTypes().isEmpty());
        openMenu(activity, HomeBaseActivity.FRAGMENT_USER_SETTINGS_MENU);
        GridView grid = waitForScreen(activity, UserSettingsFragment.class).getView().findViewById(R.id.gridview);
        grid.getAdapter().getView(1, null, grid).performClick();
        View vehicles = waitForScreen(activity, UserSettingsVehiclesFragment.class).getView();
        RecyclerView plates = vehicles.findViewById(R.id.plate_list);
        assertEquals(2, plates.getAdapter().getItemCount());

        vehicles.findViewById(R.id.btn_new_plate).performClick();
        View plate = waitForScreen(activity, VehiclePlateFragment.class).getView();
        ((TextView) plate.findViewById(R.id.edittext_vehicle_plate)).setText("4444EEE");
        plate.findViewById(R.id.btn_confirm).performClick();

        // the wizard's other steps: the vehicle type is picked, the nickname typed, the rest left as they are
        for (int step = 0; step < 10 && !(shown(activity) instanceof VehicleSummaryFragment); step++) {
            waitFor(() -> shown(activity) != null && shown(activity).getView() != null);
            Fragment screen = shown(activity);
            View view = screen.getView();
            if (screen instanceof VehicleTypeFragment) {
                RecyclerView types = view.findViewById(R.id.vehicle_type_list);
                assertTrue("no vehicle types", types.getAdapter().getItemCount() > 0);
                row(types, 0).performClick();
            } else {
                if (screen instanceof VehicleNicknameFragment) {
                    ((TextView) view.findViewById(R.id.edittext_vehicle_nickname)).setText("Weekend car");
                }
                View confirm = view.findViewById(R.id.btn_confirm);
                waitFor(confirm::isEnabled);
                confirm.performClick();
            }
            idle();
        }
        waitForScreen(activity, VehicleSummaryFragment.class).getView().findViewById(R.id.btn_confirm).performClick();

        View back = waitForScreen(activity, UserSettingsVehiclesFragment.class).getView();
        RecyclerView listed = back.findViewById(R.id.plate_list);
        waitFor(() -> listed.getAdapter().getItemCount() == 3);

        UserDataCommon.UserLicencePlate sent = null;
        for (UserDataCommon.UserLicencePlate p : serverPlates()) if (p.plate.equals("4444EEE")) sent = p;
        assertEquals("Weekend car", sent.nickname);
    }
}

/*
 * Signs the demo user in and drives two special-service flows, reusing the click, row and wait
 * helpers of StreetParkingRun. The reduced-mobility test fills the form, fakes the camera surface
 * so a photo can be taken, then reads the stored plate from the fake server's private user map
 * through reflection. The stand-payment test watches the local payment table fill and empty around
 * a pause and resume, then checks the balance the server charged. count, serverPlate and find are
 * small helpers that turn failures into AssertionError so they fit inside waitFor and plain
 * assertions.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.R;
import com.welreria.library.control.CustomMessagesWithButtonFragment;
import com.welreria.library.control.DumSignUpPMRFragment;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.HomeBaseActivity;
import com.welreria.library.control.ServiceTypeSelectionFragment;
import com.welreria.library.control.StandPaymentFragment;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.db.OpenDatabaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Job 19: the special services, signed up and paid as the user does. */
public class SpecialServicesTest extends StreetParkingRun {

    /** The reduced-mobility sign-up: the form, a photo from the in-app camera, the plate's service on the server. */
    @Test
    public void reducedMobilitySignUpStoresThePlateAndItsPhotoOnTheServer() throws Exception {
        // Camera permission is granted before the form opens, so the in-app camera can start when
        // the pictures area is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HomeActivity home = signIn("demo@example.com", "demo1234");
        waitForScreen(home, UserParkMapFragment.class);
        openMenu(home, HomeBaseActivity.FRAGMENT_DUM_SIGNUP);
        // The service type is picked by the text shown on its row.
        clickRow(waitForScreen(home, ServiceTypeSelectionFragment.class), "Reduced mobility");
        DumSignUpPMRFragment form = waitForScreen(home, DumSignUpPMRFragment.class);
        View view = form.getView();
        ((TextView) view.findViewById(R.id.editText_name)).setText("Ana");
        ((TextView) view.findViewById(R.id.editText_surname)).setText("Ruiz");
        ((TextView) view.findViewById(R.id.editText_identification)).setText("X-1234");
        ((TextView) view.findViewById(R.id.editText_plate)).setText("1234ABC");

        // the camera: the device creates the preview's surface, then the shot comes back to the form
        click(form, R.id.add_pictures_layout);
        // The first SurfaceView found under the form is the camera preview.
        SurfaceView surface = find(view, SurfaceView.class);
        // Robolectric creates no real surface, so each callback registered on the fake holder is
        // told the surface exists; the preview only takes a photo after that.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(surface.getHolder());
        click(form, R.id.button_take_photo);
        click(form, R.id.button_confirm_camera);
        // Checks the first checkbox among the form's questions, after which the confirm button
        // must be enabled.
        find(view.findViewById(R.id.linearlayout_questions), CheckBox.class).setChecked(true);
        assertTrue(view.findViewById(R.id.btn_confirm).isEnabled());
        click(form, R.id.btn_confirm);

        waitForScreen(home, CustomMessagesWithButtonFragment.class);
        // The plate record is read from the server's own state, not from what the app shows.
        JsonObject plate = serverPlate("demo@example.com", "1234ABC");
        // The service type is stored as the string "2" on the server's plate record.
        assertEquals("2", plate.get("TypeOfServiceType").getAsString());
        // Exactly one photo is expected, and its image data must not be empty.
        assertEquals(1, plate.getAsJsonObject("ServicePhotos").getAsJsonArray("Photo").size());
        assertTrue(plate.getAsJsonObject("ServicePhotos").getAsJsonArray("Photo").get(0).getAsJsonObject().get("Image").getAsString().length() > 0);
    }

    /** The stand-payment QR made while offline is sent when the app comes back: the server reads it and charges the toll. */
    @Test
    public void standPaymentQrIsChargedWhenTheAppSyncs() throws Exception {
        HomeActivity home = signIn("demo@example.com", "demo1234");
        waitForScreen(home, UserParkMapFragment.class);
        openMenu(home, HomeBaseActivity.FRAGMENT_STAND_PAYMENT);
        waitForScreen(home, StandPaymentFragment.class);
        OpenDatabaseHelper db = OpenDatabaseHelper.getHelper(home);
        // Opening the stand-payment screen stores one payment in the local table before anything
        // is sent.
        waitFor(() -> count(db) == 1);

        // Resuming sends the stored payments, so the table drops back to zero rows.
        controller.pause().resume(); // the user leaves the app and comes back: it sends the stored payments
        waitFor(() -> count(db) == 0);
        // The 2000 starting balance less the 250 toll gives 1750 once the server has charged it.
        assertEquals(2000 - 250, UserModel.single().getUserInfo().getBalance());
    }

    /**
     * Turns the DAO's checked exception into an AssertionError so the count can be used inside a
     * waitFor lambda.
     */
    private static long count(OpenDatabaseHelper db) {
        try { return db.getStandPaymentDAO().countOf(); } catch (Exception e) { throw new AssertionError(e); }
    }

    @SuppressWarnings("unchecked")
    private JsonObject serverPlate(String email, String plate) throws Exception {
        // The server keeps its users in a private map from email to JSON user, so reflection opens
        // that field.
        java.lang.reflect.Field users = server.getClass().getDeclaredField("users");
        users.setAccessible(true);
        // Iterates while holding the server's monitor, so it does not run alongside other code
        // that synchronizes on the server; the email must be a known user.
        synchronized (server) {
            for (com.google.gson.JsonElement p : ((Map<String, JsonObject>) users.get(server)).get(email).getAsJsonArray("plates")) {
                if (plate.equals(p.getAsJsonObject().get("plate").getAsString())) return p.getAsJsonObject();
            }
        }
        // Reached only when none of the user's plates carries the requested plate text.
        throw new AssertionError("no plate " + plate);
    }

    /**
     * Depth-first search returning the view itself if it has the type, else the first match among
     * its children in order, or null if none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

package com.welreria.library.jobs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.ParkingOperationSuccessFragment;
import com.welreria.library.control.UserParkCurrentParkingFragment;
import com.welreria.library.control.UserParkMapBaseFragment;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.UserParkSelectPlateFragment;
import com.welreria.library.control.UserParkSelectTimeWheelConfirmationFragment;
import com.welreria.library.control.UserParkSelectTimeWheelFragment;
import com.welreria.library.control.UserParkTariffSelectionFragment;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.view.CurrentParkingItemFragment;
import com.welreria.library.view.SeekArc;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** What the street-parking jobs share: a GPS fix, the map, and taps on the screens' rows. */
abstract class StreetParkingRun extends AppRun {

    /** The device ends the app after each test: the current-parking panels refresh on a timer until then. */
    @After
    public void endApp() {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /** The device's location on (GPS and network), allowed to the app. */
    protected void locationOn() {
        // a new process: the app's location singleton starts empty, on this test's LocationManager
        try {
            Field instance = LocationSmartManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** A GPS and a network fix at the point. */
    protected void gpsAt(LatLng point) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(point.latitude);
            fix.setLongitude(point.longitude);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
        }
        idle();
    }

    /** The map of the map screen, once it is ready and the screen no longer shows that it loads the city. */
    protected GoogleMap map(UserParkMapFragment screen) {
        GoogleMap[] map = new GoogleMap[1];
        SupportMapFragment mapFragment = (SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapview);
        mapFragment.getMapAsync(m -> map[0] = m);
        View loading = screen.getView().findViewById(R.id.progress_loading_installation);
        waitFor(() -> map[0] != null && loading.getVisibility() != View.VISIBLE);
        return map[0];
    }

    /** Signs the demo user in, puts the car at the point and lets the map pick the zone there. */
    protected HomeActivity atTheMap(LatLng point) {
        return atTheMap(point, "demo@example.com", "demo1234");
    }

    protected HomeActivity atTheMap(LatLng point, String user, String password) {
        locationOn();
        HomeActivity activity = signIn(user, password);
        gpsAt(point);
        // the app may open the map anew while it starts (a fix, its data loaded): use the one it shows last
        UserParkMapFragment screen;
        do {
            screen = waitForScreen(activity, UserParkMapFragment.class);
            map(screen).dragTo(point);
            zoneDetected(activity, screen);
        } while (shown(activity) != screen);
        return activity;
    }

    /**
     * Waits until the map screen, after a drag, has found the zone: its detection thread ended and the
     * confirm button enabled again (the zone's label may still show the zone of the last position), or
     * until the app has left the screen.
     */
    protected void zoneDetected(HomeActivity activity, UserParkMapFragment screen) {
        View confirm = screen.getView().findViewById(R.id.btn_confirm);
        waitFor(() -> shown(activity) != screen || confirm.isEnabled() && !detecting(screen));
        idle(); // what the ended thread posted (the zone it found) reaches the screen
    }

    /** From the map's zone to the tariff: confirm, plate, tariff. */
    protected void chooseTariff(HomeActivity activity, String plate, String tariff) {
        click(shown(activity), R.id.btn_confirm);
        clickRow(waitForScreen(activity, UserParkSelectPlateFragment.class), plate);
        clickRow(waitForScreen(activity, UserParkTariffSelectionFragment.class), tariff);
    }

    /** From the map's zone to the list of current parkings: plate, tariff, wheel at the step, summary, confirm. */
    protected UserParkCurrentParkingFragment park(HomeActivity activity, String plate, String tariff, int step, int steps) {
        chooseTariff(activity, plate, tariff);
        UserParkSelectTimeWheelFragment wheel = waitForScreen(activity, UserParkSelectTimeWheelFragment.class);
        turnWheel(wheel, step, steps);
        click(wheel, R.id.btn_confirm);
        click(waitForScreen(activity, UserParkSelectTimeWheelConfirmationFragment.class), R.id.btn_confirm);
        click(waitForScreen(activity, ParkingOperationSuccessFragment.class), R.id.btn_continue);
        return waitForScreen(activity, UserParkCurrentParkingFragment.class);
    }

    /** The panel of the first current parking, once the list shows it. */
    protected Fragment currentParking(UserParkCurrentParkingFragment list) {
        Fragment[] item = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : list.getChildFragmentManager().getFragments()) {
                if (f instanceof CurrentParkingItemFragment && f.getView() != null) item[0] = f;
            }
            return item[0] != null;
        });
        return item[0];
    }

    /** Presses "continue" on the app's confirmation popup (view/CustomPopupContainerView), once it shows. */
    protected void pressContinue() {
        waitFor(() -> shownView(R.id.btn_continue) != null);
        shownView(R.id.btn_continue).performClick();
        idle();
    }

    /** The map finds the zone on a thread of its own, started each time the camera settles. */
    private static boolean detecting(UserParkMapFragment screen) {
        try {
            Field field = UserParkMapBaseFragment.class.getDeclaredField("mDetectNearZonesThread");
            field.setAccessible(true);
            Thread thread = (Thread) field.get(screen);
            return thread != null && thread.isAlive();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected void click(Fragment screen, int id) {
        View view = screen.getView().findViewById(id);
        assertNotNull("no view " + id + " on " + screen, view);
        view.performClick();
        idle();
    }

    /** Taps the row that shows the text: the nearest clickable view around it. */
    protected void clickRow(Fragment screen, String text) {
        View view = find(screen.getView(), text);
        assertNotNull("no row with " + text + " on " + screen, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    protected static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static String text(Fragment screen, int id) {
        return text(screen.getView(), id);
    }

    /** The finger on the time wheel at the position of the step: steps of one turn, 1-based. */
    protected void turnWheel(Fragment screen, int step, int steps) {
        SeekArc wheel = screen.getView().findViewById(R.id.seekArcTime);
        if (wheel.getWidth() == 0) {
            wheel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
            wheel.layout(0, 0, 480, 480);
        }
        double angle = 2 * Math.PI * step / steps;
        float r = wheel.getWidth() * 0.4f;
        float x = wheel.getWidth() / 2f + (float) (r * Math.sin(angle)), y = wheel.getHeight() / 2f - (float) (r * Math.cos(angle));
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}

package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap. The served play-services-maps draws nothing without Google
 * Play services on the device, so the maps classes in stubs/ are a plain stand-in: this map draws
 * nothing either, but keeps the polygons, markers and camera the app sets, answers projection
 * calls from the map view's size (see Projection), and calls the app's listeners as the real map
 * does: a camera move tells the move-started listener at once, then on the main looper the
 * camera-change listener, the finished animation's callback and the idle listener.
 * A test stands in for the user's finger: dragTo moves the map under the centre pin, tapMarker
 * taps a marker, so the app's own listeners choose the zone.
 */
public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    // the real map's OnCameraMoveStartedListener reasons
    private static final int REASON_GESTURE = 1;
    private static final int REASON_API_ANIMATION = 2;

    private final Context context;
    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private CancelableCallback pendingCallback;
    private boolean settlePosted;
    private OnCameraIdleListener idleListener;
    private OnCameraChangeListener changeListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /** Removes every polygon and marker. */
    public final void clear() {
        polygons.clear();
        markers.clear();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        move(update.position, null, REASON_API_ANIMATION);
    }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        move(update.position, callback, REASON_API_ANIMATION);
    }

    public final Projection getProjection() {
        int width = view.getWidth() > 0 ? view.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
        return new Projection(camera, width, height, context.getResources().getDisplayMetrics().density);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        changeListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setBuildingsEnabled(boolean enabled) {
    }

    public final void setTrafficEnabled(boolean enabled) {
    }

    public final void setIndoorEnabled(boolean enabled) {
    }

    /** False when the style is not a JSON array, as the real map rejects it. */
    public final boolean setMapStyle(MapStyleOptions options) {
        try {
            if (options != null) new JSONArray(options.json);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /** Padding moves no map content here: nothing is drawn. */
    public final void setPadding(int left, int top, int right, int bottom) {
    }

    /** Like the real map, throws SecurityException without a location permission. */
    public final void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    /** What a test reads: the polygons and markers on the map now. */
    public final List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public final List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The user drags the map until the point lies under the centre pin (zoom, tilt, bearing kept). */
    public final void dragTo(LatLng point) {
        move(new CameraPosition(point, camera.zoom, camera.tilt, camera.bearing), null, REASON_GESTURE);
    }

    /** The user taps a marker: the app's marker listener handles it. */
    public final boolean tapMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    private void move(CameraPosition target, CancelableCallback callback, int reason) {
        // a new move cancels an animation that has not finished
        CancelableCallback cancelled = pendingCallback;
        pendingCallback = callback;
        if (cancelled != null) cancelled.onCancel();
        if (moveStartedListener != null) moveStartedListener.onCameraMoveStarted(reason);
        camera = target;
        if (!settlePosted) {
            settlePosted = true;
            handler.post(this::settle);
        }
    }

    private void settle() {
        settlePosted = false;
        if (changeListener != null) changeListener.onCameraChange(camera);
        CancelableCallback finished = pendingCallback;
        pendingCallback = null;
        if (finished != null) finished.onFinish();
        if (idleListener != null) idleListener.onCameraIdle();
    }
}

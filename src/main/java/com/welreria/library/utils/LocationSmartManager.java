package com.welreria.library.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.WeakHashMap;

import org.joda.time.DateTime;

/**
 * Singleton that registers itself with both the GPS and network providers. It keeps the best fix
 * seen from each, picks one of the two as the overall best after every update, and pushes it to
 * listeners whose desired precision it meets.
 */
public class LocationSmartManager implements LocationListener {

    public static final int STATE_STOPPED = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_PAUSED = 2;

    public static final long FIVE_SECONDS = 1000 * 5;
    public static final long TEN_SECONDS = 1000 * 10;

    private static final long FIFTEEN_SECONDS = 1000 * 30;
    private static final long ONE_MINUTE = 1000 * 60;
    private static final long TWO_MINUTE = 1000 * 120;
    private static final long ONE_HOUR = 1000 * 60 * 60;
    private static final float FINE_DISTANCE = 10; // metros
    private static final float COARSE_DISTANCE = 25; // metros

    /**
     * 5 × 60000 = 300000 ms.
     */
    public static final Long LOCATION_EXPIRATION_TIME = 5 * ONE_MINUTE;

    private static final String TAG = LocationSmartManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and never cleared in this class.
     */
    private static LocationSmartManager instance = null;

    private final float minfAcurracy = COARSE_DISTANCE;
    private final float minfAntiguity = 0;

    private LocationManager locationManager;


    /**
     * Localización del GPS
     */
    private Location lastGPSLocation;
    /**
     * Hora de la última localización por GPS
     */
    private long m_lGPSOSTimes;
    /**
     * Localización por operadora
     */
    private Location lastNETLocation;
    /**
     * Hora de la última localización por operadora
     */
    private long m_lNETOSTimes;
    /**
     * Localización con mayor precisión
     */
    private Location lastBESTLocation;
    /**
     * Hora de la última localización con mayor precisión
     */
    private long m_lBESTTime;

    /**
     * Flag para saber si la localización del GPS ya se ha recibido
     */
    private boolean isGpsLocationRecieved = false;

    /**
     * Flag para saber si la localización de la operadora ya se ha recibido
     */
    private boolean isNetworkLocationRecieved = false;

    private int state;


    /**
     * Keys are held weakly, so a listener that nothing else references drops out without
     * removeLocationUpdateListener. The value is only a WeakReference to the key, so the entry
     * itself never keeps the key alive.
     */
    private WeakHashMap<LocationUpdateListener, WeakReference<LocationUpdateListener>> updateListenerList;

    private LocationSmartManager() {
        locationManager = (LocationManager) IntegraApp.getContext().getSystemService(Context.LOCATION_SERVICE);
        state = STATE_STOPPED;
        updateListenerList = new WeakHashMap<>();
    }

    public static LocationSmartManager getInstance() {
        if (instance == null) {
            instance = new LocationSmartManager();
        }
        return instance;
    }

    /**
     * Each provider is tried separately, so one failing (for example from missing permission or an
     * absent provider) does not block the other. Returns true if at least one registration
     * succeeded. Calling it again with this same listener replaces the earlier request, which is
     * how pause and resume change the interval.
     */
    public boolean startLocation(long updateMinMillis) {
        boolean bResultGPS = true;
        boolean bResultNET = true;

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateMinMillis, COARSE_DISTANCE, this);
        } catch (Exception e) {
            bResultGPS = false;
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateMinMillis, COARSE_DISTANCE, this);
        } catch (Exception e) {
            bResultNET = false;
        }

        return bResultGPS || bResultNET;
    }

    /**
     * Does nothing when location settings are off or tracking is already active. A paused manager
     * is not ACTIVE, so it is re-registered here at interval 0.
     */
    public void start() {
        if (isLocationSettingsEnabled()) {
            if (state == STATE_ACTIVE){
                return;
            }
            // Interval 0 asks for fixes as often as the provider delivers them, still filtered by
            // the 25 m minimum distance.
            if (startLocation(0)) {
                state = STATE_ACTIVE;
                Log.v(TAG, "Started tracking");
            } else {
                state = STATE_STOPPED;
                Log.v(TAG, "We could not start any GPS provider");
            }
        } else {
            // Location service settings are DISABLED.
            Log.v(TAG, "Location services are DISABLED.");
        }
    }

    public void stop() {
        if (state == STATE_STOPPED)
            return;

        // State becomes STOPPED only if removeUpdates returns normally; if it throws, the previous
        // state is kept.
        try {
            locationManager.removeUpdates(this);
            state = STATE_STOPPED;
        } catch (Exception e) {
        }
        Log.v(TAG, "Stopped tracking");
    }

    public void pause() {
        // Keeps both registrations but at a one-hour interval, so fixes become rare rather than
        // stopping. Neither settings nor the current state are checked.
        if (startLocation(ONE_HOUR)) {
            state = STATE_PAUSED;
            Log.v(TAG, "Paused tracking");
        }
    }

    public void resume() {
        if (startLocation(0)) {
            state = STATE_ACTIVE;
            Log.v(TAG, "Paused tracking");
        }
    }

    /**
     * Also starts tracking as a side effect. Returns the best fix only if it was recorded within
     * the last hour, otherwise null.
     */
    public Location getLocation() {
        if (isLocationSettingsEnabled()) {
            start();
            // Before any fix m_lBESTTime is 0, so the difference is the whole epoch time and null
            // is returned. Math.abs also accepts a clock set backwards by less than an hour.
            if (Math.abs(m_lBESTTime - System.currentTimeMillis()) < ONE_HOUR) {
                return lastBESTLocation;
            }
        }
        return null;
    }


    /**
     * A listener already present is ignored. A new one is offered the current location at once. If
     * that fails (no fix, or accuracy above its desired precision) and its timeout is positive, it
     * gets one call after the timeout with whatever getLocation returns then. That call may be
     * null and skips the precision check.
     */
    public void addLocationUpdateListener(final LocationUpdateListener listener) {
        if (!updateListenerList.containsKey(listener)) {
            updateListenerList.put(listener, new WeakReference<LocationUpdateListener>(listener));

            if (!notifyListener(getLocation(), listener)) {
                // No podemos lanzar el listener inmediatamente
                // Si tenemos timeout generamos uno que se ejecutara cuando expire
                int timeout = listener.getTimeout();
                if (timeout > 0) {
                    // new Handler() binds to the calling thread's Looper, so this must be called
                    // on a thread that has one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the delayed call if the listener was removed or collected in
                            // the meantime.
                            if (listener != null && updateListenerList.containsKey(listener)) {
                                listener.onLocationUpdated(getLocation());
                            }
                        }
                    }, listener.getTimeout());

                }
            }
        }
    }

    public void removeLocationUpdateListener(final LocationUpdateListener listener) {
        updateListenerList.remove(listener);
    }


    /**
     * Needs both providers enabled plus coarse permission. If either provider is off, start and
     * getLocation do nothing.
     */
    public boolean isLocationSettingsEnabled() {

        int locationCoarse = ContextCompat.checkSelfPermission(IntegraApp.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

        return isGpsEnabled() && isNetworkEnabled() && locationCoarse == PackageManager.PERMISSION_GRANTED;
    }


    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Null-tolerant equality; two null providers count as the same.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Nos devuelve true si la localización2 se determina más precisa que la localización1 (por defecto)
     *
     * @param location2 new location
     * @param location1 current best location
     * @return true if location2 is better than location1
     */
    public static boolean isBetterLocation(Location location2, Location location1) {
        if (location1 == null) {
            // A new location is always better than no location
            return true;
        }

        if (location2 == null) {
            // No new location is never better than the current one
            return false;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location2.getTime() - location1.getTime();
        boolean isSignificantlyNewer = timeDelta > TEN_SECONDS;
        boolean isSignificantlyOlder = timeDelta < -TEN_SECONDS;
        boolean isNewer = timeDelta > 0;

        // If it's been more than ten seconds since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than ten seconds older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location2.getAccuracy() - location1.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location2.getProvider(),
                location1.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }


    /**
     * Returns true to prefer the GPS fix. GPS wins when the network fix is null, and also when
     * both are null, in which case the caller copies a null. The times compared are receipt times
     * passed in by the caller, not Location.getTime().
     */
    public static boolean isBetterLocationGPSthanNET(Location locationGPS, long timeGPS, Location locationNET, long timeNET) {

        SimpleDateFormat formatter = new SimpleDateFormat("kk:mm:ss dd/MM/yy");

        if (locationGPS == null && locationNET != null) {
            // sin GPS la operadora es mejor
            return false;
        }

        if (locationGPS != null && locationNET == null) {
            // la operadora es null el GPS es mejor
            return true;
        }

        if (locationGPS == null && locationNET == null) {
            return true;
        }

        // Check whether one location fix is more or less accurate
        float afAcurracyGPS = locationGPS.getAccuracy();
        float afAcurracyNET = locationNET.getAccuracy();

        DateTime dtTimeGPS = new DateTime(timeGPS);
        DateTime dtTimeNET = new DateTime(timeNET);

        // si el GPS es mas preciso devuelvo la de GPS
        if ((afAcurracyGPS <= afAcurracyNET) && (timeGPS > timeNET)) {
            return true;
        }

        if ((afAcurracyGPS <= afAcurracyNET) && (timeGPS < timeNET)) {
            // Example: GPS received at 100000 and network at 190000 gives 90000 < 120000, so the
            // older but at-least-as-accurate GPS fix is kept.
            return ((timeNET - timeGPS) < 120000) ? true : false;
        }

        if ((afAcurracyGPS > afAcurracyNET) && (timeGPS > timeNET) && ((timeGPS - timeNET) >= 120000)) {
            return true;
        }

        return false;
    }

    /**
     * A provider's slot is replaced only when isBetterLocation accepts the new fix, and it is
     * stamped with the system clock at receipt. The overall best is recomputed from both slots on
     * every fix from either provider, before listeners are notified.
     */
    @Override
    public void onLocationChanged(Location location) {

        float afAcurracy = location.getAccuracy();
        float afVelocity = location.getSpeed();

        if ((location.getProvider().equals(LocationManager.GPS_PROVIDER)) && (isBetterLocation(location, lastGPSLocation))) {
            lastGPSLocation = location;
            m_lGPSOSTimes = System.currentTimeMillis();

        }
        if ((location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) && (isBetterLocation(location, lastNETLocation))) {
            lastNETLocation = location;
            m_lNETOSTimes = System.currentTimeMillis();

        }
        if (isBetterLocationGPSthanNET(lastGPSLocation, m_lGPSOSTimes, lastNETLocation, m_lNETOSTimes)) {
            lastBESTLocation = lastGPSLocation;
            m_lBESTTime = m_lGPSOSTimes;
        } else {
            lastBESTLocation = lastNETLocation;
            m_lBESTTime = m_lNETOSTimes;
        }

        notifyListeners(lastBESTLocation);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.v(TAG, "OnProviderEnabled " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.v(TAG, "OnProviderDisabled " + provider);
    }

    private void notifyListeners(final Location location) {
        if (location != null) {
            // Iterates over a copy so a listener can add or remove listeners from inside its
            // callback without a ConcurrentModificationException.
            WeakHashMap<LocationUpdateListener, WeakReference<LocationUpdateListener>> listeners = new WeakHashMap<>(updateListenerList);
            for (LocationUpdateListener iterator : listeners.keySet()) {
                final LocationUpdateListener listener = iterator;

                if (location.getAccuracy() <= listener.getDessiredPrecission()) {
                    notifyListener(location, listener);
                }
            }
        }
    }

    /**
     * Notify a listener with a location
     *
     * @param location location to deliver
     * @param listener listener to notify
     * @return true if the listener has been notified
     */
    private boolean notifyListener(Location location, LocationUpdateListener listener) {
        // The fix is delivered only when its accuracy radius is at or below the listener's desired
        // precision.
        if (location != null && listener != null) {
            if (location.getAccuracy() <= listener.getDessiredPrecission()) {
                listener.onLocationUpdated(location);
                return true;
            }
        }

        return false;
    }


    /**
     * getDessiredPrecission is the largest accuracy radius accepted, in metres. getTimeout is the
     * fallback delay in milliseconds; 0 or less disables the fallback.
     */
    public interface LocationUpdateListener {

        float getDessiredPrecission();

        void onLocationUpdated(Location location);

        int getTimeout();

    }

}

package com.welreria.library.control;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.welreria.library.R;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base activity for the app's activities.
 */
public class BaseActivity extends AppCompatActivity {

    private static String TAG = "BaseActivity";

    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    /**
     * Static and mutable, so it is shared by every activity instance. onCreate may append to it
     * once.
     */
    private static ArrayList<String> PERMISSIONS = new ArrayList<String>(Arrays.asList(new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE
    }));

    // -------- Ask permissions parameters --------
    // This is not check for modifying the permissions like gps. But checking the first time the
    // app is going to be install
    private static final int REQUEST_PERMISSIONS_ACCESS  = 1;
    // --------------------------------------------

    // Boolean used to avoid checking methods as on resume or similar, cos we want to avoid
    // checking them when we are selecting the permissions and those methods are going to be
    // called even if the user is checking the permissions already.
    protected boolean checkingAndroidAppPermissions;

    /**
     * Shows a message on toast.
     *
     * @param message Message.
     */
    public final void exitWithMessage(final String message) {
        Toast.showToast(this, message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is static, so it is only added once across activity instances
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !PERMISSIONS.contains(Manifest.permission.POST_NOTIFICATIONS)) {
            PERMISSIONS.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Runs on every onCreate. Re-creating a channel with an existing ID does not duplicate it;
        // only its name and description are updated.
        createNotificationChannel();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When a request dialog was just launched, permissionsChecked is deferred to
        // onRequestPermissionsResult.
        if (checkPermissions()) {
            permissionsChecked();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Runs for any request code, whether the user granted or denied.
        permissionsChecked();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * (Android only)
     * Redirects the user to the android settings screen to
     * turn on the GPS.
     */
    private void openAndroidGPSSettings() {

        // Redirect the user to the android settings screen.
        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(viewIntent, 0);
    }

    /**
     * @return true if all permissions for the app are granted.
     */
    private boolean checkPermissions() {

        // Reset on each call; set to true only while the system permission dialog is pending.
        checkingAndroidAppPermissions = false;

        // The prompt is shown at most once per install. Afterwards this returns true even if
        // permissions were later denied or revoked.
        if (!AppConfigurationManager.getInstance().getPermissionsAsked()) {
            // Starts as PERMISSION_GRANTED (0), so an empty list counts as granted.
            int result = 0;

            for (String permission : PERMISSIONS) {

                // Stops at the first permission that is not granted; one missing permission is
                // enough to request them all.
                result = ContextCompat.checkSelfPermission(this, permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    break;
                }
            }

            if (result != PackageManager.PERMISSION_GRANTED) {
                checkingAndroidAppPermissions = true;

                // Requests the whole list. Already granted and install-time permissions produce no
                // prompt.
                String[] perms = new String[PERMISSIONS.size()];

                for (int i = 0; i < PERMISSIONS.size(); i++) {
                    perms[i] = PERMISSIONS.get(i);
                }

                ActivityCompat.requestPermissions(this, perms, REQUEST_PERMISSIONS_ACCESS);
                // Saved before the user answers, so a dismissed dialog is not shown again on the
                // next resume.
                AppConfigurationManager.getInstance().savePermissionsAsked(true);
                return false;
            } else {
                AppConfigurationManager.getInstance().savePermissionsAsked(true);
                return true;
            }

        } else {

            return true;
        }
    }

    public boolean checkNotificationsAreEnabled() {
        boolean areNotificationsEnabled = isNotificationEnabled();

        if (areNotificationsEnabled)
        {
            return true;
        }

        return false;
    }

    private void showCustomAlertDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok),
                (dialog, which) -> dialog.dismiss());
        builder.setCancelable(true);

        // Show the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean isNotificationEnabled(){
        // Reflects the app-level notification toggle in system settings, not any single channel.
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * Method called after the user checked that the permissions were granted.
     */
    public void permissionsChecked() {
        // Clears the pending-dialog flag. It is called both after a request completes and when no
        // request was needed.
        checkingAndroidAppPermissions = false;
    }

    private static final int REQUEST_CAPTURE = 2;
    private static final int REQUEST_SEND_EMAIL = 3;

    private void createNotificationChannel() {
        String channelName = FlavourUtils.getNotificationChannelName();
        String channelDescription = FlavourUtils.getNotificationChannelDescription();

        NotificationChannel channel = new NotificationChannel(
                FlavourUtils.getNotificationChannel(),
                channelName,
                NotificationManager.IMPORTANCE_HIGH);

        channel.setDescription(channelDescription);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }
}

package com.welreria.library.services;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.welreria.library.R;
import com.welreria.library.model.ParkingDetails;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget configuration and the widget's preference store. The plate is keyed by widget id. The end
 * time and details are keyed by plate, so all widgets showing the same plate share them. For
 * example, widget 7 stores "appwidget_plate_7" and reads "appwidget_endTime_" + its plate.
 */
public class ParkingWidgetConfigureActivity extends Activity {
    private static final String PREFS_NAME = "com.welreria.library.services.ParkingWidget";
    private static final String PLATE_PREFIX_KEY = "appwidget_plate_";
    private static final String ENDTIME_PREFIX_KEY = "appwidget_endTime_";
    private static final String PARKINGDETAILS_PREFIX_KEY = "appwidget_parkingDetails_";

    private AQuery aq;

    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private String mSelectedPlate;

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The plate must be saved before updateAppWidget runs, because the widget reads its
            // plate back from preferences.
            final Context context = ParkingWidgetConfigureActivity.this;

            // When the button is clicked, store the string locally
            savePlatePref(context, mAppWidgetId, mSelectedPlate);

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ParkingWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    // Write the selected plate to the SharedPreferences object for this widget
    public static void savePlatePref(Context context, int appWidgetId, String plate) {
        // Mode 0 is MODE_PRIVATE. apply() writes to disk in the background, while reads in this
        // process see the value at once.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putString(PLATE_PREFIX_KEY + appWidgetId, plate);
        prefs.apply();
    }

    // Write the parking end time of this plate to the SharedPreferences object
    public static void saveEndTimePref(Context context, String plate, long endTime) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putLong(ENDTIME_PREFIX_KEY + plate, endTime);
        prefs.apply();
    }
    // Write the parking details of this plate, as JSON, to the SharedPreferences object
    public static void saveParkingDetailsPref(Context context, String plate, ParkingDetails parkingDetails) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        Gson gson = new Gson();
        // Stored as a Gson JSON string. loadParkingDetailsPref reverses this, so ParkingDetails
        // fields must stay Gson-serialisable.
        String json = gson.toJson(parkingDetails);
        prefs.putString(PARKINGDETAILS_PREFIX_KEY + plate, json);
        prefs.apply();
    }

    // Read the plate from the SharedPreferences object for this widget.
    // If there is no preference saved, return an empty string
    public static String loadPlatePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String platePrefix = prefs.getString(PLATE_PREFIX_KEY + appWidgetId, null);
        if (platePrefix != null) {
            return platePrefix;
        } else {
            return "";
        }
    }


    // Read the parking end time of this plate from the SharedPreferences object.
    // If there is no preference saved, return 0
    public static long loadEndTimePref(Context context, String plate) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // A missing value gives 0, which the widget draws as "00:00" and "00/00/00".
        long endTime = prefs.getLong(ENDTIME_PREFIX_KEY + plate, 0);
        return endTime;
    }
    // Read the parking details of this plate from the SharedPreferences object.
    // If there is no preference saved, return null
    public static ParkingDetails loadParkingDetailsPref(Context context, String plate) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String strParkingDetails = prefs.getString(PARKINGDETAILS_PREFIX_KEY + plate, null);
        if (strParkingDetails != null) {
            Gson gson = new Gson();
            return gson.fromJson(strParkingDetails, ParkingDetails.class);
        } else
            return null;
    }

    public static void deletePlatePref(Context context, String plate) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(PLATE_PREFIX_KEY + plate);
        prefs.apply();
    }

    /**
     * Removing a plate-keyed entry affects every widget showing that plate.
     */
    public static void deleteEndTimePref(Context context, String plate) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(ENDTIME_PREFIX_KEY + plate);
        prefs.apply();
    }

    /**
     * Once removed, the widgets for this plate lose their extend and leave click intents on the
     * next redraw.
     */
    public static void deleteParkingDetailsPref(Context context, String plate) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(PARKINGDETAILS_PREFIX_KEY + plate);
        prefs.apply();
    }


    public ParkingWidgetConfigureActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        // AQuery and the font override both work on this inflated root view.
        View mainView = getLayoutInflater().inflate(R.layout.parking_widget_configure, null);
        setContentView(mainView);

        aq = new AQuery(mainView);

        FontManager.overrideFonts(mainView);

        findViewById(R.id.add_button).setOnClickListener(mOnClickListener);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Without an id, mAppWidgetId stays INVALID_APPWIDGET_ID and the activity finishes
            // below.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        loadPlates();

    }

    private void loadPlates() {
        Spinner spinner = (Spinner) aq.id(R.id.widget_spinner_plates).getView();
        ArrayList<UserDataCommon.UserLicencePlate> plates = PlateNumbersManager.getInstance(this).getSavedPlateNumbers();

        // A null list is replaced by an empty one so the adapter and the size check below still
        // work.
        if (plates == null) {
            plates = new ArrayList<>();
        }

        SpinnerPlatesAdapter adapter = new SpinnerPlatesAdapter(this, plates);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The plate is read from the selected item itself, because getItemId is 0 for
                // every row.
                UserDataCommon.UserLicencePlate userLicencePlate = (UserDataCommon.UserLicencePlate) spinner.getSelectedItem();
                String plate = userLicencePlate.plate;
                mSelectedPlate = plate;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With no saved plates, the spinner is disabled, the add button is hidden and the warning
        // is shown, so no empty plate can be saved.
        if (plates.size() > 0) {
            spinner.setEnabled(true);
            aq.id(R.id.add_button).visible();
            aq.id(R.id.widget_warning_text).gone();
        } else {
            spinner.setEnabled(false);
            aq.id(R.id.add_button).gone();
            aq.id(R.id.widget_warning_text).visible();
        }
    }

    /**
     * Shows each plate's "plate" field in the spinner, in semi-bold when closed and regular in the
     * drop-down.
     */
    public class SpinnerPlatesAdapter extends ArrayAdapter<UserDataCommon.UserLicencePlate> {
        public SpinnerPlatesAdapter(Context context, List<UserDataCommon.UserLicencePlate> plates) {
            super(context, R.layout.v_spinner, plates);
            setDropDownViewResource(R.layout.spinner_checked_dropdown);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) super.getView(position, convertView, parent);
            UserDataCommon.UserLicencePlate userLicencePlate = getItem(position);
            String plate = userLicencePlate.plate;
            tv.setText(plate);
            tv.setTypeface(FontManager.POPPINS_SEMI_BOLD);
            return tv;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
            UserDataCommon.UserLicencePlate userLicencePlate = getItem(position);
            String plate = userLicencePlate.plate;
            tv.setText(plate);
            tv.setTypeface(FontManager.POPPINS_REGULAR);
            return tv;
        }

    }
}

/*
 * Holds one QueryLoginCityResponse in memory and mirrors it as Gson JSON under the "CityData" key
 * of a private preferences file, so it can be read back after the process restarts. saveCityData
 * sets the field and queues the write on a background thread, and getCityData returns the field
 * when it is set or otherwise parses the stored JSON. The shared instance comes from getInstance,
 * which builds it lazily from the IntegraApp context.
 */
package com.telvero.privatelib.api.saver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.utilslib.IntegraApp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CityDataSaver {
    public final SharedPreferences prefs;
    public QueryLoginCityResponse queryLoginCityResponse = null;
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    public static CityDataSaver instance;

    public static CityDataSaver getInstance() {
        if (instance == null)
            instance = new CityDataSaver(IntegraApp.getContext());

        return instance;
    }

    public CityDataSaver(Context context) {
        prefs = context.getSharedPreferences("CityDataShared", Context.MODE_PRIVATE);
    }

    /**
     * The in-memory copy is set before the background JSON write, so getCityData returns this
     * object at once, even if the write has not finished. Writes run on one background thread in
     * call order.
     */
    public void saveCityData(QueryLoginCityResponse data) {
        queryLoginCityResponse = data;
        saveExecutor.execute(() -> {
            String json = new Gson().toJson(data);
            prefs.edit().putString("CityData", json).apply();

        });
    }

    public QueryLoginCityResponse getCityData() {
        // When nothing was saved in this process, falls back to the stored JSON. The parsed object
        // is not kept in the field, so every such call parses again and fills the cityOpt defaults
        // again; with no stored JSON the result is null.
        if (queryLoginCityResponse == null) {
            String json = prefs.getString("CityData", null);
            if (!TextUtils.isEmpty(json)) {
                QueryLoginCityResponse response = new Gson().fromJson(json, QueryLoginCityResponse.class);
                response.cityOpt = QueryLoginCityResponse.getCityOptsDefaults(response.cityOpt);
                return response;
            }

        }
        return queryLoginCityResponse;
    }
}

/*
 * Keeps the user's saved licence plates in the SecurePreferences file "saved_numbers" as two
 * parallel values: "numbers", a JSON list of UserLicencePlate, and "numbers_warning", a
 * comma-terminated list of integer thresholds, where index i of one belongs to index i of the
 * other. Each change reads both lists, edits them at the same indexes and writes both back through
 * savePlateNumbers, which also moves the first favourite plate to the front. Reads give an empty
 * plate list when nothing is stored or the JSON cannot be parsed. One instance is shared through
 * getInstance.
 */
package com.telvero.privatelib.api.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvero.privatelib.api.SecurePreferences;
import com.telvero.privatelib.api.model.UserDataCommon.UserLicencePlate;
import com.telvero.utilslib.Enums.eTypeOfServiceType;
import com.telvero.utilslib.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PlateNumbersManager {

    public static PlateNumbersManager instance;

    /**
     * The context matters only on the first call; later calls return the same instance whatever
     * context is passed.
     */
    public static PlateNumbersManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlateNumbersManager(context);
        }
        return instance;
    }

    static {
        System.loadLibrary("ndk");
    }

    public final SharedPreferences prefs;

    public PlateNumbersManager(Context context) {
        // Opens the preferences once per instance, using the value returned by the native
        // invokeNativeGet.
        prefs = new SecurePreferences(context, invokeNativeGet(), "saved_numbers");
    }

    public ArrayList<UserLicencePlate> getSavedPlateNumbers() {
        ArrayList<UserLicencePlate> result = new ArrayList<>();
        if (prefs != null) {
            String numbers = prefs.getString("numbers", "");
            if (TextUtils.isEmpty(numbers)) {
                return result; // empty
            }
            try {
                Type type = new TypeToken<ArrayList<UserLicencePlate>>() {}.getType();
                // A parse failure is swallowed and the empty list created above is returned.
                result = new Gson().fromJson(numbers, type);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * A null type gives an empty list; otherwise plates are picked by comparing their stored
     * service type number with the enum value, e.g. stored types Normal, X, Normal filtered by
     * Normal give two plates.
     */
    public ArrayList<UserLicencePlate> getSavedPlateNumbers(eTypeOfServiceType typeOfServiceType) {
        ArrayList<UserLicencePlate> licencePlates = new ArrayList<>();
        if(typeOfServiceType != null) {
            ArrayList<UserLicencePlate> temp = getSavedPlateNumbers();
            if (typeOfServiceType == eTypeOfServiceType.All)
                licencePlates = temp;

            // AllButNormal keeps every plate whose stored type differs from Normal's value.
            if(typeOfServiceType == eTypeOfServiceType.AllButNormal) {
                for (UserLicencePlate licencePlate : temp) {
                    if (eTypeOfServiceType.Normal.getValue() != licencePlate.getTypeOfServiceType())
                        licencePlates.add(licencePlate);
                }
            } else {
                for (UserLicencePlate licencePlate : temp) {
                    if (typeOfServiceType.getValue() == licencePlate.getTypeOfServiceType())
                        licencePlates.add(licencePlate);
                }
            }
        }
        return  licencePlates;
    }

    /**
     * True when the filtered list for this type has at least one plate.
     */
    public boolean userHasPlatesOf(eTypeOfServiceType type){
        ArrayList<UserLicencePlate> plates = getSavedPlateNumbers(type);
        if(plates.isEmpty()){
            return false;
        } else {
            return true;
        }
    }

    public ArrayList<Integer> getSavedPlateNumbersWarning() {
        if (prefs != null) {
            String numbers = prefs.getString("numbers_warning", "");
            // Parses the stored thresholds, e.g. "5,10," becomes [5, 10].
            return stringToListInt(numbers);
        }
        return null;
    }

    public boolean removePlate(UserLicencePlate plate) {
        boolean result = false;
        ArrayList<UserLicencePlate> plates = getSavedPlateNumbers();
        ArrayList<Integer> wns = getSavedPlateNumbersWarning();
        // Matches by id, so plates with a null id are never removed; wns.remove(i) takes an int
        // and so removes by index, keeping both lists aligned, and i-- re-checks the element that
        // shifted into slot i, so every plate with that id goes.
        for (int i = 0; i < plates.size(); i++) {
            if (plates.get(i).id != null && plates.get(i).id.equals(plate.id)) {
                plates.remove(i);
                wns.remove(i);
                i--;
                result = true;
            }
        }
        if (result) {
            // Writes only when something was removed.
            savePlateNumbers(plates, wns);
        }
        return result;
    }

    public boolean removePlateNumber(String plateNumber) {
        boolean result = false;
        if (!TextUtils.isEmpty(plateNumber)) {
            ArrayList<UserLicencePlate> plates = getSavedPlateNumbers();
            ArrayList<Integer> wns = getSavedPlateNumbersWarning();
            for (int i = 0; i < plates.size(); i++) {
                // Matches by plate text rather than id, and writes both lists after each removal.
                if (plates.get(i).plate.equals(plateNumber)) {
                    plates.remove(i);
                    wns.remove(i);
                    savePlateNumbers(plates, wns);
                    i--;
                    result = true;
                }
            }
        }
        return result;
    }

    public boolean savePlateNumber(UserLicencePlate plate, int warningThreshold) {
        ArrayList<UserLicencePlate> numbers = getSavedPlateNumbers();
        ArrayList<Integer> thresholds = getSavedPlateNumbersWarning();
        int index = -1;
        // One pass finds the index of a stored plate with the same id and, when the incoming plate
        // is a favourite, clears isFavourite on the others; the matching one is replaced below
        // anyway.
        for (int i = 0; i < numbers.size(); i++) {
            UserLicencePlate num = numbers.get(i);
            if (num.id != null && num.id.equals(plate.id)) {
                index = i;
            } else if (plate.isFavourite() != null && plate.isFavourite()) {
                num.isFavourite = 0;
            }
        }
        // A new plate is appended with its threshold; an existing one is replaced at the same
        // index, so its threshold slot is overwritten too.
        if (index == -1) { // new
            numbers.add(plate);
            thresholds.add(warningThreshold);
        } else { // edit existing
            numbers.set(index, plate);
            thresholds.set(index, warningThreshold);
        }
        savePlateNumbers(numbers, thresholds);
        return true;
    }

    public boolean savePlateNumber(String plateNumber, int warningThreshold) {
        if (!TextUtils.isEmpty(plateNumber)) {
            ArrayList<UserLicencePlate> plates = getSavedPlateNumbers();
            ArrayList<Integer> wns = getSavedPlateNumbersWarning();
            for (int i = 0; i < plates.size(); i++) {
                // Plate text already stored returns false and writes nothing.
                if (plates.get(i).plate.equals(plateNumber)) {
                    return false; // repeated
                }
            }
            plates.add(new UserLicencePlate(plateNumber));
            wns.add(warningThreshold);
            savePlateNumbers(plates, wns);
            return true;
        }
        return false;
    }

    public void savePlateNumbers(List<UserLicencePlate> plates, List<Integer> wns) {
        if (prefs != null) {
            // Moves only the first favourite found to index 0 in both lists, changing them in
            // place, e.g. plates [A, B*, C] with thresholds [1, 2, 3] become [B*, A, C] and [2, 1,
            // 3].
            for(int i = 0 ; i < plates.size(); i++){
                UserLicencePlate plate = plates.get(i);
                Integer wn = wns.get(i);
                if(plate.isFavourite()){
                    // Place first the favourite
                    plates.remove(i);
                    wns.remove(i);
                    plates.add(0,plate);
                    wns.add(0, wn);
                    break;
                }
            }
            try {
                SharedPreferences.Editor editor = prefs.edit();
                // Each apply queues its own asynchronous write of one of the two values.
                editor.putString("numbers", new Gson().toJson(plates)).apply();
                editor.putString("numbers_warning", listToStrInt(wns)).apply();
            } catch (Exception e) {
                Log.e("PlateNumbersManager", e.getMessage());
            }
        }
    }

    public void saveLastPlateNumber(String plate) {
        if (prefs != null) {
            try {
                // Stored under its own key, apart from the plate and threshold lists.
                prefs.edit().putString("last", plate).apply();
            } catch (Exception e) {
                Log.e("PlateNumbersManager", e.getMessage());
            }
        }
    }

    /**
     * Every value is followed by a comma, e.g. [5, 10] gives "5,10,"; a null or empty list gives
     * an empty string.
     */
    public final String listToStrInt(List<Integer> wns) {
        StringBuilder sb = new StringBuilder();
        if (wns != null) {
            for (Integer wn : wns) {
                sb.append(wn).append(",");
            }
        }
        return sb.toString();
    }

    public final ArrayList<Integer> stringToListInt(String wns) {
        ArrayList<Integer> result = new ArrayList<>();
        if (!TextUtils.isEmpty(wns)) {
            // The trailing comma leaves an empty last piece, which is skipped; Integer.parseInt
            // throws on any piece that is not a number.
            String[] array = wns.split(",");
            for (String n : array) {
                if (!n.isEmpty()) {
                    result.add(Integer.parseInt(n));
                }
            }
        }
        return result;
    }

    private static native String invokeNativeGet();
}

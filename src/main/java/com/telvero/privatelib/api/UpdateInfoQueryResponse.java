/*
 * Gson target for the user-info refresh reply. Public fields hold the result, city time, balance,
 * currency and shopkeeper status. Messages, user data and the session timeout are private and read
 * through getters. getUserMessages and getUserPlateNumbers walk nested objects and fall back to a
 * new empty list when any level is missing.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.UserData;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserMessage;

import java.util.ArrayList;
import java.util.List;

public class UpdateInfoQueryResponse {

    @SerializedName(value = "r")
    public int result;

    @SerializedName(value = "cityDatetime")
    public String cityDatetime;

    @SerializedName(value = "bal")
    public int balance;

    @SerializedName(value = "BALCUR")
    public int balanceCurrency;

    @SerializedName(value = "utc_offset")
    public int utcoffset;

    @SerializedName(value = "shopkeeperstatus")
    public String shopKeeperStatus;

    @SerializedName(value = "userMSG")
    private UserInfo.UserMSG userMessages;

    @SerializedName("userDATA")
    private UserData userData;

    @SerializedName("sessiontimeout")
    private int sessiontimeout;


    public List<UserMessage> getUserMessages(){

        List<UserMessage> messages;

        // A missing userMSG, ticks object or list gives a fresh empty list. Otherwise the parsed list itself is
        // returned.
        if (userMessages != null && userMessages.getUserticks() != null && userMessages.getUserticks().getMessages() != null)
            messages = userMessages.getUserticks().getMessages();
        else messages = new ArrayList<>();

        return messages;
    }

    /**
     * Returns the parsed plates list itself when userDATA, its plates object and the list are all
     * present, and otherwise a new empty list.
     */
    public List<UserDataCommon.UserLicencePlate> getUserPlateNumbers(){

        List<UserDataCommon.UserLicencePlate> plates = new ArrayList<>();
        // The UserData field is read through its UserDataCommon type, which is where the plate
        // fields live.
        UserDataCommon data = userData;

        if ((data != null) && (data.userLicensePlates != null) && (data.userLicensePlates.licensePlates != null)) {
            plates = data.userLicensePlates.licensePlates;
        }
        return plates;
    }


    public List<Integer> getUserPlateNumbersWarning(){

        List<Integer> plates = new ArrayList<>();
        UserDataCommon data = userData;

        // Only userData and the warning object are checked here, so a missing inner list makes
        // this method return null rather than an empty list.
        if ((data != null) && (data.userLicensePlatesWarning != null)) {
            plates = data.userLicensePlatesWarning.licensePlatesWarning;
        }
        return plates;
    }


    public int getSessiontimeout(){

        return this.sessiontimeout;
    }

    public UserData getUserData(){
        return userData;
    }
}

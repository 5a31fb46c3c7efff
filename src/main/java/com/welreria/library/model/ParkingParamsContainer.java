/*
 * Holds the state of one parking operation while it is being built up: the plate, zone, tariff,
 * street section, chosen spaces, time steps and prebooking periods. The dates are stored as
 * strings through DateTimeUtils and parsed back to DateTime on each get. The constructor runs
 * clean(), which nulls most fields but leaves periodList, queryTariffDate, numParkingSlots,
 * postpay and typeOfServiceType as they were. setConfiguration replaces the current tariff with
 * one built from the configuration. Adding a ParkingSpace object appends it to the list and
 * rebuilds the parkingSpace and parkingSpaceDescription strings.
 */
package com.welreria.library.model;

import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingNearConfigurationsResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.QueryParkingPrebookingAvailabilityResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.welreria.library.db.DBModelStreetSectionsTariffs;
import com.welreria.library.utils.CLocation;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class ParkingParamsContainer {

    private String plateNumber;
    private QueryLoginCityResponse.Zone zone;
    private QueryLoginCityResponse.ZoneOffstreet zoneOffstreet;
    private QueryParkingTariffsResponse.Tariff tariff;
    private QueryParkingTariffsResponse.Tariffs tariffs;
    private String cityCurrency;
    /**
     * The three date fields hold the DateTimeUtils.toString form, and their getters parse that
     * text back with DateTimeUtils.getFromString.
     */
    private String queryTariffDate;
    private String streetSectionId;
    private String streetSectionDescription;
    private DBModelStreetSectionsTariffs streetSectionsTariffs;
    private String space;
    /**
     * When spaces are added as objects, this holds their ids joined by commas, for example "4,7".
     */
    private String parkingSpace;
    private String parkingSpaceDescription;
    private QueryParkingNearConfigurationsResponse.QueryParkingNearConfiguration configuration;
    private QueryParkingNearConfigurationsResponse.QueryParkingNearConfigurations configurations;
    /**
     * areSlotsFilled compares this count with the size of parkingSpaceList, so it must be set
     * before that check means anything.
     */
    private int numParkingSlots;
    private List<QueryLoginCityResponse.ParkingSpace> parkingSpaceList;
    private boolean merchantMode;
    private String spaceLetter;
    private CLocation location;
    private QueryParkingOperationWithTimeStepsResponse.Step parkingTimeStep;
    private Integer autoSelectAmount;
    private String vehicleType;
    private String initialDate;
    private String finalDate;
    private List<QueryParkingOperationWithTimeStepsResponse.Step> steps;
    private List<QueryParkingPrebookingAvailabilityResponse.Period> periodList;
    private List<QueryParkingPrebookingAvailabilityResponse.Period> selectedPeriodList;
    private List<QueryParkingPrebookingAvailabilityResponse.Period> periodListAsDays;
    private String latestFragmentVisited;
    /**
     * Starts as Normal, and isPlateWithTypeOfServiceType is true for any other value; clean() does
     * not reset it.
     */
    private Enums.eTypeOfServiceType typeOfServiceType = Enums.eTypeOfServiceType.Normal;
    private int postpay;

    public ParkingParamsContainer() {
        super();
        // Fields that clean() skips keep their Java defaults or their initializer value here.
        clean();
    }

    public void setPlateNumber(String number) {
        plateNumber = number;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setZone(QueryLoginCityResponse.Zone zone) {
        this.zone = zone;
    }

    public QueryLoginCityResponse.Zone getZone() {
        return zone;
    }

    public void setZoneOffstreet(QueryLoginCityResponse.ZoneOffstreet zoneOffstreet) {
        this.zoneOffstreet = zoneOffstreet;
    }

    public QueryLoginCityResponse.ZoneOffstreet getZoneOffstreet() {
        return zoneOffstreet;
    }

    public void setTariff(QueryParkingTariffsResponse.Tariff tariff) {
        this.tariff = tariff;
    }

    public QueryParkingTariffsResponse.Tariff getTariff() {
        return tariff;
    }

    public void setStreetSection(String streetSectionId, String streetSectionDescription, DBModelStreetSectionsTariffs streetSectionTariffs) {
        this.streetSectionId = streetSectionId;
        this.streetSectionDescription = streetSectionDescription;
        this.streetSectionsTariffs = streetSectionTariffs;
    }

    public void setInitialDate(DateTime initialDate) {
        // Kept as text and rebuilt by getInitialDate, so the DateTime passed in is not held.
        this.initialDate = DateTimeUtils.toString(initialDate);
    }

    public void setFinalDate(DateTime finalDate) {
        this.finalDate = DateTimeUtils.toString(finalDate);
    }

    public void setQueryTariffDate(DateTime queryTariffDate) {
        this.queryTariffDate = DateTimeUtils.toString(queryTariffDate);
    }

    public void setPeriodList(List<QueryParkingPrebookingAvailabilityResponse.Period> periodList) {
        this.periodList = periodList;
    }

    public List<QueryParkingPrebookingAvailabilityResponse.Period> getPeriodList() {
        return periodList;
    }

    public void setSelectedPeriodList(List<QueryParkingPrebookingAvailabilityResponse.Period> selectedPeriodList) {
        this.selectedPeriodList = selectedPeriodList;
    }

    public List<QueryParkingPrebookingAvailabilityResponse.Period> getSelectedPeriodList() {
        return selectedPeriodList;
    }

    public void setPeriodListAsDays(List<QueryParkingPrebookingAvailabilityResponse.Period> period) {
        this.periodListAsDays = period;
    }

    public void setTypeOfServiceType(Enums.eTypeOfServiceType typeOfServiceType) {
        this.typeOfServiceType = typeOfServiceType;
    }

    public List<QueryParkingPrebookingAvailabilityResponse.Period> getPeriodListAsDays() {
        return periodListAsDays;
    }

    /**
     * The new Periods wraps the same list reference, so changes to one list are seen through the
     * other.
     */
    public QueryParkingPrebookingAvailabilityResponse.Periods getPeriods() {
        QueryParkingPrebookingAvailabilityResponse.Periods periods = new QueryParkingPrebookingAvailabilityResponse.Periods();
        periods.periodList = getPeriodList();
        return periods;
    }

    public QueryParkingPrebookingAvailabilityResponse.Periods getSelectedPeriods() {
        QueryParkingPrebookingAvailabilityResponse.Periods periods = new QueryParkingPrebookingAvailabilityResponse.Periods();
        periods.periodList = getSelectedPeriodList();
        return periods;
    }

    /**
     * A period counts as selected when any entry in selectedPeriodList has an equal initialDate,
     * and no other field is compared. It returns false when no selection list exists, and each
     * selected entry must have a non-null initialDate.
     */
    public boolean periodIsSelected(QueryParkingPrebookingAvailabilityResponse.Period period) {
        boolean result = false;
        if (selectedPeriodList != null) {
            for (QueryParkingPrebookingAvailabilityResponse.Period p : selectedPeriodList) {
                if (p.initialDate.equals(period.initialDate)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public DateTime getInitialDate() {
        return DateTimeUtils.getFromString(initialDate);
    }

    public DateTime getFinalDate() {
        return DateTimeUtils.getFromString(finalDate);
    }

    public DateTime getQueryTariffDate() {
        return DateTimeUtils.getFromString(queryTariffDate);
    }

    public String getStreetSectionId() {
        return streetSectionId;
    }

    public String getStreetSectionDescription() {
        return streetSectionDescription;
    }

    public DBModelStreetSectionsTariffs getStreetSectionsTariffs() {
        return streetSectionsTariffs;
    }

    /**
     * This is true only when tariffs are loaded and their list has at least one entry, so a null
     * holder, a null list and an empty list all give false.
     */
    public boolean thereAreStreetSectionTariffs() {
        return (streetSectionsTariffs != null && streetSectionsTariffs.tariffList != null && streetSectionsTariffs.tariffList.size() > 0);
    }

    /**
     * The previous tariff is discarded and replaced with a StartStop tariff built from the
     * configuration. tarId must parse as an int, or Integer.parseInt throws NumberFormatException;
     * for example, tarId "12" gives tariff.id 12, and getTariffId then returns "12".
     */
    public void setConfiguration(QueryParkingNearConfigurationsResponse.QueryParkingNearConfiguration configuration) {
        this.configuration = configuration;

        // create the tariff for this configuration
        tariff = new QueryParkingTariffsResponse.Tariff();
        tariff.id = Integer.parseInt(configuration.tarId);
        tariff.desc = configuration.rateDescription;
        tariff.behaviour = Enums.eTariffBehaviour.StartStop.getValue();

    }

    public QueryParkingNearConfigurationsResponse.QueryParkingNearConfiguration getConfiguration() {
        return configuration;
    }

    public void setLocation(CLocation location) {
        this.location = location;
    }

    public CLocation getLocation() {
        return location;
    }

    public void setSpace(String space) {
        this.space = space;
    }

    public String getSpace() {
        return space;
    }

    public void setParkingSpace(String space) {
        parkingSpace = space;
    }

    public String getParkingSpace() {
        return parkingSpace;
    }

    public void setParkingSpaceDescription(String space) {
        parkingSpaceDescription = space;
    }

    public String getParkingSpaceDescription() {
        return parkingSpaceDescription;
    }

    //ParkingSpace
    public void setParkingSpace(QueryLoginCityResponse.ParkingSpace space) {
        // Each call appends and then rebuilds both strings from the whole list, so a space added
        // twice shows up twice. For example, ids 4 and 7 with idExt "A1" and "B2" give "4,7" and
        // "A1, B2".
        if (parkingSpaceList == null) parkingSpaceList = new ArrayList<>();
        parkingSpaceList.add(space);

        StringBuilder ids = new StringBuilder(), descriptions = new StringBuilder();
        boolean firstElement = true;
        for (QueryLoginCityResponse.ParkingSpace parkingSpace : parkingSpaceList) {
            if (!firstElement) {
                ids.append(",");
                descriptions.append(", ");
            }
            ids.append(parkingSpace.getId());
            descriptions.append(parkingSpace.idExt);
            firstElement = false;
        }

        setParkingSpace(ids.toString());
        setParkingSpaceDescription(descriptions.toString());
    }

    /**
     * The argument is a list position, not a space id. The method returns null when there is no
     * list or the position is past the end, but a negative position is passed straight to get.
     */
    public QueryLoginCityResponse.ParkingSpace getParkingSpace(int id) {
        if (parkingSpaceList != null && parkingSpaceList.size() > id) {
            return parkingSpaceList.get(id);
        } else return null;
    }

    //ParkingSpaces
    public List<QueryLoginCityResponse.ParkingSpace> getParkingSpaceList() {
        return parkingSpaceList;
    }

    /**
     * Gives the one-based position of the next space to pick, for example 1 with no list and 3
     * when two spaces are already chosen.
     */
    public int getCurrentParkingSpacePosition() {
        return parkingSpaceList != null ? parkingSpaceList.size() + 1 : 1;
    }

    /**
     * A tariff must be set first, because its spaceCountMax is read directly.
     */
    public int getMaxParkingSpacePosition() {
        return getTariff().spaceCountMax;
    }

    /**
     * Only an exact size match counts, and a null list gives false even when numParkingSlots is 0.
     */
    public boolean areSlotsFilled() {
        return parkingSpaceList != null && parkingSpaceList.size() == getNumParkingSlots();
    }

    public String getLatestFragmentVisited() {
        return latestFragmentVisited;
    }

    public void setLatestFragmentVisited(String latestFragmentVisited) {
        this.latestFragmentVisited = latestFragmentVisited;
    }

    public void setTariffs(QueryParkingTariffsResponse.Tariffs tariffs) {
        this.tariffs = tariffs;
    }

    public QueryParkingTariffsResponse.Tariffs getTariffs() {
        return tariffs;
    }

    public void setConfigurations(QueryParkingNearConfigurationsResponse.QueryParkingNearConfigurations configurations) {
        this.configurations = configurations;
    }

    public void setNumParkingSlots(int numParkingSlots) {
        this.numParkingSlots = numParkingSlots;
    }

    public int getNumParkingSlots() {
        return numParkingSlots;
    }

    public QueryParkingNearConfigurationsResponse.QueryParkingNearConfigurations getConfigurations() {
        return configurations;
    }

    /**
     * Falls back to a new empty list when there is no tariff or the tariff has no entry for the
     * current zone id. A set tariff must have non-null zones.
     */
    public List<QueryLoginCityResponse.ParkingSpace> getParkingSpacesFromTariff() {
        List<QueryLoginCityResponse.ParkingSpace> parkingSpaceList = new ArrayList<>();
        QueryParkingTariffsResponse.Tariff tariff = getTariff();
        if (tariff != null) {
            QueryParkingTariffsResponse.ZonesInfo zoneInfo = tariff.zones.getZoneInfo(getZoneId());
            if (zoneInfo != null) {
                // this tariff has per-zone parking spaces
                parkingSpaceList = zoneInfo.getParkingSpaces();
            }
        }
        return parkingSpaceList;
    }

    /**
     * @param steps steps list
     */
    public void setSteps(List<QueryParkingOperationWithTimeStepsResponse.Step> steps) {
        this.steps = steps;
    }

    public List<QueryParkingOperationWithTimeStepsResponse.Step> getSteps() {
        return steps;
    }


    /**
     * Joins the letter and the number with a dash, for example "B" and "12" give "B-12". It
     * returns null if either part is missing.
     */
    public String getSpaceFullName() {
        String spaceLetter = getSpaceLetter();
        String space = getSpace();

        if (spaceLetter != null && space != null) {
            return spaceLetter + "-" + getSpace();
        } else {
            return null;
        }
    }

    public void setSpaceLetter(String spaceLetter) {
        this.spaceLetter = spaceLetter;
    }

    public String getSpaceLetter() {
        return spaceLetter;
    }

    /**
     * Same as getSpaceFullName but without the dash, so "B" and "12" give "B12".
     */
    public String getSpaceCleanFullName() {
        String spaceLetter = getSpaceLetter();
        String space = getSpace();

        if (spaceLetter != null && space != null) {
            return spaceLetter + getSpace();
        } else {
            return null;
        }
    }

    public void setPostpay(int postpay) {
        this.postpay = postpay;
    }

    public int getPostpay() {
        return postpay;
    }

    public boolean isPlateWithTypeOfServiceType() {
        return typeOfServiceType != Enums.eTypeOfServiceType.Normal;
    }

    public void setMerchantMode(boolean merchantMode) {
        this.merchantMode = merchantMode;
    }

    public boolean isMerchantMode() {
        return merchantMode;
    }

    /**
     * queryTariffDate, periodList, numParkingSlots, postpay and typeOfServiceType are not reset
     * here, so they carry over into the next operation unless they are set again.
     */
    public void clean() {
        plateNumber = null;
        zone = null;
        tariff = null;
        space = null;
        parkingSpace = null;
        parkingSpaceDescription = null;
        spaceLetter = null;
        zoneOffstreet = null;
        merchantMode = false;
        configuration = null;
        vehicleType = null;
        parkingTimeStep = null;
        cityCurrency = null;

        location = null;
        autoSelectAmount = null;

        streetSectionDescription = null;
        streetSectionId = null;
        streetSectionsTariffs = null;

        tariffs = null;
        configurations = null;
        parkingSpaceList = null;
        initialDate = null;
        finalDate = null;
        steps = null;
        selectedPeriodList = null;
        periodListAsDays = null;
        latestFragmentVisited = null;
    }

    public void setParkingTimeStep(QueryParkingOperationWithTimeStepsResponse.Step step) {
        parkingTimeStep = step;
    }

    public QueryParkingOperationWithTimeStepsResponse.Step getParkingTimeStep() {
        return parkingTimeStep;
    }

    public void setParkingCityCurrency(String currency) {
        cityCurrency = currency;
    }

    public String getCityCurrency() {
        return cityCurrency;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public Integer getAutoSelectAmount() {
        return autoSelectAmount;
    }

    public void setAutoSelectAmount(Integer autoSelectAmount) {
        this.autoSelectAmount = autoSelectAmount;
    }

    /**
     * Gives the zone id as a string, or null when no zone is set; getParkingSpacesFromTariff uses
     * it as the lookup key.
     */
    public String getZoneId() {
        QueryLoginCityResponse.Zone zone = getZone();
        return zone != null ? String.valueOf(zone.getId()) : null;
    }

    /**
     * Also reflects a tariff created by setConfiguration, since that replaces the tariff field.
     */
    public String getTariffId() {
        QueryParkingTariffsResponse.Tariff tariff = getTariff();
        return tariff != null ? String.valueOf(tariff.id) : null;
    }
}

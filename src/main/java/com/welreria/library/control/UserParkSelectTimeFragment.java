/*
 * Static helpers for the steps around paying for parking. They refresh the stored operations
 * through UserParkCurrentParkingFragment and record a tracking event. They also compare the
 * server's user parks with the local database and open the success or merchant summary screen. The
 * navigation helpers cast the given activity to FragmentsSwitcher, so it must implement it.
 */
package com.welreria.library.control;

import android.app.Activity;

import com.google.gson.Gson;
import com.telvero.privatelib.api.ConfirmParkingOperationResponse;
import com.telvero.privatelib.api.QueryCurrentParkingOperationsResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.Parking;
import com.welreria.library.model.ParkingDetails;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.FlavourUtils;

import java.util.List;

public class UserParkSelectTimeFragment extends UserParkSelectTimeBaseFragment {

    /**
     * Refreshes the stored operations from the response first, then logs "PayParking" through
     * FlavourUtils.
     */
    public static void doWorkAfterConfirmParkingOperation(final ConfirmParkingOperationResponse confirmParkingOperationResponse, Activity activity) {
        updateParkingOperations(confirmParkingOperationResponse.userParks, confirmParkingOperationResponse.utcOffset, activity);
        FlavourUtils.trackEvent("PayParking", activity.getApplicationContext());
    }

    /**
     * Delegates the update of the parking operations to UserParkCurrentParkingFragment.
     */
    public static void updateParkingOperations(QueryCurrentParkingOperationsResponse.UserParks newUserParks, Integer utcOffset, final Activity activity) {
        UserParkCurrentParkingFragment.updateParkingOperations(newUserParks, utcOffset, activity);
    }

    /**
     * Checks whether the user parks returned by the server differ from the ones stored locally.
     * Returns true if one is different from the other
     */
    public static boolean receivedUserParksAreOk(QueryCurrentParkingOperationsResponse.UserParks newUserParks, Activity activity) {
        // A null or empty server list always gives false.
        if (newUserParks == null || newUserParks.userParkList == null || newUserParks.userParkList.isEmpty()) {
            return false;
        }
        boolean differentParkingOperation = false;
        try {
            // Reads every stored Parking row to compare against the server list.
            List<Parking> parkingOperationList = OpenDatabaseHelper.getHelper(activity).getParkingDAO().getAll();
            // A null local list, or fewer local rows than server entries, counts as different.
            if (parkingOperationList == null || parkingOperationList.size() < newUserParks.userParkList.size())
                differentParkingOperation = true;
            // With more local rows than server entries the loop is skipped and the result stays
            // false; only equal counts are compared entry by entry.
            if (!differentParkingOperation && parkingOperationList.size() == newUserParks.userParkList.size()) {
                for (Parking parking :parkingOperationList)
                    try {
                        ParkingDetails pk = new Gson().fromJson(parking.parkingDetails, ParkingDetails.class);
                        for (QueryCurrentParkingOperationsResponse.UserPark userPark : newUserParks.userParkList) {
                            // A difference needs the same plate, city and zone (parkingSector
                            // against parkingZoneId) with another end date; local end 10:00
                            // against server 11:00 gives true. A null local field never matches.
                            if (pk.plate != null && pk.plate.equals(userPark.plate) &&
                                    pk.cityId != null && pk.cityId.equals(userPark.cityId) &&
                                    pk.parkingSector != null && pk.parkingSector.equals(userPark.parkingZoneId) &&
                                    pk.endDate != null && !pk.endDate.equals(userPark.parkingEndDate)) {
                                differentParkingOperation = true;
                                break;
                            }
                        }
                        if (differentParkingOperation)
                            break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
            }
        } catch (Exception ex) {
            // On a database error the flag keeps the value it had, false if the read itself
            // failed.
            ex.printStackTrace();
        }
        return differentParkingOperation;
    }

    public static void goToSuccess(String mensagem, String textoFinal, Activity activity) {
        FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) activity;
        // Stored parkings are reloaded before the success screen is shown.
        fragmentsSwitcher.loadParkings();
        fragmentsSwitcher.switchFragment(ParkingOperationSuccessFragment.getFragment(mensagem, textoFinal), false);
    }

    public static void goToMerchantSummary(String plate,
                               String email,
                               String cardId,
                               String currency,
                               String phone,
                               String cpf,
                               String cpfCnpj,
                               ParkingParamsContainer parkingParamsContainer,
                               Activity activity) {
        // The container must already hold the chosen time step; most summary values are read from
        // it.
        QueryParkingOperationWithTimeStepsResponse.Step parkingTimeStep = parkingParamsContainer.getParkingTimeStep();

        UserParkMerchantSummaryFragment fragment =
                UserParkMerchantSummaryFragment.getFragment(plate,
                        email,
                        cardId,
                        parkingParamsContainer.getSpace(),
                        parkingParamsContainer.getStreetSectionId(),
                        parkingTimeStep.quantity,
                        parkingTimeStep.getTime(),
                        currency,
                        parkingTimeStep.getTariffDate(),
                        parkingTimeStep.getQuantityUser(),
                        parkingTimeStep.fee,
                        parkingTimeStep.vat,
                        parkingTimeStep.getTotal(),
                        parkingParamsContainer.getPostpay(),
                        parkingTimeStep.timeBalanceUsed,
                        parkingTimeStep.realQ,
                        phone,
                        parkingParamsContainer.isMerchantMode(),
                        parkingTimeStep.quantityShopkeeperProfit,
                        parkingTimeStep.quantityShopKeeper,
                        parkingParamsContainer.getLocation(),
                        cpf,
                        cpfCnpj,
                        parkingTimeStep.quantityWithoutBonification,
                        parkingTimeStep.quantityUserWithoutBonification,
                        parkingTimeStep.percentageBonification,
                        parkingParamsContainer.getVehicleType());
        FragmentsSwitcher fragmentSwitcher = (FragmentsSwitcher) activity;
        fragmentSwitcher.switchFragment(fragment);
    }
}

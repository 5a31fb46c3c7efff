/*
 * Responds to stop and cancel results on the history screen. Both refresh the stored current
 * parkings from the response's parkings and UTC offset. A cancellation also writes the returned
 * balance, its currency id when the code is known, and a fresh timestamp into the saved user info.
 */
package com.welreria.library.control;

import com.telvero.privatelib.api.CancelParkingResponse;
import com.telvero.privatelib.api.StopParkingCommonResponse;
import com.telvero.privatelib.api.StopParkingResponse;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.utils.CurrenciesLoader;

public class HistoryFragment extends HistoryCommonFragment {

    @Override
    public void stopParkingOperationManagement(StopParkingResponse response) {
        UserParkCurrentParkingFragment.updateParkingOperations(response.userParks, response.utcOffset, getActivity());
    }

    @Override
    public void cancelParkingOperationManagement(CancelParkingResponse response) {
        UserParkCurrentParkingFragment.updateParkingOperations(response.userParks, response.utcOffset, getActivity());
        updateUserBalance(response);
    }

    /**
     * The currency id changes only when the response's currency code resolves to a known currency;
     * otherwise the old id is kept while balance and timestamp still change. The user info is
     * saved once, at the end.
     */
    private void updateUserBalance(StopParkingCommonResponse response) {
        UserInfo userInfo = UserModel.single().getUserInfo();
        userInfo.setBalance(response.newBalance);
        CurrenciesLoader.Currency currency = CurrenciesLoader.getCurrencyByCode(response.currency, IntegraApp.getContext().getResources());
        if (currency != null) {
            userInfo.setBalanceCurrency(currency.getId());
        }
        userInfo.setBalanceTimeStamp(DateTimeUtils.getPlainCurrentDate());
        UserModel.single().saveUserInfo(userInfo);
    }

}

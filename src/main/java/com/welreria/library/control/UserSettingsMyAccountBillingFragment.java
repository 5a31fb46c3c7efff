/*
 * Fills the five billing fields from the cached user data's company fields; the base class calls
 * this after reading the cache or refreshing it from the API.
 */
package com.welreria.library.control;

import com.telvero.privatelib.api.model.UserDataCommon;
import com.welreria.library.R;

public class UserSettingsMyAccountBillingFragment extends UserSettingsMyAccountBillingBaseFragment {

    @Override
    public void showUserInformationIntoUI(){
        UserDataCommon userData = userAccount.getUserData();

        String userAddress = userData.companyAddress;
        String userCp = userData.companyAddressPostalCode;
        String userCompanyName = userData.companyName;
        String userPoblacion = userData.companyAddressCity;
        String userCifNifVat = userData.companyAddressVat;

        // Setting each field's text fires the base class's text watchers, so the confirm button
        // state updates as the fields fill.
        aq.id(R.id.editText_name).text(userCompanyName);
        aq.id(R.id.editText_direction).text(userAddress);
        aq.id(R.id.editText_city).text(userPoblacion);
        aq.id(R.id.editText_citycode).text(userCp);
        aq.id(R.id.editText_cif).text(userCifNifVat);
    }

}

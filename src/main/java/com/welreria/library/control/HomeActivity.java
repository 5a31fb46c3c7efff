/*
 * The prerequisites screen opens only when the user info has a street-sections package version
 * above zero and a non-empty package URL. The response overload ignores its argument and runs the
 * same check.
 */
package com.welreria.library.control;

import android.text.TextUtils;

import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;

public class HomeActivity extends HomeCommonActivity {

    @Override
    public boolean showPrerequisites(QueryLoginCityResponse response) {
            return showPrerequisites();
    }

    @Override
    public boolean showPrerequisites() {
        boolean result = false;
        UserInfo userInfo = UserModel.single().getUserInfo();
        if (userInfo.streetSectionsPackageVersion > 0 && !TextUtils.isEmpty(userInfo.streetSectionsPackageURL)) {
            result = true;
        }
        if (result) {
            gotoPrerequisites();
        }

        return result;
    }

}

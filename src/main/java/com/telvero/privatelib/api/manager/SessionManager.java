/*
 * Concrete session manager: single() builds it lazily from IntegraApp's context, and the
 * constructor loads the stored session. It overrides the sign-out hook to reset the session to
 * anonymous while keeping the saved login details, reading them first, storing the anonymous
 * session, then writing them back.
 */
package com.telvero.privatelib.api.manager;

import android.content.Context;
import android.text.TextUtils;

import com.telvero.privatelib.api.Session;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;

public class SessionManager extends BaseSessionManager {

    public static SessionManager single() {
        if (instance == null) {
            instance = new SessionManager(IntegraApp.getContext());
        }
        return instance;
    }

    public SessionManager(Context context) {
        // The context must be set before loadSession, which opens the preferences with it.
        this.context = context;
        session = loadSession();
    }


    @Override
    public void savePersistentDataAndStoreSession() {
        UserLoginInformationSaver userSaver = UserLoginInformationSaver.getInstance();
        CommonDataSaver commonDataSaver = CommonDataSaver.getInstance();
        AppConfigurationManager app = AppConfigurationManager.getInstance();

        // Read before the reset below so they can be written back afterwards.
        String lastLoginNif = userSaver.getCurrentUserLogin();
        String lastLoginPass = userSaver.getCurrentUserPass();
        boolean lastUserSaveInfo = userSaver.getSaveInfo();
        int lastUserCity = userSaver.getSavedUserCitySelection();
        userSaver.getUserLocaleString();
        String lastUserCountry = commonDataSaver.getUserCountry();
        boolean userIsLoggingOut = commonDataSaver.getUserIsLoggingOut();
        String lastAPIURL = app.getSavedAPIURL();

        // Storing a non-signed-in session clears the whole "session" preferences file.
        session = new Session(Session.Status.ANONYMOUS);
        storeSession(session);

        // Saved details are restored only when a login identifier was stored.
        if (!TextUtils.isEmpty(lastLoginNif)) {
            userSaver.setSaveInfo(lastUserSaveInfo);
            userSaver.saveUserData(lastLoginNif, lastLoginPass);

            userSaver.saveUserCitySelection(lastUserCity);

            commonDataSaver.saveUserCountry(lastUserCountry);

            app.saveAPIURL(lastAPIURL);

            // signOut sets this flag just before running this hook, so it is set again here.
            if (userIsLoggingOut) {
                commonDataSaver.saveUserIsLoggingOut();
            }

        }
        // Runs whether or not the login details were restored.
        CommonDataSaver.getInstance().saveNotificationsAreChecked(false);
    }

}

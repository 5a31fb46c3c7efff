package com.welreria.library.jobs;

import com.welreria.library.AppRun;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.SyncInstallations;
import org.junit.Test;

public class DebugJobsATest extends AppRun {
    @Test
    public void debug() throws Exception {
        HomeActivity activity = startApp();
        for (int k = 0; k < 20; k++) {
            idle(); Thread.sleep(300);
            for (SyncInstallations s : OpenDatabaseHelper.getHelper(activity).getSyncInstallationsDAO().queryForAll())
                System.out.println("INST " + k + " " + s.installationId + " cou=" + s.countryId + " " + s.installationEnabled);
        }
        System.out.println("SHOWN " + shown(activity));
    }
}

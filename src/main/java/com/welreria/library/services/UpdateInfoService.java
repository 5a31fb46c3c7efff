/*
 * Periodically refreshes the signed-in user's info from the server while the service runs. Each
 * start reads the session timeout from the stored user info and schedules a repeating TimerTask
 * that uses that many minutes as both delay and period. Each run sends an update query. A
 * successful reply reschedules with the returned timeout, saves the new user info and stores its
 * plate numbers. currentTask, interval and destroyed are shared between the start path and the
 * timer thread.
 */
package com.welreria.library.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.UpdateInfoQueryResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.BaseSessionManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.Log;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateInfoService extends Service {

    final String TAG = "UpdateInfoService";

    private static final long MS_IN_MINUTE = 1000L*60L;

    private IntegraApiClient client;
    private long interval;
    private Timer timer;
    private volatile TimerTask currentTask;
    private volatile boolean destroyed;
    public UpdateInfoService() {

        // This configured value is replaced by schedule() before any task runs, since every start
        // command recomputes it.
        interval = AppConfigurationManager.getInstance().getConfiguration().getMinutesBeforeUpdate() * MS_IN_MINUTE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        client = new IntegraApiClient(getApplicationContext());
        timer = new Timer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        schedule();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        destroyed = true;
        // Cancelling the timer stops pending runs. The destroyed flag keeps a late server reply
        // from scheduling on the cancelled Timer, which would throw IllegalStateException.
        timer.cancel();
        timer.purge();
    }

    private TimerTask createInfoUpdateTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                doRequest(this);
            }
        };
    }

    public void schedule() {

        Log.d("UpdateInfoService", "Schedule method");

        // Minutes become milliseconds: a timeout of 5 gives 300000 ms. A zero or negative timeout
        // schedules nothing and leaves any earlier task running.
        interval = UserModel.single().getUserInfo().getSessiontimeout() * MS_IN_MINUTE;

        if (interval > 0) {

            if (currentTask != null) currentTask.cancel();
            currentTask = createInfoUpdateTimerTask();
            // Every start command replaces the repeating task on the same timer. The first run
            // waits a full interval.
            timer.schedule(currentTask, interval, interval);
        }
    }

    private void doRequest(final TimerTask task) {

        Log.d("UpdateInfoService", "Doing request");

        // When no session exists, nothing is sent, and the task stays scheduled for the next
        // period.
        if (BaseSessionManager.isSignedIn()) {
            client.updateInfoQuery(new IntegraBaseApiClient.ApiCallback<UpdateInfoQueryResponse>() {
                @Override
                public void callback(UpdateInfoQueryResponse data) {
                    // A result other than 1, or a call to error(), leaves the schedule and stored
                    // data as they were.
                    if (data.result == 1) {

                        interval = data.getSessiontimeout() * MS_IN_MINUTE;

                        // Both the running task and currentTask are cancelled because a later
                        // start may have replaced currentTask. purge drops the cancelled entries
                        // from the timer queue.
                        task.cancel(); currentTask.cancel(); timer.purge();

                        if (!destroyed && interval > 0) {
                            currentTask = createInfoUpdateTimerTask();
                            timer.schedule(currentTask, interval, interval);
                        }

                        UserModel.single().saveUserInfo(data);

                        mergePlateNumbersData();
                    }
                }

                @Override
                public void error() {
                }
            });
        }
    }

    private void mergePlateNumbersData() {

        PlateNumbersManager.getInstance(getApplicationContext()).savePlateNumbers(UserModel.single().getUserInfo().getUserPlateNumbers(), UserModel.single().getUserInfo().getUserPlateNumbersWarning());
    }
}

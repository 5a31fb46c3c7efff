package com.welreria.library.services;

import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.telvero.utilslib.Log;

/**
 * Runs each start request as a message on one background thread, in order. When a message has been
 * handled, it stops itself for that start ID.
 */
@SuppressLint("Registered")
public class SynchronizerBaseService extends Service implements ISynchronizerServiceMessageHandler {

    //region - services ---------------------------------------------------------------------------------------
    private final IBinder mBinder = new SynchronizerBinder();
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    //endregion ---------------------------------------------------------------------------------------

    //region - fields ---------------------------------------------------------------------------------------
    private boolean mStartingService;
    //endregion ---------------------------------------------------------------------------------------

    //region - internal fields ---------------------------------------------------------------------------------------
    private static String TAG = "SynchronizerBaseService";
    //endregion ---------------------------------------------------------------------------------------

    /**
    *   Device is busy if started is set to true as long this service
     *  is doing something.
    * */
    public boolean isBusy() {
        // Set when a start request is queued. Cleared after the handler finishes any message, not
        // only the last one queued.
        return mStartingService;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", THREAD_PRIORITY_BACKGROUND);
        // getLooper() returns null unless the thread has already been started.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        // The handler calls back into this service through the interface, so subclasses do their
        // work by overriding handleMessage.
        mServiceHandler = new ServiceHandler(mServiceLooper, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mServiceLooper.quit();
    }

    /**
     * This method is responsible of handling the actions when the threads
     * are completed
     * */
    @Override
    public void handleMessage(Message msg) { }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        mStartingService = true;

        Log.d(TAG, "Starting data sync...");

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        // The intent is null when the system restarts a sticky service, so the message then
        // carries no extras.
        if (intent != null) msg.setData(intent.getExtras());

        mServiceHandler.sendMessage(msg);
        // The system recreates the service after killing it and calls this again with a null
        // intent.
        return START_STICKY;
    }

    //region ---------------------------------------------------------------------------------------

    public final class ServiceHandler extends Handler {

        ISynchronizerServiceMessageHandler mMessageHandler;

        public ServiceHandler(Looper looper, ISynchronizerServiceMessageHandler msgHandler) {

            super(looper);
            mMessageHandler = msgHandler;
        }

        @SuppressLint("Wakelock")
        @Override
        public void handleMessage(Message msg) {

            if (mMessageHandler != null) mMessageHandler.handleMessage(msg);

            // Reached only if the handler returns normally. An exception leaves the service marked
            // busy.
            mStartingService = false;

            // stopSelf(startId) stops the service only if this was the latest start request, so
            // later requests still run.
            stopSelf(msg.arg1);
        }
    }

    public class SynchronizerBinder extends Binder {

        /**
         * Gives clients bound in the same process direct access to the running instance.
         */
        public SynchronizerBaseService getService() {

            return SynchronizerBaseService.this;
        }

        public boolean isBusy() {

            try {
                return getService().isBusy();
            } catch (Exception e) {
                Log.e(TAG, "SyncService error isBusy: " + e.getMessage());
            }
            // Any failure is logged and reported as not busy.
            return false;
        }
    }

    //endregion ---------------------------------------------------------------------------------------
}

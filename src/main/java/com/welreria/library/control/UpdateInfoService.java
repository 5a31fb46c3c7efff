/*
 * A started service that converts the configured number of minutes into a millisecond interval,
 * creates an API client and a Timer in onCreate, and cancels and purges that timer in onDestroy.
 * Binding is not supported, because onBind returns null.
 */
package com.welreria.library.control;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserModel;

import java.util.Timer;

public class UpdateInfoService extends Service {

	final String TAG = "UpdateInfoService";

	private long interval; // in milliseconds

	private Timer timer;
	private IntegraApiClient client;
	private final static long MS_IN_MINUTE = 1000 * 60;

	public UpdateInfoService() {
		super();
		// Computed in the constructor, so the configuration must already be loaded when the system
		// creates the service; for example, 5 minutes gives 5 × 60000 = 300000 ms.
		interval = AppConfigurationManager.getInstance().getConfiguration().getMinutesBeforeUpdate() * MS_IN_MINUTE;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		client = new IntegraApiClient(getApplicationContext());
		timer = new Timer();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel stops the timer's scheduled tasks, and purge then removes the cancelled tasks
		// from its queue.
		timer.cancel();
		timer.purge();
	}

	private void mergePlateNumbersData() {

		PlateNumbersManager.getInstance(getApplicationContext()).savePlateNumbers(UserModel.single().getUserInfo().getUserPlateNumbers(), UserModel.single().getUserInfo().getUserPlateNumbersWarning());
	}
}

package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.BaseSessionManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.db.DAOMapDataVersion;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.ZipUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * This class will care 
 * 		1. Controlling we are in a place using street sections
 * 		2. Checking download of streetsections is done
 * 		3. Checking data is loaded and processed to memory
 */
public class PrerequisitesFragment extends BaseFragment {

	private final String TAG = "PrerequisitesFragment";
	private AQuery aq;

	private static final String MAP_DATA_FILENAME			= "mapdata.zip";
	private static final int MAX_SYNC_LOOP = 10;

	private String downloadedFilePath	= "";
	private boolean mDataMapLoaded		= false;

	private int syncLoops = 0;

	// Gets the map data folder of the user's city, creating it if missing.
	public static File getMapDataFolder(Context context) {
		// The folder is named after the city id under the app's files directory. A failed mkdir is
		// ignored, so the returned folder may not exist.
		String cityId = UserModel.single().getUserInfo().getCityId();
		File mFolder = new File(context.getFilesDir(), cityId);
		if (!mFolder.exists()) {
			try {
				mFolder.mkdir();
			} catch (Exception ignored) {
			}
		}
		return mFolder;
	}

	private File mDestinationFolder = null;

	public static PrerequisitesFragment getFragment() {
		return new PrerequisitesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_prerequisites, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);
		aq.id(R.id.iv_prerequisites_error).invisible();
		// This cast requires the progress image's drawable to be an AnimationDrawable.
		AnimationDrawable frameAnimation = (AnimationDrawable) aq.id(R.id.progress_prerequisites).getImageView().getDrawable();
		frameAnimation.start();

		FragmentActivity fa = getActivity();
		if (fa != null) {
			mDestinationFolder = getMapDataFolder(fa);
		}
		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// reset the loops every time we come back to this fragment
		syncLoops=0;
		if(weNeedToDoSomething()) {
			verifyRequisites();
		}else {
			goHome();
		}
	}

	///////
	///// DOWNLOAD MANAGER AND PROCESS
	///////

	private boolean weNeedToDoSomething() {
		return AppConfigurationManager.getInstance().getConfiguration().isParkingWithStreetSections();
	}

	private void goHome(){
		if (getActivity() != null) ((FragmentsSwitcher)getActivity()).gotoHome();
	}

	private void verifyRequisites(){
		Log.d(TAG, "Verifying requisites...");

		// syncLoops grows by one on each checkMapData pass and by one more on each failed
		// download. Once it exceeds 10, the error is shown and no further work is started.
		if(syncLoops > MAX_SYNC_LOOP) {
			Log.d(TAG, "Error. Max loops searched.");
			showPrerequisitesError();
			return;
		}

		// When this is false, work has been started in the background, and that work calls
		// verifyRequisites again when it finishes.
		if(checkRequisites()) {
			Log.d(TAG, "Requisites are ok, continue.");
			goHome();
		}

	}

	private void showPrerequisitesError() {
		showMessage(R.string.error_server);
		aq.id(R.id.progress_prerequisites).gone();
		aq.id(R.id.iv_prerequisites_error).visible();
	}

	private void showMessage(int id) {
		aq.id(R.id.text_prerequisite).text(id);	
	}

	private boolean checkRequisites() {
		// checkMapData returns true when it started download or load work, so the result is
		// inverted to mean the data is ready.
		return !(checkMapData());
	}

	private boolean checkMapData() {
		syncLoops++;

		DAOMapDataVersion dao = OpenDatabaseHelper.getHelper(getActivity()).getMapDataVersionDAO(mDestinationFolder);

		// if the folder does not have the data file yet, download a new one!
		if (!dao.fileExists() )
		{
			downloadNewMapDataFile();
			return true;
		}

		// Only a local version lower than the user's package version triggers a download. An equal
		// or higher version is kept.
		if( dao.getMapDataVersion() < UserModel.single().getUserInfo().streetSectionsPackageVersion) {
			//it is older, download a new one!
			downloadNewMapDataFile();
			return true;
		}
		else {
			//we already have a downloaded map data file, with the same version.
			//is it already loaded in memory?
			if(!mDataMapLoaded) {
				//We have it downloaded, but not loaded
				new Thread(() -> {
					loadMapDataFiles();
					// Check the map data after loading
					Activity fa = getActivity();
					if (fa != null)
						fa.runOnUiThread(this::verifyRequisites);
				}).start();
				return true;
			}

			return false;
		}
	}

	private void downloadNewMapDataFile() {
		// The session id is appended directly to the package URL.
		String newMapDataFileURI =UserModel.single().getUserInfo().streetSectionsPackageURL+BaseSessionManager.session().sessionId;

		// Avoid downloading the same file many times
		if(!downloadedFilePath.equals("")) {
			showPrerequisitesError();
		} else {
			downloadAndInstallFile(newMapDataFileURI, MAP_DATA_FILENAME);
		}
	}

	private void loadMapDataFiles() {
		Activity fa = getActivity();
		if (fa != null)
			fa.runOnUiThread(() -> aq.id(R.id.text_prerequisite).text(
					R.string.prerequisite_loading_data));

		// This runs on the worker thread started in checkMapData.
		mDataMapLoaded = UserParkMapFragment.loadMapCache();
		if (!mDataMapLoaded)  // a previously downloaded map file might not be valid
			UserParkMapFragment.clearMapCache();
	}

	private void downloadAndInstallFile(final String path, final String fileName) {
		aq.id(R.id.text_prerequisite).text(R.string.prerequisite_downloading_data);
		new Thread(() -> downloadFile(path, fileName)).start();
	}

	private void downloadFile(final String url, final String fileName) {
				FragmentActivity fa = getActivity();
				if (fa == null)
					return;
					try {
						URL downloadUrl = new URL(url);
						try (InputStream url_stream = downloadUrl.openStream()) {
						DataInputStream dis = new DataInputStream(url_stream);
						byte buffer[] = new byte[1024];
						int length;

						// This resolves the folder from the current city id, which is the same
						// path as mDestinationFolder as long as the city has not changed.
						File file = new File(getMapDataFolder(fa), fileName);
						if (file.exists())
							file.delete();
						file.createNewFile();

						try (FileOutputStream fos = new FileOutputStream(file)) {

						// Read from InputStream + writting to the file output stream
						while ((length = dis.read(buffer)) > 0)
							fos.write(buffer, 0, length);

						//Close streams
						fos.flush();
						fos.close();
						}
						}

						//Process the file (unziping if so)
						processFile(fileName);
					} catch (Exception e) {
						// The failure counts toward MAX_SYNC_LOOP, and the map cache is cleared.
						syncLoops++;
						Log.e(TAG, e.getMessage());
						UserParkMapFragment.clearMapCache();
						Log.reportNonFatalException(e);
						Activity current = getActivity();
						// The check runs again only while this screen is still shown.
						if (current != null)
							current.runOnUiThread(() -> {
								if (isAdded())
									verifyRequisites();
							});
					}
	}

	private void processFile(final String downloadedFilePath){
		final FragmentActivity fa = getActivity();
		if (fa == null)
			return;

		// Only the entry named like the download is unzipped into the same folder and then
		// deleted. Deletion and re-verification happen even if unzipping failed.
		File[] files = mDestinationFolder.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.getName().equals(downloadedFilePath))
			{
				this.downloadedFilePath = downloadedFilePath;

				try {// Extract the ZIP file and remove it when done
					String zipFile = file.getCanonicalPath();
					String location = mDestinationFolder.getCanonicalPath();
					ZipUtils.unzip(zipFile, location);
				} catch (IOException e) {
					e.printStackTrace();
				}

				try{
					file.delete();
				}
				catch (Exception ignored)	{	}
				// This re-verifies on the UI thread so that the version and load checks run
				// against the extracted data.
				fa.runOnUiThread(this::verifyRequisites);
			}
		}
	}
}

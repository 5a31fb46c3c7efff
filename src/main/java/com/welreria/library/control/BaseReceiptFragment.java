/*
 * Base for receipt screens. saveCapture and sendReceipt each check storage permission, then either
 * save or send the capture_view view, or request WRITE_EXTERNAL_STORAGE with a request code
 * specific to the action. The createActionButtons hook runs after the activity is created, and
 * help and history navigation go through the host FragmentsSwitcher.
 */
package com.welreria.library.control;

import android.Manifest;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.welreria.library.R;
import com.welreria.library.utils.UiUtils;

public class BaseReceiptFragment extends BaseFragment {

	/**
	 * Never assigned here; it must be set before saveCapture or sendReceipt runs, since both look
	 * up capture_view through it.
	 */
	protected AQuery aq;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		createActionButtons();
	}
	
	public void saveCapture() {
		FragmentActivity activity = getActivity();
		if (UiUtils.isStoragePermissionGranted(activity)) {
			UiUtils.saveCapture(aq.id(R.id.capture_view).getView(), activity);
		} else {
			// The two request codes, REQUEST_CAPTURE here and REQUEST_SEND_EMAIL below, let the
			// permission result tell which action was asked for.
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, UiUtils.REQUEST_CAPTURE);
		}
	}
	
	public void sendReceipt() {
		FragmentActivity activity = getActivity();
		if (UiUtils.isStoragePermissionGranted(activity)) {
			UiUtils.sendCapture(activity, aq.id(R.id.capture_view).getView());
		} else {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, UiUtils.REQUEST_SEND_EMAIL);
		}
	}
	
	public void createActionButtons() {};
	
	public void gotoHelpScreen() {
		FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
		if (fragmentsSwitcher != null) {
			fragmentsSwitcher.gotoSupportMenuScreen();
		}
	}

	public void gotoHistoryScreen() {
		FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
		if (fragmentsSwitcher != null) {
			fragmentsSwitcher.gotoHistoryOperationsScreen();
		}
	}
}

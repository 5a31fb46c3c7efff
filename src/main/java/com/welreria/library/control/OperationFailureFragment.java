/*
 * Shows an operation-failure message. Callers build its arguments with fillArgs; onCreateView
 * reads title and description back, and onActivityCreated shows the description in a vertical
 * toast with one close button. That button goes back only if ClassUtils finds a fragment named
 * UserRechargeFragment; otherwise pressing it does nothing here.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

public class OperationFailureFragment extends BaseFragment{

	public static final String TAG = "LeaveParkingReceiptFragment";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_DESCRIPTION = "description";
	
	private AQuery aq;
	private View fragmentView;
	private String description;
	private String title;
	
	/**
	 * Keys match those read in onCreateView; a null title or description is stored and read back
	 * as null.
	 */
	public static Bundle fillArgs(String title, String description) {
		Bundle args = new Bundle();
		
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_DESCRIPTION, description);
		
		return args;
	}
	
	private OnClickListener bottomButtonsListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_back) {
				if(getActivity() != null && isAdded()) {
					((FragmentsSwitcher) getActivity()).back();
				}
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fr_operation_failure, null);
		FontManager.overrideFonts(fragmentView);
		aq = new AQuery(fragmentView);
		
		Bundle args = getArguments();
		// Without arguments, title and description stay null.
		if(args != null) {
			description = args.getString(EXTRA_DESCRIPTION);
			title = args.getString(EXTRA_TITLE);
		}
		
		return fragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so description has already been read from the arguments.
		showError();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.OperationFailure.getName());
	}
	
	private void showError() {
		// Exactly one label and one listener are built, giving the toast a single close button.
		List<String> buttonsLabels = new ArrayList<String>();
		buttonsLabels.add(getString(R.string.ul_receipt_close));
		
		List<OnClickListener> listeners = new ArrayList<View.OnClickListener>();
		listeners.add(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each check must pass; the activity and attachment checks keep the cast and back
				// call from running after the fragment is detached.
				if(getActivity() != null && isAdded() && ClassUtils.getFragmentWithClassName("UserRechargeFragment") != null) {
					((FragmentsSwitcher) getActivity()).back();
				}
			}
		});
		
		if(getActivity() != null && isAdded()) {
			Toast.showToastVertical(description, "", getActivity(), "", listeners, buttonsLabels, true);
		}
	}
	
}

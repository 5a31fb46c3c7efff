/*
 * Shows an off-street parking message and a maximum exit time taken from the arguments, with back
 * and menu buttons.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;

public class UserParkOffstreetMessageFragment extends BaseFragment {

    private static String TAG = "UserParkOffstreetMessageFragment";

    private static String PARAM_MAIN_MESSAGE = "main_message";
    private static String PARAM_DATE = "date";

	private AQuery aq;
	private String mMainMessage;
	private String mDate;

	/**
	 * Both values are stored under the PARAM_ keys that onCreateView reads back.
	 */
	public static UserParkOffstreetMessageFragment getFragment(String msg, String date) {
		UserParkOffstreetMessageFragment fragment = new UserParkOffstreetMessageFragment();
		final Bundle args = new Bundle();
		args.putString(PARAM_MAIN_MESSAGE, msg);
		args.putString(PARAM_DATE, date);

		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_user_park_offstreet_message, null);
        FontManager.overrideFonts(v);
		aq = new AQuery(v);

		final Bundle args = getArguments();
		if (args != null) {
			mMainMessage = args.getString(PARAM_MAIN_MESSAGE);
			mDate = args.getString(PARAM_DATE);
		} else {
			mMainMessage = "";
			mDate = "";
		}
		
		showData();

		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);

		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingOffstreetMessageScreen.getName());

		return v;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
			    goToBack();
            } else if (id == R.id.btn_menu) {
			    goToMainMenu();
            }
		}
	};

	private void showData() {
		// Each view is only overwritten when its value is non-empty, so the layout's default text
		// stays otherwise; the date is passed through UiUtils.formatTime before display.
		if (!TextUtils.isEmpty(mMainMessage)) {
			aq.id(R.id.tv_main_message).text(mMainMessage);
		}
        
		if (!TextUtils.isEmpty(mDate)) {
			aq.id(R.id.tv_max_exit_time).text(UiUtils.formatTime(mDate));
		}
	}

}

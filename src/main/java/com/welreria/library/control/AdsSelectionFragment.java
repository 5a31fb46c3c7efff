/*
 * Shows four ad buttons, each of which starts the video player for one clip and waits for its
 * result, then moves to the poll screen once the player returns RESULT_OK. goToAd and
 * onActivityResult share request code 78, so a change to one needs the same change in the other.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;

public class AdsSelectionFragment extends BaseFragment {

	public static String TAG = "AdsSelectionFragment";

	private static final String AD_VIDEO_BASE_URL = "https://www.videos-host.example/Resources/videos/";

	private AQuery aq;
	 
	
	private OnClickListener onClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				goToBack();
			}
			else if (id == R.id.btn_menu) {
				goToMainMenu();
			}
		}
	};
	
	/**
	 * Maps each ad button to a clip file name and a display name and passes both to goToAd; clicks
	 * from other ids do nothing.
	 */
	private OnClickListener onClickAddListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.button_ad_1) {				
				goToAd("ZARA_MUJER_ROPA.3gp", "Zara");
			} else if (id == R.id.button_ad_2) {
				goToAd("SEPHORA.3gp", "Sephora");
			} else if (id == R.id.button_ad_3) {
				goToAd("GUESS.3gp", "Guess");
			} else if (id == R.id.button_ad_4) {
				goToAd("CINEMEX.3gp", "Cinemex");
			}			
		}
	};
	
	
	public AdsSelectionFragment() {
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fr_ads_selection, null);
		aq = new AQuery(view);
		// Button bar
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		// Buttons
		aq.id(R.id.button_ad_1).clicked(onClickAddListener);
		aq.id(R.id.button_ad_2).clicked(onClickAddListener);
		aq.id(R.id.button_ad_3).clicked(onClickAddListener);
		aq.id(R.id.button_ad_4).clicked(onClickAddListener);
		
		// Analytics
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.AdsSelection.getName());
		
		return view;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A non-OK result is only logged, so the user stays on this selection screen and the poll
        // is not shown.
        if (resultCode != Activity.RESULT_OK) {
        	Log.w(TAG, "Activity with code " + requestCode + " returned " + resultCode);
            return;
        }

        // 78 is the request code passed by goToAd; other request codes match no case and do
        // nothing.
        switch (requestCode)
        {
        // Ad video finished playing
        case 78:
        	handleEndOfVideoAd();

            break;
        }
    }
	
	/**
	 * Builds the clip URL by appending the file name to the base URL, so a name such as one ending
	 * in .3gp becomes a full address under that base. It then starts the player with action
	 * show_ads, passing the URL and display name as extras under request code 78.
	 */
	private void goToAd(String videoName, String adName) {
		String videoUrl = AD_VIDEO_BASE_URL + videoName;
		Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
		intent.setAction("show_ads");
		intent.putExtra("video_url", videoUrl);
		intent.putExtra("video_name", adName);
	    startActivityForResult(intent, 78);
	}

	private void handleEndOfVideoAd() {
		FragmentsSwitcher fragmentSwitcher = (FragmentsSwitcher)getActivity();
		fragmentSwitcher.switchFragment(new AdsPollFragment(), false);
	}	
}

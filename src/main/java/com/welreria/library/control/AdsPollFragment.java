/*
 * Collects five poll answers from groups of toggle buttons (gender, age band, shopping frequency,
 * star rating and whether to receive ads) and moves on to the summary screen only when every group
 * has an answer. onCreateView inflates the layout, keeps an AQuery over it and wires each toggle
 * group to its own listener. Each listener reads its toggles through that AQuery and writes one
 * nullable Integer field. The confirm button calls confirmPoll, which checks the five fields
 * through isPollCompleted, so a listener must set its field to null whenever its group has no
 * selection.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.view.Toast;

public class AdsPollFragment extends BaseFragment {
	
	public static String TAG = "AdsPollFragment";
	
	/**
	 * Query helper bound to the view inflated in onCreateView; every listener looks up its toggles
	 * through it, so no listener can work before the view exists.
	 */
	private AQuery aq;
	
	/**
	 * Each selection field holds the 1-based position of the checked toggle in its group, or null
	 * when none is checked; isPollCompleted treats null as unanswered.
	 */
	private Integer mSelectedAge;
	private Integer mSelectedFrequency;
	private Integer mSelectedGenere;
	private Integer mSelectedRate;
	private Integer mSelectedReceiveAds;
	
	
	/**
	 * Handles the button bar and the confirm button; a click from any other view id does nothing.
	 */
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
			else if (id == R.id.btn_confirm_ad_poll) {
				confirmPoll();
			}
		}
	};
	
	/**
	 * Makes the two toggles mutually exclusive. A ToggleButton has already flipped its own checked
	 * state when its click listener runs, so isChecked reports the new state. Checking male stores
	 * 1 and unchecks female, checking female stores 2 and unchecks male, and unchecking either one
	 * clears the answer to null.
	 */
	private OnClickListener onClickGenereListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			ToggleButton male = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_male).getView();
			ToggleButton female = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_female).getView();

			if (id == R.id.toggleButton_ad_poll_male) {
				if (male.isChecked()) {
					mSelectedGenere = 1;
					female.setChecked(false);
				} else {
					mSelectedGenere = null;
				}
			}
			else if (id == R.id.toggleButton_ad_poll_female) {
				if (female.isChecked()) {
					mSelectedGenere = 2;
					male.setChecked(false);
				} else {
					mSelectedGenere = null;
				}
			}
		}
	};
	
	/**
	 * Same single-choice rule for four age toggles: the clicked toggle's index (1 to 4) is stored
	 * and the other three are unchecked. Clicking the already checked toggle unchecks it and sets
	 * mSelectedAge back to null.
	 */
	private OnClickListener onClickAgeListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			ToggleButton age1 = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_age1).getView();
			ToggleButton age2 = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_age2).getView();
			ToggleButton age3 = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_age3).getView();
			ToggleButton age4 = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_age4).getView();

			if (id == R.id.toggleButton_ad_poll_age1) {
				if (age1.isChecked()) {
					mSelectedAge = 1;
					age2.setChecked(false);
					age3.setChecked(false);
					age4.setChecked(false);
				} else {
					mSelectedAge = null;
				}
			}
			else if (id == R.id.toggleButton_ad_poll_age2) {
				if (age2.isChecked()) {
					mSelectedAge = 2;
					age1.setChecked(false);
					age3.setChecked(false);
					age4.setChecked(false);
				} else {
					mSelectedAge = null;
				}
			}
			else if (id == R.id.toggleButton_ad_poll_age3) {
				if (age3.isChecked()) {
					mSelectedAge = 3;
					age1.setChecked(false);
					age2.setChecked(false);
					age4.setChecked(false);
				} else {
					mSelectedAge = null;
				}
			}
			else if (id == R.id.toggleButton_ad_poll_age4) {
				if (age4.isChecked()) {
					mSelectedAge = 4;
					age1.setChecked(false);
					age2.setChecked(false);
					age3.setChecked(false);
				} else {
					mSelectedAge = null;
				}
			}
		}
	};
	
	/**
	 * Single-choice group of three frequency toggles, stored as 1 to 3 or null, following the same
	 * rule as the age group.
	 */
	private OnClickListener onClickFrequencyListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			ToggleButton frequency1 = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_shopping_times_1).getView();
			ToggleButton frequency2 = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_shopping_times_2).getView();
			ToggleButton frequency3 = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_shopping_times_3).getView();
			

			if (id == R.id.toggleButton_ad_poll_shopping_times_1) {
				if (frequency1.isChecked()) {
					mSelectedFrequency = 1;
					frequency2.setChecked(false);
					frequency3.setChecked(false);
				} else {
					mSelectedFrequency = null;
				}
			}
			else if (id == R.id.toggleButton_ad_poll_shopping_times_2) {
				if (frequency2.isChecked()) {
					mSelectedFrequency = 2;
					frequency1.setChecked(false);
					frequency3.setChecked(false);
				} else {
					mSelectedFrequency = null;
				}
			}
			else if (id == R.id.toggleButton_ad_poll_shopping_times_3) {
				if (frequency3.isChecked()) {
					mSelectedFrequency = 3;
					frequency1.setChecked(false);
					frequency2.setChecked(false);
				} else {
					mSelectedFrequency = null;
				}
			}
		}
	};
	
	/**
	 * Treats five toggles as a star rating: a rating of n keeps stars 1 to n checked and the rest
	 * unchecked. Because the click has already flipped the toggle, a star that ends up unchecked
	 * still becomes the new rating when a higher rating was selected. With rating 4, clicking star
	 * 2 unchecks it, but 4 > 2, so the rating becomes 2, star 2 is checked again and stars 3 and 4
	 * are cleared.
	 */
	private OnClickListener onClickRateListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			ToggleButton rate1 = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_star_1).getView();
			ToggleButton rate2 = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_star_2).getView();
			ToggleButton rate3 = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_star_3).getView();
			ToggleButton rate4 = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_star_4).getView();
			ToggleButton rate5 = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_star_5).getView();
			
			if (id == R.id.toggleButton_ad_poll_star_1) {
				if (rate1.isChecked() || (mSelectedRate != null && mSelectedRate > 1)) {
					mSelectedRate = 1;
					// The clicked star is checked explicitly because, when lowering from a higher
					// rating, the click has just unchecked it.
					rate1.setChecked(true);
					rate2.setChecked(false);
					rate3.setChecked(false);
					rate4.setChecked(false);
					rate5.setChecked(false);
				} else {
					// Reached only when the clicked star ended up unchecked and no higher rating
					// was set, for example rating 1 with star 1 clicked again. The clicked star is
					// left as the click set it, and the rating and every other star are cleared.
					mSelectedRate = null;
					rate2.setChecked(false);
					rate3.setChecked(false);
					rate4.setChecked(false);
					rate5.setChecked(false);
				}
			}
			else if (id == R.id.toggleButton_ad_poll_star_2) {
				if (rate2.isChecked() || (mSelectedRate != null && mSelectedRate > 2)) {
					mSelectedRate = 2;
					rate2.setChecked(true);
					rate1.setChecked(true);
					rate3.setChecked(false);
					rate4.setChecked(false);
					rate5.setChecked(false);
				} else {
					mSelectedRate = null;
					rate1.setChecked(false);
					rate3.setChecked(false);
					rate4.setChecked(false);
					rate5.setChecked(false);
				}
			}
			else if (id == R.id.toggleButton_ad_poll_star_3) {
				if (rate3.isChecked() || (mSelectedRate != null && mSelectedRate > 3)) {
					mSelectedRate = 3;
					rate3.setChecked(true);
					rate1.setChecked(true);
					rate2.setChecked(true);
					rate4.setChecked(false);
					rate5.setChecked(false);
				} else {
					mSelectedRate = null;
					rate1.setChecked(false);
					rate2.setChecked(false);
					rate4.setChecked(false);
					rate5.setChecked(false);
				}
			}
			else if (id == R.id.toggleButton_ad_poll_star_4) {
				if (rate4.isChecked() || (mSelectedRate != null && mSelectedRate > 4)) {
					mSelectedRate = 4;
					rate4.setChecked(true);
					rate1.setChecked(true);
					rate2.setChecked(true);
					rate3.setChecked(true);
					rate5.setChecked(false);
				} else {
					mSelectedRate = null;
					rate1.setChecked(false);
					rate2.setChecked(false);
					rate3.setChecked(false);
					rate5.setChecked(false);
				}
			}
			else if (id == R.id.toggleButton_ad_poll_star_5) {
				// Star 5 has no higher rating to fall back from, so its own checked state alone
				// decides between rating 5 and clearing every star.
				if (rate5.isChecked()) {
					mSelectedRate = 5;
					rate1.setChecked(true);
					rate2.setChecked(true);
					rate3.setChecked(true);
					rate4.setChecked(true);
				} else {
					mSelectedRate = null;
					rate1.setChecked(false);
					rate2.setChecked(false);
					rate3.setChecked(false);
					rate4.setChecked(false);
				}
			}
		}
	};
	
	/**
	 * Yes/no pair stored as 1 for yes and 2 for no, or null when neither is checked, with the same
	 * mutual exclusion as the gender pair.
	 */
	private OnClickListener onClickReceiveAdListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			ToggleButton receiveAdYes = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_receive_ad_yes).getView();
			ToggleButton receiveAdNo = (ToggleButton) aq.id(R.id.toggleButton_ad_poll_receive_ad_no).getView();
			
			if (id == R.id.toggleButton_ad_poll_receive_ad_yes) {
				if (receiveAdYes.isChecked()) {
					mSelectedReceiveAds = 1;
					receiveAdNo.setChecked(false);
				} else {
					mSelectedReceiveAds = null;
				}
			} else if (id == R.id.toggleButton_ad_poll_receive_ad_no) {
				if (receiveAdNo.isChecked()) {
					mSelectedReceiveAds = 2;
					receiveAdYes.setChecked(false);
				} else {
					mSelectedReceiveAds = null;
				}
			}
		}
	};
	
	public AdsPollFragment() {
		
	}
	
	/**
	 * Registers every click listener on the newly inflated view and reports the screen to
	 * analytics each time this method runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fr_ads_poll, null);
		aq = new AQuery(view);
		// Button bar
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		// Buttons
		aq.id(R.id.btn_confirm_ad_poll).clicked(onClickListener);
		// Toggles
		aq.id(R.id.toggleButton_ad_poll_male).clicked(onClickGenereListener);
		aq.id(R.id.toggleButton_ad_poll_female).clicked(onClickGenereListener);
		aq.id(R.id.toggleButton_ad_poll_age1).clicked(onClickAgeListener);
		aq.id(R.id.toggleButton_ad_poll_age2).clicked(onClickAgeListener);
		aq.id(R.id.toggleButton_ad_poll_age3).clicked(onClickAgeListener);
		aq.id(R.id.toggleButton_ad_poll_age4).clicked(onClickAgeListener);
		aq.id(R.id.toggleButton_ad_poll_shopping_times_1).clicked(onClickFrequencyListener);
		aq.id(R.id.toggleButton_ad_poll_shopping_times_2).clicked(onClickFrequencyListener);
		aq.id(R.id.toggleButton_ad_poll_shopping_times_3).clicked(onClickFrequencyListener);
		aq.id(R.id.toggleButton_ad_poll_star_1).clicked(onClickRateListener);
		aq.id(R.id.toggleButton_ad_poll_star_2).clicked(onClickRateListener);
		aq.id(R.id.toggleButton_ad_poll_star_3).clicked(onClickRateListener);
		aq.id(R.id.toggleButton_ad_poll_star_4).clicked(onClickRateListener);
		aq.id(R.id.toggleButton_ad_poll_star_5).clicked(onClickRateListener);
		aq.id(R.id.toggleButton_ad_poll_receive_ad_yes).clicked(onClickReceiveAdListener);
		aq.id(R.id.toggleButton_ad_poll_receive_ad_no).clicked(onClickReceiveAdListener);
		
		// Analytics
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.AdsPoll.getName());
		
		return view;
	}
	
	/**
	 * Confirm poll results as long as all the questions are answered
	 */
	private void confirmPoll() {
		// On success the summary screen replaces this one and the method returns early. The
		// hosting activity must implement FragmentsSwitcher for the cast to succeed.
		if (isPollCompleted()) {
			FragmentsSwitcher fragmentSwitcher = (FragmentsSwitcher)getActivity();
			fragmentSwitcher.switchFragment(new AdsSummaryFragment(), false);
			return;
		}
		
		// If any group is unanswered, the user stays on this screen and sees a toast.
		Toast.showToast(getActivity(), R.string.ads_poll_not_completed);
	}
	
	/**
	 * Returns true only when all five selection fields are non-null; the stored values themselves
	 * are not checked here.
	 */
	private boolean isPollCompleted() {
		
		if (   mSelectedGenere == null
			|| mSelectedRate == null
			|| mSelectedReceiveAds == null
			|| mSelectedFrequency == null
			|| mSelectedAge == null) {
			return false;
		}
		return true;
	}
}

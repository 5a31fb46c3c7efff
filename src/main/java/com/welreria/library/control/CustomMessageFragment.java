/*
 * Shows a message screen with an optional icon and label and reports it to analytics once the
 * activity exists. After three seconds it leaves on its own, through the host activity as a
 * FragmentsSwitcher, to the fragment given to getFragment or, if that was null, to home.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

public class CustomMessageFragment extends BaseFragment {
	private final String TAG = CustomMessageFragment.class.getSimpleName();

	private int resourceLabel;
	private int resourceIcon;
	private BaseFragment fragment;
	private AQuery aq;

	/**
	 * A zero labelRes or iconRes keeps the layout's own text or image, and a null fragment makes
	 * the timed exit go home.
	 */
	public static CustomMessageFragment getFragment(BaseFragment fragment, int labelRes, int iconRes) {
		CustomMessageFragment frg = new CustomMessageFragment();
		frg.fragment = fragment;
		frg.resourceIcon = iconRes;
		frg.resourceLabel = labelRes;
		return frg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_custom_message, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);
		// Zero is never a valid resource id, so here it means keep the default.
		if (resourceIcon != 0) aq.id(R.id.imageview_icon).getImageView().setImageResource(resourceIcon);
		if (resourceLabel != 0) aq.id(R.id.textview_label).text(resourceLabel);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.CustomMessage.getName());
		// Leave the message after a short delay
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				FragmentActivity act = getActivity();
				// The 3000 ms callback can run after the user has left, so navigation only happens
				// while the fragment is still attached to an activity.
				if (act != null && isAdded()) {
					// The host activity must implement FragmentsSwitcher, or this cast throws
					// ClassCastException.
					if (fragment != null) ((FragmentsSwitcher) act).switchFragmentWithoutCheckBackStack(fragment);
					else ((FragmentsSwitcher) act).gotoHome();

				}
			}
		}, 3000);
	}
}

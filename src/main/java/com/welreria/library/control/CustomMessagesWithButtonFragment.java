/*
 * Shows a message screen with a title, two message lines, an icon and a button label, each taken
 * from a resource id given to getFragment. One shared listener routes the back, menu and confirm
 * clicks by view id to the host activity as a FragmentsSwitcher. Confirm moves on to the fragment
 * given to getFragment, or goes home when that is null. The screen is reported to analytics each
 * time its view is created.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

public class CustomMessagesWithButtonFragment extends BaseFragment {
	private final String TAG = CustomMessagesWithButtonFragment.class.getSimpleName();

	private int resourceFirstLabel;
	private int resourceSecondLabel;

	private int resourceTitleLabel;
	private int resourceButtonLabel;
	private int resourceIcon;
	private BaseFragment fragment;

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Each resource id may be zero, which keeps the layout's default, except the second message,
	 * which is hidden instead; a null fragment sends confirm to home.
	 */
	public static CustomMessagesWithButtonFragment getFragment(BaseFragment fragment, int titleRes, int firstlabelRes, int secondlabelRes, int iconRes, int buttonRes) {
		CustomMessagesWithButtonFragment frg = new CustomMessagesWithButtonFragment();
		frg.fragment = fragment;
		frg.resourceTitleLabel = titleRes;
		frg.resourceFirstLabel = firstlabelRes;
		frg.resourceSecondLabel = secondlabelRes;
		frg.resourceIcon = iconRes;
		frg.resourceButtonLabel = buttonRes;

		return frg;
	}

	private AQuery aq;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_custom_messages_with_button, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);
		// clickListener is set by a field initializer during construction, so it is never null
		// when these buttons are wired here.
		aq.id(R.id.btn_back).clicked(clickListener);
		aq.id(R.id.btn_confirm).clicked(clickListener);
		aq.id(R.id.btn_menu).clicked(clickListener);

		if (resourceTitleLabel != 0)
			aq.id(R.id.tv_title).text(resourceTitleLabel);
		if (resourceFirstLabel != 0)
			aq.id(R.id.tv_first_message).text(resourceFirstLabel);
		// For example, secondlabelRes = 0 makes tv_second_message gone, so the layout closes the
		// gap instead of showing the default text.
		if (resourceSecondLabel != 0)
			aq.id(R.id.tv_second_message).text(resourceSecondLabel);
		else
			aq.id(R.id.tv_second_message).gone();
		if (resourceIcon != 0)
			aq.id(R.id.iv_image).getImageView().setImageResource(resourceIcon);

		if (resourceButtonLabel != 0)
			aq.id(R.id.button_text).text(resourceButtonLabel);

		// Because this call sits in onCreateView, the screen is reported again every time the view
		// is rebuilt, not just once per fragment instance.
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.CustomMessageWithButton.getName());

		return view;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			int id = view.getId();
			// Back and menu are delegated to the host activity without any local checks.
			if (id == R.id.btn_back) {
				((FragmentsSwitcher) getActivity()).back();
			} else if (id == R.id.btn_menu) {
				((FragmentsSwitcher) getActivity()).openSlideMenu();
			} else if (id == R.id.btn_confirm) {
				FragmentActivity act = getActivity();
				// Before navigating, confirm makes sure the fragment is still attached to an
				// activity, so it never calls a host that is gone.
				if (act != null && isAdded()) {
					// This uses switchFragment, while the timed exit in CustomMessageFragment uses
					// switchFragmentWithoutCheckBackStack.
					if (fragment != null)
						((FragmentsSwitcher) act).switchFragment(fragment);
					else
						((FragmentsSwitcher) getActivity()).gotoHome();
				}
			}
		}
	};

}

/*
 * Shows an app update prompt built from a JSON QueryLoginCityResponse supplied through the
 * constructor. onCreateView parses it, shows the first server message as the general text, and in
 * optional mode reveals the later and no-thanks buttons. The click listener reads the parsed
 * response kept in a field: update opens its market URL, while later and no-thanks save the user's
 * plate numbers and sign in, and no-thanks also records the version to skip.
 */
package com.welreria.library.control;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.Toast;

import java.util.List;

public class UpdateFragment extends BaseFragment {

	public enum LayoutModification {
		UPDATE_WITH_MANDATORY, UPDATE_WITHOUT_MANDATORY
	}

	/**
	 * Defaults to mandatory, so the no-argument constructor shows the mandatory layout.
	 */
	private LayoutModification layoutModification;
	private QueryLoginCityResponse queryLoginCityResponse;
	/**
	 * Only the two-argument constructor sets this; otherwise it stays null, Gson returns null for
	 * it and no message text is filled in.
	 */
	private String queryLoginCityResponseJson;

	/**
	 * Interface used for button onClick action.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// The market link is opened only when the response has a non-empty urlmarket; if
			// starting the activity throws, a server error toast is shown instead.
			if (id == R.id.btn_update) {
				// open the market link
				if (queryLoginCityResponse != null && !TextUtils.isEmpty(queryLoginCityResponse.urlmarket)) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(queryLoginCityResponse.urlmarket)));
					} catch (Exception e) {
						Toast.showToast(getActivity(), R.string.error_server);
					}
				}
			} else if (id == R.id.btn_update_later || id == R.id.btn_update_no_thanks) {
				// start the normal flow
				UserInfo info = UserModel.single().getUserInfo();
				// Only no-thanks stores urlmarketvers as the skipped version; later continues to
				// sign-in without recording it.
				if (id == R.id.btn_update_no_thanks) {
					UserModel.single().saveSkipVersion(queryLoginCityResponse.urlmarketvers);
				}
				// Plate numbers from the current user info are saved before the sign-in call that
				// follows.
				PlateNumbersManager.getInstance(getActivity()).savePlateNumbers(info.getUserPlateNumbers(), info.getUserPlateNumbersWarning());

				// sign in to the the app
				SessionManager.single().signIn(UserLoginInformationSaver.getInstance().getCurrentUserLogin(), UserLoginInformationSaver.getInstance().getCurrentUserPass(), info.sessionId,
						queryLoginCityResponse);
			}
		}
	};

	/**
	 * List of messages from server.
	 */
	private List<String> messages;

	public UpdateFragment() {
		layoutModification = LayoutModification.UPDATE_WITH_MANDATORY;
		// default loading as mandatory
	}

	public UpdateFragment(LayoutModification layoutModification, String queryLoginCityResponseJson) {
		super();
		this.layoutModification = layoutModification;
		this.queryLoginCityResponseJson = queryLoginCityResponseJson;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with a null parent, so the container's layout parameters are not applied to the
		// root view.
		View view = inflater.inflate(R.layout.fr_update, null);
		FontManager.overrideFonts(view);
		// add aquery
		AQuery aq = new AQuery(view);

		try {
			// On a parse failure the view is returned at once, so no messages are set and none of
			// the buttons get the click listener.
			queryLoginCityResponse = new Gson().fromJson(queryLoginCityResponseJson, QueryLoginCityResponse.class);
		} catch (Exception e) {
			if (getActivity() != null) {
				Toast.showToast(getActivity(), R.string.error_server);
			}
			return view;
		}
		if (queryLoginCityResponse != null)
			messages = queryLoginCityResponse.getNewVersionMessages();

		// first message is always the general message
		if (messages != null && messages.size() != 0) {
			aq.id(R.id.update_message).text(messages.get(0));
		}

		// Optional mode hides the mandatory message and shows both the later and no-thanks
		// buttons; the layout's own defaults decide their state in mandatory mode.
		if (layoutModification == LayoutModification.UPDATE_WITHOUT_MANDATORY) {
			// adding the "not now" option
			aq.id(R.id.mandatory_message).gone(); // make it gone because there not necessary
			aq.id(R.id.btn_update_later).visible(); // make it show
			aq.id(R.id.btn_update_no_thanks).visible();
		} else if (layoutModification == LayoutModification.UPDATE_WITH_MANDATORY) {
			// The mandatory text is replaced only when there are at least two messages; index 1
			// holds it.
			if (messages != null && messages.size() > 1) {
				aq.id(R.id.mandatory_message).text(messages.get(1));
			}
		}

		// add onClickListener
		aq.id(R.id.btn_update).clicked(onClickListener);
		// Listeners are attached whatever the visibility, so hidden buttons share the same
		// handler.
		aq.id(R.id.btn_update_later).clicked(onClickListener);
		aq.id(R.id.btn_update_no_thanks).clicked(onClickListener);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UpdateScreen.getName());
	}

	private void goToRateMarket() {
		String appId = getActivity().getPackageName();
		Intent marketIntent = null;
		try {
			marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
			startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			// if we don't have a market app, we go to the browser
			marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
			startActivity(marketIntent);
		}
	}
}

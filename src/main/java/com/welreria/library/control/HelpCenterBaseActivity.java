/*
 * Screen that hosts help-desk actions. On creation it may force the app language from the user's
 * country code, inflates the help-desk layout, applies custom fonts and calls the linkEvents hook.
 * When the flavour enables it, it then sets up the Zendesk SDK and logs a screen view. Subclasses
 * wire their controls in linkEvents to the navigation methods, which open the store listing, the
 * Zendesk request list, a new Zendesk ticket tagged with device and app details, or an in-app web
 * view. The static zendeskInitialized flag is shared by all instances and is true only after the
 * latest initZendesk call got through every SDK step without throwing.
 */
package com.welreria.library.control;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.manager.BaseSessionManager;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.C;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.ZendeskLocalesLoader;
import com.zendesk.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;
import zendesk.support.Support;
import zendesk.support.request.RequestActivity;
import zendesk.support.requestlist.RequestListActivity;

public class HelpCenterBaseActivity extends FragmentActivity {

	private static final String TAG = "HelpCenterActivity";
	
	/**
	 * Reset to false at the start of each initZendesk call, so a failed re-initialisation leaves
	 * it false even if an earlier call succeeded.
	 */
	protected static boolean zendeskInitialized = false;

	protected AQuery aq;

	private final int CONTACT_ZENDESK_ACTIVITY_ID = 1233;

	public HelpCenterBaseActivity() {
	}

	/**
	 * The core SDK is initialised and given a JWT identity built from the current session id
	 * first. The Help Center locale override is set next, and only then is Support initialised
	 * with that core instance. Any exception is reported as non-fatal and leaves the flag false.
	 */
	public static void initZendesk(Context context) {
		zendeskInitialized = false;
        String token = BaseSessionManager.session().sessionId;
		try {
			Logger.setLoggable(true);
			Zendesk.INSTANCE.init(context, C.ZENDESK_URL, C.ZENDESK_KEY, C.ZENDESK_APP_ID);
			Zendesk.INSTANCE.setIdentity(new JwtIdentity(token));

			Locale locale = ZendeskLocalesLoader.getZendeskLocaleForCurentLocale(context.getResources());
			Support.INSTANCE.setHelpCenterLocaleOverride(locale);
			Support.INSTANCE.init(Zendesk.INSTANCE);
			zendeskInitialized = true;
		} catch (Exception e) {
			Log.reportNonFatalException(e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Done before the layout is inflated, and skipped when there is no stored user info or it
		// carries no user data.
		UserInfo info = UserModel.single().getUserInfo();
        if (info != null) {
            UserDataCommon common = info.getUserData();
            if (common != null) {
                LangUtils.checkToForceLanguage(common.userCountryCode, this);
            }
        }

		setContentView(R.layout.ac_helpdesk);
		aq = new AQuery(this);

		if (R.id.linearLayoutHelpDesk != 0)
			FontManager.overrideFonts(aq.id(R.id.linearLayoutHelpDesk).getView());

		// Hook for subclasses that does nothing here; it runs after aq is created so overrides can
		// use it.
		linkEvents();
		
		if (FlavourUtils.zendeskIsEnabled()) {
			// Runs on every creation of this screen, so the Zendesk setup is reset and rebuilt
			// each time.
			initZendesk(getApplicationContext());
		}

		/* TRACK SCREEN VIEW */
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.HelpCenter.getName());
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Non-OK results, including cancellations, are only logged with their request code; the
		// result data is not used.
		if (resultCode != RESULT_OK)
			Log.w(TAG, "Activity with code " + requestCode + " returned " + resultCode);
	}

	public void linkEvents() {
	}

	/**
	 * Tries the store app's market URI first; if no activity can handle it, falls back to the
	 * store's web page for the same package name.
	 */
	public void goToRateApp() {
		final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	public void goToMyTickets() {
		RequestListActivity.builder().show(this);
	}

	public void goToContactSupport() {
		// The subject is the app name plus a fixed suffix, and the tags from getTags carry the
		// device, OS version, app name, app version and city.
		RequestActivity.builder()
				.withRequestSubject(getString(R.string.app_name) + " Ticket Android")
				.withTags(getTags())
				.show(this);
	}

	public void goToSearch() {
	}

	/**
	 * A null or empty URL is ignored. The screen name travels as its enum ordinal, so reordering
	 * that enum changes the value sent.
	 */
	public void gotoWebpage(String url, WebViewFragment2.WebViewScreenName webviewscreenname) {
		if (!TextUtils.isEmpty(url)) {
				Intent i = new Intent(this.getApplicationContext(), WebViewActivity.class);
				i.putExtra(WebViewActivity.EXTRA_URL, url);
				i.putExtra(WebViewActivity.EXTRA_TITLE, webviewscreenname.ordinal());
				startActivity(i);
		}
	}

	/**
	 * Tags come in a fixed order: device model, "Android" plus the OS release, app name, app
	 * version, then the city description only when user info exists and the city is non-empty.
	 */
	private List<String> getTags() {
		List<String> tags = new ArrayList<>();
		tags.add(Build.MODEL);
		tags.add("Android " + Build.VERSION.RELEASE);
		tags.add(IntegraApp.getAppName());
		tags.add(IntegraApp.getAppVersion());
		UserInfo userInfo = UserModel.single().getUserInfo();
        String city = null;
        if (userInfo != null) {
            city = userInfo.getCityDescription();
        }
        if (!TextUtils.isEmpty(city)) {
            tags.add(city);
		}
		return tags;
	}

}

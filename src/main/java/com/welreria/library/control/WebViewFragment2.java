/*
 * Shows a titled screen with an embedded browser that loads the one page passed at construction.
 * onCreateView inflates the layout, picks the title from the screen enum and, when a URL is
 * present, uses a WebViewClient to swap a loading indicator and the browser as each page starts
 * and finishes. If inflation throws an exception whose message mentions WebView, it logs and
 * reports it, shows a dialog offering to install the WebView component from the app store, then
 * leaves through goToBack. goToBack calls back() on a HomeBaseActivity host and finishes any other
 * host.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

public class WebViewFragment2 extends BaseFragment {

    /**
     * Chooses which title string the header shows; a null screenName matches no branch and leaves
     * the header text as laid out.
     */
    public enum WebViewScreenName {
        LEGAL_TERMS,
        CONDITIONS_OF_USE,
        ZENDESK_SUPPORT,
        PRIVACY_POLICY
    }

    private final String TAG = "WebViewFragment2";

    /**
     * Set only by the two-argument constructor, so a fragment built through the empty constructor
     * has a null url and loads no page.
     */
    private String url;

    private WebViewScreenName screenName;

    public WebViewFragment2() {// Empty constructor is required for fragments
    }

    public WebViewFragment2(String url, WebViewScreenName screenName) {
        super();
        this.url = url;
        this.screenName = screenName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null if inflation throws, and that null is what the method returns.
        View result = null;
        try {
            result = inflater.inflate(R.layout.fr_webview, null);
            FontManager.overrideFonts(result);

            // This one AQuery is captured by the back listener and the WebViewClient below, so all
            // of them act on this inflated view.
            final AQuery aq = new AQuery(result);
            aq.id(R.id.btn_back).clicked(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goToBack();
                }
            });

            if (screenName == WebViewScreenName.LEGAL_TERMS) {
                aq.id(R.id.webview_screen_name).text(R.string.legal_terms);
            } else if (screenName == WebViewScreenName.CONDITIONS_OF_USE) {
                aq.id(R.id.webview_screen_name).text(R.string.conditions_of_use);
            } else if (screenName == WebViewScreenName.ZENDESK_SUPPORT) {
                aq.id(R.id.webview_screen_name).text(R.string.menu_zendesk_option4);
            } else if (screenName == WebViewScreenName.PRIVACY_POLICY) {
                aq.id(R.id.webview_screen_name).text(R.string.privacy_policy);
            }

            // A null or empty url skips all browser setup.
            if (!TextUtils.isEmpty(url)) {
                WebView myWebView = aq.id(R.id.webview).getWebView();
                myWebView.setHorizontalScrollBarEnabled(false);
                // On every page start, including each redirect, the browser is hidden and the
                // spinner shown; onPageFinished reverses this, so only finished pages are visible.
                myWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        aq.id(R.id.webview).gone();
                        aq.id(R.id.s_loading).visible();
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        aq.id(R.id.s_loading).gone();
                        aq.id(R.id.webview).visible();
                    }
                });
                // JavaScript is enabled before loadUrl so the first page already runs with it.
                myWebView.getSettings().setJavaScriptEnabled(true);
                myWebView.loadUrl(url);
            }
        } catch (Exception e) {
            // Only exceptions whose message contains WebView get handling here; any other
            // exception is swallowed and the null result is returned.
            if (e.getMessage() != null && e.getMessage().contains("WebView")) {
                Log.e(TAG, e.getMessage());
                Log.reportNonFatalException(new Exception("Error inflating WebView"));
                e.printStackTrace();
                // The install offer is shown first, then the screen is left because it has no page
                // to show.
                showInstallWebviewDialog();
                goToBack();
            }
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, not only the first display.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.WebViewScreen.getName());
    }

    private static final String webViewAppUrl = "https://play.google.com/store/apps/details?id=com.google.android.webview";

    /**
     * Builds a dialog with a single install button; its label and its click listener are the
     * single entries of two parallel lists.
     */
    private void showInstallWebviewDialog() {
        Activity activity = getActivity();

        List<String> buttonLabels = new ArrayList<>();
        buttonLabels.add(activity.getString(R.string.btn_install_label));

        List<View.OnClickListener> buttonListeners = new ArrayList<>();
        buttonListeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no app can open the store link, the exception is caught and a
                    // server-error toast is shown instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webViewAppUrl)));
                } catch (Exception e) {
                    Toast.showToast(activity, R.string.error_server);
                }
            }
        });

        Toast.showToastVertical(activity.getString(R.string.webview_install_dialog_message), "", activity,
                "", buttonListeners, buttonLabels, true);
    }

    @Override
    public void goToBack() {
        Activity activity = getActivity();
        // Non-home hosts are finished outright rather than stepped back.
        if (activity instanceof HomeBaseActivity) {
            ((FragmentsSwitcher) activity).back();
        } else {
            activity.finish();
        }
    }
}

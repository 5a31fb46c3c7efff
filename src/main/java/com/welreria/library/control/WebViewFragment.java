/*
 * Shows a page from a URL in a WebView, with a back button and a title chosen from the screen
 * name. The URL and screen name come in through the constructor. onCreateView inflates the layout,
 * sets the title and loads the page only when a URL is set, switching between a loading view and
 * the WebView as each page starts and finishes. If setup throws an exception whose message
 * mentions WebView, it reports the failure, offers to install the WebView component and goes back.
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

/**
 * Fragment that displays a Web page in a WebView
 */
public class WebViewFragment extends BaseFragment {

    private final String TAG = "WebViewFragment";

    private WebViewScreenName screenName;
    private String url;

    //this is the google webview app url for install it if the device doesn't have it
    private static final String webViewAppUrl = "https://play.google.com/store/apps/details?id=com.google.android.webview";

    /**
     * With this constructor, url and screenName stay null, so no page loads and the title falls to
     * the conditions of use text.
     */
    public WebViewFragment() {

    }

    public WebViewFragment(String url, WebViewScreenName screenName) {
        this.url = url;
        this.screenName = screenName;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;

        try {
            view = inflater.inflate(R.layout.fr_webview, null);
            FontManager.overrideFonts(view);
            final AQuery aq = new AQuery(view);

            // Back goes through the host activity cast to FragmentsSwitcher, so the host must
            // implement it or the click throws ClassCastException.
            aq.id(R.id.btn_back).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FragmentsSwitcher) getActivity()).back();
                }
            });

            // Only LEGAL_TERMS has its own title; CONDITIONS_OF_USE and a null screen name both
            // show the conditions of use title.
            aq.id(R.id.webview_screen_name).text(screenName == WebViewScreenName.LEGAL_TERMS ? R.string.legal_terms_name : R.string.conditions_of_use_name);


            if (!TextUtils.isEmpty(url)) {
                WebView webView = aq.id(R.id.webview).getWebView();
                webView.setHorizontalScrollBarEnabled(false);

                webView.setWebViewClient(new WebViewClient() {

                    // Hides the WebView and shows the loader on every page load, including links
                    // followed inside the view, since a WebViewClient keeps navigation in this
                    // WebView.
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
                webView.loadUrl(url);
            }
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("WebView")) {
                Log.e(TAG, e.getMessage());
                // The report carries a new exception with a fixed message, not the caught one.
                Log.reportNonFatalException(new Exception("Error inflating WebView"));
                e.printStackTrace();
                showInstallWebviewDialog();
                goToBack();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.WebViewScreen.getName());
    }

    /**
     * Builds a one-button dialog through the app's Toast helper, which pairs button labels with
     * click handlers by list index. The button opens webViewAppUrl with ACTION_VIEW. If starting
     * that intent throws, a toast shows the server error string instead.
     */
    private void showInstallWebviewDialog() {
        final Activity activity = getActivity();

        List<String> bUT = new ArrayList<String>();
        bUT.add(activity.getString(R.string.btn_install_label));

        List<View.OnClickListener> clicks = new ArrayList<View.OnClickListener>();
        clicks.add(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(webViewAppUrl));
                    startActivity(intent);
                } catch (Exception ignored) {
                    Toast.showToast(activity, R.string.error_server);
                    return;
                }

            }
        });

        Toast.showToastVertical(activity.getString(R.string.webview_install_dialog_message), "", activity, "", clicks, bUT, true);
    }

    public enum WebViewScreenName {
        LEGAL_TERMS, CONDITIONS_OF_USE
    }
}

/*
 * Hosts a WebViewFragment2 in the R.id.fragment container, built from a URL and a title index
 * passed as intent extras.
 */
package com.welreria.library.control;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.welreria.library.R;

public class WebViewActivity extends FragmentActivity {

    public static String EXTRA_URL = "URL";
    public static String EXTRA_TITLE = "TITTLE";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = "";
        int titleScreen = 0;

        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra(EXTRA_URL);
            titleScreen = intent.getIntExtra(EXTRA_TITLE, 0);
        }

        setContentView(R.layout.ac_webview);

        // The title extra is an ordinal into WebViewScreenName. It defaults to 0, the first
        // constant, and a value outside the enum's range throws ArrayIndexOutOfBoundsException. A
        // missing URL extra gives null here, not the empty default.
        showFragment(url, WebViewFragment2.WebViewScreenName.values()[titleScreen]);
    }

    private void showFragment(String url, WebViewFragment2.WebViewScreenName screenName) {
        WebViewFragment2 fragment = new WebViewFragment2(url, screenName);
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container. The transaction is not added to
        // the back stack, so back leaves the activity.
        tx.replace(R.id.fragment, fragment);
        tx.commit();
    }

}

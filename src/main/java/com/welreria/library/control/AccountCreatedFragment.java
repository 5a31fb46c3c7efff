package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

/**
 * Last step of a new user's sign-up, once the payment method is settled: tells that the account
 * exists and continues to the login screen, which holds the saved email and password.
 */
public class AccountCreatedFragment extends BaseFragment {

    private final String TAG = "AccountCreatedFragment";

    private AQuery aq;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_continue) {
                ((FragmentsSwitcher) getActivity()).gotoLogin();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_account_created, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        aq.id(R.id.btn_continue).clicked(onClickListener);

        setDefaultStatusBarColor();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.NewUserSuccessScreen.getName());

        return view;
    }
}

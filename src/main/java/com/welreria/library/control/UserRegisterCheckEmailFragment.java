/*
 * Puts the email from the fragment's arguments into the account text view and reacts to one
 * button, which goes back. getFragment is the way to build it so the email reaches onCreateView;
 * the screen itself sends nothing to the server.
 */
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
 * Shown when sign-up step 1 answers that the address must be confirmed first: the server has
 * mailed a link to it, and that link opens the app's sign-up deep link to go on.
 */
public class UserRegisterCheckEmailFragment extends BaseFragment {

    public static String TAG = "UserRegisterCheckEmailFragment";

    private static final String PARAM_EMAIL = "email";

    private AQuery aq;

    /**
     * The email goes into the arguments Bundle rather than a field, so Android keeps it when it
     * recreates the fragment.
     */
    public static UserRegisterCheckEmailFragment getFragment(String email) {
        UserRegisterCheckEmailFragment fragment = new UserRegisterCheckEmailFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_register_check_email, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        aq.id(R.id.btn_back).clicked(onClickListener);

        Bundle args = getArguments();
        // Arguments are missing when the plain constructor was used; a missing bundle or email
        // then shows an empty text instead of failing.
        String email = args != null ? args.getString(PARAM_EMAIL) : null;
        aq.id(R.id.textview_account).text(email != null ? email : "");

        setDefaultStatusBarColor();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserRegisterCheckEmail.getName());

        return view;
    }
}

/*
 * Shows the legal terms screen with a list of questions and submits the user's acceptance.
 * getFragment turns the question list into JSON in the arguments, and onCreateView parses it back
 * with Gson and hands it to QuestionsView to render. Accept first checks the mandatory questions,
 * then sends the stored terms version and the answers. A result of 1 saves the plate numbers and
 * signs in again with the stored credentials. Back signs out and leaves, and a resume with the
 * retry flag set repeats the save after a one-second pause.
 */
package com.welreria.library.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.SignUpStep1Response;
import com.telvero.privatelib.api.UpdateLicenseTermsResponse;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.controlBase.RetryFragment;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.QuestionsView;
import com.welreria.library.view.Toast;

import java.lang.reflect.Type;
import java.util.List;

public class LegalTermsFragment extends RetryFragment implements QuestionsView.OnLinkSelectedListener {

    private final static String PARAM_QUESTIONS = "param_questions";

    private String conditionsOfUseUrl;
    private String legalTermsUrl;
    /**
     * Read from the stored user account in onCreateView and sent back unchanged as the accepted
     * version.
     */
    private String legalTermsVersion;
    private UserAccount userAccount;

    public enum LayoutModification {LOGIN, REGISTERING}

    private AQuery aq;

    private QuestionsView mQuestionsView;

    private List<SignUpStep1Response.Question> mQuestions;

    /**
     * The questions travel as a JSON string, so the question objects need no Parcelable support to
     * fit in the arguments.
     */
    public static LegalTermsFragment getFragment(List<SignUpStep1Response.Question> questions) {
        LegalTermsFragment fr = new LegalTermsFragment();
        Gson gson = new Gson();
        String questionsJson = gson.toJson(questions);
        Bundle args = new Bundle();
        args.putString(PARAM_QUESTIONS, questionsJson);
        fr.setArguments(args);
        return fr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layoutView = inflater.inflate(R.layout.fr_legal_terms, null);
        aq = new AQuery(layoutView);

        legalTermsVersion = UserAccountSaver.getInstance().getUserAccount().legalTermsVersion;
        Bundle args = getArguments();
        if (args != null) {
            String questionsJson = args.getString(PARAM_QUESTIONS);
            // Missing or empty JSON leaves mQuestions null, and that value goes to QuestionsView
            // unchanged.
            if (!TextUtils.isEmpty(questionsJson)) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // Question objects rather than generic maps.
                Type listType = new TypeToken<List<SignUpStep1Response.Question>>() {
                }.getType();
                mQuestions = gson.fromJson(questionsJson, listType);
            }
        }

        aq.id(R.id.message).gone();
        aq.id(R.id.user_email).gone();
        aq.id(R.id.user_phone).gone();
        aq.id(R.id.user_email_name).gone();
        aq.id(R.id.user_phone_layout).gone();
        // The movement method makes links in the terms text clickable even though the view is
        // hidden right after.
        aq.id(R.id.legal_terms_info).getTextView().setMovementMethod(LinkMovementMethod.getInstance());
        aq.id(R.id.legal_terms_info).gone();
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_accept).clicked(onClickListener);

        mQuestionsView = new QuestionsView(
                mQuestions,
                (LinearLayout) aq.id(R.id.linearlayout_questions).getView());
        mQuestionsView.render();
        // This fragment receives link taps through OnLinkSelected.
        mQuestionsView.setOnItemSelectedListener(this);

        FontManager.overrideFonts(layoutView);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.LegalTermsScreen.getName());

        return layoutView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (retry) {
            // The retry flag comes from RetryFragment and is cleared first, so each resume
            // schedules the delayed save at most once.
            retry = false;

            aq.id(R.id.btn_back).enabled(false);
            aq.id(R.id.btn_accept).enabled(false);

            // Both buttons stay disabled during the one-second delay. The isAdded check stops the
            // runnable from touching views or starting a save after the fragment is detached.
            // Unlike the accept button, this path does not check mandatory questions before
            // saving.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    manageAcceptButton();

                    aq.id(R.id.btn_back).enabled(true);
                    aq.id(R.id.btn_accept).enabled(true);
                }
            }, 1000);
        }
    }

    @Override
    public void OnLinkSelected(String linkUrl) {
        FragmentsSwitcher switcher = (FragmentsSwitcher) getActivity();
        switcher.switchFragment(new WebViewFragment2(linkUrl, WebViewFragment2.WebViewScreenName.LEGAL_TERMS));
    }

    private void alertUrlIsInvalid() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.legal_terms_browser_fail)
                .setNegativeButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }
                );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The single entry point for saving, used both by the accept button and by the retry path in
     * onResume.
     */
    private void manageAcceptButton() {
        saveLegalTerms();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                // Signs out before navigating back, so leaving this screen ends the session.
                SessionManager.single().signOut();
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_accept) {
                if (mQuestionsView.checkMandatoryQuestions(true))
                    manageAcceptButton();
            }
        }
    };

    private void saveLegalTerms() {

        FragmentActivity act = getActivity();

        // The progress dialog is dismissed in both callbacks, but only while the fragment is still
        // added.
        final ProgressWindowDialog progressDialog = ProgressWindowDialog.show(getString(R.string.saving), act);

        IntegraApiClient client = new IntegraApiClient(act);
        client.updateLicenceTerms(
                legalTermsVersion,
                mQuestionsView.getQuestions(),
                new IntegraBaseApiClient.ApiCallback<UpdateLicenseTermsResponse>() {
                    @Override
                    public void callback(final UpdateLicenseTermsResponse response) {
                        if (isAdded()) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // Any result other than 1 just closes the dialog, with no message; a
                            // result of 1 stores the plate numbers and signs in with the saved
                            // login, password and session id.
                            if (response.result == 1) {
                                UserInfo userInfo = UserModel.single().getUserInfo();
                                PlateNumbersManager.getInstance(getActivity()).savePlateNumbers(
                                        userInfo.getUserPlateNumbers(), userInfo.getUserPlateNumbersWarning());
                                SessionManager.single().signIn(
                                        UserLoginInformationSaver.getInstance().getCurrentUserLogin(),
                                        UserLoginInformationSaver.getInstance().getCurrentUserPass(), userInfo.sessionId,
                                        null);
                            }
                        }
                    }

                    @Override
                    public void error() {
                        if (isAdded()) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // A transport or server failure is shown only as a toast with the
                            // generic server error text.
                            reportError(R.string.error_server);
                        }
                    }
                }
        );
    }

    private void reportError(int errorId) {
        Toast.showToast(getActivity(), errorId);
    }
}

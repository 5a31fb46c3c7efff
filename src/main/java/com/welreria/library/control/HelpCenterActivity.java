/*
 * Runs the help center screen: linkEvents attaches one listener to five buttons. The three support
 * buttons act only when the inherited zendeskInitialized flag is true, back finishes the activity,
 * and rate-app always runs. goToSearch opens the support library's help center, filtered by labels
 * taken from the current user's data.
 */
package com.welreria.library.control;

import android.view.View;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.R;

import java.util.ArrayList;
import java.util.List;

public class HelpCenterActivity extends HelpCenterBaseActivity {

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int id = view.getId();

            if (id == R.id.btn_contact_support) {

                // When zendeskInitialized is false, a tap on this button and the next two is
                // silently ignored.
                if (zendeskInitialized) {

                    goToContactSupport();
                }

            } else if (id == R.id.btn_my_tickets) {

                if (zendeskInitialized) {

                    goToMyTickets();
                }

            } else if (id == R.id.btn_search) {

                if (zendeskInitialized) {

                    goToSearch();
                }

            } else if (id == R.id.btn_back) {

                finish();

            } else if (id == R.id.btn_rate_app) {
                goToRateApp();
            }
        }
    };

    @Override
    public void linkEvents() {
        aq.id(R.id.btn_contact_support).clicked(onClickListener);
        aq.id(R.id.btn_my_tickets).clicked(onClickListener);
        aq.id(R.id.btn_search).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_rate_app).clicked(onClickListener);
    }

    @Override
    public void goToSearch() {

        // The list starts empty, and each null check below falls back to it, so the builder always
        // gets a non-null list even when there is no user info, user data, label container or
        // label list.
        List<String> labelNames = new ArrayList<>();

        UserInfo userInfo = UserModel.single().getUserInfo();
        if (userInfo != null) {

            UserDataCommon uData = userInfo.getUserData();
            if (uData != null && uData.zendeskHelpHelpLabels != null) {

                List<String> labels = uData.zendeskHelpHelpLabels.zendeskHelpHelpLabel;
                if (labels != null) {

                    labelNames = labels;
                }
            }
        }

        // The fully qualified name is needed because this class has the same simple name,
        // HelpCenterActivity.
        zendesk.support.guide.HelpCenterActivity.builder()
                .withLabelNames(labelNames)
                .show(this);
    }
}

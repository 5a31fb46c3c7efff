/*
 * Invite screen: validates an email address and a message, sends them through queryInviteFriend,
 * and on result 1 opens the receipt screen with the address. Any other result shows the mapped
 * error toast, and codes -45 and -46 also go back. The share button opens the system chooser with
 * the user's share message and is hidden when that message is empty. m_Email carries the validated
 * address from onConfirmClicked to onSuccess.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.InviteFriendResponse;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

/**
 * Represents the user side screen to invite a friend
 */
public class UserInviteFragment  extends BaseFragment {
	
	private AQuery aq;
	/**
	 * Set only after every check in onConfirmClicked passes, and read by onSuccess when the server
	 * reports success.
	 */
	private String m_Email = "";

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_menu_invite, null);
		FontManager.overrideFonts(view);

		aq = new AQuery(view);
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.btn_send_invitation).clicked(onClickListener);
		aq.id(R.id.btn_share).clicked(onClickListener);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final CustomTypefaceSpan poppinsRegularSpan = (new CustomTypefaceSpan(FontManager.POPPINS_REGULAR)); //creating typeface span
		final SpannableString poppinsRegularText = new SpannableString(getResources().getString(R.string.legal_terms_email)); //string to format
		// The span covers the whole hint string, so the entire email hint is drawn in Poppins
		// Regular.
		poppinsRegularText.setSpan(poppinsRegularSpan, 0, poppinsRegularText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); //applying font custom typeface
		aq.id(R.id.et_invite_email).getEditText().setHint(poppinsRegularText);

		// We only want to show the share button if the message is present, if it is not present we hide the button.
		UserInfo userInfo = UserModel.single().getUserInfo();
		if (TextUtils.isEmpty(userInfo.shareMessage)) {
			aq.id(R.id.btn_share).gone();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.InviteFriendScreen.getName());
	}

	/**
	 * Checks run in order: the email is present, the email has a valid format, the message is not
	 * null, the message is not empty. The first failure shows a toast, focuses the field at fault
	 * and returns without sending.
	 */
	private void onConfirmClicked() {
		CharSequence email = aq.id(R.id.et_invite_email).getText();
		CharSequence textMessage = aq.id(R.id.et_invite_message).getText();
		FragmentActivity activity = getActivity();
	    
		if (TextUtils.isEmpty(email)) {
			Toast.showToast(activity, R.string.upr_error_ope_nullemail);
			aq.id(R.id.et_invite_email).getEditText().requestFocus();
			return;
		}
		
		// The address is checked with Android's built-in email pattern before any request is made.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			Toast.showToast(activity, R.string.qs_email_format_error);
			aq.id(R.id.et_invite_email).getEditText().requestFocus();
			return;
		}
		
		if (textMessage == null) {
			Toast.showToast(activity, R.string.upr_error_ope_nullemailmsg);
			aq.id(R.id.et_invite_message).getEditText().requestFocus();
			return;
		}
		
		// The null check and this empty check share one message, so both cases look the same to
		// the user.
		if (TextUtils.isEmpty(textMessage)) {
			Toast.showToast(activity, R.string.upr_error_ope_nullemailmsg);
			aq.id(R.id.et_invite_message).getEditText().requestFocus();
			return;
		}

		m_Email = email.toString();
		SendEmail(email, textMessage);
	}
	
	private void SendEmail(CharSequence email, CharSequence message) {
		// The dialog is dismissed on both the success and the error path, but only while the
		// fragment is still added.
		final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.upr_sending_email), getActivity());

		final Activity activity = getActivity();
		new IntegraApiClient(activity).queryInviteFriend(
				email.toString(),
				message.toString(),
				new IntegraBaseApiClient.ApiCallback<InviteFriendResponse>() {
			        @Override
			        public void callback(InviteFriendResponse response) {
			        	// The guard skips all UI work when the response arrives after the fragment
			        	// has been detached.
			        	if (isAdded()) {
			        		pd.dismiss();
			        		switch (response.result) {
								case 1:
									onSuccess(response);
									break;
			        			default:
			        				Toast.showToast(activity, UiUtils.getErrorMessageId(response.result));
			        				// For result codes -45 or -46, the screen also goes back after
			        				// the toast.
			        				if (response.result == -45 || response.result == -46)
			                    		((FragmentsSwitcher) getActivity()).back();
									break;
			        		}
			        	}
			        }

			        @Override
			        public void error() {
			        	if (isAdded()) {
			        		pd.dismiss();
			        		Toast.showToast(activity, R.string.error_server);
			        	}
			        }
		        });
	}
	
	
	/**
	 * Passes the address saved before the request, not the one currently in the field, to the
	 * receipt screen.
	 */
	private void onSuccess(InviteFriendResponse response) {
        UserInviteReceiptFragment uirf = new UserInviteReceiptFragment();
        uirf.setArguments(UserInviteReceiptFragment.fillParameters(this.m_Email));
        ((FragmentsSwitcher) getActivity()).switchFragment(uirf);
	}

	/**
	 * Unlike the recharge screen, the menu button here goes home instead of opening the slide
	 * menu.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				((FragmentsSwitcher) getActivity()).back();
			} else if (id == R.id.btn_menu) {
				((FragmentsSwitcher) getActivity()).gotoHome();
			} else if (id == R.id.btn_send_invitation) {
				onConfirmClicked();
			} else if (id == R.id.btn_share) {
				shareApp();
			}
		}
	};

	/**
	 * Re-checks the share message, because the user info read here can differ from the one read
	 * when the button's visibility was set.
	 */
	private void shareApp() {
		UserInfo userInfo = UserModel.single().getUserInfo();

		if (!TextUtils.isEmpty(userInfo.shareMessage)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, IntegraApp.getAppName());
			intent.putExtra(Intent.EXTRA_TEXT, userInfo.shareMessage);
			startActivity(Intent.createChooser(intent, getString(R.string.invite_friend_share_title)));
		}
	}

}

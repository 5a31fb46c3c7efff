/*
 * Confirmation screen that shows the address an invitation was sent to and returns home when exit
 * is tapped. fillParameters builds the argument Bundle that onCreateView later reads.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

public class UserInviteReceiptFragment extends BaseFragment  {
	private AQuery aq;
	private static final String EXTRA_RECEIVER_EMAIL = "email"; 
	
	/**
	 * Callers set this Bundle as the fragment's arguments before it is shown.
	 */
	public static Bundle fillParameters(String email) {
		Bundle bundle = new Bundle();
		
		bundle.putString(EXTRA_RECEIVER_EMAIL, email);
		return bundle;
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_menu_invite_receipt, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);		

		// Expects arguments built by fillParameters, because getString is called on the result
		// directly.
		final Bundle bundle = getArguments();
		final String m_Mail = bundle.getString(EXTRA_RECEIVER_EMAIL);
		aq.id(R.id.et_inviterec_email).text(m_Mail);
		aq.id(R.id.btn_exit).clicked(onClickListener);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.InviteFriendReceiptScreen.getName());
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Exit leaves the invite flow and goes straight home.
			if (v.getId() == R.id.btn_exit) {
				((FragmentsSwitcher) getActivity()).gotoHome();
			}
		}
	};

}

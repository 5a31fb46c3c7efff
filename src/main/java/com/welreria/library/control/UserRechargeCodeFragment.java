/*
 * Lets the user enter or scan a recharge code, asks the server about it and moves on to the
 * recharge summary screen. onCreateView inflates the shared input layout, switches the window to
 * resize mode (put back in onDestroyView) and limits the field to at most 16 letters or digits. A
 * text watcher keeps confirm enabled only while the field has text. Confirm sends the typed code
 * as query type 2, while a code returned by QRScanActivity under request code 2 is sent as type 1.
 * Either successful reply replaces this fragment with UserRechargeSummaryFragment through the host
 * activity, which is cast to FragmentsSwitcher without a check.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryRechargeResponse;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

public class UserRechargeCodeFragment extends BaseFragment {
	private IntegraApiClient client;
	private AQuery aq;
	private EditText editNumber;

	/**
	 * One listener serves four views and branches on the clicked view's id; back and menu clear
	 * focus and hide the keyboard before handing control to the host.
	 */
	private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {

		@Override
		public void onClick(View aV) {
			// Runs for every click, including the scan area, so the keyboard is down before any
			// branch acts.
			hideKeyboard();
			final int id = aV.getId();
			if (id == R.id.btn_back) {
				editNumber.clearFocus();
				InputMethodManager in = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(editNumber.getWindowToken(), 0);
				final FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
				activity.back();
			} else if (id == R.id.btn_confirm) {
				checkUserInput();
			} else if (id == R.id.btn_menu) {
				editNumber.clearFocus();
				InputMethodManager in = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(editNumber.getWindowToken(), 0);
				
				FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
				activity.openSlideMenu();
			} else if (id == R.id.ticket_layout) {
				Intent intent = new Intent(getActivity(), QRScanActivity.class);
				intent.setAction("scan_recharge_code");
				// Request code 2 is the value onActivityResult matches, so the two must stay in
				// step.
				startActivityForResult(intent, 2);
			}
		}
	};
	/**
	 * Captured before onCreateView changes the mode so onDestroyView can restore the activity's
	 * own setting.
	 */
	int defaultSoftInputMode;

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
		Window window = getActivity().getWindow();
		defaultSoftInputMode = window.getAttributes().softInputMode;
		// Resize mode shrinks the layout when the keyboard appears, which lets
		// manageScrollPosition scroll the input into view.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		final View v = aInflater.inflate(R.layout.fr_input_fragment, null);
		FontManager.overrideFonts(v);

		aq = new AQuery(v);
		client = new IntegraApiClient(aq.getContext());

		aq.id(R.id.btn_back).clicked(bottomButtonsListener);
		aq.id(R.id.btn_confirm).clicked(bottomButtonsListener);
		aq.id(R.id.btn_menu).clicked(bottomButtonsListener);
		aq.id(R.id.ticket_layout).clicked(bottomButtonsListener);

		aq.id(R.id.if_title).text(R.string.recharge_coupons_title);
		aq.id(R.id.if_subtitle).text(R.string.urech_input_code);
		aq.id(R.id.button_text).text(R.string.confirm_operation);
		// Starts disabled because the field is empty; checkInput enables it after the first
		// character.
		aq.id(R.id.btn_confirm).enabled(false);

		editNumber = aq.id(R.id.if_et_input).getEditText();
		CustomTypefaceSpan hintFont = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
		SpannableString span = new SpannableString(getResources().getString(R.string.recharge_code_hint));
		// The span covers the whole hint, so all of the hint text is drawn in the Poppins regular
		// face.
		span.setSpan(hintFont, 0, span.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		editNumber.setHint(span);
		InputFilter[] filterArray = new InputFilter[2];
		// Text past 16 characters is cut off by the length filter.
		filterArray[0] = new InputFilter.LengthFilter(16);
		// Rejects the whole insertion if any character is not a letter or digit: pasting "AB-12"
		// inserts nothing, while "AB12" is kept because returning null accepts the source
		// unchanged.
		filterArray[1] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					char temp = source.charAt(i);
					if (!Character.isLetterOrDigit(temp)) {
						return "";
					}
				}
				return null;
			}
		};
		editNumber.setFilters(filterArray);
		// Touching anywhere outside the field hides the keyboard and clears focus; returning true
		// consumes the touch.
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View aV, MotionEvent aEvent) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(aV.getWindowToken(), 0);
				aV.clearFocus();
				return true;
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		editNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView aV, int aId, KeyEvent aKeyEvent) {
				// Only handled when a key event is present, so an IME Done action that arrives
				// with a null event returns false and keeps default handling.
				if (aKeyEvent != null) {
					if ((aId == EditorInfo.IME_ACTION_DONE)
							|| ((aKeyEvent.getAction() == KeyEvent.ACTION_DOWN)
									&& ((aKeyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (aKeyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)))) {
						hideKeyboard();
						return true;
					}
				}
				return false;
			}
		});
		editNumber.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				if (editNumber.hasFocus())
					// scroll to the bottom when this EditText is touched/clicked
					manageScrollPosition();
			}
		});

		editNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (b) {
					// scroll to the bottom on focus gained
					manageScrollPosition();
				}
			}
		});
		editNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence aS, int aStart, int aBefore, int aCount) {
				checkInput();
			}

			@Override
			public void beforeTextChanged(CharSequence aS, int aStart, int aCount, int aAfter) {
			}

			@Override
			public void afterTextChanged(Editable aS) {
			}
		});
		// The focus and click listeners are attached first, so this focus gain also scrolls the
		// view to the bottom.
		editNumber.requestFocus();
		// toggleSoftInput flips the keyboard's current state instead of forcing it open.
		showKeyboard();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.RechargeByNumberScreen.getName());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().getWindow().setSoftInputMode(defaultSoftInputMode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The short-circuit order means data is read only for an OK result on request 2, and
		// nothing happens when the scanner sets extra_show_message.
		if ((resultCode == Activity.RESULT_OK)
				&& (requestCode == 2)
				&& (!data.getBooleanExtra("extra_show_message", false))) {
			// When the scanner asks for manual entry, a fresh instance of this fragment replaces
			// the current one.
			if (data.getBooleanExtra("extra_goto_code_fragment", false)) {
				UserRechargeCodeFragment userRechargeCodeFragment = new UserRechargeCodeFragment();
				FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
				activity.switchFragment(userRechargeCodeFragment);

			} else {
				final String recharge_code = data.getStringExtra("extra_scanned_data");
				// Scanned codes are queried as type 1, unlike typed codes, which use type 2.
				queryRecharge(1, recharge_code);
			}
		}
	}

	private void checkInput() {

		// Reads the same EditText as editNumber through AQuery; any text at all, even one
		// character, enables confirm.
		final TextView tvInput = aq.id(R.id.if_et_input).getTextView();
		final boolean enable = !TextUtils.isEmpty(tvInput.getText());
		aq.id(R.id.btn_confirm).enabled(enable);
	}

	/**
	 * Builds a new client per call and captures the activity now, so the callback navigates
	 * through the activity that started the query.
	 */
	private void queryRecharge(final int rechargeType, final String rechargeCode) {
		final Activity activity = getActivity();
		ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), activity);
		IntegraApiClient client = new IntegraApiClient(activity);
		client.queryRecharge(rechargeType, rechargeCode, new IntegraBaseApiClient.ApiCallback<QueryRechargeResponse>() {

			@Override
			public void callback(final QueryRechargeResponse aResult) {
				// If the fragment was detached before the reply arrived, the dialog is left alone
				// and no navigation happens.
				if (isAdded()) {
					aq.dismiss(pd);

					// open the recharge summary
					final UserRechargeSummaryFragment urSummaryFragment = new UserRechargeSummaryFragment();
					urSummaryFragment.setArguments(UserRechargeSummaryFragment.fillArgs(rechargeCode, aResult, rechargeType));

					FragmentsSwitcher switcher = (FragmentsSwitcher) activity;
					switcher.switchFragment(urSummaryFragment);
				}
			}

			@Override
			public void error() {
				if (isAdded()) {
					aq.dismiss(pd);
					Toast.showToast(activity, R.string.error_server);
				}

			}
		});
	}

	/**
	 * Guards against an empty code before any request and shows a toast instead.
	 */
	private void checkUserInput() {
		final String inputData = editNumber.getText().toString();
		if (TextUtils.isEmpty(inputData)) {
			reportError(R.string.tkeys_error_empty_fine_number);
			return;
		}
		doRequest(inputData);
	}

	/**
	 * Typed codes go through the shared client field with query type 2, and that same type is
	 * stored in the summary arguments.
	 */
	private void doRequest(String aInputData) {
		String mesage = getString(R.string.pt_summary_query);
		ProgressWindowDialog pd = ProgressWindowDialog.show(mesage, getActivity());
		final String rechargeId = aInputData;
		client.queryRecharge(2, rechargeId, new IntegraBaseApiClient.ApiCallback<QueryRechargeResponse>() {

			@Override
			public void callback(final QueryRechargeResponse aResult) {
				if (isAdded()) {
					aq.dismiss(pd);

					// open the recharge summary
					final UserRechargeSummaryFragment urSummaryFragment = new UserRechargeSummaryFragment();
					urSummaryFragment.setArguments(UserRechargeSummaryFragment.fillArgs(rechargeId, aResult, 2));

					FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
					activity.switchFragment(urSummaryFragment);
				}
			}

			@Override
			public void error() {
				if (isAdded()) {
					// The toast is shown before the dialog is dismissed, the reverse of the order
					// used in queryRecharge's error path.
					reportError(R.string.error_server);
					aq.dismiss(pd);
				}
			}
		});
	}

	private void reportError(final int aStringId) {
		Toast.showToast(getActivity(), aStringId);
	}

	/**
	 * Pairs with requestFocus in onActivityCreated to raise the keyboard when the screen opens.
	 */
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, 0);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the input field's window token, so it hides the keyboard wherever focus currently
		// sits in this window.
		imm.hideSoftInputFromWindow(aq.id(R.id.if_et_input).getView().getWindowToken(), 0);
	}

	private void manageScrollPosition() {
		// Called when the field is clicked while focused or when it gains focus, so the input
		// stays visible above the keyboard.
		UiUtils.moveScrollViewToBottom((ScrollView) aq.id(R.id.scrollView_code_number).getView());
	}
}

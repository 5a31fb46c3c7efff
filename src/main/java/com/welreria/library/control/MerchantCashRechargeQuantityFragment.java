/*
 * Lets a merchant pick a cash recharge amount and enter a recipient email, then opens the recharge
 * summary with the chosen values. The amount spinner is filled from a configured list of values.
 * Two more configured lists, for profit and amount to transfer, are read at the same spinner
 * position, so the three lists act as parallel columns. Confirm is enabled only while the email
 * text is non-empty. Proceeding also needs a positive amount and a non-blank trimmed email. The
 * window's soft-input mode is saved when the view is created and restored when it is destroyed.
 */
package com.welreria.library.control;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.QuantityAdapter;

import java.util.List;

public class MerchantCashRechargeQuantityFragment extends BaseFragment {

	private final String TAG = "MerchantCashRechargeQuantityFragment"; 

	private AQuery aq;
	/**
	 * The three recharge values stay 0 until the spinner reports a selection. An amount of 0
	 * blocks confirmation.
	 */
	private int mRechargeAmount = 0;
	private int mRechargeProfit = 0;
	private int mRechargeToTransfer = 0;
	private String mEmail = "";
	/**
	 * These lists are read once, when the fragment is constructed. Index i of each must describe
	 * the same recharge option.
	 */
	private List<Integer> mShopKeeperTransferBalanceValues = AppConfigurationManager.getInstance().getConfiguration().getShopKeeperTransferBalanceValues();
	private List<Integer> mShopKeeperTransferBalanceValuesProfit = AppConfigurationManager.getInstance().getConfiguration().getShopKeeperTransferBalanceValuesProfit();
	private List<Integer> mShopKeeperTransferBalanceValuesToTransfer = AppConfigurationManager.getInstance().getConfiguration().getShopKeeperTransferBalanceValuesToTransfer();
	private String currency = UserModel.single().getUserInfo().getCurrency();
	/**
	 * Holds the activity's soft-input mode so onDestroyView can put it back.
	 */
	int defaultSoftInputMode;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Window window = getActivity().getWindow();
		// The mode must be saved before it is overwritten on the next line, or the restore would
		// reapply the resize mode.
		defaultSoftInputMode = window.getAttributes().softInputMode;

		// Resize mode shrinks the layout when the keyboard opens, so the scroll view can bring the
		// email field into view.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		final View view = inflater.inflate(R.layout.fr_merchant_cash_recharge_quantity, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.btn_confirm).clicked(onClickListener);
		// Confirm starts disabled. checkInput decides its real state once the listeners are wired.
		aq.id(R.id.btn_confirm).enabled(false);
		view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the background hides the keyboard and clears focus. Returning true
                // consumes the touch.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
                return true;
            }
		    
        });


        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.MerchantCashRechargeQuantity.getName());

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// set spinner values
		if (mShopKeeperTransferBalanceValues != null) {
			// Without a configured list no adapter is set and the amount stays 0, so confirm never
			// proceeds.
			QuantityAdapter adapter = new QuantityAdapter(this.getActivity(), mShopKeeperTransferBalanceValues, currency);

			aq.id(R.id.s_amount).adapter(adapter).itemSelected(onSpinnerItemSelectedListener);
			if (adapter.getCount() > 0) {
				// Choosing position 0 gives the spinner a selected amount, which the listener
				// copies into the three recharge fields.
				aq.id(R.id.s_amount).setSelection(0);
			}
		}
		
		final EditText etEmail = aq.id(R.id.et_email).getEditText();
		CustomTypefaceSpan customFont = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
		String email = getResources().getString(R.string.Recipient_e_mail);
	    SpannableString hint = new SpannableString(email);
	    // Applies the Poppins span over the whole hint so the placeholder uses the app font.
	    hint.setSpan(customFont, 0, hint.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	    etEmail.setHint(hint);
		
		etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// && binds tighter than ||, so the test is: event present and (DONE, or a key-down
				// of ENTER or DPAD_CENTER). A DONE action with a null event returns false and
				// keeps the keyboard open.
				if (event != null &&
                        (actionId == EditorInfo.IME_ACTION_DONE ||
								event.getAction() == KeyEvent.ACTION_DOWN &&
									(event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
											event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))) {
					hideKeyboard();
					return true;
				}
				return false;
			}
		});
		
		etEmail.setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
            	// A tap only scrolls when the field already has focus. The first tap is handled by
            	// the focus listener below.
            	if (etEmail.hasFocus()) {
		            	manageScrollPosition();
            	}
            }

        });
		
		etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	if (hasFocus) {
            		manageScrollPosition();
            	}
            }

        });

		
		etEmail.addTextChangedListener(new TextWatcher() {
			
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
           		// Re-evaluates the confirm button on every edit.
           		checkInput();  
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
		
		// Sets the initial button state for whatever text the field already holds.
		checkInput();
		
		// toggleSoftInput flips visibility, so it shows the keyboard only if it is currently
		// hidden.
		showKeyboard();
		etEmail.requestFocus();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().getWindow().setSoftInputMode(defaultSoftInputMode);
	}

	/*******************
	 * UI events
	 *******************/
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_back) {
				goToBack();
			}
			else if (id == R.id.btn_menu) {
				((FragmentsSwitcher)getActivity()).openSlideMenu();
			}
			else if (id == R.id.btn_confirm) {
				// The trimmed text is used here, while checkInput tests the raw text. An email of
				// "  " therefore enables the button, but confirming does nothing.
				mEmail = aq.id(R.id.et_email).getText().toString().trim();
				if (mRechargeAmount > 0 && !TextUtils.isEmpty(mEmail)) {
					goToRechargeSummary();
				}
			}
		}
	};

	private AdapterView.OnItemSelectedListener onSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.s_amount) {
				// The same position indexes all three lists. A shorter profit or transfer list
				// throws IndexOutOfBoundsException for the later options.
				mRechargeAmount = mShopKeeperTransferBalanceValues.get(position);
				mRechargeProfit = mShopKeeperTransferBalanceValuesProfit.get(position);
				mRechargeToTransfer = mShopKeeperTransferBalanceValuesToTransfer.get(position);
            }
        }

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};


	private void checkInput() {
		TextView etEmail = aq.id(R.id.et_email).getTextView();
		// Any non-empty text, even whitespace, enables confirm.
		aq.id(R.id.btn_confirm).enabled(!TextUtils.isEmpty(etEmail.getText()));
	}

	/*******************
	 * Next Screen
	 *******************/
	private void goToRechargeSummary() {
		MerchantCashRechargeSummaryFragment fr = MerchantCashRechargeSummaryFragment.getFragment(mEmail, mRechargeAmount, mRechargeProfit, mRechargeToTransfer);
		// The summary is opened only when the factory returns a fragment.
		if (fr != null) {
			((FragmentsSwitcher)getActivity()).switchFragment(fr);
		}
	}


	/*******************
	 * Keyboard Handling
	 *******************/
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
		// Uses the email field's window token to close the keyboard it opened.
		imm.hideSoftInputFromWindow(aq.id(R.id.et_email).getView().getWindowToken(), 0);
	}
	
	private void manageScrollPosition() {
		// Scrolls the recharge scroll view to its bottom, where the focused email field sits above
		// the keyboard.
		UiUtils.moveScrollViewToBottom((ScrollView) aq.id(R.id.scrollView_recharge).getView());
	}
	
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Service.INPUT_METHOD_SERVICE); 
		imm.toggleSoftInput(0, 0);
	}
}

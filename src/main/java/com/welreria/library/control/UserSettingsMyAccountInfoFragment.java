/*
 * Shows and edits the signed-in user's account details: first name, surname, phone number with a
 * country-prefix spinner, and a read-only login email. It also offers account deletion and a jump
 * to the billing screen. The view is inflated and its buttons wired in onCreateView. Once the
 * activity exists, the EditTexts are bound, cached data from the UserModel singleton is shown
 * (refreshed from the server first when older than its expiry), and focus moves to the first empty
 * field. Confirm checks the email, then sends the edits and writes them into the shared cached
 * UserInfo only when the server returns 1. The window's soft-input mode is set to resize while the
 * view lives and restored when it is destroyed.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.DeleteAccountResponse;
import com.telvero.privatelib.api.GetUserInfoResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.ModifyAccountDataResponse;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserData;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.CountriesLoader;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserSettingsMyAccountInfoFragment extends BaseFragment {

	private final static String	TAG	= "UserSettingsMyAccountInfoFragment";
	/**
	 * AQuery bound to the inflated root; later lookups by id and dialog dismissal go through it,
	 * so it must be set before any other method here runs.
	 */
	private AQuery aq;

	private EditText edName;

	private EditText edSurname;

	private EditText edPhone;

	private EditText edEmail;

	/**
	 * Shared with UserModel.single(); in-place edits made here change the cached object, and
	 * saveUserInfo then persists them.
	 */
	private UserInfo userAccount;

	private Switch sw_promotions;

	/**
	 * Written only by the spinner's selection listener in loadCountries and read by saveData for
	 * the country id to send.
	 */
	private CountriesLoader.Country selectedCountryItem;

	/**
	 * Soft-input mode the window had before this fragment changed it, restored in onDestroyView.
	 */
	int defaultSoftInputMode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Fall back to the platform spinner layouts when the library ones are not resolved
		if (R.layout.spinner_countries == 0) {
			R.layout.spinner_countries = android.R.layout.simple_spinner_item;
		}
		if (R.layout.simple_spinner_dropdown_item == 0) {
			R.layout.simple_spinner_dropdown_item = android.R.layout.simple_spinner_dropdown_item;
		}
		// Inflated with a null parent, so the layout's root layout parameters are not resolved
		// against the container.
		View view = inflater.inflate(R.layout.fr_my_account_info, null);
		FontManager.overrideFonts(view);

		aq = new AQuery(view);


		sw_promotions = (Switch) view.findViewById(R.id.sw_promotions);

		// Every button shares one listener that branches on the view id; see onClickListener.
		aq.id(R.id.billing_layout).clicked(onClickListener);
		aq.id(R.id.delete_account).clicked(onClickListener);
		aq.id(R.id.btn_confirm).clicked(onClickListener);
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.btn_delete_account).clicked(onClickListener);


		userAccount = UserModel.single().getUserInfo();
        // Touching empty space on the root hides the keyboard and drops focus. Returning true
        // consumes the touch.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
                return true;
            }
        });

		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserSettingsMyAccountInfo.getName());

		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The original mode is saved before switching to ADJUST_RESIZE, so onDestroyView can put
		// the window back as it found it.
		Window window = getActivity().getWindow();
		defaultSoftInputMode = window.getAttributes().softInputMode;
		window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


		// Order matters. initializeListeners assigns the EditText fields that showUserInformation
		// fills, and checkFocus needs the text already set to decide which field is empty.
		initializeListeners();
		showUserInformation();
		checkEditTexts();
		checkFocus();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Window window = getActivity().getWindow();
		window.setSoftInputMode(defaultSoftInputMode);
	}

	/**
	 * Requests run from phone to surname to name, and the last request wins, so the first empty
	 * field in the order name, surname, phone gets focus. For example, with name filled and
	 * surname and phone empty, surname ends focused.
	 */
	private void checkFocus() {
		if (TextUtils.isEmpty(edPhone.getText().toString())) {
			edPhone.requestFocus();
		}
		if (TextUtils.isEmpty(edSurname.getText().toString())) {
			edSurname.requestFocus();
		}
		if (TextUtils.isEmpty(edName.getText().toString())) {
			edName.requestFocus();
		}
		// The email counts here too, so a blank login also opens the keyboard even though that
		// field cannot be typed into.
		if (anyEditTextEmpty()) {
			showKeyboard();
		}
	}

	/**
	 * Reloads user information from the server when the saved data has expired.
	 */
	private void showUserInformation() {

		// When the cache is still fresh, no request or progress dialog is made and the cached
		// values go straight into the fields.
		if (needToReloadUserData()) {

			final ProgressWindowDialog pd = ProgressWindowDialog.show(
					getString(R.string.usettings_my_account_info_loading),
					getActivity());

			final IntegraApiClient integraApiClient = new IntegraApiClient(getActivity());

			integraApiClient.getUserInfo(new IntegraBaseApiClient.ApiCallback<GetUserInfoResponse>() {
				@Override
				public void callback(GetUserInfoResponse response) {
					// The response may arrive after the fragment is detached; isAdded skips
					// touching views and getActivity in that case.
					if (isAdded()) {

						// Only a result of 1 updates and persists the cache. Any other result
						// still fills the UI from the old cached values, and so does a transport
						// error.
						if (response.result == 1) {
							// Only fields returned by the server are copied. Other UserData
							// fields, such as settingsExpirationTime, keep their cached values.
							UserData userData = userAccount.getUserData();
							userData.userPhone = response.userPhone;
							userData.userCountryCode = response.userCountryCode;
							userData.userPhoneCountryCode = response.userPhoneCountryCode;
							userData.companyAddress = response.companyAddress;
							userData.companyAddressCity = response.companyAddressCity;
							userData.companyAddressNumber = response.companyAddressNumber;
							userData.companyAddressPostalCode = response.companyAddressPostalCode;
							userData.companyAddressVat = response.companyAddressVat;
							userData.companyName = response.companyName;
							userData.firstname = response.firstname;
							userData.surname = response.surname;

							// Stamping the fetch time resets the expiry window checked by
							// needToReloadUserData.
							userAccount.userDataFetchedDate = new Date();
							userAccount.setUserData(userData);
							UserModel.single().saveUserInfo(userAccount);
						}

						showUserInformationIntoUI();
						aq.dismiss(pd);
					}
				}

				@Override
				public void error() {
					if (isAdded()) {
						// On a transport failure the fields are still filled from the cache before
						// the network-error toast, so the form is never left blank.
						showUserInformationIntoUI();

						aq.dismiss(pd);

						Toast.showToast(getActivity(), R.string.upzz_toast_network_error);
					}
				}
			});
		} else {
			showUserInformationIntoUI();
		}
	}

	private void showUserInformationIntoUI() {

		// Name, surname and phone come from the cached UserData. The email field shows the saved
		// login instead, so it reflects the account used to sign in.
		UserDataCommon infoModel = userAccount.getUserData();
		String name		= userAccount.getUserData().firstname;
		String surname	= userAccount.getUserData().surname;
		String phone	= infoModel.userPhone;

		String user = UserLoginInformationSaver.getInstance().getCurrentUserLogin();
		edName.setText(name);
		edSurname.setText(surname);
		edEmail.setText(user);
		edPhone.setText(phone);
		// The spinner is rebuilt on each call, and its initial selection is taken from the same
		// cached data.
		loadCountries();

	}

    /**
     * Builds a two-button confirmation prompt. The option labels and their listeners are passed as
     * parallel lists, OK first and Cancel second, and the Cancel listener does nothing.
     */
    private void askForAccountDeletion() {

        List<String> opts = new ArrayList<>();
        opts.add(getString(R.string.ok));
        opts.add(getString(R.string.cancel));

        List<View.OnClickListener> clickListeners = new ArrayList<>();
        clickListeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is captured when OK is tapped, not checked with isAdded, so the
                // toasts below need only that reference to be non-null.
                final Activity activity = getActivity();

                final IntegraApiClient integraApiClient = new IntegraApiClient(activity);

                integraApiClient.deleteUserAccount(new IntegraBaseApiClient.ApiCallback<DeleteAccountResponse>() {
					@Override
					public void callback(DeleteAccountResponse response) {
						int result = response.result;

						// A result of 1 clears the stored login data and signs out. Any other
						// result is mapped through UiUtils.getErrorMessageId to a message.
						if (result == 1) {
							UserLoginInformationSaver.getInstance().clearAll();
							SessionManager.single().signOut(false);
						} else if (activity != null) {
							Toast.showToast(activity, UiUtils.getErrorMessageId(result));
						}
					}

					@Override
					public void error() {
						if (activity != null) {
							Toast.showToast(activity, R.string.error_server);
						}
					}
				});

            }
        });
        clickListeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        Toast.showToast(getString(R.string.delete_account_text),
                getString(R.string.delete_account_title),
                getActivity(),
                clickListeners,
                opts);
    }

	/**
	 * Reads all inputs up front. The country comes from selectedCountryItem, so the spinner must
	 * have reported a selection before confirm is pressed.
	 */
	private void saveData() {
		final String newFirstname	= edName.getText().toString();
		final String newSurname	 	= edSurname.getText().toString();
		final String newMobile	 	= edPhone.getText().toString();
		final int country			= selectedCountryItem.getId();

		// An empty phone number stops the save without a request and puts the user back into that
		// field. Empty name or surname are sent as they are.
		if (TextUtils.isEmpty(newMobile)) {
			edPhone.requestFocus();
			showKeyboard();
			return;
		}

		// The activity is captured before the asynchronous call; callbacks use it for toasts and
		// navigation after the isAdded check.
		final Activity a = getActivity();
		IntegraApiClient integraApiClient = new IntegraApiClient(a);

		final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), a);

		integraApiClient.ModifyAccountData(newFirstname, newSurname, country, newMobile,
				new IntegraBaseApiClient.ApiCallback<ModifyAccountDataResponse>() {
					@Override
					public void callback(ModifyAccountDataResponse response) {
						if (isAdded()) {
							aq.dismiss(pd);
							int result = response.result;
							if (result == 1) {
								// The cache is updated only after the server accepts the change.
								// The country id is stored as a string in userPhoneCountryCode,
								// which loadCountries parses back to reselect the spinner.
								userAccount.getUserData().userPhone = newMobile;
								userAccount.getUserData().userPhoneCountryCode =
										String.valueOf(country);
								userAccount.getUserData().firstname = newFirstname;
								userAccount.getUserData().surname = newSurname;
								UserModel.single().saveUserInfo(userAccount);

								// The keyboard is hidden before leaving, while the focused field
								// is still attached.
								hideKeyboard();
								((FragmentsSwitcher)a).back();
							} else {
								Toast.showToast(a, UiUtils.getErrorMessageId(result));
							}
						}
					}

					@Override
					public void error() {
						if (isAdded()) {
							aq.dismiss(pd);
							Toast.showToast(a, R.string.upzz_toast_network_error);
						}
					}
				});
	}

	private boolean correctData() {
		edEmail.setText(edEmail.getText().toString().trim().toLowerCase());

		FragmentActivity activity = getActivity();
		boolean validData = Patterns.EMAIL_ADDRESS.matcher(edEmail.getText()).matches();

		if (!validData) {
			// A failed match shows the message that UiUtils.getErrorMessageId gives for -18, and
			// no request is sent.
			Toast.showToast(activity, UiUtils.getErrorMessageId(-18));
		}

		return validData;

	}

	/**
	 * Despite the name, this also binds the four EditText fields, so it must run before any method
	 * that reads them.
	 */
	private void initializeListeners() {

		edName			= (EditText) aq.id(R.id.editText_name).getEditText();
		edSurname		= (EditText) aq.id(R.id.editText_surname).getEditText();
		edPhone			= (EditText) aq.id(R.id.editText_phone).getEditText();
		edEmail			= (EditText) aq.id(R.id.editText_email).getEditText();

		// One span instance is reused for all four hints, each covering the whole hint string.
		CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
		SpannableString firstName = new SpannableString(getResources().getString(R.string.urs_user_first_name));
		firstName.setSpan(typefaceSpan, 0, firstName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		edName.setHint(firstName);

		SpannableString lastName = new SpannableString(getResources().getString(R.string.urs_user_last_name));
		lastName.setSpan(typefaceSpan, 0, lastName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		edSurname.setHint(lastName);

		SpannableString phone = new SpannableString(getResources().getString(R.string.urs_user_cell_number));
		phone.setSpan(typefaceSpan, 0, phone.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		edPhone.setHint(phone);

		SpannableString email = new SpannableString(getResources().getString(R.string.user_name_hint));
		email.setSpan(typefaceSpan, 0, email.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		edEmail.setHint(email);

		// The three editable fields share this pattern. DONE or a key-down Enter or D-pad centre
		// hides the keyboard, but only when the KeyEvent is non-null; a bare IME action arrives
		// with a null event and is not handled.
		edName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (event != null && (actionId == EditorInfo.IME_ACTION_DONE
						|| (event.getAction() == KeyEvent.ACTION_DOWN
						&& (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
						|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {

					hideKeyboard();
					handled = true;
				}
				return handled;
			}
		});
		// Asking the parent to bring the focused field into view on tap and on focus gain keeps it
		// visible above the resized keyboard area.
		edName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (edName.hasFocus()) {
					edName.getParent().requestChildFocus(edName, edName);
				}
			}
		});
		edName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					edName.getParent().requestChildFocus(edName, edName);
				}
			}
		});

		edSurname.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (event != null && (actionId == EditorInfo.IME_ACTION_DONE
						|| (event.getAction() == KeyEvent.ACTION_DOWN
						&& (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
						|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {

					hideKeyboard();
					handled = true;
				}
				return handled;
			}
		});
		edSurname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (edSurname.hasFocus()) {
					edSurname.getParent().requestChildFocus(edSurname, edSurname);
				}
			}
		});
		edSurname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					edSurname.getParent().requestChildFocus(edSurname, edSurname);
				}
			}
		});

		// Removing the key listener makes the email read-only for typing while it still shows
		// text. correctData can still rewrite it in code.
		edEmail.setKeyListener(null);

		edPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (event != null && (actionId == EditorInfo.IME_ACTION_DONE
						|| (event.getAction() == KeyEvent.ACTION_DOWN
						&& (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
						|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {

					hideKeyboard();
					handled = true;
				}
				return handled;
			}
		});
		edPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (edPhone.hasFocus()) {
					edPhone.getParent().requestChildFocus(edPhone, edPhone);
				}
			}
		});
		edPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					edPhone.getParent().requestChildFocus(edPhone, edPhone);
				}
			}
		});

		// Each edit calls checkEditTexts, which enables confirm unconditionally, so the button
		// never depends on the field contents.
		edPhone.addTextChangedListener(new TextWatcher() {

			final public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			final public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkEditTexts();
			}

			final public void afterTextChanged(Editable s) {
				// do nothing
			}
		});
		edName.addTextChangedListener(new TextWatcher() {

			final public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			final public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkEditTexts();
			}

			final public void afterTextChanged(Editable s) {
				// do nothing
			}
		});
		edSurname.addTextChangedListener(new TextWatcher() {

			final public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			final public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkEditTexts();
			}

			final public void afterTextChanged(Editable s) {
				// do nothing
			}
		});
	}

	private void checkEditTexts() {
		aq.id(R.id.btn_confirm).enabled(true);
	}

	/**
	 * True when any of the four fields, including the read-only email, is empty; checkFocus uses
	 * it to decide whether to open the keyboard.
	 */
	private boolean anyEditTextEmpty() {
		return 	   TextUtils.isEmpty(edName.getText().toString())
				|| TextUtils.isEmpty(edSurname.getText().toString())
				|| TextUtils.isEmpty(edPhone.getText().toString())
				|| TextUtils.isEmpty(edEmail.getText().toString());
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			// The keyboard is hidden before any action, including navigation away from this
			// screen.
			hideKeyboard();

			if (id == R.id.btn_back) {
				((FragmentsSwitcher) getActivity()).back();
			} else if (id == R.id.btn_menu) {
				((FragmentsSwitcher) getActivity()).openSlideMenu();
			} else if (id == R.id.btn_confirm) {
				// The save runs only when the email passes the format check.
				if (correctData()) {
					saveData();
				}
			} else if (id == R.id.btn_delete_account) {
				askForAccountDeletion();
			} else if (id == R.id.billing_layout) {
				((FragmentsSwitcher)getActivity()).switchFragmentPoppingPreviousFragmentCount(
						new UserSettingsMyAccountBillingFragment(), 1);
			}
		}
	};

	private void loadCountries() {
		final Spinner spCountries = (Spinner) aq.id(R.id.sp_phone_code).getView();
		// The list is reloaded from resources each time the spinner is set up.
		final ArrayList<CountriesLoader.Country> countries = CountriesLoader.getCountries(getResources());
		spCountries.setAdapter(new CountriesAdapter(getActivity(), countries));

		spCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
					int position, long id) {
				// Reads the spinner's current item rather than using position, which gives the
				// same Country the adapter holds.
				selectedCountryItem = (CountriesLoader.Country)spCountries.getSelectedItem();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				// do nothing
			}
		});

		// The saved phone-country code wins. For example, "44" selects id 44, while a non-numeric
		// value leaves 0 and no selection is made. The account country code is used only when the
		// phone code is empty.
		int countryId = 0;
		String phoneCountryCode = userAccount.getUserData().userPhoneCountryCode;
		if (!TextUtils.isEmpty(phoneCountryCode)) {
			try {
				countryId = Integer.parseInt(phoneCountryCode);
			} catch (Exception e) {
				// do nothing
			}
		} else {
			countryId = userAccount.getUserData().userCountryCode;
		}

		// With no match, or an id of 0, the spinner keeps whatever it selects by default.
		if (countryId != 0) {
			for (int i = 0; i < countries.size(); ++i) {
				if (countries.get(i).getId() == countryId) {
					spCountries.setSelection(i);
					break;
				}
			}
		}
	}

	/**
	 * Only the focused editable field's window token is used. With none of the three focused,
	 * nothing is hidden.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (edName.hasFocus()) {
			imm.hideSoftInputFromWindow(edName.getWindowToken(), 0);
		}
		if (edSurname.hasFocus()) {
			imm.hideSoftInputFromWindow(edSurname.getWindowToken(), 0);
		}
		if (edPhone.hasFocus()) {
			imm.hideSoftInputFromWindow(edPhone.getWindowToken(), 0);
		}
	}

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state, so calling it while the keyboard is already
		// shown would close it.
		imm.toggleSoftInput(0, 0);
	}

	/**
	 * Expiry is given in seconds and turned into milliseconds. With an expiry of 3600 the delta is
	 * 3,600,000 ms, so data fetched two hours ago is older than now minus one hour and gets
	 * reloaded. A missing fetch date counts as fetched now, so a reload is never requested for it.
	 */
	private boolean needToReloadUserData() {
		long settingsExtractionDelta = userAccount.getUserData().settingsExpirationTime * 1000; // ms
		Date now = new Date();
		long currentTimestamp = now.getTime();
		Date fetchedDate = userAccount.userDataFetchedDate;
		long fetchedDateTimestamp = fetchedDate != null ? fetchedDate.getTime() : now.getTime();
		long expirationMomentTimestamp = currentTimestamp - settingsExtractionDelta;

		return fetchedDateTimestamp < expirationMomentTimestamp;
	}

	/**
	 * Spinner adapter that shows each country as "+prefix " with a flag. Closed and dropdown rows
	 * differ in typeface and styling.
	 */
	public class CountriesAdapter extends ArrayAdapter<CountriesLoader.Country> {

		public CountriesAdapter(Context ctx, List<CountriesLoader.Country> countries) {
			super(ctx, R.layout.spinner_countries, R.id.textview_text, countries);
			setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		}

		@Override
		public long getItemId(int position) {
			// Reports the country id as the item id instead of the position.
			return getItem(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CountriesLoader.Country country = getItem(position);
			// The base adapter inflates or reuses the row and binds toString into textview_text;
			// the text is then replaced with the prefix form.
			LinearLayout layout = (LinearLayout) super.getView(position, convertView, parent);

			TextView textTxt = (TextView) layout.findViewById(R.id.textview_text);
			textTxt.setText("+" + country.getPre() + " ");
			textTxt.setPadding(0, 0, 0, 0);
			textTxt.setTypeface(FontManager.POPPINS_SEMI_BOLD);
			textTxt.setTextColor(getResources().getColor(R.color.text_black));

			ImageView image = (ImageView) layout.findViewById(R.id.imageview_icon);

			// An id of -1 hides the flag, so that entry shows only its prefix text.
			if (country.getId() == -1) {
				image.setVisibility(View.GONE);
			} else {
				image.setVisibility(View.VISIBLE);
				int imageId = getIconId(country);
				image.setImageResource(imageId);
			}
			// Clearing the background lets the closed spinner show its own styling behind the row.
			layout.setBackgroundResource(0);

			return layout;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			CountriesLoader.Country country = getItem(position);
			LinearLayout layout = (LinearLayout) super.getView(position, convertView, parent);

			TextView textTxt = (TextView) layout.findViewById(R.id.textview_text);
			textTxt.setText("+" + country.getPre() + " ");
			textTxt.setTypeface(FontManager.POPPINS_REGULAR);

			ImageView image = (ImageView) layout.findViewById(R.id.imageview_icon);

			if (country.getId() == -1) {
				image.setVisibility(View.GONE);
			} else {
				image.setVisibility(View.VISIBLE);
				int imageId = getIconId(country);
				image.setImageResource(imageId);
			}

			return layout;
		}

		/**
		 * Looks up a drawable named from the country id, for example "country_flag_44" for id 44.
		 * getIdentifier returns 0 when no such drawable exists.
		 */
		private int getIconId(CountriesLoader.Country country) {
			String drawableName = "country_flag_" + country.getId();

			return getResources().getIdentifier(drawableName,
					"drawable",
					getActivity().getPackageName());
		}
	}

}

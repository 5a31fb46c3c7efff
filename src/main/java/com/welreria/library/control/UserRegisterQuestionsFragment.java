/*
 * Collects a user's answers to country-specific sign-up questions and submits the second sign-up
 * step. onCreateView parses the question set from JSON cached in UserAccountSaver.
 * onActivityCreated then renders the questions for the country whose id matches mCcode, and every
 * checkbox change re-evaluates whether the Next button is enabled. Next sends bin, password,
 * country and answers to the API. On a success result the account is updated and stored, then
 * switchToSuccessScreen keeps the login credentials and country, clears the account data and
 * returns to the login flow with a confirmation message.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.SignUpStep1Response;
import com.telvero.privatelib.api.SignUpStep2Response;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.ClassUtils;
import com.welreria.library.R;
import com.welreria.library.manager.UserCountryManager;
import com.welreria.library.utils.CountriesLoader;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.QuestionsView;
import com.welreria.library.view.Toast;

public class UserRegisterQuestionsFragment extends BaseFragment
		implements QuestionsView.OnLinkSelectedListener, QuestionsView.OnQuestionCheckedListener {
	private final static String TAG = UserRegisterQuestionsFragment.class.getSimpleName();
	private AQuery aq;
	protected QuestionsView mQuestionsView;
	/**
	 * Set only through getFragment. mBin and mPassword are sent unchanged in the sign-up call, and
	 * mCcode is parsed as a decimal country id in several places.
	 */
	protected String mBin;
	protected String mCcode;
	/**
	 * Parsed from the cached JSON in onCreateView. It stays null when nothing is cached, which
	 * leaves Next disabled.
	 */
	protected SignUpStep1Response.Countries mCountries;
	private String mPassword;

	public UserRegisterQuestionsFragment() {
		super();
	}

	/**
	 * Assigns the values straight to fields, so they are available from onCreateView onward
	 * without reading fragment arguments.
	 */
	public static UserRegisterQuestionsFragment getFragment(String bin, String ccode, String password) {
		UserRegisterQuestionsFragment fragment = new UserRegisterQuestionsFragment();

		fragment.mBin = bin;
		fragment.mCcode = ccode;
		fragment.mPassword = password;

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fr_user_register_questions, null);

		FontManager.overrideFonts(rootView);

		aq = new AQuery(rootView);

		aq.id(R.id.btn_back).clicked(bottomButtonsListener);
		aq.id(R.id.btn_next).clicked(bottomButtonsListener);

		UserAccountSaver userAccountSaver = UserAccountSaver.getInstance();
		String userQuestions = userAccountSaver.getUserRegisterQuestions();

		// Skipping null or empty text leaves mCountries null instead of handing Gson nothing to
		// parse.
		if (!TextUtils.isEmpty(userQuestions)) {
			Gson gson = new Gson();

			mCountries = gson.fromJson(userQuestions, SignUpStep1Response.Countries.class);
		}

		hideKeyboard(rootView);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both the wrapper and its list must exist, because createQuestions iterates countryList
		// and the button check needs the QuestionsView that createQuestions builds.
		if (mCountries != null && mCountries.countryList != null) {
			createQuestions();

			checkIfNextButtonMustBeShown();
		} else {
			enableContinueButton(false);
		}

		// Runs in both branches, so the country title shows even when no questions were loaded.
		// mCcode must parse as an integer here.
		showUserCountry(Integer.parseInt(mCcode));
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Looks the id up in the country table loaded from resources. An unknown id hides the title
	 * rather than leaving old text visible.
	 */
	private void showUserCountry(int userCountryId) {
		CountriesLoader.Country userCountry = CountriesLoader.getCountryById(userCountryId, getResources());

		if (userCountry != null) {
			aq.id(R.id.textview_country_title).text(userCountry.getCountry());
			aq.id(R.id.textview_country_title).visible();
		} else {
			aq.id(R.id.textview_country_title).gone();
		}
	}

	private void createQuestions() {
		// Null is kept apart from a parsed id, so a missing code skips rendering instead of
		// matching some country.
		Integer countryCode = mCcode != null ? Integer.parseInt(mCcode) : null;

		mQuestionsView = new QuestionsView(null, (LinearLayout) aq.id(R.id.linearlayout_questions).getView());
		// Empties the container before rendering, so a second call does not stack another copy of
		// the questions.
		mQuestionsView.clear();
		mQuestionsView.setOnItemSelectedListener(this);
		mQuestionsView.setOnQuestionCheckedListener(this);

		if (countryCode != null) {
			for (SignUpStep1Response.Country countryData : mCountries.countryList) {
				// For example, mCcode "34" matches only an entry whose idCountry is 34. The break
				// stops at the first match even if later entries share that id.
				if (countryData.idCountry == countryCode.intValue()) {
					if (countryData.questions != null) {
						for (SignUpStep1Response.Questions myQuestion : countryData.questions) {
							// Each question group renders into the same container in list order,
							// and the button state is rechecked after each group.
							mQuestionsView.render(myQuestion.questionList);

							checkIfNextButtonMustBeShown();
						}
					}

					break;
				}
			}
		}
	}

	@Override
	public void OnLinkSelected(String link) {

		// The hosting activity must implement FragmentsSwitcher. The link opens in a web view
		// screen tagged as legal terms.
		FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
		WebViewFragment2 fragment = new WebViewFragment2(link, WebViewFragment2.WebViewScreenName.LEGAL_TERMS);
		activity.switchFragment(fragment);
	}

	private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();

			if (id == R.id.btn_back) {
				FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
				activity.back();
			} else if (id == R.id.btn_next) {
				doSignUp();
			}
		}
	};

	@Override
	public void OnQuestionChecked(int position, boolean isChecked) {
		checkIfNextButtonMustBeShown();
	}

	private void checkIfNextButtonMustBeShown() {
		// Passes false, whereas doSignUp passes true just before submitting. A true result enables
		// Next.
		boolean areAllMandatQuestionsSelected = mQuestionsView.checkMandatoryQuestions(false);

		if (areAllMandatQuestionsSelected) {
			enableContinueButton(true);
		} else {
			enableContinueButton(false);
		}
	}

	private void enableContinueButton(boolean enableContinue) {
		aq.id(R.id.btn_next).enabled(enableContinue);
	}

	public void doSignUp() {
		// Re-validates at submit time with true and returns without any request while a mandatory
		// question is unanswered.
		boolean areAllMandatQuestionsSelected = mQuestionsView.checkMandatoryQuestions(true);

		if (!areAllMandatQuestionsSelected) {
			return;
		}

		final Activity activity = getActivity();
		String loadingText = getResources().getString(R.string.pt_summary_query);
		final Dialog pd = ProgressWindowDialog.show(loadingText, activity);
		// Parsed once and captured as final, so the callback stores the same numeric country that
		// was sent.
		final int ccode = Integer.parseInt(mCcode);
		IntegraApiClient apiClient = new IntegraApiClient(activity);

		apiClient.signUpStep2(mBin, mPassword, ccode, mQuestionsView.getQuestions(),
				new IntegraBaseApiClient.ApiCallback<SignUpStep2Response>() {
					@Override
					public void callback(SignUpStep2Response response) {
						// A response can arrive after the user has left this screen. The isAdded
						// guard keeps it from dismissing the dialog or updating data through a
						// detached fragment.
						if (isAdded()) {
							FlavourUtils.trackEvent("SignUpCompleted", activity.getApplicationContext());
							if (pd != null) {
								pd.dismiss();
							}

							int resultCode = response.result;

							// Only 1 counts as success. Any other code is mapped to a string
							// resource by UiUtils.getErrorMessageId and shown as a toast.
							if (resultCode == 1) {
								// userSignedUpSuccesfully
								String signupGuid = response.signup_guid;

								// Receives the stored account and the response before the fields
								// below are filled in and saved.
								UserRechargeFragment.manageSubPayOptions(
										UserAccountSaver.getInstance().getUserAccount(), response);

								UserAccount userAccount = UserAccountSaver.getInstance().getUserAccount();

								userAccount.signup_guid = signupGuid;
								userAccount.password = mPassword;
								userAccount.userName = response.username;
								userAccount.email = response.email;
								userAccount.country = ccode;

								// Saves in this order: the account, then the plain country in
								// CommonDataSaver, then the latest country keyed by the returned
								// user name. Only after that is the CountriesLoader cache cleared.
								UserAccountSaver.getInstance().saveUserAccount(userAccount);
								CommonDataSaver.getInstance().saveUserCountry(mCcode);
								UserCountryManager.saveLatestUserCountry(response.username, ccode, activity);
								CountriesLoader.clearCountries();

								switchToSuccessScreen();
							} else {
								Toast.showToast(activity, UiUtils.getErrorMessageId(resultCode));
							}
						}
					}

					@Override
					public void error() {
						if (isAdded()) {
							if (pd != null) {
								pd.dismiss();
							}

							// error() carries no result code, so it always shows the generic
							// server error string.
							Toast.showToast(activity, R.string.error_server);
						}
					}
				});
	}

	private void switchToSuccessScreen() {
		UserLoginInformationSaver userLoginInformationSaver = UserLoginInformationSaver.getInstance();
		CommonDataSaver commonDataSaver = CommonDataSaver.getInstance();
		// Email, password and country are read before clearAll so they can be written back after
		// the account data is wiped.
		UserAccount userAccount = UserAccountSaver.getInstance().getUserAccount();
		userLoginInformationSaver.saveUserData(userAccount.email, userAccount.password);
		String currentCountry = commonDataSaver.getUserCountry();

		// borro solo UserInfo y no CommonInfo
		UserAccountSaver.getInstance().clearAll();

		// agrego mail y password por defecto
		userLoginInformationSaver.saveUserData(userAccount.email, userAccount.password);
		userLoginInformationSaver.setSaveInfo(true);
		// Restores the country string captured before clearAll.
		commonDataSaver.saveUserCountry(currentCountry);

		FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();

		// Three back-stack entries are popped before the message screen is shown. If the sign-up
		// flow pushes a different number of screens, this count must change with it.
		activity.popBackStack();
		activity.popBackStack();
		activity.popBackStack();

		// The login fragment is looked up by class name. When none is found nothing is pushed, and
		// the user stays on whatever screen remains after the pops.
		BaseFragment fragment = (BaseFragment) ClassUtils.getFragmentWithClassName("UserLoginFragment");

		if (fragment != null) {
			// The confirmation screen wraps the login fragment with the success string and icon.
			// The false argument is passed straight to switchFragmentWithoutCheckBackStack.
			activity.switchFragmentWithoutCheckBackStack(
					CustomMessageFragment.getFragment(fragment, R.string.aa_account_created_success, R.drawable.ic_user_ok),
					false);
		}
	}
}

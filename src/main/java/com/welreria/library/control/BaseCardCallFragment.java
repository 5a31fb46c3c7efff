/*
 * Shows a card payment or card registration gateway page, either in an embedded WebView or in a
 * Custom Tab, and turns the gateway's encrypted result into a response object. onCreateView reads
 * the arguments. onActivityCreated then posts a 500 ms delayed task that runs init, setGatewayData
 * and loadWebViewUrl in that order before loading the URL. In the WebView path MyWebViewClient
 * catches the return URL, and saveResponseFromData decrypts its "r" parameter with AES keys
 * derived from the payment data's hash seed. In the Custom Tab path the fragment listens for
 * ACTION_VIEW intents, and a cancelled launch result starts a 2 s watcher that goes back if no
 * intent arrives. Hook methods such as getResultTag, getResponse and getCardErrorMessage return
 * null, false or nothing here, and the flow below depends on what they return.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.BaseCardResponse;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

public class BaseCardCallFragment extends BaseFragment implements HomeBaseActivity.NewIntentListener{

    /**
     * Constants used to restore state from the bundle
     */
    public static final String EXTRA_SUBSCRIPTION_TYPE = "subscription_type";
    /**
     * Keys read by loadBundleArguments; ints that are absent come back as 0 from Bundle.getInt.
     */
    public static final String EXTRA_CURRENCY = "currency";
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_AMOUNT_BASE = "amount_base";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_USER_ID = "user_id";
    /**
     * The stored value is the registration mode's integer, decoded with
     * PaymentMethodRegistrationMode.fromInteger.
     */
    public static final String EXTRA_MODE = "type";
    /**
     * Opened by the install dialog's button when WebView inflation failed.
     */
    private static final String WEBVIEW_APP_GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=com.google.android.webview";

    /**
     * Query parameter on the gateway's return URL that carries the hex-encoded encrypted result.
     */
    protected static final String DEFAULT_QUERY_PARAM_RESULT = "r";

    /**
     * Copied unchanged into the next fragment's extras by goToNextFragment.
     */
    public static final String EXTRA_PARAMS_CONTAINER = "params_container";

    private static String TAG = "BaseCardCallFragment";

    private int subscriptionType;
    protected String amount_currency;
    protected int amount;
    protected int amount_base;
    protected String url;
    protected Enums.PaymentMethodRegistrationMode mode;
    protected QueryLoginCityResponse.CCPaymentData mCreditCardPaymentData;
    protected Enums.CreditCardProvider mCreditCardProvider;
    /**
     * Empty means no user id: appendUrlParams then omits BlinkayUserId, while the empty string
     * still enters the hash input.
     */
    protected String userUniqueId ="";
    private String paramsContainer;
    protected AQuery aq;
    private ProgressBar pb;
    private WebView webView;
    private MyWebViewClient mWebClient;
    /**
     * Set when onCreateView caught an exception whose message mentions WebView; onActivityCreated
     * then shows the install dialog instead of loading a page.
     */
    private boolean viewInflationCrashed = false;
    /**
     * Holds a decrypted response until it is dispatched; gotoResponseResult clears it first, so a
     * response is handled once even if onResume also sees it.
     */
    private BaseCardResponse mCardResponse = null;

    /**
     * Only one watcher runs at a time; startWaitForCustomTabResult interrupts the previous one
     * before starting a new one.
     */
    private Thread waitForCustomTabsResultThread = null;
    /**
     * Volatile because the watcher thread polls it while the UI thread writes it in
     * manageActionViewIntent.
     */
    private volatile Intent customTabIntent = null;

    /**
     * Registered as a field initializer, since AndroidX requires registerForActivityResult to be
     * called before the fragment is created.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled Custom Tab can still be followed by the gateway's redirect intent,
                // so the fragment waits briefly for it instead of leaving at once.
                if (result.getResultCode() == Activity.RESULT_CANCELED)
                    BaseCardCallFragment.this.startWaitForCustomTabResult();
            });

    public class MyWebViewClient extends WebViewClient {

            private MyWebViewClient() { }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pb.setVisibility(View.VISIBLE);
                Log.d(getFragmentTag(), "Loading URL: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pb.setVisibility(View.GONE);
                Log.d(getFragmentTag(), "Loaded URL: " + url);
            }

            /**
             * Returning true stops the WebView from loading the result URL and hands it to
             * getTransactionInfo; false lets every other URL load normally.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                Log.d(getFragmentTag(), "Analyzing URL: " + urlString);
                // A plain substring test on the whole URL, so the tag may appear in the host, the
                // path or the query.
                if (urlString.contains(getResultTag())) {
                    Log.d(getFragmentTag(), "Extracting result data.");
                    getTransactionInfo(urlString);
                } else {
                    Log.d(getFragmentTag(), "URL has no result.");
                    return false;
                }
                return true;
            }


            private void getTransactionInfo(String param) {
                Uri gatewayUri = Uri.parse(param);
                String result = gatewayUri.getQueryParameter(DEFAULT_QUERY_PARAM_RESULT);
                if (result != null) {
                    saveResponseFromData(result);
                } else {
                    Log.d(getFragmentTag(), "GATEWAY RESULT IS NULL! " + param);
                    Log.reportNonFatalException("GATEWAY RESULT IS NULL! ");
                }
            }
        }

    /**
     * CARD_VALIDATION takes only the URL and zeroes the amounts; the other modes read the amounts,
     * currency and subscription type, plus the user id and params container when present.
     */
    public void loadBundleArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mode = Enums.PaymentMethodRegistrationMode.fromInteger(bundle.getInt(EXTRA_MODE));
            if(mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION){
                amount = 0;
                amount_base = 0;
                amount_currency = "";
                subscriptionType = 0;
                // Only this mode takes its URL from the arguments; the other modes build it from
                // token_url in loadWebViewUrl.
                url = bundle.getString(EXTRA_URL);
            }else {
                amount = bundle.getInt(EXTRA_AMOUNT);
                amount_base = bundle.getInt(EXTRA_AMOUNT_BASE);
                amount_currency = bundle.getString(EXTRA_CURRENCY);
                subscriptionType = bundle.getInt(EXTRA_SUBSCRIPTION_TYPE);
                // The containsKey guard keeps userUniqueId at "" rather than null when the key is
                // absent.
                if (bundle.containsKey(EXTRA_USER_ID)) {
                    userUniqueId = bundle.getString(EXTRA_USER_ID);
                }

                if (bundle.containsKey(EXTRA_PARAMS_CONTAINER)) {
                    paramsContainer = bundle.getString(EXTRA_PARAMS_CONTAINER);
                }
            }
        } else {
            // With no arguments, url stays null and the amounts stay at zero.
            amount = 0;
            amount_base = 0;
            amount_currency = "";
            subscriptionType = 0;
            mode = Enums.PaymentMethodRegistrationMode.NEW_USER; // Default
        }
    }

    public void setTitle() {
        if (mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE) {
            aq.id(R.id.text_title).text(getString(R.string.urech_menu_change_card));
        } else if(mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION){
            aq.id(R.id.text_title).text(getString(R.string.card_validation_title));
        }else {
            aq.id(R.id.text_title).text(getString(R.string.urech_add_new_card));
        }
    }

    public void sendScreenToAnalytics() { }

    /**
     * Resets the provider to UNKNOWN, so setGatewayData skips its lookup unless an overriding init
     * sets another provider.
     */
    public void init(){
        mCreditCardProvider = Enums.CreditCardProvider.UNKNOWN;
    }

    public String getFragmentTag() {
        return null;
    }

    public String getResultTag() {
        return null;
    }

    /**
     * The order matters: mode and mCreditCardPaymentData must already be set by
     * loadBundleArguments and setGatewayData. If neither branch applies, url keeps whatever value
     * it already had.
     */
    public void loadWebViewUrl(){

        if(mode == Enums.PaymentMethodRegistrationMode.CARD_VALIDATION){
            // Turns HTML-escaped ampersands into plain ones, e.g. "a=1&amp;b=2" becomes "a=1&b=2";
            // every "amp;" in the string is removed, wherever it appears.
            url = url.replace("amp;","");

        } else  if(mCreditCardPaymentData != null) {
            // buildUpon keeps any query parameters already on token_url; the new ones are appended
            // after them.
            Uri.Builder uriBuilder = Uri.parse(mCreditCardPaymentData.token_url).buildUpon();
            uriBuilder = appendUrlParams(uriBuilder);
            Uri uri = uriBuilder.build();
            url = uri.toString();
        }
    }

    public String getDescription(){
        if (mode == Enums.PaymentMethodRegistrationMode.CARD_CHANGE) {
            return getString(R.string.urech_menu_change_card);
        } else {
            return getString(R.string.payment_details);
        }
    };

    public String getEmail(){
        return UserAccountSaver.getCurrentUserEmail();
    };

    public String getDate(){
        return DateTimeUtils.getPlainUTCDateTime();
    };

    public String getCulture(){
        return LangUtils.getLocale();
    };

    /**
     * Each getter is called once, so the hash and the query share the same values; above all, the
     * UTCDate sent is exactly the date that was hashed.
     */
    public Uri.Builder appendUrlParams(Uri.Builder uriBuilder){
        String description = getDescription();
        String email = getEmail();
        String utcDate = getDate();
        String culture = getCulture();

        // Field order must stay in step with the parameters below. For example, with an empty user
        // id, guid "g", email "e", amount 500 and currency "EUR", the string begins "ge500EUR".
        // appvers and OSID are sent but are not hashed.
        String unHashedHash = userUniqueId+ mCreditCardPaymentData.guid+ email + this.amount
                + amount_currency+description+utcDate+culture;
        String hash = AuthenticationHash.generate(unHashedHash, getAuthHashSeedKey(), AuthenticationHash.BIG_PRIME_NUMBER);



                uriBuilder.appendQueryParameter("Guid", mCreditCardPaymentData.guid)
                        .appendQueryParameter("Email", email)
                        .appendQueryParameter("Amount", String.valueOf(this.amount))
                        .appendQueryParameter("CurrencyISOCODE", this.amount_currency)
                        .appendQueryParameter("Description", description)
                        .appendQueryParameter("UTCDate", utcDate)
                        .appendQueryParameter("Culture", culture)
                        .appendQueryParameter("appvers", IntegraApp.getAppVersion())
                        .appendQueryParameter("OSID", IntegraApp.getOSID())
                        .appendQueryParameter("Hash", hash);

        // Only a non-empty id is appended; its value still enters the hash input as the prefix
        // above.
        if(!TextUtils.isEmpty(userUniqueId)){
            uriBuilder.appendQueryParameter("BlinkayUserId", userUniqueId);
        }
        return uriBuilder;
    }

    /**
     * The same seed drives the request hash, the 32-byte AES key and the 16-byte IV; it is null
     * when no payment data was found.
     */
    public String getAuthHashSeedKey() {
        if(mCreditCardPaymentData != null) {
            return mCreditCardPaymentData.hash_seed_key;
        } else {
            return null;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            // Arguments are loaded inside the try, before setTitle, which depends on mode.
            view = inflater.inflate(R.layout.fr_card_call, null);
            loadBundleArguments();
            FontManager.overrideFonts(view);
            aq = new AQuery(view);

            webView = aq.id(R.id.webview).getWebView();
            pb = aq.id(R.id.progress).getProgressBar();
            aq.id(R.id.upper_bar).gone();

            setTitle();
            sendScreenToAnalytics();

        }catch (Exception e){
            // Only exceptions whose message mentions WebView set the flag and are logged; any
            // other exception is dropped, and the returned view may then be null.
            if((e.getMessage()) != null && e.getMessage().contains("WebView")){
                viewInflationCrashed = true;
                Log.e(getFragmentTag(), e.getMessage());
                Log.reportNonFatalException(new Exception("Error inflating WebView"));
                e.printStackTrace();
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment leaves right after showing the install dialog; it never tries to load a
        // page.
        if(viewInflationCrashed) {
            showInstallWebViewDialog();
            goToBack();
        } else {

            aq.id(R.id.btn_back).clicked(v -> goToBack());

            aq.id(R.id.btn_menu).clicked(v -> ((FragmentsSwitcher) getActivity()).openSlideMenu());

            //avoid to show webview white screen while renders
            aq.id(R.id.webview).invisible();

            final BaseCardCallFragment fragment = this;

            // The isAdded check skips the whole setup if the fragment was detached during the 500
            // ms delay.
            new Handler().postDelayed(() -> {
                if(fragment.isAdded()) {
                    fragment.init();
                    fragment.setGatewayData();
                    fragment.loadWebViewUrl();
                    if(fragment.gatewayRequiresCustomTabs()) {
                        // The listener is registered only for the Custom Tab path, and before
                        // launch, so the gateway's return intent reaches onNewIntent.
                        fragment.allocateNewIntentListener();
                        fragment.loadUrlInCustomTab(url);
                    } else {
                        fragment.loadUrlInWebView(url);
                    }
                }
            }, 500);
        }
    }
    
    public boolean gatewayRequiresCustomTabs() { return false; }

    @Override
    public void onResume() {
        super.onResume();
        // Only the WebView path sets mWebClient, so this replay of a pending response applies to
        // it alone; it covers responses that arrived while the fragment was not resumed.
        if(mCardResponse != null && mWebClient != null) {
            gotoResponseResult(mCardResponse);
        }
    }

    @Override
    public void onDestroy() {
        deallocateNewIntentListener();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            manageActivityIntent(intent);
        }
    }

    private void allocateNewIntentListener() {
        FragmentsSwitcher switcher = ((FragmentsSwitcher) getActivity());
        if(switcher != null) {
            switcher.addNewIntentListener(this);
        }
    }

    private void deallocateNewIntentListener() {
        FragmentsSwitcher switcher = ((FragmentsSwitcher) getActivity());
        if(switcher != null) {
            switcher.removeNewIntentListener(this);
        }
    }

    private void manageActivityIntent(Intent intent) {
        String action = intent.getAction();
        // Only ACTION_VIEW intents are handled, and the listener is removed after the first one,
        // so any later intents are not delivered here.
        if(action != null && action.equals(Intent.ACTION_VIEW)) {
            manageActionViewIntent(intent);
            deallocateNewIntentListener();
        }
    }

    private void manageActionViewIntent(Intent intent) {
        if (intent != null) {
            // Setting customTabIntent is what stops the watcher thread from going back.
            if(isCustomTabsIntentValidForPaymentGateway(intent)) {
                customTabIntent = intent;
                managePaymentGatewayCustomTabsReturn(intent);
            } else {
                goToBack();
            }
        }
    }

    /**
     * Returns false here, so every return intent leads to goToBack unless a subclass overrides
     * this.
     */
    public boolean isCustomTabsIntentValidForPaymentGateway(Intent intent) {
        return false;
    }

    public void managePaymentGatewayCustomTabsReturn(Intent intent) { }

    static public class MyJavaScriptInterface {

        private MyJavaScriptInterface() { }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void processHTML(String html) { }
    }

    private void loadUrlInWebView(String urlBuilt) {
        // enable javascript
        webView.getSettings().setJavaScriptEnabled(true);

        // Sets the class to handle none JS events like
        // onPageStarted();
        mWebClient = new MyWebViewClient();
        WebView browser = webView;
        browser.setWebViewClient(mWebClient);
        // Passing true also clears the disk cache. The view is made visible only now, after being
        // hidden in onActivityCreated.
        browser.clearCache(true);
        browser.loadUrl(urlBuilt);
        aq.id(R.id.webview).visible();
    }

    /**
     * Polls every 100 ms for at most 20 checks (2000 ms). If no intent has arrived by then, it
     * goes back on the UI thread. An interrupted watcher's sleep throws InterruptedException,
     * which is caught, so it exits without going back.
     */
    private void startWaitForCustomTabResult() {
        if(waitForCustomTabsResultThread != null) {
            waitForCustomTabsResultThread.interrupt();
        }

        final BaseCardCallFragment fragment = this;
        waitForCustomTabsResultThread = new Thread(() -> {
            try {
                int waitTimeMilliseconds = 2000;
                while (waitTimeMilliseconds > 0 && fragment.customTabIntent == null) {
                    Thread.sleep(100);
                    waitTimeMilliseconds -= 100;
                }
                if(fragment.customTabIntent == null) {
                    final Activity activity = fragment.getActivity();
                    if(activity != null) {
                        activity.runOnUiThread(() -> fragment.goToBack());
                    }
                }
            } catch (Exception ignored) { }
        });
        waitForCustomTabsResultThread.start();
    }

    private void loadUrlInCustomTab(String url) {
        loadUrlInCustomTab(url, true);
    }

    /**
     * launch may throw IllegalStateException. With retryOnFail false, a failure on the second
     * attempt is dropped without any message or navigation.
     */
    private void loadUrlInCustomTab(String url, boolean retryOnFail) {
        CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
        CustomTabsIntent customTab = customTabsIntent.build();
        customTab.intent.setData(Uri.parse(url));
        try {
            launcher.launch(customTab.intent);
        } catch (IllegalStateException e) {
            if (retryOnFail) {
                // Retry once after four seconds.
                new Handler().postDelayed(() -> loadUrlInCustomTab(url, false), 4000);
            }
        }
    }

    /**
     * Looks up payment data only for a known provider; if the city data has no list or no match,
     * mCreditCardPaymentData stays as it was, and so does url.
     */
    private void setGatewayData() {
        if(mCreditCardProvider != Enums.CreditCardProvider.UNKNOWN) {
            QueryLoginCityResponse.CCPaymentsData ccPaymentsData = CityDataSaver.getInstance().getCityData().creditCardsData;
            if (ccPaymentsData != null && ccPaymentsData.paymentDataList != null) {
                mCreditCardPaymentData = ccPaymentsData.getWithCCProvider(mCreditCardProvider.getValue());
            }
        }
    }

    /**
     * The install button opens the WebView store page; if no activity can handle it, a server
     * error toast is shown.
     */
    private void showInstallWebViewDialog() {
        final Activity activity = getActivity();
        List<String> buttons = new ArrayList<>();
        buttons.add(activity.getString(R.string.btn_install_label));
        List<View.OnClickListener> buttonsListener = new ArrayList<>();
        buttonsListener.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(WEBVIEW_APP_GOOGLE_PLAY_URL)));
                } catch (Exception e){
                    Toast.showToast(activity, R.string.error_server);
                }
            }
        });

        Toast.showToastVertical(activity.getString(R.string.webview_install_dialog_message), "",activity,
                "", buttonsListener, buttons, true);
    }

    public BaseCardResponse getResponse(String decryptedData) {
        return null;
    }

    public void manageSuccess(BaseCardResponse response) { }

    public String getCardErrorMessage(String error_code, String errorMsg) {
        return null;
    }

    /**
     * AES in CBC mode with block padding; the IV comes from the same seed as the key but uses a
     * second prime. Any failure, such as bad padding, a wrong key or a null seed, is reported and
     * yields null.
     */
    private byte[] decrypt(byte[] encryptedData, byte[] key) {
        try {
// initialize AES cipher
            PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESFastEngine()));
            byte[] ivBytes = AuthenticationHash.getKey(getAuthHashSeedKey(), 16, AuthenticationHash.BIG_PRIME_NUMBER2);
// and the key
            aes.init(false, new ParametersWithIV(new KeyParameter(key), ivBytes));
// allocate buffer space for the destination
            byte[] DecryptedData = new byte[aes.getOutputSize(encryptedData.length)];
// decrypt
            int bytesProcessed = aes.processBytes(encryptedData, 0, encryptedData.length, DecryptedData, 0);
            aes.doFinal(DecryptedData, bytesProcessed);
            return DecryptedData;
        } catch (Exception e) {
            Log.reportNonFatalException(e);
            return null;
        }
    }

    /**
     * The pending response is cleared before dispatch. Logging failures are ignored. A response
     * that is neither success nor error shows a server error toast and goes back.
     */
    private void gotoResponseResult(BaseCardResponse response) {
        mCardResponse = null;
        try {
            Gson gson = new Gson();
            String finalResult = gson.toJson(response);
            Log.d(getFragmentTag(), "PAYMENT GATEWAY RESPONSE: " + finalResult);
        } catch (Exception ignored) { }

        if (response.isSuccess()) {
            // Success
            manageSuccess(response);
        } else if (response.hasError()) {
            // Error
            manageErrorCode(response.errorCode, response.errorMessage);
        } else {
            // Neither success nor error
            Log.reportNonFatalException(getResultTag() + " UNKNOWN!");
            reportError(R.string.error_server);
            goToBack();
        }
    }

    /**
     * Runs hex decode, then decryption with a 32-byte key, then NUL trimming, then parsing through
     * getResponse, then dispatch; the parse and dispatch steps sit inside one try.
     */
    public final void saveResponseFromData(String data) {
        //1- decrypt result to string.
        byte[] encryptedResult = AuthenticationHash.hexStringToByteArray(data);
        byte[] key = AuthenticationHash.getKey(getAuthHashSeedKey(), 32, AuthenticationHash.BIG_PRIME_NUMBER);
        byte[] decryptedData = decrypt(encryptedResult, key);
        if(decryptedData != null){
            //2- transform to object
            try {
                // Decodes with the platform default charset.
                String decryptedString = new String(decryptedData);
                // For example, a buffer holding {"a":1} followed by three zero bytes becomes
                // {"a":1}.
                int nullChar = decryptedString.indexOf('\0');
                if(nullChar >= 0) {
                    decryptedString = decryptedString.substring(0, nullChar);
                }
                BaseCardResponse response = getResponse(decryptedString);
                this.mCardResponse = response;
                // In the WebView path, a response that arrives while the fragment is not resumed
                // stays in mCardResponse until onResume dispatches it.
                if (isResumed() || gatewayRequiresCustomTabs()) {
                    gotoResponseResult(response);
                }
            } catch (Exception ex){
                Log.e(getFragmentTag(), ex.getMessage());
                Log.reportNonFatalException(ex);
                goToErrorScreen();
            }
        } else { // ERROR
            // A decryption failure is only logged; there is no navigation, so the user stays on
            // the current page.
            Log.d(getFragmentTag(), "ERROR DECRYPTING TRANSACTION INFO. Result: " + url);
            Log.reportNonFatalException("ERROR DECRYPTING TRANSACTION INFO. Result: ");
        }
    }

    private void manageErrorCode(String errorCode, String message) {
        // These two codes count as a user cancel, so the fragment goes back without a toast; any
        // other code first shows the subclass's message.
        if (errorCode.equals("window_closed") || errorCode.equals("transaction_cancelled")) {
            goToBack();
        } else {
            reportError(getCardErrorMessage(errorCode, message));
            goToBack();
        }
    }

    private void reportError(int nomessage) {
        Toast.showToast(getActivity(), nomessage);
    }

    private void reportError(String message) {
        Toast.showToast(getActivity(), message);
    }

    public void goToErrorScreen() {
        FragmentActivity activity = getActivity();
        if(activity != null && isAdded()) {
            // The mode is passed on to the error screen.
            ConfirmUserBalanceErrorFragment nextFragment = ConfirmUserBalanceErrorFragment.getInstance(mode);
            ((FragmentsSwitcher) activity).switchFragment(nextFragment);
        }
    }

    /**
     * Adds the params container to the caller's own bundle. amount_base, not amount, is passed to
     * the next fragment.
     */
    public void goToNextFragment(Bundle extras, Enums.CreditCardProvider providerType) {
        if (paramsContainer != null) {
            extras.putString(EXTRA_PARAMS_CONTAINER, paramsContainer);
        }

        ChargeAuthorizedFragment nextFragment = ChargeAuthorizedFragment.getFragment(extras, amount_base, subscriptionType, mode, providerType);
        FragmentActivity activity = getActivity();
        if(activity != null && isAdded()) {
            ((FragmentsSwitcher) activity).switchFragment(nextFragment);
        }
    }

    /**
     * Wraps the transaction extras in an Intent and sends it to the target fragment.
     */
    public final void finishCustomTabProcessWithTransactionDetails(Bundle extras) {
        Intent intent = new Intent();
        intent.putExtras(extras);
        returnResultFromCustomTabs(intent);
    }

    private void returnResultFromCustomTabs(Intent data) {
        try {
            // Calls the target fragment's onActivityResult directly with RESULT_OK. Any exception,
            // including the one thrown when there is no target fragment, sends the user to the
            // main menu instead of back.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            goToBack();
        } catch (Exception ex) {
            goToMainMenu();
        }
    }

}

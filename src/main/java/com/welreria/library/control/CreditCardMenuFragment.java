/*
 * Lets the user pick one of the city's credit card providers from a grid, or skips the choice when
 * there is at most one. onCreateView reads the arguments built by getBundle, then
 * onActivityCreated calls showOptions, which loads the city payment data into mPaymentDataList and
 * the grid. Picking a row, or the automatic fallback to the city's default provider, runs
 * gotoCardProvider. From there a provider without a gateway goes through callModifyCCData to
 * ChargeAuthorizedFragment, a new per-transaction card goes to the per-transaction explanation,
 * and other providers open their call fragment through goToCardCallFragment. gotoCardProvider
 * depends on showOptions having filled mPaymentDataList first; otherwise it finds no payment data
 * and does nothing.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for select CreditCard
 */
public class CreditCardMenuFragment extends BaseFragment {

    private static final String TAG = "CreditCardMenuFragment";

    /**
     * Argument key for the marker handed to switchFragmentWithMarker when a call fragment is
     * opened.
     */
    private static final String EXTRA_FRAGMENT_MARKER = "fragment_marker";
    private AQuery aq;
    private GridView gridview;
    private QueryLoginCityResponse.CCPaymentsData mPaymentDataList;
    private Enums.PaymentMethodRegistrationMode mMode;
    /**
     * mAmount and mAmountBase stay null when the arguments lack their keys, which makes
     * gotoCardProvider fall back to the provider's default recharge value.
     */
    private Integer mAmount;
    private String mAmountCurrency;
    private int mSubscriptionType;
    private Integer mAmountBase;
    private String mParamsContainer;
    private String mFragmentSwitchMarker;

    /**
     * Opens the call fragment of the given credit card provider
     */
    public static void goToCardCallFragment(String paramsContainer, Integer amount, Integer amountBase, Integer subscriptionType, String currencySymbol, Enums.PaymentMethodRegistrationMode type, Enums.CreditCardProvider creditCard, String fragmentMarker, boolean animation, Activity activity) {
        // Maps the provider to its call fragment. BSREDSYS, WINDCAVE, PARKEA and PARKEA_P2C
        // receive amountBase for both the net and the gross amount, while the others receive
        // amount and amountBase. A provider not listed, such as CHECKOUT_PRO, leaves callFragment
        // null, so nothing is switched.
        BaseFragment callFragment = null;
        switch (creditCard) {
            case STRIPE:
                callFragment = StripeCallFragment.getFragment(paramsContainer, amount, amountBase, currencySymbol, subscriptionType, type);
                break;
            case PAYU:
                callFragment = PayuCallFragment.getFragment(paramsContainer, amount, amountBase, currencySymbol, subscriptionType, type);
                break;
            case EKASHU:
                callFragment = EkashuCallFragment.getFragment(paramsContainer, amount, amountBase, currencySymbol, subscriptionType, type);
                break;
            case IECISA:
                callFragment = IecisaCallFragment.getFragment(paramsContainer, amount, amountBase, currencySymbol, subscriptionType, type);
                break;
            case MONERIS:
                callFragment = MonerisCallFragment.getFragment(paramsContainer, amount, amountBase, currencySymbol, subscriptionType, type);
                break;
            case TRANSBANK:
                callFragment = TransbankCallFragment.getFragment(paramsContainer, amount, amountBase, currencySymbol, subscriptionType, type);
                break;
            case BSREDSYS:
                callFragment = RedsysCallFragment.getFragment(paramsContainer, amountBase, amountBase, currencySymbol, subscriptionType, type);
                break;
            case PAYSAFE:
                callFragment = PaysafeCallFragment.getFragment(paramsContainer, amount, amountBase, currencySymbol, subscriptionType, type);
                break;
            case MERCADO_PAGO:
                callFragment = MercadoPagoCallFragment.getFragment(paramsContainer, amount, amountBase, currencySymbol, subscriptionType, type);
                break;
            case PAY_MAYA:
                callFragment = PayMayaCallFragment.getFragment(paramsContainer, amount, amountBase, currencySymbol, subscriptionType, type);
                break;
            case WINDCAVE:
                callFragment = WindcaveCallFragment.getFragment(paramsContainer, amountBase, amountBase, currencySymbol, subscriptionType, type);
                break;
            case PAYGATE:
                callFragment = PaygateCallFragment.getFragment(paramsContainer, amount, amountBase, currencySymbol, subscriptionType, type);
                break;
            case PARKEA:
                callFragment = ParkeaCallFragment.getFragment(paramsContainer, amountBase, amountBase, currencySymbol, subscriptionType, type);
                break;
            case PARKEA_P2C:
                callFragment = ParkeaP2CCallFragment.getFragment(paramsContainer, amountBase, amountBase, currencySymbol, subscriptionType, type);
                break;
            case ALLSECURE:
                callFragment = AllsecureCallFragment.getFragment(paramsContainer, amount, amountBase, currencySymbol, subscriptionType, type);
                break;
            default:
                break;
        }
        if (callFragment != null) {
            // A null or empty marker uses a plain switch that honours the animation flag; a
            // non-empty marker switches with that marker and does not pass the animation flag on.
            if (TextUtils.isEmpty(fragmentMarker)) {
                ((FragmentsSwitcher) activity).switchFragment(callFragment, animation);
            } else {
                ((FragmentsSwitcher) activity).switchFragmentWithMarker(callFragment, fragmentMarker);
            }
        }
    }

    /**
     * amount, amountCVV and paramsContainer are written only when non-null, so onCreateView can
     * restore null through containsKey. currencySymbol and fragmentMarker are stored even when
     * null, while subscriptionType and type must not be null because they are unboxed or
     * dereferenced.
     */
    public static Bundle getBundle(String paramsContainer, Integer amount, Integer amountCVV, String currencySymbol, Integer subscriptionType, Enums.PaymentMethodRegistrationMode type, String fragmentMarker) {

        Bundle bundle = new Bundle();
        bundle.putString("currency", currencySymbol);
        bundle.putInt("subscription_type", subscriptionType);
        bundle.putInt("type", type.getValue());
        bundle.putString(EXTRA_FRAGMENT_MARKER, fragmentMarker);
        if (amount != null) {
            bundle.putInt("amount", amount);
        }
        if (amountCVV != null) {
            bundle.putInt("amount_base", amountCVV);
        }
        if (paramsContainer != null) {
            bundle.putString("params_container", paramsContainer);
        }
        return bundle;
    }

    public static CreditCardMenuFragment getFragment(String paramsContainer, String currencySymbol, Integer subscriptionType, Enums.PaymentMethodRegistrationMode type, String fragmentMarker) {
        // Leaves both amounts unset, so the chosen provider's rechargeDefaultValue is used for
        // both; with a default of 1000, for example, the call fragment receives 1000 and 1000.
        return getFragment(paramsContainer, null, null, currencySymbol, subscriptionType, type, fragmentMarker);
    }

    public static CreditCardMenuFragment getFragment(String paramsContainer, Integer amount, Integer amountBase, String currencySymbol, Integer subscriptionType, Enums.PaymentMethodRegistrationMode type, String fragmentMarker) {
        CreditCardMenuFragment fragment = new CreditCardMenuFragment();
        fragment.setArguments(getBundle(paramsContainer, amount, amountBase, currencySymbol, subscriptionType, type, fragmentMarker));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_credit_card_menu, null);
        FontManager.overrideFonts(v);
        this.aq = new AQuery(v);

        Bundle args = getArguments();
        if (args != null) {
            mAmountCurrency = args.getString("currency");
            mSubscriptionType = args.getInt("subscription_type");
            mMode = Enums.PaymentMethodRegistrationMode.fromInteger(args.getInt("type"));
            mFragmentSwitchMarker = args.getString(EXTRA_FRAGMENT_MARKER);
            mAmount = (args.containsKey("amount")) ? args.getInt("amount") : null;
            mAmountBase = (args.containsKey("amount_base")) ? args.getInt("amount_base") : null;
            if (args.containsKey("params_container")) {
                this.mParamsContainer = args.getString("params_container");
            }
        }

        this.aq.id(R.id.btn_back).clicked(onClickListener);
        this.aq.id(R.id.btn_menu).clicked(onClickListener);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The grid must be looked up before showOptions runs, because showOptions sets its
        // adapter.
        this.gridview = this.aq.id(R.id.gridview).getGridView();
        // With one option or none, this menu removes itself from the back stack and goes straight
        // to the city's default provider, so a one-item grid is never left showing. When the city
        // has no credit card data, mPaymentDataList is null and gotoCardProvider returns without
        // opening anything, so only the pop takes effect.
        if (!showOptions()) {
            final FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
            if (activity != null) {
                activity.popBackStack();
            }
            gotoDefaultCreditCardProvider();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.CreditCardMenu.getName());
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                final FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
                if (activity != null) {
                    activity.back();
                }
            } else if (id == R.id.btn_menu) {
                final FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
                if (activity != null) {
                    activity.openSlideMenu();
                }
            }
        }

    };

    private static void reportError(int messageResId, Activity activity) {
        Toast.showToast(activity, messageResId);
    }

    /**
     * Renders each provider as a row with its title, its description and an icon that UiUtils
     * picks from its icon field, recycling rows through the ViewHolder kept in the view tag.
     */
    public class GridAdapter extends BaseAdapter {
        List<QueryLoginCityResponse.CCPaymentData> list = new ArrayList<>();

        public GridAdapter(List<QueryLoginCityResponse.CCPaymentData> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Activity activity = getActivity();
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.menu_option_row_tall, null);
                holder = new ViewHolder();
                FontManager.overrideFonts(convertView);
                holder.itemTitle = (TextView) convertView.findViewById(R.id.item_title);
                holder.itemSubtitle = (TextView) convertView.findViewById(R.id.item_subtitle);
                holder.itemImage = (ImageView) convertView.findViewById(R.id.item_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final QueryLoginCityResponse.CCPaymentData _ccPaymentData = list.get(position);

            holder.itemTitle.setText(_ccPaymentData.title);
            holder.itemSubtitle.setText(_ccPaymentData.description);
            holder.itemImage.setImageResource(UiUtils.getCreditCardTypeImage(_ccPaymentData.icon));

            // The listener is set on every call, not only when the row is inflated, so a recycled
            // row always opens the provider of its current position.
            convertView.setOnClickListener(view -> gotoCardProvider(_ccPaymentData.ccprovider));

            return convertView;
        }

        public class ViewHolder {
            TextView itemTitle;
            TextView itemSubtitle;
            ImageView itemImage;
        }
    }

    /**
     * Only CHECKOUT_PRO counts as having no gateway; every other provider value returns true.
     */
    private boolean creditCardProviderHasAGateway(int ccprovider) {
        return ccprovider != Enums.CreditCardProvider.CHECKOUT_PRO.getValue();
    }

    private void gotoDefaultCreditCardProvider() {
        // Uses the default credit card provider of the city data
        gotoCardProvider(CityDataSaver.getInstance().getCityData().getDefaultCreditCardProvider());
    }

    /**
     * A provider missing from mPaymentDataList is ignored. For a new card on a per-transaction
     * subscription, the explanation screen gets the provider's default value, not mAmount.
     * Otherwise each amount comes from the arguments when present and from the default when not:
     * with mAmount 500, mAmountBase null and a default of 2000, the call fragment receives 500 and
     * 2000.
     */
    private void gotoCardProvider(int ccprovider) {
        if (creditCardProviderHasAGateway(ccprovider)) {
            QueryLoginCityResponse.CCPaymentData paymentData = getPaymentData(ccprovider);
            if (paymentData == null) {
                return;
            }
            if (mMode == Enums.PaymentMethodRegistrationMode.NEW_CARD && mSubscriptionType == Enums.eSubscriptionType.Pertransaction.getValue()) {
                UserRechargeFragment.goToPerTransactionExplanation(mParamsContainer, paymentData.rechargeDefaultValue, mAmountCurrency, mSubscriptionType, mMode, ccprovider, getActivity());
            } else {
                int rechargeDefaultValue = (mAmount != null) ? mAmount : paymentData.rechargeDefaultValue;
                int rechargeDefaultValueBase = (mAmountBase != null) ? mAmountBase : paymentData.rechargeDefaultValue;

                goToCardCallFragment(mParamsContainer, rechargeDefaultValue, rechargeDefaultValueBase, mSubscriptionType, mAmountCurrency, mMode, Enums.CreditCardProvider.fromInteger(ccprovider), mFragmentSwitchMarker, true, getActivity());
            }
        } else {
            callModifyCCData(ccprovider);
        }
    }

    private QueryLoginCityResponse.CCPaymentData getPaymentData(int ccprovider) {
        // Returns null until showOptions has loaded the city's card data; after that the lookup is
        // left to getWithCCProvider.
        if (mPaymentDataList == null) {
            return null;
        }
        return mPaymentDataList.getWithCCProvider(ccprovider);
    }

    private void callModifyCCData(int ccprovider) {
        // Used for providers without a gateway. The subscription type passed to
        // ChargeAuthorizedFragment comes from the saved UserAccount rather than from this
        // fragment's arguments, and params_container is added only when one was given.
        QueryLoginCityResponse.CCPaymentData paymentData = getPaymentData(ccprovider);
        if (paymentData == null) {
            return;
        }
        UserAccount userAccount = UserAccountSaver.getInstance().getUserAccount();
        Bundle params = new Bundle();
        if (mParamsContainer != null) {
            params.putString("params_container", mParamsContainer);
        }
        ChargeAuthorizedFragment chargeAuthorizedFragment = ChargeAuthorizedFragment.getFragment(params, paymentData.rechargeDefaultValue, userAccount.subscriptionType, mMode, Enums.CreditCardProvider.fromInteger(ccprovider));
        FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
        activity.switchFragment(chargeAuthorizedFragment);
    }

    /**
     * Fills the grid with the payment providers of the city.
     *
     * @return true if there is more than one payment provider to display or else false
     */
    private boolean showOptions() {
        // Also keeps the data in mPaymentDataList for later lookups. The adapter is set even when
        // the method returns false, and exactly one option returns false just as none does.
        mPaymentDataList = CityDataSaver.getInstance().getCityData().creditCardsData;
        if (mPaymentDataList != null) {
            List<QueryLoginCityResponse.CCPaymentData> creditCardsData = mPaymentDataList.getPaymentDataListToShowInCreditCardMenu();
            GridAdapter gridAdapter = new GridAdapter(creditCardsData);
            gridview.setAdapter(gridAdapter);
            if (creditCardsData.size() > 1) {
                return true;
            }
        }
        return false;
    }

}

/*
 * Presents a credit top-up screen: the user picks a recharge amount from a spinner and can switch
 * on automatic recharge, which needs two more spinners. The constructor filters the server's
 * amount lists, and onActivityCreated binds the spinners, the switch and the buttons. The
 * selection listener copies the values for the chosen position into fields, and checkInputs
 * enables the confirm button from those fields. On confirm, any auto-recharge choice is saved to
 * the stored user account and the selected values are passed to UserRechargeSummaryFragment. The
 * auto-recharge lists carry a hint at index 0, so spinner position 0 means "nothing chosen" and is
 * recorded as the sentinel -1.
 */
package com.welreria.library.control;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.GetUserAmountCurrencyResponse;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class BuyCreditFragment extends BaseFragment {

    private AQuery aq;
    /**
     * Five parallel lists indexed by the same position: the base amount offered, then its total,
     * fee, VAT and subtotal. After the constructor they hold only entries whose base amount
     * reaches minRechargeAmount.
     */
    private List<Integer> rechdefvalues;
    private List<Integer> rechdefvaluestotal;
    private List<Integer> rechfeevalues;
    private List<Integer> rechtaxvalues;
    private List<Integer> rechsubtotalvalues;
    /**
     * Values for the currently selected amount, copied from the five lists above by the spinner
     * listener; rechdefValueBase stays null until an amount is selected, which keeps confirm
     * disabled.
     */
    private Integer rechdefValue;
    private Integer rechdefValueBase;
    private Integer rechfeeValue;
    private Integer rechtaxValue;
    private Integer rechSubTotalValue;
    private Enums.PaymentMethodRegistrationMode mode;

    /**
     * Set by the full constructor so the hint strings are put at index 0 of autamo and autbelow
     * only once, on the first onActivityCreated after construction.
     */
    private boolean addStrings = false;


    /**
     * Auto-recharge amount and threshold options as strings, with the hint at index 0 once it has
     * been added; the chosen values hold "-1" when nothing is selected or auto-recharge is off.
     */
    private List<String> autamo;
    private String autamoValue;

    private List<String> autbelow;
    private String autbelowValue;

    private Switch sw;

    private UserAccount userAccount;
    private String paramsContainer;
    private int minRechargeAmount;
    private Integer subscriptionType;
    private GetUserAmountCurrencyResponse userAmountCurrencyResponse;

    private String currency;

    /**
     * With this constructor the amount lists stay null, so no amount adapter is bound and confirm
     * can never enable; the auto-recharge lists are created empty in onActivityCreated.
     */
    public BuyCreditFragment() {
        mode = Enums.PaymentMethodRegistrationMode.NEW_USER;
    }

    /*************************************************************************************************
     *                                         70. LIFECYCLE                                         *
     *************************************************************************************************/

    public BuyCreditFragment(final String paramsContainer, final GetUserAmountCurrencyResponse userAmountCurrencyResponse, final int subscriptionType, final int minRechargeAmount, final Enums.PaymentMethodRegistrationMode mode) {
        this.userAmountCurrencyResponse = userAmountCurrencyResponse;
        this.minRechargeAmount = minRechargeAmount;
        // rechdefvalues is a copy of the server list, while the other four fields below take the
        // response lists directly; all five are replaced after the filter.
        if (userAmountCurrencyResponse.rechdefvalues_base.value != null) {
            this.rechdefvalues = new ArrayList<>(userAmountCurrencyResponse.rechdefvalues_base.value.size());
            this.rechdefvalues.addAll(userAmountCurrencyResponse.rechdefvalues_base.value);
        } else {
            this.rechdefvalues = new ArrayList<>(0);
        }
        this.rechdefvaluestotal = userAmountCurrencyResponse.rechdefvalues.value;
        this.rechfeevalues = userAmountCurrencyResponse.rechdefvalues_fee.value;
        this.rechtaxvalues = userAmountCurrencyResponse.rechdefvalues_vat.value;
        this.rechsubtotalvalues = userAmountCurrencyResponse.rechdefvalues_subtotal.value;

        List<Integer> rechdefvalues = new ArrayList<>();
        List<Integer> rechdefvaluestotal = new ArrayList<>();
        List<Integer> rechfeevalues = new ArrayList<>();
        List<Integer> rechtaxvalues = new ArrayList<>();
        List<Integer> rechsubtotalvalues = new ArrayList<>();
        int index = 0;
        // Keeps each index whose base value is at least minRechargeAmount and copies the matching
        // entry from every parallel list so they stay aligned. Example: bases [5, 10, 20] with
        // minimum 10 keep indices 1 and 2, so position 0 of every new list now refers to base 10.
        // The other lists must be at least as long as rechdefvalues.
        for (Integer value : this.rechdefvalues) {
            if (value >= minRechargeAmount) {
                rechdefvalues.add(value);
                rechdefvaluestotal.add(this.rechdefvaluestotal.get(index));
                rechfeevalues.add(this.rechfeevalues.get(index));
                rechtaxvalues.add(this.rechtaxvalues.get(index));
                rechsubtotalvalues.add(this.rechsubtotalvalues.get(index));
            }
            index++;
        }
        this.rechdefvalues = rechdefvalues;
        this.rechdefvaluestotal = rechdefvaluestotal;
        this.rechfeevalues = rechfeevalues;
        this.rechtaxvalues = rechtaxvalues;
        this.rechsubtotalvalues = rechsubtotalvalues;

        addStrings = true;

        if (userAmountCurrencyResponse.val_autamo.value != null) {
            this.autamo = new ArrayList<>(userAmountCurrencyResponse.val_autamo.value.size());
            // Integers are stored as strings so the hint text can be placed at index 0 of the same
            // list later.
            for (Integer integer : userAmountCurrencyResponse.val_autamo.value) {
                this.autamo.add(String.valueOf(integer));
            }
        } else {
            this.autamo = new ArrayList<>(0);
        }

        if (userAmountCurrencyResponse.val_autbelow.value != null) {
            this.autbelow = new ArrayList<>(userAmountCurrencyResponse.val_autbelow.value.size());
            for (Integer integer : userAmountCurrencyResponse.val_autbelow.value) {
                this.autbelow.add(String.valueOf(integer));
            }
        } else {
            this.autbelow = new ArrayList<>(0);
        }

        this.currency = userAmountCurrencyResponse.currency;
        this.subscriptionType = subscriptionType;
        this.mode = mode;
        this.paramsContainer = paramsContainer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout inflated without a parent; AQuery wraps this view so later aq.id(...) lookups
        // search inside it.
        View view = inflater.inflate(R.layout.fr_recharge_card, null);
        aq = new AQuery(view);
        FontManager.overrideFonts(view);
        sw = (Switch) view.findViewById(R.id.sw_autorecharge);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FragmentActivity ctx = getActivity();


        // Uses the shared QuantityAdapter from the view package over the Integer list, unlike the
        // inner String adapter used for the auto-recharge spinners.
        if (rechdefvalues != null) {
            final com.welreria.library.view.QuantityAdapter adapter = new com.welreria.library.view.QuantityAdapter(ctx, rechdefvalues, currency);
            aq.id(R.id.amount).adapter(adapter).itemSelected(onSpinnerItemSelectedListener);
        }

        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) { // this will get call both when check and un-checked
                final View v = aq.id(R.id.auto_settings).getView();
                setEnabled(v, isChecked);
            }
        });

        // Inserting at index 0 shifts every real value to position 1 onward, which is why the
        // listener and the adapter treat position 0 as the hint.
        if (addStrings) {
            autamo.add(0, getResources().getString(R.string.prepayment_autorecharge_amount));
            autbelow.add(0, getResources().getString(R.string.prepayment_autorecharge_below));
            addStrings = false;
        }

        if (autamo == null) {
            this.autamo = new ArrayList<>();
        }

        if (autbelow == null) {
            this.autbelow = new ArrayList<>();
        }

        // These adapters are rebuilt by setAutoRechargeBlock, which runs at the end of this
        // method.
        aq.id(R.id.recharge_amount).adapter(new QuantityAdapter(ctx, autamo, currency)).itemSelected(onSpinnerItemSelectedListener);
        aq.id(R.id.min_amount).adapter(new QuantityAdapter(ctx, autbelow, currency)).itemSelected(onSpinnerItemSelectedListener);

        // Disables the auto-settings container and every view inside it through the recursive
        // setEnabled.
        setEnabled(aq.id(R.id.auto_settings).getView(), false);

        aq.id(R.id.btn_back).clicked(bottomButtonsListener);
        aq.id(R.id.btn_menu).clicked(bottomButtonsListener);
        aq.id(R.id.btn_confirm).clicked(bottomButtonsListener);
        aq.id(R.id.layout_autorecharge).clicked(bottomButtonsListener);


        // Only NEW_CARD mode gets the new-card subtitle; every other mode shows the general
        // message.
        if (mode == Enums.PaymentMethodRegistrationMode.NEW_CARD) {
            aq.id(R.id.if_subtitle).text(R.string.urech_select_message_new_card);
        } else {
            aq.id(R.id.if_subtitle).text(R.string.urech_select_message);
        }

        // block of  auto recharge
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAutoRechargeBlock(isChecked);
            }
        });

        if (FlavourUtils.showCreditCardInfo()) {
            showCreditCardInfo();
        }

        // Starts with auto-recharge off: empty disabled spinners, both values -1, then
        // checkInputs.
        setAutoRechargeBlock(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.BuyCreditScreen.getName());
    }

    /**
     * Reads the saved card data; a non-empty PAN shows the card row with its number and a
     * type-specific image, otherwise the row is hidden.
     */
    private void showCreditCardInfo() {
        QueryLoginCityResponse.CreditCardData creditCardData = CityDataSaver.getInstance().getCityData().getUserCreditCardData();

        if ( !  TextUtils.isEmpty( creditCardData.creditCardPan)) { // not empty
            aq.id(R.id.linear_layout_credit_card_info).visible();
            aq.id(R.id.creditcard_textview).text(creditCardData.creditCardPan);
            aq.id(R.id.creditCard_imageview).getImageView().setImageResource(UiUtils.getCreditCardImage( creditCardData.creditCardType));
        } else {
            aq.id(R.id.linear_layout_credit_card_info).gone();
        }
    }

    /**
     * When on and both lists exist, rebinds the option adapters and shows the settings. Otherwise
     * it binds empty adapters, resets both values to -1 and hides the settings with invisible,
     * which keeps their layout space. checkInputs then recomputes the confirm state.
     */
    private void setAutoRechargeBlock(final boolean autoRechargeStatus) {
        final FragmentActivity ctx = getActivity();

        if ( autoRechargeStatus && autamo != null && autbelow != null) {
            aq.id(R.id.recharge_amount).enabled(true).adapter(new QuantityAdapter(ctx, autamo, currency)).itemSelected(onSpinnerItemSelectedListener);
            aq.id(R.id.min_amount).enabled(true).adapter(new QuantityAdapter(ctx, autbelow, currency)).itemSelected(onSpinnerItemSelectedListener);
            // Confirm is disabled here; checkInputs below enables it again only if both
            // auto-recharge values are set.
            aq.id(R.id.btn_confirm).enabled(false);
            aq.id(R.id.auto_settings).visible();
        }
        else {
            aq.id(R.id.recharge_amount).enabled(false).adapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, new String[]{}));
            aq.id(R.id.min_amount).enabled(false).adapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, new String[]{}));
            autamoValue = String.valueOf(-1);
            autbelowValue = String.valueOf(-1);

            aq.id(R.id.auto_settings).invisible();
        }
        checkInputs();
    }

    /*************************************************************************************************
     *                                         91. UI AND OTHER                                         *
     *************************************************************************************************/

    private AdapterView.OnItemSelectedListener onSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            final int parentId = parent.getId();
            if (parentId == R.id.amount) {
                // Position indexes the filtered parallel lists directly, so the amount spinner
                // must list rechdefvalues in the same order.
                rechdefValue = rechdefvaluestotal.get(position);
                rechdefValueBase = rechdefvalues.get(position);
                rechfeeValue = rechfeevalues.get(position);
                rechtaxValue = rechtaxvalues.get(position);
                rechSubTotalValue = rechsubtotalvalues.get(position);
            } else if (parentId == R.id.recharge_amount) {
                // Position 0 is the hint, so it maps to "-1". Example: autamo ["hint", "20", "50"]
                // with position 2 gives "50".
                if (position > 0) {
                    autamoValue = autamo.get(position);
                } else {
                    autamoValue = String.valueOf(-1);
                }

            } else if (parentId == R.id.min_amount) {
                if (position > 0) {
                    autbelowValue = autbelow.get(position);
                } else {
                    autbelowValue = String.valueOf(-1);
                }
            }

            checkInputs();
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {

        }
    };

    private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.layout_autorecharge) {
                // Tapping the row flips the switch, which fires its listener and rebuilds the
                // auto-recharge block.
                boolean isChecked = ! sw.isChecked();
                sw.setChecked(isChecked);
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            } else if (id == R.id.btn_confirm) {

                if (sw.isChecked()) { // Validacion de campos cuando se autorecarga
                    // Both values must parse as integers before they are saved; otherwise the
                    // click ends without navigating.
                    if (!(UiUtils.tryParseInt(autamoValue) && UiUtils.tryParseInt(autbelowValue))) {
                        return;
                    }

                    // Run the local saving of the info
                    userAccount = UserAccountSaver.getInstance().getUserAccount();
                    userAccount._autamo = Integer.valueOf(autamoValue);
                    userAccount._autbelow = Integer.valueOf(autbelowValue);
                    // Marks auto-recharge as on in the stored account with the chosen amount and
                    // threshold.
                    userAccount._autrecharge = 1;
                    UserAccountSaver.getInstance().saveUserAccount(userAccount);
                }

                // Navigation needs a selected amount; all five selected values, the currency, the
                // mode and the subscription type go to the summary screen.
                if (rechdefValueBase != null) {
                    final UserRechargeSummaryFragment f = new UserRechargeSummaryFragment();
                    f.setArguments(UserRechargeSummaryFragment.fillArgs(paramsContainer, BuyCreditFragment.this.userAmountCurrencyResponse, rechdefValue, rechdefValueBase, rechfeeValue, rechtaxValue, rechSubTotalValue, currency, mode, subscriptionType));
                    ((FragmentsSwitcher) getActivity()).switchFragment(f);
                }
            }

        }
    };

    /**
     * String adapter for the auto-recharge spinners whose items are numbers after a hint at index
     * 0. Items from position 1 are parsed with Integer.parseInt and shown as money in the given
     * currency, while the hint keeps its text in a different color.
     */
    public class QuantityAdapter extends ArrayAdapter<String> {

        private String currency = ""  ;

        public QuantityAdapter(final Context context, final List<String> items, final String currency) {
            super(context, R.layout.v_spinner, items);
            this.setDropDownViewResource(R.layout.spinner_checked_dropdown);
            this.currency = currency;
        }

        @Override
        public long getItemId(final int position) {
            // Uses the position as the id, so the id passed to the selection listener equals the
            // position.
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final TextView view = (TextView) super.getView(position, convertView, parent);
            FontManager.overrideFonts(view);

            if (position > 0) {
                // Parses the item as an integer, so every item except the hint must be numeric
                // text.
                view.setText(UiUtils.formatMoney(Integer.parseInt(this.getItem(position)), currency));
                view.setTextColor(getResources().getColor(R.color.text_black));
            } else {
                view.setTextColor(getResources().getColor(R.color.complementary2));
            }
            view.setTypeface(FontManager.POPPINS_REGULAR);
            return view;
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            final CheckedTextView view = (CheckedTextView) super.getDropDownView(position, convertView, parent);
            FontManager.overrideFonts(view);
            view.setTypeface(FontManager.POPPINS_REGULAR);
            if (position == 0) {
                view.setTextColor(getResources().getColor(R.color.complementary2));
            } else {
                view.setTextColor(getResources().getColor(R.color.text_black));
                view.setText(UiUtils.formatMoney(Integer.parseInt(this.getItem(position)), currency));
            }
            return view;
        }

        /**
         * Position 0 cannot be picked from the dropdown, so a selection can return to the hint
         * only programmatically, for example when a new adapter is bound.
         */
        @Override
        public boolean isEnabled(final int position) {
            // Disable the first item from Spinner
            // First item will be use for hint
            return position != 0;
        }
    }

    /**
     * Recursively applies the enabled state to a view and all of its descendants.
     */
    private void setEnabled(final View v, final boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabled(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Enables confirm when an amount is selected and either auto-recharge is off or both auto
     * values differ from "-1". Example: switch on with amount "50" but threshold still "-1" leaves
     * confirm disabled.
     */
    private void checkInputs() {
        if ((rechdefValueBase != null) && (( ! sw.isChecked())
                || ( (!String.valueOf(-1).equals(autamoValue)) && (!String.valueOf(-1).equals(autbelowValue))))) {
            aq.id(R.id.btn_confirm).enabled(true);

        } else {
            aq.id(R.id.btn_confirm).enabled(false);
        }
    }

}

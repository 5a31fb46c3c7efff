/*
 * Collects payer details for a PARKEA_P2C payment and hands them to ChargeAuthorizedFragment. The
 * details are bank, document type, ID number, name, address and phone. onCreateView reads the
 * launch arguments, wires the buttons and calls loadDataIntoView. That method fills two spinners,
 * each with a placeholder at index 0, and attaches watchers. Every text edit or spinner selection
 * runs checkConfirmButtonEnabled. It rereads the form through loadFormData into fields and enables
 * confirm only when bank, document type, ID number, name and phone are all present. confirm
 * bundles those fields, and switches screens only when user data exists.
 */
package com.welreria.library.control;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.BanksVenezuelaLoader;
import com.welreria.library.utils.DocumentTypesVenezuelaLoader;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class ParkeaP2CCallFragment extends BaseFragment {

    private static final String TAG = "ParkeaP2CCallFragment";

    /**
     * Keeps the empty default when the arguments carry no user_id key.
     */
    private String userUniqueId = "";

    public ParkeaP2CCallFragment() {}

    /**
     * Same argument layout as the card-call factory. Null Integer arguments throw
     * NullPointerException when unboxed by putInt.
     */
    public static ParkeaP2CCallFragment getFragment(String paramsContainer, Integer amount, Integer amountBase, String currency, Integer subscriptionType, Enums.PaymentMethodRegistrationMode mode) {
        ParkeaP2CCallFragment fragment = new ParkeaP2CCallFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("amount", amount);
        arguments.putInt("amount_base", amountBase);
        arguments.putString("currency", currency);
        arguments.putInt("subscription_type", subscriptionType);
        arguments.putInt("type", mode.getValue());
        UserInfo userInfo = UserModel.single().getUserInfo();
        arguments.putString("user_id", userInfo == null ? "" : userInfo.getUserUniqueId());
        if (paramsContainer != null) {
            arguments.putString("params_container", paramsContainer);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * aq is created in onCreateView. Every form read and button toggle goes through it, so the
     * listeners below must not fire before then.
     */
    private AQuery aq;
    private Enums.PaymentMethodRegistrationMode mode;

    /**
     * Filled from the launch arguments in onCreateView. They stay 0 or null when no arguments were
     * set.
     */
    private int amount = 0;
    private int amount_base = 0;
    private String amount_currency;
    private int subscriptionType = 0;
    private String paramsContainer;

    /**
     * Each list holds the loader's entries with a placeholder inserted at index 0 by
     * loadDataIntoView.
     */
    private ArrayList<BanksVenezuelaLoader.BankVenezuela> banks;
    private ArrayList<DocumentTypesVenezuelaLoader.DocumentTypeVenezuela> documentsTypes;

    // screen
    private BanksVenezuelaLoader.BankVenezuela selectedBank;
    /**
     * The selections are null while a spinner shows its placeholder. cedula, name, address and
     * phone are trimmed snapshots refreshed by loadFormData on every check.
     */
    private DocumentTypesVenezuelaLoader.DocumentTypeVenezuela selectedDocumentType;
    private String cedula;
    private String name;
    private String address;
    private String phone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_parkea_p2c_call, null);
        FontManager.overrideFonts(view);

        aq = new AQuery(view);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mode = Enums.PaymentMethodRegistrationMode.fromInteger(bundle.getInt("type"));
            amount = bundle.getInt("amount");
            amount_base = bundle.getInt("amount_base");
            amount_currency = bundle.getString("currency");
            subscriptionType = bundle.getInt("subscription_type");
            if (bundle.containsKey("user_id")) {
                userUniqueId = bundle.getString("user_id");
            }
            if (bundle.containsKey("params_container")) {
                paramsContainer = bundle.getString("params_container");
            }
        }

        // aq is assigned first because loadDataIntoView ends with checkConfirmButtonEnabled, which
        // reads and toggles views through it.
        aq.id(R.id.btn_confirm).clicked(clickListener);
        aq.id(R.id.btn_back).clicked(clickListener);
        aq.id(R.id.btn_menu).clicked(clickListener);
        loadDataIntoView();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkeaP2CCallScreen.getName());

        return view;
    }

    /**
     * Only onTextChanged reacts, rechecking the confirm button after each keystroke in any watched
     * field.
     */
    private TextWatcher genericTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            checkConfirmButtonEnabled();
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    private AdapterView.OnItemSelectedListener banksItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // The placeholder bank has a null name, so choosing it resets selectedBank to null and
            // keeps confirm disabled.
            selectedBank = (BanksVenezuelaLoader.BankVenezuela) adapterView.getSelectedItem();
            if (selectedBank.getBank() == null) {
                selectedBank = null;
            }
            checkConfirmButtonEnabled();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    };
    private final AdapterView.OnItemSelectedListener documentTypesItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedDocumentType = (DocumentTypesVenezuelaLoader.DocumentTypeVenezuela) adapterView.getSelectedItem();
                    // The placeholder document type has a null code, so choosing it resets the
                    // selection to null.
                    if (selectedDocumentType.getCode() == null) {
                        selectedDocumentType = null;
                    }
                    checkConfirmButtonEnabled();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            };

    private void loadDataIntoView() {
        Resources res = getResources();
        banks = BanksVenezuelaLoader.getBanks(res);
        documentsTypes = DocumentTypesVenezuelaLoader.getDocumentTypes(res);

        // Placeholder bank with id "0", so BanksAdapter.getItemId can still parse it, and a null
        // name that marks it as no selection.
        banks.add(0, new BanksVenezuelaLoader.BankVenezuela("0", null));
        // Placeholder document type with id 0 and null fields, so the item listener treats it as
        // no selection.
        documentsTypes.add(0, new DocumentTypesVenezuelaLoader.DocumentTypeVenezuela(0, null, null));

        BanksAdapter adapterBanks = new BanksAdapter(getContext(), banks);
        DocumentTypesAdapter adapterDocumentsTypes = new DocumentTypesAdapter(getContext(), documentsTypes);

        Spinner bought_gift_store = aq.id(R.id.sp_bank).getSpinner();
        bought_gift_store.setAdapter(adapterBanks);
        bought_gift_store.setOnItemSelectedListener(banksItemSelectedListener);

        Spinner bought_gift_card_transaction = aq.id(R.id.sp_doc_type).getSpinner();
        bought_gift_card_transaction.setAdapter(adapterDocumentsTypes);
        bought_gift_card_transaction.setOnItemSelectedListener(documentTypesItemSelectedListener);
        // Preselects the first real document type when the loader returned any. With only the
        // placeholder the spinner stays at 0 and confirm stays disabled.
        if (documentsTypes.size() > 1) {
            bought_gift_card_transaction.setSelection(1);
        }
        // Address is watched too, even though it is not required, so editing it still refreshes
        // the form snapshot.
        aq.id(R.id.edit_cedula).getEditText().addTextChangedListener(genericTextWatcher);
        aq.id(R.id.edit_name).getEditText().addTextChangedListener(genericTextWatcher);
        aq.id(R.id.edit_address).getEditText().addTextChangedListener(genericTextWatcher);
        aq.id(R.id.edit_phone).getEditText().addTextChangedListener(genericTextWatcher);

        // Initial check so the button starts disabled while the form is empty.
        checkConfirmButtonEnabled();
    }

    private void loadFormData() {
        cedula = aq.id(R.id.edit_cedula).getText().toString().trim();
        name = aq.id(R.id.edit_name).getText().toString().trim();
        address = aq.id(R.id.edit_address).getText().toString().trim();
        // The untrimmed prefix text is prepended to the trimmed input. The result is empty
        // whenever the input is empty.
        String phoneInput = aq.id(R.id.edit_phone).getText().toString().trim();
        // Example: a prefix label reading "X" and an input of " 123 " give "X123", while an input
        // of "  " gives "".
        phone = phoneInput.isEmpty() ? "" : aq.id(R.id.text_phone_prefix).getText().toString() + phoneInput;
    }

    private void checkConfirmButtonEnabled() {
        loadFormData();

        // Address is not part of the condition. Because every field is trimmed, a whitespace-only
        // ID number, name or phone counts as empty.
        boolean isEnabled = !(selectedBank == null || selectedDocumentType == null ||
                TextUtils.isEmpty(cedula) || TextUtils.isEmpty(name) || TextUtils.isEmpty(phone));

        aq.id(R.id.btn_confirm).enabled(isEnabled);
    }

    /**
     * Dispatches by view id. As a field initializer it exists before onCreateView registers it on
     * the three buttons.
     */
    private View.OnClickListener clickListener = v -> {
        int id = v.getId();
        if (id == R.id.btn_confirm) {
            // The keyboard is hidden before confirm replaces this screen.
            hideKeyboard(v);
            confirm();
        } else if (id == R.id.btn_back) {
            gotoBack();
        } else if (id == R.id.btn_menu) {
            showMainMenu();
        }
    };

    private void showMainMenu() {
        FragmentActivity activity = getActivity();
        // getActivity is null once the fragment is detached. The cast requires the host activity
        // to implement FragmentsSwitcher, or it throws ClassCastException.
        if (activity != null) {
            ((FragmentsSwitcher) activity).openSlideMenu();
        }
    }

    private void gotoBack() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((FragmentsSwitcher) activity).back();
        }
    }

    // go to next
    private void confirm() {
        // Empty-string fallbacks cover a null selection, although confirm is enabled only when
        // both selections are set.
        String Parkea_p2c_bank_code = selectedBank != null ? selectedBank.getId() : "";
        String Parkea_p2c_document_id_type = selectedDocumentType != null ? selectedDocumentType.getCode() : "";
        // These are the snapshots from the last loadFormData call, which runs on every edit, so
        // they match the current form.
        String Parkea_p2c_document_id = cedula;
        String Parkea_p2c_name = name;
        String Parkea_p2c_address = address;
        String Parkea_p2c_telephone = phone;

        Bundle bundle = new Bundle();
        if (paramsContainer != null) {
            bundle.putString("params_container", paramsContainer);
        }
        bundle.putString("Parkea_p2c_bank_code", Parkea_p2c_bank_code);
        bundle.putString("Parkea_p2c_document_id_type", Parkea_p2c_document_id_type);
        bundle.putString("Parkea_p2c_document_id", Parkea_p2c_document_id);
        bundle.putString("Parkea_p2c_name", Parkea_p2c_name);
        bundle.putString("Parkea_p2c_address", Parkea_p2c_address);
        bundle.putString("Parkea_p2c_telephone", Parkea_p2c_telephone);

        // The subscription type for the next screen comes from the stored user data. When there is
        // no user info or data, confirm does nothing and shows no message.
        UserInfo userInfo = UserModel.single().getUserInfo();
        UserDataCommon d = userInfo != null ? userInfo.getUserData() : null;

        if (d != null) {
            // Passes the collected bundle, the current mode and the PARKEA_P2C provider on to
            // ChargeAuthorizedFragment.
            ChargeAuthorizedFragment f = ChargeAuthorizedFragment.getFragment(bundle, 0,
                    d.getSuscriptionType(), mode, Enums.CreditCardProvider.PARKEA_P2C);
            ((FragmentsSwitcher) getActivity()).switchFragment(f);
        }
    }

    /**
     * Renders bank rows with the spinner_countries layouts. The name goes into textview_text and
     * the icon view is hidden.
     */
    public class BanksAdapter extends ArrayAdapter<BanksVenezuelaLoader.BankVenezuela> {
        public BanksAdapter(@NonNull Context context, @NonNull List<BanksVenezuelaLoader.BankVenezuela> objects) {
            super(context, R.layout.spinner_countries, R.id.textview_text, objects);
            this.setDropDownViewResource(R.layout.spinner_countries_dropdown);
        }

        @Override
        public long getItemId(int position) {
            BanksVenezuelaLoader.BankVenezuela country = getItem(position);
            // The id string is parsed as an int. The placeholder uses "0", and a non-numeric id
            // throws NumberFormatException.
            return Integer.parseInt(country.getId());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BanksVenezuelaLoader.BankVenezuela item = getItem(position);

            LinearLayout view = (LinearLayout) super.getView(position, convertView, parent);
            TextView text = view.findViewById(R.id.textview_text);
            text.setPadding(0, 0, 0, 0);
            text.setText(item.getBank());

            // The placeholder row at position 0 is drawn in the regular font and complementary2
            // colour as a hint, and real banks in semi-bold black.
            if (position == 0) {
                text.setTypeface(FontManager.POPPINS_REGULAR);
                text.setTextColor(getResources().getColor(R.color.complementary2));
            } else {
                text.setTypeface(FontManager.POPPINS_SEMI_BOLD);
                text.setTextColor(getResources().getColor(R.color.text_black));
            }
            // icon
            ImageView icon = view.findViewById(R.id.imageview_icon);
            icon.setVisibility(View.GONE);

            // Clears the background of the closed-spinner row.
            view.setBackgroundResource(0);

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            BanksVenezuelaLoader.BankVenezuela item = getItem(position);
            // The row is built with super.getView, so it uses the layout passed to the constructor
            // rather than the drop-down resource.
            LinearLayout view = (LinearLayout) super.getView(position, convertView, parent);
            TextView text = view.findViewById(R.id.textview_text);
            text.setText(item.getBank());
            text.setTypeface(FontManager.POPPINS_SEMI_BOLD);
            ImageView icon = view.findViewById(R.id.imageview_icon);
            icon.setVisibility(View.GONE);
            return view;
        }
    }

    /**
     * Same rendering as BanksAdapter for document types, except that getItemId returns the numeric
     * id directly without parsing.
     */
    public class DocumentTypesAdapter extends ArrayAdapter<DocumentTypesVenezuelaLoader.DocumentTypeVenezuela> {
        public DocumentTypesAdapter(@NonNull Context context, @NonNull List<DocumentTypesVenezuelaLoader.DocumentTypeVenezuela> objects) {
            super(context, R.layout.spinner_countries, R.id.textview_text, objects);
            this.setDropDownViewResource(R.layout.spinner_countries_dropdown);
        }

        @Override
        public long getItemId(int position) {
            DocumentTypesVenezuelaLoader.DocumentTypeVenezuela country = getItem(position);
            return country.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DocumentTypesVenezuelaLoader.DocumentTypeVenezuela item = getItem(position);

            LinearLayout view = (LinearLayout) super.getView(position, convertView, parent);
            TextView text = view.findViewById(R.id.textview_text);
            text.setPadding(0, 0, 0, 0);
            text.setText(item.getDocumentType());

            if (position == 0) {
                text.setTypeface(FontManager.POPPINS_REGULAR);
                text.setTextColor(getResources().getColor(R.color.complementary2));
            } else {
                text.setTypeface(FontManager.POPPINS_SEMI_BOLD);
                text.setTextColor(getResources().getColor(R.color.text_black));
            }
            ImageView icon = view.findViewById(R.id.imageview_icon);
            icon.setVisibility(View.GONE);

            view.setBackgroundResource(0);

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            DocumentTypesVenezuelaLoader.DocumentTypeVenezuela item = getItem(position);
            LinearLayout view = (LinearLayout) super.getView(position, convertView, parent);
            TextView text = view.findViewById(R.id.textview_text);
            text.setText(item.getDocumentType());
            text.setTypeface(FontManager.POPPINS_SEMI_BOLD);
            ImageView icon = view.findViewById(R.id.imageview_icon);
            icon.setVisibility(View.GONE);
            return view;
        }
    }

}

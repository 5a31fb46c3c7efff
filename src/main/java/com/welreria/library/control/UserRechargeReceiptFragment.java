/*
 * Shows a recharge receipt with the previous balance, the recharge amount and the updated amount,
 * formatted in the user's currency. The caller builds the arguments with fillArgs, and
 * onCreateView reads them back. Card details are taken from the saved city data. Going back is
 * possible only after setDoSimpleBack, and until then the back key is swallowed. Permission
 * results start either saving or sending the capture view.
 */
package com.welreria.library.control;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ActionButtons;

public class UserRechargeReceiptFragment extends BaseReceiptFragment {

    public static final String TAG = "UserRechargeReceiptFragment";

    private static final String EXTRA_RECHARGE_AMOUNT = "recharge_amount";
    private static final String EXTRA_PREVIOUS_BALANCE = "previous_balance";
    /**
     * The key string differs from the constant's name. Keep it identical in fillArgs and
     * onCreateView.
     */
    private static final String EXTRA_UPDATED_AMOUNT = "recharge_auto";
    private static final String EXTRA_CREDIT_CARD_PAN = "credit_card_pan";
    private static final String EXTRA_CREDIT_CARD_TYPE = "credit_card_type";


    private int rechargeAmount;
    private int previousBalance;
    private int updatedAmount;
    private String creditCardPan;
    private String creditCardType;

    /**
     * While false, the back button stays hidden and the back key is consumed without any
     * navigation.
     */
    private boolean mDoSimpleBack = false;

    /**
     * UserRechargePayPalFragment calls this by reflection with exactly this name and these five
     * parameter types, so a change to the signature breaks that lookup.
     */
    public static Bundle fillArgs(int rechargeAmount, int previousBalance, int updatedAmount, String crediCardPan, String creditCardType) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_RECHARGE_AMOUNT, rechargeAmount);
        args.putInt(EXTRA_PREVIOUS_BALANCE, previousBalance);
        args.putInt(EXTRA_UPDATED_AMOUNT, updatedAmount);
        args.putString(EXTRA_CREDIT_CARD_PAN, crediCardPan);
        args.putString(EXTRA_CREDIT_CARD_TYPE, creditCardType);
        return args;
    }

    /**
     * onResume is what shows the back button, so this must be called before the fragment resumes.
     */
    public void setDoSimpleBack() {
        this.mDoSimpleBack = true;
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            }

            // A back click is handled only when simple back is enabled.
            if (mDoSimpleBack && id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_user_recharge_receipt, null);
        FontManager.overrideFonts(v);
        aq = new AQuery(v);

        Bundle args = getArguments();
        // With no arguments, all three amounts show as zero.
        if (args != null) {
            this.rechargeAmount = args.getInt(EXTRA_RECHARGE_AMOUNT);
            this.previousBalance = args.getInt(EXTRA_PREVIOUS_BALANCE);
            this.updatedAmount = args.getInt(EXTRA_UPDATED_AMOUNT);
            this.creditCardPan = args.getString(EXTRA_CREDIT_CARD_PAN);
            this.creditCardType = args.getString(EXTRA_CREDIT_CARD_TYPE);
        }

        aq.id(R.id.btn_menu).clicked(this.listener);
        // The shared listener acts only on the menu and back ids.
        aq.id(R.id.btn_save_capture).clicked(this.listener);
        aq.id(R.id.btn_send_receipt).clicked(this.listener);

        String currency = UserModel.single().getUserInfo().getCurrency();

        String textPreviousBalance = UiUtils.formatMoney(this.previousBalance, currency);
        String textRechargeAmount = UiUtils.formatMoney(this.rechargeAmount, currency);
        String textUpdatedAmount = UiUtils.formatMoney(this.updatedAmount, currency);

        aq.id(R.id.rc_previous_balance).text(textPreviousBalance);
        aq.id(R.id.rc_recharge_amount).text(textRechargeAmount);
        aq.id(R.id.rc_updated_amount).text(textUpdatedAmount);

        showCreditCardInfo();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mDoSimpleBack) {
            aq.id(R.id.btn_back).visible();
            aq.id(R.id.btn_back).clicked(this.listener);
        }

        View rootView = getView();

        // The root view needs focus to receive the back key in the listener below.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release is handled. Key presses return false and pass through.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mDoSimpleBack) {
                            ((FragmentsSwitcher) getActivity()).back();
                        }
                        // Returns true even when simple back is off, so the key is consumed and
                        // the user stays on this screen.
                        return true;
                    }
                }
                return false;
            }
        });
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserRechargeReceipt.getName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and the request code decides between saving and
        // emailing the capture.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //Permission Granted
            if (requestCode == UiUtils.REQUEST_CAPTURE) {
                UiUtils.saveCapture(this.aq.id(R.id.capture_view).getView(), getActivity());
            } else if (requestCode == UiUtils.REQUEST_SEND_EMAIL) {
                UiUtils.sendCapture(getActivity(), this.aq.id(R.id.capture_view).getView());
            }
        }
    }

    @Override
    public void createActionButtons() {
        ((ActionButtons) aq.id(R.id.action_buttons).getView())
                .createRechargeReceiptActionButtons(() -> sendReceipt(), () -> saveCapture(), () -> gotoHelpScreen());
    }

    private void showCreditCardInfo(){
        QueryLoginCityResponse.CreditCardData cardData = CityDataSaver.getInstance().getCityData().getUserCreditCardData();
        // A null or empty card number hides the whole card section.
        if(!TextUtils.isEmpty(cardData.creditCardPan)){
            aq.id(R.id.linear_layout_credit_card_info).visible();
            aq.id(R.id.creditcard_textview).text(cardData.creditCardPan);
            aq.id(R.id.creditCard_imageview).getImageView().setImageResource(UiUtils.getCreditCardImage(cardData.creditCardType));
        }else {
            aq.id(R.id.linear_layout_credit_card_info).gone();
        }
    }
}

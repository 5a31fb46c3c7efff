/*
 * Moves 3-D Secure card validation between the caller and provider-specific screens.
 * doThreeDSValidationCall opens the matching provider call fragment in card-validation mode,
 * targeted back at the caller with REQUEST_CARD_VALIDATION. When the result Intent returns,
 * getThreeDSDetails reads the provider value from it, falling back to the configured gateway, and
 * copies that provider's extras into a new ThreeDSDetails. Both methods branch over the same set
 * of provider values, so a new provider needs a branch in each.
 */
package com.welreria.library.utils;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.utilslib.C;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.Log;
import com.welreria.library.control.AllsecureCallFragment;
import com.welreria.library.control.BaseCardCallFragment;
import com.welreria.library.control.CheckoutProCallFragment;
import com.welreria.library.control.FragmentsSwitcher;
import com.welreria.library.control.MercadoPagoCallFragment;
import com.welreria.library.control.MonerisCallFragment;
import com.welreria.library.control.RedsysCallFragment;
import com.welreria.library.control.StripeCallFragment;
import com.welreria.library.control.WindcaveCallFragment;

public class CreditCard3DSUtils {

  /**
   * Request code given to setTargetFragment, letting the caller's result handling recognise
   * card-validation results.
   */
  public static final int REQUEST_CARD_VALIDATION = 3;

  /**
   * Always returns a new object; only the branch for the resolved provider fills fields, and an
   * unrecognised provider value leaves every field unset.
   */
  public static ThreeDSDetails getThreeDSDetails(Intent data) {
    ThreeDSDetails threeDS = new ThreeDSDetails();   
    
    // The configured gateway supplies the provider value used when the Intent carries no
    // ccProvider extra.
    Enums.CreditCardProvider defaultCCProvider = Enums.CreditCardProvider.fromString(C.PAYMENT_GATEWAY_CCPROVIDER);
    int ccProvider = defaultCCProvider.getValue();
    if (data.hasExtra("ccProvider")) {
      ccProvider = data.getIntExtra("ccProvider", ccProvider);
    }

    // The extra keys in each branch are the contract with whatever built the result Intent;
    // getStringExtra returns null for a key that is absent or misspelt, with no error.
    if (ccProvider == Enums.CreditCardProvider.MONERIS.getValue()) {
      threeDS.monerisMd = data.getStringExtra("moneris_md");
      threeDS.monerisCavv = data.getStringExtra("moneris_cavv");
      threeDS.monerisEci = data.getStringExtra("moneris_eci");
      
    } else if (ccProvider == Enums.CreditCardProvider.BSREDSYS.getValue()) {
      threeDS.bsredsysTransId = data.getStringExtra("bsredsys_3ds_trans_id");
      threeDS.bsredsysPares = data.getStringExtra("bsredsys_3ds_pares");
      threeDS.bsredsysCres = data.getStringExtra("bsredsys_3ds_cres");
      threeDS.bsredsysMethodData = data.getStringExtra("bsredsys_3ds_methoddata");

    } else if (ccProvider == Enums.CreditCardProvider.MERCADO_PAGO.getValue()) {
      threeDS.mercadopago_token = data.getStringExtra("mercadopago_token");
      threeDS.mercadopago_cardid = data.getStringExtra("mercadopago_cardid");

    } else if (ccProvider == Enums.CreditCardProvider.CHECKOUT_PRO.getValue()) {
      // This branch fills a different and larger set of the mercadopago-prefixed fields than the
      // branch above, covering card reference, expiry, document, installments and transaction
      // details.
      threeDS.mercadopago_card_reference = data.getStringExtra("mercadopago_card_reference");
      threeDS.mercadopago_card_hash = data.getStringExtra("mercadopago_card_hash");
      threeDS.mercadopago_card_scheme = data.getStringExtra("mercadopago_card_scheme");
      threeDS.mercadopago_card_type = data.getStringExtra("mercadopago_card_type");
      threeDS.mercadopago_masked_card_number = data.getStringExtra("mercadopago_masked_card_number");
      threeDS.mercadopago_expires_end_month = data.getStringExtra("mercadopago_expires_end_month");
      threeDS.mercadopago_expires_end_year = data.getStringExtra("mercadopago_expires_end_year");

      threeDS.mercadopago_date_time_local_fmt = data.getStringExtra("mercadopago_date_time_local_fmt");
      threeDS.mercadopago_reference = data.getStringExtra("mercadopago_reference");
      threeDS.mercadopago_document_id = data.getStringExtra("mercadopago_document_id");
      threeDS.mercadopago_document_type = data.getStringExtra("mercadopago_document_type");
      threeDS.mercadopago_installaments = data.getStringExtra("mercadopago_installaments");
      threeDS.mercadopago_transaction_id = data.getStringExtra("mercadopago_transaction_id");
      threeDS.mercadopago_cvv_length = data.getStringExtra("mercadopago_cvv_length");

    } else if (ccProvider == Enums.CreditCardProvider.WINDCAVE.getValue()) {
      threeDS.windcaveTransId = data.getStringExtra("windcave_3ds_trans_id");
      threeDS.windcavePares = data.getStringExtra("windcave_3ds_pares");
      threeDS.windcaveCres = data.getStringExtra("windcave_3ds_cres");
      threeDS.windcaveMethodData = data.getStringExtra("windcave_3ds_methoddata");

    } else if (ccProvider == Enums.CreditCardProvider.STRIPE.getValue()) {
      threeDS.stripe_transaction_id = data.getStringExtra("stripe_transaction_id");
      threeDS.stripe_date_time_utc = data.getStringExtra("stripe_date_time_utc");
    } else if (ccProvider == Enums.CreditCardProvider.ALLSECURE.getValue()) {
      threeDS.allsecure_date_time_local_fmt = data.getStringExtra("allsecure_date_time_local_fmt");
      threeDS.allsecure_reference = data.getStringExtra("allsecure_reference");
      threeDS.allsecure_transaction_id = data.getStringExtra("allsecure_transaction_id");
      threeDS.allsecure_auth_code = data.getStringExtra("allsecure_auth_code");
      threeDS.allsecure_eci = data.getStringExtra("allsecure_eci");
    }
    
    return threeDS;
  }
  
  /**
   * Does nothing when the fragment or its activity is null or when no branch matches the provider
   * value; the activity must implement FragmentsSwitcher, and a failing cast throws outside the
   * try.
   */
  public static void doThreeDSValidationCall(String cardId, int ccProvider, Fragment targetFragment) {
    if (targetFragment != null) {
      FragmentActivity activity = targetFragment.getActivity();
      if (activity != null) {
        FragmentsSwitcher fs = ((FragmentsSwitcher) activity);
        // History is cleared before a provider screen is chosen, so it is cleared even when no
        // branch matches and nothing is shown.
        fs.clearFragmentHistoryForCriticalMemory();

        // Every branch requests the same CARD_VALIDATION mode with the card id, so only the
        // fragment class differs between providers.
        BaseCardCallFragment callFragment = null;
        if (ccProvider == Enums.CreditCardProvider.MONERIS.getValue()) {
          callFragment = MonerisCallFragment.getFragment(Enums.PaymentMethodRegistrationMode.CARD_VALIDATION, cardId);
        } else if (ccProvider == Enums.CreditCardProvider.BSREDSYS.getValue()) {
          callFragment = RedsysCallFragment.getFragment(Enums.PaymentMethodRegistrationMode.CARD_VALIDATION, cardId);
        } else if (ccProvider == Enums.CreditCardProvider.MERCADO_PAGO.getValue()) {
          callFragment = MercadoPagoCallFragment.getFragment(Enums.PaymentMethodRegistrationMode.CARD_VALIDATION, cardId);
        } else if (ccProvider == Enums.CreditCardProvider.CHECKOUT_PRO.getValue()) {
          callFragment = CheckoutProCallFragment.getFragment(Enums.PaymentMethodRegistrationMode.CARD_VALIDATION, cardId);
        } else if (ccProvider == Enums.CreditCardProvider.WINDCAVE.getValue()) {
          callFragment = WindcaveCallFragment.getFragment(Enums.PaymentMethodRegistrationMode.CARD_VALIDATION, cardId);
        } else if (ccProvider == Enums.CreditCardProvider.STRIPE.getValue()) {
          callFragment = StripeCallFragment.getFragment(Enums.PaymentMethodRegistrationMode.CARD_VALIDATION, cardId);
        } else if (ccProvider == Enums.CreditCardProvider.ALLSECURE.getValue()) {
          callFragment = AllsecureCallFragment.getFragment(Enums.PaymentMethodRegistrationMode.CARD_VALIDATION, cardId);
        }

        if (callFragment != null) {
          try {
            // Targeting the caller with the request code is what routes the provider screen's
            // result back to it; it must happen before the switch.
            callFragment.setTargetFragment(targetFragment, REQUEST_CARD_VALIDATION);
            fs.switchFragment(callFragment);
          } catch (Exception e) {
            // Errors while targeting or switching are only logged at debug level, and the caller
            // gets no sign that the screen did not open.
            Log.d("CreditCard3DSUtils", e.getMessage());
          }
        }
      }
    }
  }
}

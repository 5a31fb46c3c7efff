/*
 * Reports a PayInvoice tracking event when the inherited summary screen confirms a fine payment;
 * nothing else changes.
 */
package com.welreria.library.control;

import com.welreria.library.utils.FlavourUtils;

/**
 * Ticket QRYFINEPAYMENTQUANTITY results UI
 */
public class TicketSummaryFragment extends TicketSummaryBaseFragment {

    @Override
    public void doWorkAfterConfirmFinePayment() {
        FlavourUtils.trackEvent("PayInvoice",
                getActivity().getApplicationContext());
    }
}

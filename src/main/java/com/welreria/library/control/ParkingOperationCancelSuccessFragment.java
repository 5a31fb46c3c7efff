/*
 * Shows the parking cancellation success screen. It reuses its parent's layout, 30-second
 * auto-continue and rating flow, and overrides only the icon, the title, the text showing the
 * amount, and the final destination.
 */
package com.welreria.library.control;

import com.androidquery.AQuery;
import com.welreria.library.R;
import com.welreria.library.utils.UiUtils;

public class ParkingOperationCancelSuccessFragment extends ParkingOperationSuccessFragment {
    private final String TAG = "ParkingOperationCancelSuccessFragment";

    private int amount;

    public ParkingOperationCancelSuccessFragment() {
    }

    /**
     * The amount is set directly on the field rather than through arguments; the plate and time
     * fields of the parent stay unset, and text() is overridden so they are not used.
     */
    public static ParkingOperationCancelSuccessFragment getFragment(int amount) {
        ParkingOperationCancelSuccessFragment fragment = new ParkingOperationCancelSuccessFragment();
        fragment.amount = amount;
        return fragment;
    }

    protected AQuery aq;

    @Override
    public int iconResource() {
        return R.drawable.ic_parking_cancel_success_main;
    }

    @Override
    public String textTitle() {
        return getString(R.string.parking_cancel_success_title);
    }

    @Override
    public String text() {
        // The formatted amount is wrapped in bold tags because the parent renders this string with
        // Html.fromHtml.
        return String.format(getString(R.string.parking_cancel_success_text), "<b>" + UiUtils.formatMoney(amount) + "</b>");
    }

    @Override
    public void gotoNextFragment(FragmentsSwitcher switcher) {
        switcher.gotoHome();
    }
}

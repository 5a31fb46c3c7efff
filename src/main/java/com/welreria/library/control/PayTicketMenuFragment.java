/*
 * Starts the ticket payment flow and then routes away from its own view. Once the activity exists,
 * it either launches QRScanActivity for a result or switches to TicketNumberFragment, depending on
 * the QR flag in the app configuration. The scan result comes back through onActivityResult. Its
 * extras decide between falling back to manual entry, returning home, or querying the fine payment
 * for the scanned data with the AQuery built in onCreateView.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

/**
 * Fragment in charge of starting Pay Ticket process. User can enter ticket number or 
 * scan QR code containing ticket number;
 *
 */
public class PayTicketMenuFragment extends BaseFragment {

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
		}
	};

	private AQuery aq;
	private static final String TAG = "PayTicketMenuFragment";
	private static final int QR_BARCODE_SCAN_REQUEST = 1;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fr_pay_ticket_menu, null);

		FontManager.overrideFonts(view);

		aq = new AQuery(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//If QR scan is enabled, start from there, otherwise, go to ticket number
		if(AppConfigurationManager.getInstance().getConfiguration().isTickQREnabled())
			gotoQRScan();
		else
			gotoTicketNumber();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.TicketMenuScreen.getName());
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results other than RESULT_OK are only logged with their request and result codes, and no
		// navigation happens.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case QR_BARCODE_SCAN_REQUEST:
					// The extras are checked in this order, so extra_show_message wins over
					// extra_goto_menu and extra_goto_alternative_fragment when several are set. If
					// ticket-number entry is disabled in the configuration, the extra_show_message
					// case does nothing at all.
					if (intent.getBooleanExtra("extra_show_message", false)) {
						if(AppConfigurationManager.getInstance().getConfiguration().isTickNumEnabled())
							gotoTicketNumber();
					} else if (intent.getBooleanExtra("extra_goto_menu", false)) {
						((FragmentsSwitcher) getActivity()).gotoHome();
					} else if (intent.getBooleanExtra("extra_goto_alternative_fragment", false)) {
						gotoTicketNumber();
					}
					else {
						// Reached only when none of the three flags is true. The scanned text is
						// sent together with the current user's city id, read as an int.
						String scannedData = intent.getStringExtra("extra_scanned_data");
						TicketNumberFragment.queryFinePaymentQuantity(scannedData, UserModel.single().getUserInfo().getIntCityId(), getActivity(), aq);
						return;
					}
					break;

			}
		}
		else {
			Log.w(TAG, "Activity with code " + requestCode + " returned " + resultCode);
		}
	}

	private void gotoTicketNumber() {

		((FragmentsSwitcher) getActivity()).switchFragment(new TicketNumberFragment());
	}

	private void gotoQRScan() {

		Intent theIntent = new Intent(getActivity(), QRScanActivity.class);
		theIntent.setAction("scan_ticket");
		// QR_BARCODE_SCAN_REQUEST is the request code that onActivityResult matches to handle this
		// scan's result; any other code falls through its switch untouched.
		startActivityForResult(theIntent, QR_BARCODE_SCAN_REQUEST);

	}
}

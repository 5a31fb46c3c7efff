/*
 * Shows a barcode for a deferred payment, with its reference, amount, creation time and expiration
 * date, read from the Bundle that fillArgs builds. onCreateView draws the barcode bitmap through
 * QRUtils and spreads its text in four-character groups across eight text views. onResume swallows
 * the back key, so the slide menu is the way off this screen. Subclasses can replace the title and
 * the analytics screen name by overriding the two getters.
 */
package com.welreria.library.control;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.telvero.utilslib.QRUtils;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class UserRechargeDeferredBarcodeFragment extends BaseFragment {
	private AQuery aq;
	private UserInfo userAccount;
	private String currentBarcodeData;
	private String reference;
	private String expirationDate;
	private String URL;
	private int amount;
	private static final String TAG = "UserRechargeDeferredBarcodeFragment";
	private static final String EXTRA_BARCODE_DATA = "barcode_data";
	private static final String EXTRA_REFERENCE = "reference";
	private static final String EXTRA_EXPIRATION_DATE = "exp_date";
	private static final String EXTRA_URL = "url";
	private static final String EXTRA_AMOUNT = "amount";

	/**
	 * The keys written here must match the ones onCreateView reads back; the amount is stored as
	 * an int and formatted by UiUtils.formatMoney.
	 */
	public static Bundle fillArgs(String aBarcodeData, String aReference, String aExpirationDate, String aURL, int aAmount) {
		Bundle args = new Bundle();
		args.putString(EXTRA_BARCODE_DATA, aBarcodeData);
		args.putString(EXTRA_REFERENCE, aReference);
		args.putString(EXTRA_EXPIRATION_DATE, aExpirationDate);
		args.putString(EXTRA_URL, aURL);
		args.putInt(EXTRA_AMOUNT, aAmount);
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle savedInstanceState) {

		final View viewFr = aInflater.inflate(R.layout.fr_user_recharge_deferred_barcode, null);
		FontManager.overrideFonts(viewFr);

		aq = new AQuery(viewFr);
		userAccount = UserModel.single().getUserInfo();

		Bundle args = getArguments();
		// The barcode image and full text are set only when arguments exist.
		if (args!= null) {
			currentBarcodeData = args.getString(EXTRA_BARCODE_DATA);
			reference = args.getString(EXTRA_REFERENCE);
			expirationDate = args.getString(EXTRA_EXPIRATION_DATE);
			URL = args.getString(EXTRA_URL);
			amount = args.getInt(EXTRA_AMOUNT);

			Bitmap bmBarcode = QRUtils.generateBarCode(currentBarcodeData);
			aq.id(R.id.image_barcode).image(bmBarcode);
			aq.id(R.id.text_barcode).text(currentBarcodeData);

		}
		showBarcodeData(currentBarcodeData);
		aq.id(R.id.rs_payment_number).text(reference);
		aq.id(R.id.rs_total).text(UiUtils.formatMoney(amount));
		// The displayed date is the moment the view is created, not a value passed in the
		// arguments.
		aq.id(R.id.rs_date).text(UiUtils.formatTimeDate(DateTime.now()));
		aq.id(R.id.rs_expiration_date).text(UiUtils.formatTimeDate(expirationDate));

		// Set menu button listener.
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.textView_title).text(getTitleResource());
		IntegraApp.sendScreenToAnalytics(getScreenNameAnalytics());
		return viewFr;
	}

	/**
	 * Returns the default analytics name; subclasses override it to report their own screen.
	 */
	public String getScreenNameAnalytics() {
		return "UNKNOWN";
	}

	public int getTitleResource() {
		return R.string.urech_oxxo_explanation_3;
	}

	@Override
	public void onResume() {
		super.onResume();
		View view = getView();
		/*
		 * consume the back key so this screen cannot be left with it
		 */
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Only the ACTION_UP of back is consumed; the matching ACTION_DOWN still returns
				// false.
				if ((event.getAction() == KeyEvent.ACTION_UP)) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						result = true;
					}
				}

				return result;
			}
		});

	}

	private void showBarcodeData(String currentBarcodeData) {

		// Eight slots of four characters each, so at most 32 characters are shown in groups.
		int[] barcode_text_code = new int[] { R.id.text_barcode_part_1, R.id.text_barcode_part_2,
				R.id.text_barcode_part_3, R.id.text_barcode_part_4,
				R.id.text_barcode_part_5, R.id.text_barcode_part_6,
				R.id.text_barcode_part_7, R.id.text_barcode_part_8,
		};

		ArrayList<Integer> idAQueryArray = new ArrayList<Integer>();
		for (int i = 0; i < barcode_text_code.length; i++) {
			idAQueryArray.add(barcode_text_code[i]);
		}

		// show the barcode in groups of four characters
		int arrayIndex = 0;
		// With a 10-character code, i=0 and i=4 fill slots 1 and 2, then substring(8,12) throws
		// and is logged, so the last two characters appear in no group; past 32 characters, the
		// ninth get throws and is caught the same way, and arrayIndex advances only on success.
		for (int i = 0; i < currentBarcodeData.length(); i = i + 4) {
			try {
				String dat = currentBarcodeData.substring(i, i + 4);
				aq.id(idAQueryArray.get(arrayIndex)).text(dat);
				arrayIndex++;
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Reacts only to the menu button and opens the host's slide menu.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View aV) {
			final int id = aV.getId();
			if (id == R.id.btn_menu) {
				FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
				activity.openSlideMenu();
			}
		}
	};

}

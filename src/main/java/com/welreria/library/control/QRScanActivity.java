/*
 * Hosts a barcode scanning screen on top of CaptureActivity and reports the outcome to the
 * activity that started it through setResult and finish. The intent action chooses the screen's
 * texts, icons and analytics screen name in onCreate, and later decides where a tap on the ticket
 * row leads. onResume sizes the scan frame once the views have been laid out. A decoded code, a
 * ticket-row tap and a permission refusal each set RESULT_OK with a single extra that names the
 * case, then finish; back sets a result only in ticket mode.
 */
package com.welreria.library.control;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.annotation.NonNull;

import com.androidquery.AQuery;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.Toast;
import com.welreria.library.view.camera.CaptureActivity;

public class QRScanActivity extends CaptureActivity implements View.OnClickListener {

	/**
	 * Result extra holding the decoded text, so a caller that finds it knows a code was read
	 * rather than one of the boolean cases below.
	 */
	public static final String EXTRA_SCANNED_DATA 					= "extra_scanned_data";

	/**
	 * Boolean result extras, each set to true on its own. Back sets the menu key in ticket mode. A
	 * ticket-row tap sets the three fragment keys in recharge, ticket and parking mode, in that
	 * order.
	 */
	public static final String EXTRA_GOTO_MENU 						= "extra_goto_menu";
	public static final String EXTRA_GOTO_CODE_FRAGMENT 			= "extra_goto_code_fragment";
	public static final String EXTRA_GOTO_ALTERNATIVE_FRAGMENT 		= "extra_goto_alternative_fragment";
	public static final String EXTRA_GOTO_PAY_CODE_FRAGMENT			= "extra_goto_pay_code_fragment";

	/**
	 * Set by exitWithMessage when a permission request is cancelled or any permission in it is
	 * refused.
	 */
	public static final String EXTRA_SHOW_MESSAGE 					= "extra_show_message";

	/**
	 * Intent actions compared in onCreate, onClick and performBack. An intent with none of them
	 * keeps the layout's default texts and sends no analytics screen.
	 */
	public static final String ACTION_SCAN_TICKET 					= "scan_ticket";
	public static final String ACTION_SCAN_RECHARGE_CODE 			= "scan_recharge_code";
	public static final String ACTION_SCAN_PARKING_CODE 			= "scan_parking_code";
	public static final String ACTION_SCAN_DISCOUNT 				= "scan_discount";

	/**
	 * Request codes offered to callers that start this activity; this class itself compares none
	 * of them.
	 */
	public static final int REQUEST_SCAN_TICKET 					= 1;
	public static final int REQUEST_SCAN_RECHARGE_CODE 				= 2;
	public static final int REQUEST_SCAN_PARKING_CODE				= 3;
	public static final int REQUEST_SCAN_DISCOUNT					= 4;

	/**
	 * The only request code handled in onRequestPermissionsResult; results for any other code are
	 * ignored.
	 */
	private static final int REQUEST_PERMISSIONS_ACCESS 			= 1;

	private AQuery aq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Draws a bounding frame and a scan line, but no labels, over the camera preview.
		viewfinderView.setDrawBoundingFrame(true);
		viewfinderView.setDrawLabels(false);
		viewfinderView.setDrawScanLine(true);

		aq = new AQuery(this);

		aq.id(R.id.btn_back).clicked(this);
		aq.id(R.id.ticket_layout).clicked(this);

		// The ticket row keeps its layout default unless the configuration enables it. Discount
		// mode hides it again below, so there it stays hidden whatever the flag says.
		if (AppConfigurationManager.getInstance().getConfiguration().isTickNumEnabled()) {
			aq.id(R.id.ticket_layout).visible();
		}

		// Adds the linear CODE_128 and ITF formats alongside QR_CODE to the inherited decode set.
		decodeFormats.add(BarcodeFormat.CODE_128);
		decodeFormats.add(BarcodeFormat.ITF);
		decodeFormats.add(BarcodeFormat.QR_CODE);

		// A null action matches none of the branches, because each constant is the receiver of
		// equals.
		String action = getIntent().getAction();
		if (ACTION_SCAN_RECHARGE_CODE.equals(action)) {
			aq.id(R.id.text_title).getTextView().setTypeface(FontManager.POPPINS_REGULAR);
			aq.id(R.id.use_ticket).getTextView().setTypeface(FontManager.POPPINS_REGULAR);
		    aq.id(R.id.use_ticket).text(getResources().getString(R.string.enter_recharge_code));
			aq.id(R.id.use_ticket).getTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_qr_blue_16px, 0, 0, 0);
			aq.id(R.id.top_menu).text(R.string.recharge_coupons_title);

			/*
			 * Analytics event name
			 */
			IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.RechargeByQRCodeScreen.getName());

		} else if (ACTION_SCAN_TICKET.equals(action)) {
			aq.id(R.id.text_title).getTextView().setTypeface(FontManager.POPPINS_REGULAR);
			aq.id(R.id.use_ticket).getTextView().setTypeface(FontManager.POPPINS_REGULAR);
		    aq.id(R.id.use_ticket).text(getResources().getString(R.string.ticket_number_description));
			aq.id(R.id.use_ticket).getTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ticket_blue, 0, 0, 0);
			aq.id(R.id.top_menu).text(R.string.pt_screen_name);

			/*
			 * Analytics event name
			 */
			IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PayTicketByQRCodeScreen.getName());
		} else if (ACTION_SCAN_PARKING_CODE.equals(action)) {
			aq.id(R.id.text_title).getTextView().setTypeface(FontManager.POPPINS_REGULAR);
			aq.id(R.id.text_title).text(getResources().getString(R.string.pay_parking_qr_scan_title));
			aq.id(R.id.use_ticket).getTextView().setTypeface(FontManager.POPPINS_REGULAR);
			aq.id(R.id.use_ticket).text(getResources().getString(R.string.pay_parking_qr_scan_subtitle));
			aq.id(R.id.use_ticket).getTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ticket_blue, 0, 0, 0);
			aq.id(R.id.top_menu).text(R.string.uld_menu_offstreet);

			/*
			 * Analytics event name
			 */
			IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingByQRCodeScreen.getName());
		} else if (ACTION_SCAN_DISCOUNT.equals(action)) {
			// Discount mode removes the ticket row, and onClick has no branch for this action
			// either. It reports the same analytics screen name as parking mode.
			aq.id(R.id.text_title).getTextView().setTypeface(FontManager.POPPINS_REGULAR);
			aq.id(R.id.ticket_layout).gone();
			aq.id(R.id.top_menu).text(R.string.menu_ofpark_sumexit_scan);

			/*
			 * Analytics event name
			 */
			IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingByQRCodeScreen.getName());
		}

		Window window = getWindow();

		window.setStatusBarColor(getResources().getColor(R.color.background_color_alternative));

	}

	@Override
	public void setContentView(int layoutResID) {
		// Ignores the requested layout id, so whatever layout is asked for, ac_ticket_qrcamera is
		// loaded. Every findViewById in this class depends on that layout.
		super.setContentView(R.layout.ac_ticket_qrcamera);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Without both anchor views, no manual framing rectangle is set.
		final View top = findViewById(R.id.text_title);
		final View bottom = findViewById(R.id.layout_qr_ui);
		if (top == null || bottom == null) {
			return;
		}

		// A new listener is added on each resume. It removes itself on the first layout pass, so
		// the frame is computed once, after the views have bounds.
		viewfinderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			/*
			 * This method positions the framing rectangle that is drawn in a
			 * semi-transparent way over the camera preview
			 */
			@Override
			public void onGlobalLayout() {
				viewfinderView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				Display display = getWindowManager().getDefaultDisplay();

				@SuppressWarnings("deprecation")
				int w = display.getWidth();

				@SuppressWarnings("deprecation")
				int h = display.getHeight();

				/*
				 * Frame is distributed in this way:
				 *
				 * -------------
				 * |	top		 |
				 * |-----------|
				 * |			 |
				 * |			 |
				 * |	frame	 |
				 * |	...	 	 |
				 * |	...		 |
				 * |-----------|
				 * |	bottom	 |
				 * -------------
				 */

				int margin_h = (int)(w * 0.15f);
				// Example: on a 1080x1920 display, margin_h = 162 and margin_v = 480. With
				// top.getBottom() at 200 and the bottom view's right and bottom edges at 1080 and
				// 1920, the frame is Rect(162, 680, 918, 1440).
				int margin_v = (int)(h * 0.25f);

				int l = margin_h;
				int t = top.getBottom() + margin_v;
				int r = bottom.getRight() - margin_h;
				int b = bottom.getBottom() - margin_v;

				cameraManager.setManualFramingRect(new Rect(l, t, r, b));
			}
		});

	}

	@Override
	public void onBackPressed() {
		performBack();
	}

	@Override
	public void handleDecode(Result rawResult, Bitmap barcode) {
		// Lets the superclass handle the decode first, then returns the decoded text under
		// EXTRA_SCANNED_DATA.
		super.handleDecode(rawResult, barcode);

		/*
		 * Transmit decoded data to Activity that called QRScanActivity and close
		 * the Activity.
		 */

		try {
			Intent resultIntent = new Intent();
			resultIntent.putExtra(EXTRA_SCANNED_DATA, rawResult.getText());
			setResult(RESULT_OK, resultIntent);
			finish();
		} catch (NumberFormatException e) {
			// Show no support message in a non-blocking way
			Toast.showToast(R.string.upzs_toast_unsupported_code, this.findViewById(R.id.layout_qr_ui), this);
			// Delayed new scan procedure
			new Handler().postDelayed(new Runnable() {
				public void run() {
					requestNewScan();
				}
			}, 2000);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {	// Evaluate the requestCode
			case REQUEST_PERMISSIONS_ACCESS:
				if (grantResults.length == 0) {
					// An empty result array indicates that the request has been cancelled
					exitWithMessage();
				} else {
					// A single refused permission exits; recreate runs only when every entry is
					// granted.
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							/*
							 * Before exiting, give information about what happens
							 */
							exitWithMessage();
							return;
						}
					}
					/*
					 * Permission was granted, restart the Activity so that the
					 * work can proceed.
					 */
					recreate();
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			performBack();
		} else if (v.getId() == R.id.ticket_layout) {
			// The recharge, ticket and parking actions each map to their own fragment extra; for
			// any other action the tap does nothing.
			String action = getIntent().getAction();
			if (ACTION_SCAN_RECHARGE_CODE.equals(action)) {
				gotoCodeFragment();
			} else if (ACTION_SCAN_TICKET.equals(action)) {
				gotoAlternativeFragment();
			} else if (ACTION_SCAN_PARKING_CODE.equals(action)) {
				gotoPayCodeFragment();
			}
		}
	}

	/*
	 * Private methods
	 */

	private void requestNewScan() {
		// Calls handleMessage directly, so the preview restart runs synchronously on the calling
		// thread instead of being queued.
		Message message = new Message();
		message.what = R.id.restart_preview;
		handler.handleMessage(message);
	}

	/**
	 * Finishes current activity with a result asking to open the pay by code fragment
	 */
	private void gotoPayCodeFragment() {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_GOTO_PAY_CODE_FRAGMENT, true);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void gotoAlternativeFragment() {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_GOTO_ALTERNATIVE_FRAGMENT, true);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void gotoCodeFragment() {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_GOTO_CODE_FRAGMENT, true);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Finishes at once with RESULT_OK and EXTRA_SHOW_MESSAGE, which leaves any message to the
	 * caller.
	 */
	private void exitWithMessage() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(EXTRA_SHOW_MESSAGE, true);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	private void performBack() {
		// Only ticket mode reports a return to the menu. Other modes finish with no result set,
		// which Android delivers as RESULT_CANCELED.
		String action = getIntent().getAction();
		if (ACTION_SCAN_TICKET.equals(action)) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_GOTO_MENU, true);
			setResult(RESULT_OK, intent);
		}
		finish();
	}
}

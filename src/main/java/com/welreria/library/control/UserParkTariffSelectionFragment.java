/*
 * Lists the parking tariffs that apply to the chosen zone and turns a tap on one into the next
 * step of starting a parking session. A tap goes on at once, or first loads an HTML page for that
 * tariff into a WebView that has its own continue button. Choosing a tariff writes it into the
 * shared ParkingParamsContainer and routes to space, slot or date selection, or asks the server
 * for time steps. The server's answer then picks a time screen, an additional-tariff screen, a
 * recharge screen or an error message. The static helpers cast the Activity they get to
 * FragmentsSwitcher, and goToParkingTime reads the response stored in a static field by the
 * time-steps query.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingNearConfigurationsResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserData;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.utils.WebUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.joda.time.DateTime;

/**
 * State is set by the constructor or arguments before onCreate. onCreateView fills in the tariffs,
 * onActivityCreated builds the rows, and onResume resets the overlay and hooks the back key.
 */
public class UserParkTariffSelectionFragment extends BaseFragment{
    private AQuery aq;
    private WebView webView;
    private View progressBar;

    /**
     * Tariffs shown as rows. onCreateView makes sure this is non-null before onActivityCreated
     * reads tariffsList.
     */
    private QueryParkingTariffsResponse.Tariffs mTariffs;
    private QueryLoginCityResponse.Zone         mZone;
    /**
     * Parameter object that later screens share. Selecting a tariff changes it in place and hands
     * it on.
     */
    private ParkingParamsContainer              mParkingParamsContainer;

    /**
     * With this constructor, state can only come from the params_container argument. Tariffs then
     * come from that container or from the cached city data.
     */
    public UserParkTariffSelectionFragment() {
    }

    /**
     * The tariffs and zone given here override the matching values in the container during
     * onCreate.
     */
    public UserParkTariffSelectionFragment(ParkingParamsContainer mParkingParamsContainer,
                                           QueryParkingTariffsResponse.Tariffs mTariffs,
                                           QueryLoginCityResponse.Zone mZone) {
        this.mParkingParamsContainer = mParkingParamsContainer;
        this.mTariffs = mTariffs;
        this.mZone = mZone;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A container decoded from JSON replaces any container passed to the constructor.
        if (args != null && args.containsKey("params_container")) {
            String containerString = args.getString("params_container");
            mParkingParamsContainer = new Gson().fromJson(containerString, ParkingParamsContainer.class);
        }
        // Tariffs and zone from the constructor are written into the container, whichever way the
        // container was obtained.
        if (mParkingParamsContainer != null) {
            if (mTariffs != null) {
                mParkingParamsContainer.setTariffs(mTariffs);
            }
            if (mZone != null) {
                mParkingParamsContainer.setZone(mZone);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_park_tariff_selection, null);
		FontManager.overrideFonts(view);
        aq = new AQuery(view);

        if (mTariffs == null) {
            // Try to read the list from the container, otherwise use the cached city tariffs.
            if (mParkingParamsContainer != null) {
                this.mTariffs = mParkingParamsContainer.getTariffs();
            }
            // Still null when the container had no tariffs. The row list then comes from every
            // tariff cached for the city, and fillTariffs filters them by zone.
            if (mTariffs == null) {
                mTariffs = new QueryParkingTariffsResponse.Tariffs();
                QueryLoginCityResponse cityData = CityDataSaver.getInstance().getCityData();
                mTariffs.tariffsList = cityData.getCityTariffs();
            }
        }

        // Prebooking cities show a different title on the same layout.
        if(FlavourUtils.cityIsPrebooking()){
            aq.id(R.id.text_title).text(R.string.pass_selection);
        }

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);

        webView = (WebView)aq.id(R.id.webview).getView();
        progressBar = aq.id(R.id.progress).getView();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run after onCreateView, which sets aq and guarantees mTariffs is non-null.
        fillTariffs(mTariffs.tariffsList);
    }
    
    @Override
	public void onResume(){
		super.onResume();
		// Hides the tariff HTML overlay on every resume, so a page opened earlier is not left on
		// screen.
		aq.id(R.id.tariffInfoContainer).gone();
        progressBar.setVisibility(View.GONE);

		View view = getView();
		// The root view must be focusable and focused, or its key listener never gets the back
		// key.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-up is handled, so one press of back navigates once. Other keys return
				// false and pass through.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						clearTariffAndGoBack();
						return true;
					}
				}
				return false;
			}
		});

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ZoneSectorSelectionScreen.getName());
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	private void fillTariffs(List<QueryParkingTariffsResponse.Tariff> tariffs){
        // Rows are removed first, so calling this again rebuilds the list instead of appending to
        // it.
        LinearLayout tariffsContainer = (LinearLayout)aq.id(R.id.tariff_list).getView();
        tariffsContainer.removeAllViews();
        
        // With no container, zone or tariff list, the container stays empty and no rows are shown.
        if (mParkingParamsContainer == null || mParkingParamsContainer.getZone() == null || tariffs == null){
        	return;
        }
        
        final Integer zoneId = mParkingParamsContainer.getZone().getId();
        
        for (final QueryParkingTariffsResponse.Tariff tariff : tariffs){
            // Tariffs are matched by the zone id as a string. For zone 12, a tariff with no zone
            // info under "12" is skipped, and so is one whose sel is "0".
            QueryParkingTariffsResponse.ZonesInfo ziZoneInfo = tariff.zones.getZoneInfo(String.valueOf(zoneId));
            if (ziZoneInfo == null || tariff.sel.equals("0")) {
                continue;
            }

            View tariffView = LayoutInflater.from(getContext()).inflate(R.layout.v_tariff_item, null);
            FontManager.overrideFonts(tariffView);
            AQuery aq = new AQuery(tariffView);

            aq.id(R.id.tariff_description).text(tariff.getTariffDescription());
            fillLiterals(tariff, aq);
            // The tariff id is stored as the row tag. The click captures this loop's tariff and
            // zone info.
            aq.id(R.id.ll_rate_layout).tag(tariff.id).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty onSelectionURL selects the tariff at once. Otherwise the tariff's
                    // page is shown first, and its continue button selects it.
                    if (TextUtils.isEmpty(tariff.onSelectionURL)) {
                        selectedTariff(tariff, ziZoneInfo, mParkingParamsContainer, getActivity());
                    } else {
                        showTariffUrl(tariff, ziZoneInfo);
                    }
                }
            });

            tariffsContainer.addView(tariffView);
        }
	}
	
	private void showTariffUrl(final QueryParkingTariffsResponse.Tariff tariff, final QueryParkingTariffsResponse.ZonesInfo zoneInfo) {
        // The Activity is read on the UI thread before the worker starts, so the worker never
        // calls getActivity itself.
        final Activity activity = getActivity();
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Fetched on a separate thread. The UI changes below are posted back with
				// runOnUiThread.
				final String html = WebUtils.getHTMLFromURL(tariff.onSelectionURL, String.format("%s", tariff.getId()), true, activity);				
				if (null == activity) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        // The HTML is Base64-encoded so that loadData receives its UTF-8 bytes
                        // unchanged. When html is null the WebView keeps its old content, but the
                        // overlay and continue button still appear.
                        if (html != null) {
                            webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
                        }
                        // Each call rebinds continue to the tariff that was just tapped. The
                        // previous listener is replaced.
                        aq.id(R.id.btn_continue).clicked(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectedTariff(tariff, zoneInfo, mParkingParamsContainer, getActivity());
                            }
                        });
						aq.id(R.id.tariffInfoContainer).visible();
                        progressBar.setVisibility(View.GONE);
					}
				});
			}
		}).start();		
	}
	
	/**
	 * Stores the tariff first, then routes. Zone-by-space configuration wins over everything else.
	 * Otherwise a zone with parking spaces goes to space selection, a PreBookingDays tariff goes
	 * to date selection, and anything else goes to the server query.
	 */
	public static void selectedTariff(QueryParkingTariffsResponse.Tariff tariff,
                                      QueryParkingTariffsResponse.ZonesInfo ziZoneInfo,
                                      ParkingParamsContainer paramsContainer,
                                      Activity activity) {
        paramsContainer.setTariff(tariff);
        if (AppConfigurationManager.getInstance().getConfiguration().isZoneBySpaceEnabled()) {
            // With a null activity no screen opens, but the tariff has already been stored in the
            // container.
            if(activity != null) {
                UserParkSelectSpaceFragment fragment = UserParkSelectSpaceFragment.newInstance(paramsContainer);
                ((FragmentsSwitcher) activity).switchFragment(fragment);
            }
        } else {
            if (ziZoneInfo != null && ziZoneInfo.zoneHasParkingSpaces()) {
                gotoParkingSpaceSelection(paramsContainer, tariff, activity);
            } else if (tariffRequiresInitialDate(tariff)) {
                gotoInitialDateSelection(paramsContainer, activity);
            } else {
                callQueryParkingOperationWithTimeSteps(paramsContainer, activity);
            }
        }
	}

    /**
     * Checks run in this order: plate, tariff or configuration, zone. The first failure shows its
     * toast and stops, and nothing is sent.
     */
    public static void callQueryParkingOperationWithTimeSteps(final ParkingParamsContainer params, final Activity activity) {
        if (params == null) {
            return;
        }

        String plateNumber = params.getPlateNumber();
        if (null == plateNumber || plateNumber.equals("")) {
            Toast.showToast(activity, R.string.upsps_title);
            return;
        }

        QueryParkingTariffsResponse.Tariff tariff = params.getTariff();
        QueryParkingNearConfigurationsResponse.QueryParkingNearConfiguration config = params.getConfiguration();
        if (tariff == null && config == null) {
            Toast.showToast(activity, R.string.upt_title);
            return;
        }
        
        if (params.getZone() == null) {
        	Toast.showToast(activity, R.string.park_select_zone);
        	return;
        }

        // The progress dialog opens only after validation passes. Both callbacks dismiss it.
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getString(R.string.pt_summary_query), activity);
        pd.setOwnerActivity(activity);
        // The tariff id defaults to the selected tariff. A configuration, when present, overrides
        // it with config.tarId and also supplies the city, configuration, zone-type and segment
        // ids.
        String tId = "";
        if (tariff != null) {
            tId = tariff.getId().toString();
        }
        String cityId = null;
        String configurationId = null;
        String zoneTypeId = null;
        String segmentId = null;
        if (config != null) {
            tId = config.tarId;
            cityId = config.cityId;
            configurationId = config.configurationId;
            zoneTypeId = config.zoneTypeId;
            segmentId = config.segmentId;
        }

        // The query time is stored in the container and then read back, so the request and the
        // container hold the same instant.
        params.setQueryTariffDate(new DateTime());

        IntegraApiClient iwClient = new IntegraApiClient(activity);
        iwClient.queryParkingOperationWithTimeSteps(
                params.getQueryTariffDate(), params.getPlateNumber(),
                params.getZoneId(), tId,
                params.getStreetSectionId(), params.getParkingSpace(),
                params.getInitialDate(), params.getFinalDate(), params.getPeriods(), params.getSelectedPeriods(),
                params.isMerchantMode(),
                cityId, configurationId, zoneTypeId, segmentId,
                new IntegraBaseApiClient.ApiCallback<QueryParkingOperationWithTimeStepsResponse>() {
                    @Override
                    public void callback(QueryParkingOperationWithTimeStepsResponse response) {
                        // The server's message is used when it is non-empty. Otherwise the text
                        // comes from the resource that UiUtils maps to the result code.
                        String message = response.message;
                        String messageDefault = activity.getString(UiUtils.getErrorMessageId(response.result));
                        if (TextUtils.isEmpty(message)) {
                            message = messageDefault;
                        }
                        // Result 1 is success. Only this branch stores the response and can
                        // navigate.
                        if (response.result == 1) {

                            if(!TextUtils.isEmpty(response.messageDetail)) {
                                Toast.showToast(activity, response.messageDetail);
                            }
                            // goToParkingTime and later screens read the response from this static
                            // field.
                            QueryParkingOperationWithTimeStepsResponse.savedResponse = response;

                            // When forcedisp is set, nothing is navigated and only the dialog is
                            // dismissed.
                            if (!response.isForcedisp()) {
                                // If response.tariffId is not in the cached city tariffs, the
                                // slider behaviour and an empty description are used.
                                int behaviour = Enums.eTariffBehaviour.SelectTimeWithSlider.getValue();
                                QueryLoginCityResponse cityData = CityDataSaver.getInstance().getCityData();
                                QueryParkingTariffsResponse.Tariff tariff = cityData.getTariffById(response.tariffId);
                                String tariffDescription = "";
                                if (tariff != null) {
                                    behaviour = tariff.behaviour;
                                    tariffDescription = tariff.getTariffDescription();
                                }

                                // A non-empty parkingSector is parsed as an integer and replaces
                                // the zone. If the lookup gives null, the check below opens no
                                // screen.
                                if (!TextUtils.isEmpty(response.parkingSector)) {
                                    params.setZone(cityData.getZoneOrSubzoneById(Integer.valueOf(response.parkingSector)));
                                }

                                if (params.getZone() != null) {
                                    Bundle args = UserParkSelectTimeBaseFragment.fillArgs(params,
                                            String.valueOf(response.tariffId), tariffDescription, behaviour);

                                    // With no additionals the flow goes straight to the time
                                    // screen. Otherwise additional tariffs are chosen first, with
                                    // the same arguments.
                                    if (response.numAdditionals == 0) {
                                        goToParkingTime(args, behaviour, activity);
                                    } else {
                                        UserParkAdditionalTariffSelectionFragment fg = new UserParkAdditionalTariffSelectionFragment();
                                        fg.setArguments(args);
                                        ((FragmentsSwitcher) activity).switchFragment(fg);
                                    }
                                }
                            }
                        } else if(response.result == -71 ||
                                response.result == -72){

                            // Codes -71 and -72 show a modal dialog that must be closed with OK.
                            // The other failure codes below show a toast, except -33.
                            showMessageBoxError(message, activity);
                        } else if(response.result == -86) {
                            Toast.showToast(activity, message);
                        } else if(response.result == -85) {
                            Toast.showToast(activity, message);
                        } else if(response.result == -33) {
                            // Opens recharge with the server's minimum amount, tagged with the
                            // action name that is passed on to the recharge flow.
                            gotoRechargeScreen(params, response.minRechargeAmount, activity, "payParkingRechargeAfterTariff");
                        } else if(response.result == -2) {
                            Toast.showToast(activity, message);
                        } else if(response.result == -105) {
                            Toast.showToast(activity, message);
                        } else {
                            Toast.showToast(activity, message);
                        }

                        // The dialog is not dismissed while the activity is finishing.
                        if (pd != null && !activity.isFinishing()) {
                            pd.dismiss();
                        }
                    }

                    @Override
                    public void error() {
                        Toast.showToast(activity, R.string.error_server);
                        if (pd != null && !activity.isFinishing()) {
                            pd.dismiss();
                        }
                    }
                });
    }
	
	/**
	 * Does nothing when user info or user data is missing. Users without a payment method or with
	 * a per-transaction subscription go to adding a card; everyone else goes to buying credit.
	 */
	public static void gotoRechargeScreen(ParkingParamsContainer paramsContainer, int minAmount, Activity activity, String afterRechargeAction) {
        UserInfo userInfo = UserModel.single().getUserInfo();
    	if (userInfo != null) {
            UserData userData = userInfo.getUserData();
            if (userData == null) {
                return;
            }
            boolean userWithoutPaymentMethod = userData.userWithoutPaymentMethod();
            boolean isPerTransactionSuscription = userData.isPerTransactionSuscription();
    		if (userWithoutPaymentMethod || isPerTransactionSuscription){
                UserRechargeFragment.goToAddCreditCardPark(userInfo, userData, paramsContainer, minAmount, false, activity, afterRechargeAction);
    		}
    		else{
                UserBuyCreditFragment fragment = UserBuyCreditFragment.getInstance(paramsContainer, minAmount);
                ((FragmentsSwitcher)activity).switchFragment(fragment);
    		}
    	}
    }

	/**
	 * The plate is compared against the saved plate texts. The warning list is read by the same
	 * index as the plate list. The result is false only when a plate matches and its warning entry
	 * exists and is non-zero. Only the first match counts; no match leaves it true.
	 */
	public static boolean validPlate(String plate, Activity activity) {
		PlateNumbersManager plateManager = PlateNumbersManager.getInstance(activity);
		List<UserDataCommon.UserLicencePlate> plateNumbers = plateManager.getSavedPlateNumbers();
		List<Integer> plateWarnings = plateManager.getSavedPlateNumbersWarning();

		boolean valid = true;
		boolean foundPlate = false;
		int indexPlate = 0;
		int aux = 0;

		if (plateNumbers != null) {
			for (UserDataCommon.UserLicencePlate licencePlate : plateNumbers) {
				if (licencePlate.plate.equals(plate)) {
					foundPlate = true;
					indexPlate = aux;
					break;
				}
				aux++;
			}

			if (foundPlate) {
				if (plateWarnings != null) {
					// Example: plates A, B, C and warnings 0, 5. Plate B has index 1, warning 5,
					// so false. Plate C has index 2, past the list's size of 2, so true.
					if ((indexPlate < plateWarnings.size()) && (plateWarnings.get(indexPlate) != 0)) {
						valid = false;
					}
				}
			}
		}

		return valid;
	}

	/**
	 * Only a PreBookingDays tariff leads to initial date selection.
	 */
	private static boolean tariffRequiresInitialDate(QueryParkingTariffsResponse.Tariff tariff) {
		return tariff.behaviour == Enums.eTariffBehaviour.PreBookingDays.getValue();
	}

	/**
	 * Shared by the hardware back key and the back button. It only asks the host to go back and
	 * does not change the container.
	 */
	private void clearTariffAndGoBack() {
		((FragmentsSwitcher)getActivity()).back();
	}

	private static void gotoInitialDateSelection(ParkingParamsContainer paramsContainer, Activity activity) {
		UserParkDateSelectionFragment fragment = new UserParkDateSelectionFragment(paramsContainer);
		((FragmentsSwitcher)activity).switchFragment(fragment);
	}

	private static void showMessageBoxError(String message, Activity activity){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// A non-cancelable dialog can only be closed with its OK button.
		builder.setMessage(message).setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Fills up to five literals in three rows: lit2 and lit3 in row 1, lit4 and lit5 in row 2,
	 * lit6 in row 3. Empty lit2, lit4 and lit6 become invisible and keep their space, while empty
	 * lit3 and lit5 are removed.
	 */
	private void fillLiterals(QueryParkingTariffsResponse.Tariff tariff, AQuery aq_cell) {
        boolean showLiterals1 = false;
		if (!TextUtils.isEmpty(tariff.lit2)) {
			aq_cell.id(R.id.tariff_lit_2).text(tariff.lit2);
            aq_cell.id(R.id.tariff_lit_2).visible();
            showLiterals1 = true;
		} else {
            aq_cell.id(R.id.tariff_lit_2).invisible();
		}

        if (!TextUtils.isEmpty(tariff.lit3)) {
            aq_cell.id(R.id.tariff_lit_3).text(tariff.lit3);
            aq_cell.id(R.id.tariff_lit_3).visible();
            showLiterals1 = true;
        } else {
            aq_cell.id(R.id.tariff_lit_3).gone();
        }

        boolean showLiterals2 = false;
        if (!TextUtils.isEmpty(tariff.lit4)) {
            aq_cell.id(R.id.tariff_lit_4).text(tariff.lit4);
            aq_cell.id(R.id.tariff_lit_4).visible();
            showLiterals2 = true;
        } else {
            aq_cell.id(R.id.tariff_lit_4).invisible();
        }

        if (!TextUtils.isEmpty(tariff.lit5)) {
            aq_cell.id(R.id.tariff_lit_5).text(tariff.lit5);
            aq_cell.id(R.id.tariff_lit_5).visible();
            showLiterals2 = true;
        } else {
            aq_cell.id(R.id.tariff_lit_5).gone();
        }

        boolean showLiterals3 = false;
        if(!TextUtils.isEmpty(tariff.lit6)) {
            SpannableString spannedText = new SpannableString(tariff.lit6);
            // Flags 0 here apply the underline to the whole lit6 text.
            spannedText.setSpan(new UnderlineSpan(), 0, spannedText.length(), 0);

            aq_cell.id(R.id.tariff_lit_6).text(spannedText);
            aq_cell.id(R.id.tariff_lit_6).visible();
            showLiterals3 = true;
        } else {
            aq_cell.id(R.id.tariff_lit_6).invisible();
        }

        // A row is shown when any of its literals is set. For example, empty lit2 with lit3 "x"
        // shows row 1, with lit2 still taking up its space.
        if(showLiterals1) {
            aq_cell.id(R.id.liner_layout_tariff_literals_row_1).visible();
        }else {
            aq_cell.id(R.id.liner_layout_tariff_literals_row_1).gone();
        }

        if(showLiterals2) {
            aq_cell.id(R.id.liner_layout_tariff_literals_row_2).visible();
        } else {
            aq_cell.id(R.id.liner_layout_tariff_literals_row_2).gone();
        }

        if(showLiterals3) {
            aq_cell.id(R.id.liner_layout_tariff_literals_row_3).visible();
        } else {
            aq_cell.id(R.id.liner_layout_tariff_literals_row_3).gone();
        }
	}

    public static void gotoParkingSpaceSelection(ParkingParamsContainer paramsContainer, QueryParkingTariffsResponse.Tariff tariff, Activity activity) {
        // A tariff with multiple slots asks for the slot count. Otherwise the count is fixed at 1
        // before the space picker opens.
        if (tariff.hasMultipleSlots()) {
            FragmentsSwitcher host = (FragmentsSwitcher)activity;
            host.switchFragment(UserParkNumberSlotsSelectionFragment.newInstance(paramsContainer));
        } else {
            // Number is one:
            paramsContainer.setNumParkingSlots(1);
            FragmentsSwitcher host = (FragmentsSwitcher)activity;
            host.switchFragment(UserParkSelectParkingSpaceFragment.newInstance(paramsContainer));
        }
    }

    public static void goToParkingTime(Bundle args, int behaviour, Activity activity) {
        // Reads the last successful time-steps response, so it must be called after
        // callQueryParkingOperationWithTimeSteps has succeeded.
        QueryParkingOperationWithTimeStepsResponse response = QueryParkingOperationWithTimeStepsResponse.savedResponse;
        // The charges notice appears as a toast only when the behaviour is ShowBeforeConfirm and
        // the literal is non-empty. Navigation continues either way.
        if(response.NoticeChargesNow == Enums.eNoticeChargesNowBehaviour.ShowBeforeConfirm.getValue() &&
                !TextUtils.isEmpty(response.NoticeChargesNowLiteral)) {
            Toast.showToast(activity, response.NoticeChargesNowLiteral);
        }

        // A refund warning takes precedence over the behaviour and receives the same arguments. A
        // behaviour that matches none of the branches opens no screen.
        if (response.showRefundWarning()) {
            RefundWarningFragment fragment = new RefundWarningFragment();
            fragment.setArguments(args);
            ((FragmentsSwitcher) activity).switchFragment(fragment);
        } else if (behaviour == Enums.eTariffBehaviour.SelectTimeWithSlider.getValue() || behaviour == Enums.eTariffBehaviour.StartStopHybrid.getValue()) {
            // A buttons layout of 0 opens the wheel picker. Any other value opens the button-based
            // time screen.
            if (response.getButtonsLayout() == 0) {
                UserParkSelectTimeWheelFragment fragment = new UserParkSelectTimeWheelFragment();
                fragment.setArguments(args);
                ((FragmentsSwitcher) activity).switchFragment(fragment);
            } else {
                UserParkSelectTimeFragment fragment = new UserParkSelectTimeFragment();
                fragment.setArguments(args);
                ((FragmentsSwitcher) activity).switchFragment(fragment);
            }
        } else if (behaviour == Enums.eTariffBehaviour.StartStop.getValue()) {
            UserParkStartParkingFragment fragment = new UserParkStartParkingFragment();
            fragment.setArguments(args);
            ((FragmentsSwitcher) activity).switchFragment(fragment);
        } else if (behaviour == Enums.eTariffBehaviour.PreBookingDays.getValue()) {
            UserParkTimePrebookingDaysFragment fragment = new UserParkTimePrebookingDaysFragment();
            fragment.setArguments(args);
            ((FragmentsSwitcher) activity).switchFragment(fragment);
        }
    }

    /**
     * One listener serves both header buttons and tells them apart by view id.
     */
    private View.OnClickListener onClickListener = (view) -> {
        int id = view.getId();
        if (id == R.id.btn_back) {
            clearTariffAndGoBack();
        } else if (id == R.id.btn_menu) {
            ((FragmentsSwitcher) getActivity()).openSlideMenu();
        }
    };
}

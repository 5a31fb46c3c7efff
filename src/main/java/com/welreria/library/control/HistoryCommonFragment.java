/*
 * Shows the user's operations as a paged list fetched from the server, optionally narrowed to a
 * confirmed date range picked in a calendar and, for shopkeepers, switched between two history
 * types. loadNewServerData drives each fetch: it maps the selected type and date bounds to a query
 * code and appends each page to currentOperations, the list the adapter, the row-click handler and
 * the in-cell button handler all index by position. The pull-refresh container asks for the next
 * page or a full restart, and row taps open a receipt fragment chosen by operation type and
 * behaviour. In-cell buttons start stop, extend, refund, repeat, cancel, recharge or plate-change
 * flows through the API client or other fragments. The calendar's date and range callbacks store
 * pending bounds in two decorators, which are copied into first and last only when the user
 * confirms.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.CancelParkingResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryOperationListResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.StopParkingResponse;
import com.telvero.privatelib.api.model.UserData;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.CLocation;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.HistoryCellConfigurator;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.PullRefreshContainerView;
import com.welreria.library.view.Toast;
import com.welreria.library.view.calendarView.CalendarDay;
import com.welreria.library.view.calendarView.DayViewDecorator;
import com.welreria.library.view.calendarView.DayViewFacade;
import com.welreria.library.view.calendarView.LocalUtils;
import com.welreria.library.view.calendarView.MaterialCalendarView;
import com.welreria.library.view.calendarView.OnDateSelectedListener;
import com.welreria.library.view.calendarView.OnRangeSelectedListener;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The fragment registers itself as the calendar's date and range listener, so the callbacks at the
 * end of the class update the pending-range decorators directly.
 */
public class HistoryCommonFragment extends BaseFragment implements OnDateSelectedListener, OnRangeSelectedListener {  

    /**
     * Page size sent with every query; a non-negative result code below it marks the last page, so
     * 25 keeps paging open and 12 closes it.
     */
    private static final int ITEMS_PER_PAGE = 25;
    
    /**
     * Bundle keys added to the ticket summary arguments in showReceipt2, marking that screen as a
     * receipt opened from the history.
     */
    private static final String EXTRA_FROM_HISTORY = "fromHistory";
    private static final String EXTRA_IS_RECEIPT = "isReceipt";

    /**
     * Pull-refresh list that hosts the adapter and reports load-more requests, row taps and state
     * changes to pullRefreshListener.
     */
    private PullRefreshContainerView mContainerView;
    /**
     * Full-screen spinner, shown only while page 1 loads; later pages use the bottom spinner
     * instead.
     */
    private View mProgress;
    /**
     * Rebuilt around currentOperations by initializeGridView on every full reload, but kept as is
     * by filterOperations.
     */
    private OperationsAdapter mAdapter;
    /**
     * Bound to the inflated view in onCreateView; every later lookup by view id goes through it,
     * so no other method may run before onCreateView.
     */
    private AQuery aq;
    /**
     * Calendar used only for choosing the filter range; its selection is cleared on every opening.
     */
    private MaterialCalendarView widget;

    /**
     * Ends of the confirmed date range; both null means no date filter. These are
     * fragment fields, not view state, so they outlive a view recreation, as resultsFiltered does.
     */
    private CalendarDay first = null;
    private CalendarDay last = null;

    /**
     * Hold the pending range ends while the calendar is open, and draw the start and end markers;
     * confirm copies their dates into first and last.
     */
    private FirstDayDecorator firstDecorator;
    private LastDayDecorator lastDecorator;

    /**
     * True while the calendar overlay is visible: back actions close the overlay instead of
     * leaving, and type switching is ignored.
     */
    private Boolean calendarOpened;
    /**
     * Set on confirm and cleared by clearFilterTextLayout; onActivityCreated reads it to restore
     * the filter label after the view is rebuilt.
     */
    private Boolean resultsFiltered = false;

    /**
     * Created per view in onCreateView and used only for the history list query; the action
     * methods build their own clients from the activity.
     */
    private IntegraApiClient client;

    /**
     * Next page number to request: reset to 1 by initializeData and increased in each success
     * callback, also when the result code is negative, but not in error().
     */
    private int mCurrentDataPage;
    /**
     * Once true, load-more requests from the container are ignored until initializeData resets it.
     */
    private boolean mServerHasReturnedAllData;

    /**
     * Selected history type, which survives view recreation; loadNewServerData maps Default to
     * query code 1 and Shopkeeper to 3.
     */
    private eOperationType operationType = eOperationType.Default;
    /**
     * Shared list that the adapter reads, pages are appended to, and both click handlers index by
     * position. Once created, it is cleared on reload rather than replaced.
     */
    private List<QueryOperationListResponse.UserOperation> currentOperations;

    /**
     * Which history list is requested; only shopkeepers see the selector that changes it.
     */
    public enum eOperationType {
        Default,
        Shopkeeper
    }
    
    /**
     * Inflates the layout and wires the buttons, the calendar and the list, showing the type
     * selector only to shopkeepers. No data is loaded here; the first query starts in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_history_operations, null);
        FontManager.overrideFonts(view);

        aq = new AQuery(view);

        // Bound to the view's context; only loadNewServerData uses it.
        client = new IntegraApiClient(aq.getContext());

        // All top-bar, filter and type buttons share clickListener, which dispatches on the view
        // id.
        aq.id(R.id.btn_back).clicked(clickListener);
        aq.id(R.id.btn_menu).clicked(clickListener);
        aq.id(R.id.btn_filter).clicked(clickListener);
        aq.id(R.id.btn_confirm).clicked(clickListener);
        aq.id(R.id.btn_remove_filters).clicked(clickListener);
        aq.id(R.id.btn_close_calendar).clicked(clickListener);
        aq.id(R.id.btn_history_operations).clicked(clickListener);
        aq.id(R.id.btn_trader_operations).clicked(clickListener);

        // Starts closed on each view creation, matching the layout, whatever the state was before
        // the view was rebuilt.
        calendarOpened = false;

        widget = (MaterialCalendarView) aq.id(R.id.calendarView).getView();
        widget.setOnDateChangedListener(this);
        widget.setWeekDayTextAppearance(R.style.calendar_text);
        widget.setShowOtherDates(4);
        widget.setAllowClickDaysOutsideCurrentMonth(true);
        // range selection
        widget.setSelectionMode(3);
        // The selection colour is white, so the range reads through the decorators' drawables and
        // white day text.
        widget.setSelectionColor(getResources().getColor(R.color.text_white));
        widget.state().edit()
                .commit();

        // Both decorators read drawables from resources in their constructors, so they must be
        // built while the fragment is attached. Both exist before being registered below.
        lastDecorator = new LastDayDecorator();
        firstDecorator = new FirstDayDecorator();
        widget.setOnRangeSelectedListener(this);
        widget.setOnDateChangedListener(this);
        widget.addDecorators(lastDecorator, firstDecorator);
        
        // The container forwards load-more, row-tap and refresh-state events to
        // pullRefreshListener.
        mContainerView = (PullRefreshContainerView) aq.id(R.id.operationsGridViewContainer).getView();
        mContainerView.setOnPullRefreshListener(pullRefreshListener);

        // The loading spinner is toggled by startQueryOperations and finishQueryOperations.
        mProgress = aq.id(R.id.progress_loading).getView();
        
        // With no user info, or for a non-shopkeeper, the selector is hidden and operationType
        // keeps its current value. Otherwise the buttons are styled to match the retained type.
        UserInfo ui = UserModel.single().getUserInfo();
        if(ui != null && ui.userIsShopKeeper()) {
            selectHistoryType(operationType);
        }else{
            aq.id(R.id.history_type_selector_layout).gone();
        }

        return view;
    }
    
    /**
     * Runs after onCreateView, so aq and the views exist. A confirmed filter is restored to the
     * label before the reload, which reuses the kept first and last.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
          super.onActivityCreated(savedInstanceState);
          if (resultsFiltered) {
              loadFilterTextLayout();
          }
          // Every view creation starts again from page 1 with a new adapter.
          initializeAndLoadData();
    }

    /**
     * Makes the root view focusable and adds a key listener, so the hardware back key first closes
     * the calendar and otherwise leaves through FragmentsSwitcher.
     */
    @Override
    public void onResume() {
    	super.onResume();
        View view = getView();
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Action 1 is KeyEvent.ACTION_UP, so only the release of the back key acts, once
				// per press; the press itself falls through and returns false.
				if( event.getAction() == 1 && keyCode == KeyEvent.KEYCODE_BACK ) {
					if (calendarOpened) {
						closeCalendarLayout();
					} else {
						((FragmentsSwitcher)getActivity()).back();
					}
					// Returning true consumes the release, so the activity does not also handle
					// back.
					return true;
				} else {
					return false;
				}
			}
		} );

    	// Reports this screen to analytics on each resume, not only on first display.
    	IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.OperationsHistoryScreen.getName());
    }

    /**
     * Resets paging to page 1 and empties the list. Clearing rather than replacing keeps the same
     * object that the adapter already holds.
     */
    private void initializeData() {
        mCurrentDataPage = 1;
        mServerHasReturnedAllData = false;

        if(currentOperations == null) {
            currentOperations = new ArrayList<>();
        }else{
            currentOperations.clear();
        }
    }
    
    /**
     * Full restart: reset the paging state, attach a new adapter to the emptied list, then request
     * page 1.
     */
    private void initializeAndLoadData() {
        initializeData();
        initializeGridView();
        loadNewServerData();
    }    
    
    /**
     * The adapter wraps currentOperations without copying it, so later addAll calls show up after
     * notifyDataSetChanged.
     */
    private void initializeGridView() {
        mAdapter = new OperationsAdapter(currentOperations);
        mContainerView.getList().setAdapter(mAdapter);
    }

    /**
     * Requests the next page. Default maps to query code 1 and Shopkeeper to 3, and either date
     * bound switches to the filtered code: Default with a range sends 2, Shopkeeper with a range
     * sends 4. The page number advances only when the response arrives.
     */
    private void loadNewServerData() {

        // This local variable shadows the field; from here on, operationType means the numeric
        // query code.
        int operationType;
        if(this.operationType==eOperationType.Default){
            operationType = 1;
        }else{
            operationType = 3;
        }

        // Called while mCurrentDataPage is still the page being requested, so page 1 gets the
        // full-screen spinner.
        startQueryOperations();

        String dateFrom = null;
        String dateTo = null;

    	// With no confirmed range, both bounds stay null and the unfiltered code is sent.
    	if (first != null) {
    	    dateFrom = UiUtils.formatNormalizedDate(new DateTime(LocalUtils.getDateOfDay(first)));
    	}
    	if (last != null) {
    		// The upper bound is the day after last, so a range from the 3rd to the 5th sends
    		// bounds built from the 3rd and the 6th.
    		dateTo = UiUtils.formatNormalizedDate(new DateTime(LocalUtils.getDateOfDay(last)).plusDays(1));
    	}

        // date-filtered variant of the selected query type
        if(dateFrom != null || dateTo != null){
            // 1 becomes 2 and 3 becomes 4; any other code would become 4, but only 1 or 3 can
            // reach this line.
            operationType = operationType==1 ? 2 : 4;
        }

        client.queryOperationList(operationType, dateFrom, dateTo, mCurrentDataPage, ITEMS_PER_PAGE,
                new IntegraBaseApiClient.ApiCallback<QueryOperationListResponse>() {
            @Override
            public void callback(QueryOperationListResponse queryOperationListResponse) {
                // The response can arrive after the fragment is detached; returning early avoids
                // touching views and resources that no longer exist.
                if (!isAdded()) {
                    return;
                }
                
                finishQueryOperations();

                // A non-negative code is compared with the page size to decide whether more pages
                // exist. A negative code is turned into a message by UiUtils.getErrorMessageId.
                int result = queryOperationListResponse.resultCode;
                if (result >= 0) {
                    mServerHasReturnedAllData = result<ITEMS_PER_PAGE;
                    List<QueryOperationListResponse.UserOperation> newOperationsList = queryOperationListResponse.getOperationsList();
                    // A null list appends nothing, but the label and empty view are still
                    // refreshed below.
                    if(newOperationsList!=null){
                        currentOperations.addAll(newOperationsList);
                        mAdapter.notifyDataSetChanged();
                        // The container gets both the page size and the running total, e.g. 25 and
                        // 50 after the second full page.
                        mContainerView.newDataRequestEnd(newOperationsList.size(),currentOperations.size());
                    }
                    // Refreshed after every successful page, so a range label built from list
                    // dates widens as pages arrive.
                    applyCurrentOperations();
                }else{
                    reportError(UiUtils.getErrorMessageId(result));
                }

                // Advanced even for a negative result code, so the next load-more asks for the
                // following page.
                mCurrentDataPage++;

                // Ends the pull gesture in every success case, including error codes.
                mContainerView.completeRefresh();
            }

            // Hides the spinners and reports a generic server error; the page number and the
            // all-data flag stay unchanged, so a later load-more retries the same page.
            @Override
            public void error() {
            if (!isAdded()) {
                return;
            }
            
                finishQueryOperations();

                reportError(R.string.error_server);
            }
        });
    }
    
    /**
     * Restarts paging with the current range but keeps the existing adapter, which already holds
     * the list that initializeData clears.
     */
    private void filterOperations() {
        initializeData();
        loadNewServerData();
    }

    /**
     * Same full restart as a type switch; the caller has already cleared the range, so page 1 is
     * unfiltered.
     */
    private void loadAllOperations() {
        initializeAndLoadData();
    }
    
    /**
     * Shows the empty view when nothing is loaded; otherwise writes a range label. A confirmed
     * range labels itself, while without one the label runs from the date of the final entry to
     * that of the first.
     */
    private void applyCurrentOperations() {
        if (currentOperations != null && currentOperations.size() > 0) {
            aq.id(R.id.empty_history_layout).gone();
            
            DateTime firstDate, lastDate;
            if (first != null && last != null) {
                firstDate = new DateTime(LocalUtils.getDateOfDay(first));
                lastDate = new DateTime(LocalUtils.getDateOfDay(last));
            }
            else {
                firstDate = DateTimeUtils.getFromString(currentOperations.get(currentOperations.size() - 1).date);	// last one in list
                lastDate = DateTimeUtils.getFromString(currentOperations.get(0).date);							// first one in list
            }
            // Uses UiUtils.formatDate, while the label set on confirm uses formatDateShort, so the
            // same label can change format once data arrives.
            String filterText = getResources().getString(R.string.filter_results_first_description) + " " + UiUtils.formatDate(firstDate)
                    + " " + getResources().getString(R.string.filter_results_second_description) + " " + UiUtils.formatDate(lastDate);
            aq.id(R.id.filter_text).text(filterText);
        }
        else {
            aq.id(R.id.empty_history_layout).visible();
        }
        
    }
    
    /**
     * Page 1 hides the list and the empty view behind the full spinner; later pages keep the list
     * visible and show only the bottom spinner.
     */
    private void startQueryOperations() {
        if (mCurrentDataPage == 1) {
            mProgress.setVisibility(View.VISIBLE);
            mContainerView.setVisibility(View.INVISIBLE);
            aq.id(R.id.empty_history_layout).gone();
        }
        else {
            aq.id(R.id.progress_loading_bottom).visible();
        }
    }
    
    /**
     * Hides both spinners and shows the list, whichever page was loading.
     */
    private void finishQueryOperations() {
        mProgress.setVisibility(View.GONE);
        mContainerView.setVisibility(View.VISIBLE);
        aq.id(R.id.progress_loading_bottom).gone();
    }

    /**
     * Builds the prebooking receipt from the stored history entry alone, with no server call. The
     * argument after the variable-quantity label is quantity minus q_without_bon, so 300 and 250
     * give 50.
     */
    private void showPrebookingReceipt(QueryOperationListResponse.UserOperation operation) {
        UserParkReceiptPrebookingFragment frag = new UserParkReceiptPrebookingFragment();

        frag.setArguments(UserParkReceiptPrebookingFragment.fillArgs(operation.plate, operation.endDate,
                operation.parkingZone, operation.parkingZone, operation.getParkingSpacesDescription(), operation.getParkingSpaceIds(),
                operation.streetSection, operation.streetSectionId,
                operation.tariffType, operation.tariffType,
                operation.beginDate, operation.endDate, operation.total, operation.quantity, operation.q_plus_vat,
                operation.fee, operation.vat, operation.fee, operation.q_fee_plus_vat, operation.q_without_bon,
                operation.serviceParkingBaseQuantityLbl, operation.serviceParkingVariableQuantityLbl, operation.quantity - operation.q_without_bon,
                operation.operationId, operation.getLayoutType().getValue(),
                operation.serviceParkingLbl, operation.serviceFeeLbl,
                operation.serviceVATLbl, operation.serviceFeeVATLbl, operation.serviceTotalLbl,
                UserParkSelectTimeBaseFragment.getBonificationName(operation.per_bon, operation.vehicleType, getActivity()),
                operation.fee, operation.userCurrency, UserParkSelectTimeBaseFragment.getModifierListAsStringArray(operation.modifiers),
                UserParkSelectTimeBaseFragment.getModifierRemarkListAsStringArray(operation.modifiers),
                UserParkSelectTimeBaseFragment.getModifierValueListAsStringArray(operation.modifiers),
                operation.receiptHeaderLbl, operation.externalID, operation.time,
                operation.serviceParkingBaseLbl, operation.serviceParkingVariableLbl, operation.creditCardPan,
                operation.creditCardType, operation.per_bon, operation.parkingWarningLbl, operation.isPlateUserModificable()));

        frag.setDoSimpleBack();
        ((FragmentsSwitcher) getActivity()).switchFragment(frag);
    }

    /**
     * Same argument mapping as the prebooking receipt but for the standard receipt fragment; an
     * entry with operationType 3 is also flagged as a refund.
     */
    private void showReceipt(QueryOperationListResponse.UserOperation operation) {
        UserParkReceiptFragment frag = new UserParkReceiptFragment();

        frag.setArguments(UserParkReceiptFragment.fillArgs(operation.plate, operation.endDate,
                operation.parkingZone, operation.parkingZone, operation.getParkingSpacesDescription(), operation.getParkingSpaceIds(),
                operation.streetSection, operation.streetSectionId,
                operation.tariffType, operation.tariffType,
                operation.beginDate, operation.endDate, operation.total, operation.quantity, operation.q_plus_vat,
                operation.fee, operation.vat, operation.fee, operation.q_fee_plus_vat, operation.q_without_bon,
                operation.serviceParkingBaseQuantityLbl, operation.serviceParkingVariableQuantityLbl, operation.quantity - operation.q_without_bon,
                operation.operationId, operation.getLayoutType().getValue().intValue(),
                operation.serviceParkingLbl, operation.serviceFeeLbl,
                operation.serviceVATLbl, operation.serviceFeeVATLbl, operation.serviceTotalLbl,
                UserParkSelectTimeBaseFragment.getBonificationName(operation.per_bon, operation.vehicleType, getActivity()),
                operation.fee, operation.userCurrency, UserParkSelectTimeBaseFragment.getModifierListAsStringArray(operation.modifiers),
                UserParkSelectTimeBaseFragment.getModifierRemarkListAsStringArray(operation.modifiers),
                UserParkSelectTimeBaseFragment.getModifierValueListAsStringArray(operation.modifiers),
                operation.receiptHeaderLbl, operation.externalID, operation.time,
                operation.serviceParkingBaseLbl, operation.serviceParkingVariableLbl, operation.creditCardPan, operation.creditCardType, operation.per_bon, operation.parkingWarningLbl));

        frag.setDoSimpleBack();

        if(operation.operationType == 3){
            frag.setIsRefund();
        }

        ((FragmentsSwitcher) getActivity()).switchFragment(frag);
        
        return ;
    }
    
    /**
     * Fallback for rows that are not parking receipts, selected by operationType: 8 to 10 open the
     * off-street receipt, 5 a recharge receipt, 14 and 15 a transfer receipt, and 4 a ticket
     * summary. Any other type opens nothing.
     */
    private void showReceipt2(QueryOperationListResponse.UserOperation operation) {
        switch (operation.operationType) {
            case 8:
            case 9:
            case 10:
                String initialDate = operation.beginDate;
                String endDate = operation.date;
                String currency = operation.userCurrency;
                // The receipt's operation id comes from the entry's zoneId and its external id
                // from tariffId, as the off-street receipt expects.
                String operationId = operation.zoneId;
                String plate = operation.plate;
                String receiptHeader = operation.parkingZone;
                // The amount and both balances show userAmount with its sign flipped, so -500 is
                // displayed as 500.
                int amount = -operation.userAmount;
                int userWithoutRefund = 0;
                int fee = operation.fee;
                int userBalance = - operation.userAmount;
                int userCurrentBalance = -operation.userAmount;
                int vat = operation.vat;
                int timeStamp = operation.time;
                String externalID = operation.tariffId;

                //Build the fragment to show the receipt (Information to be displayed)
                UserParkOffstreetReceiptFragment fragment = UserParkOffstreetReceiptFragment.getFragment(
                        initialDate, endDate, null, currency, operationId, 0, 0, null,
                        operation.operationType, plate, receiptHeader,  amount, userWithoutRefund, fee, userBalance, userCurrentBalance,
                        vat, timeStamp, externalID, 0, Boolean.TRUE);

                ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
                return;

            case 5:
               // The displayed balance is the previous balance plus userBalance, e.g. 1000 and 500
               // give 1500.
               int currentBalance = operation.userPreviousBalance + operation.userBalance;
               String cardName = operation.creditCardPan;
               String cardType = operation.creditCardType;
               UserRechargeReceiptFragment frag = new UserRechargeReceiptFragment();

                frag.setArguments(UserRechargeReceiptFragment.fillArgs(operation.userBalance,
                        operation.userPreviousBalance, currentBalance,
                        cardName, cardType));
                frag.setDoSimpleBack();
                  ((FragmentsSwitcher) getActivity()).switchFragment(frag);
                
                return;
            case 14:
            case 15:

                // type 14 takes money out of the balance
                int newUserBalance = operation.userPreviousBalance + (operation.operationType == 14 ? -operation.userAmount : operation.userAmount);
                // For example, a previous balance of 1000 and an amount of 200 give 800 for type
                // 14 and 1200 for type 15.
                UserTransferMoneyReceiptFragment userFragment = new UserTransferMoneyReceiptFragment();
                userFragment.setArguments(UserTransferMoneyReceiptFragment.fillParameters(operation.transferType,
                        operation.userAmount, operation.auxiliarUser, operation.userPreviousBalance, newUserBalance));
                userFragment.setDoSimpleBack();
                ((FragmentsSwitcher) getActivity()).switchFragment(userFragment);
                return;

            case 4:

                TicketSummaryFragment f = new TicketSummaryFragment();

                // The subtotal, total and fee slots all receive userAmount with its sign flipped,
                // each with its own label.
                Bundle args = TicketSummaryBaseFragment.fillArgs(operation.fineNumber, operation.licensePlate,
                        operation.cityId, operation.quantity, operation.quantitySubtotalLbl,
                        -operation.userAmount, operation.userCurrency, operation.vat, operation.serviceVATLbl,
                        -operation.userAmount, operation.serviceTotalLbl,
                        -operation.userAmount, operation.serviceFeeLbl, operation.fee);

                // These flags are added to the bundle returned by fillArgs, before it is attached
                // to the fragment.
                args.putBoolean(EXTRA_IS_RECEIPT, true);
                args.putBoolean(EXTRA_FROM_HISTORY, true);

                f.setArguments(args);
                f.setDoSimpleBack(operation.getLayoutType());

                ((FragmentsSwitcher) getActivity()).switchFragment(f);
                return;
            // Any other operation type makes a tap do nothing.
            default:
                break;
            
        }
    }
    
    /**
     * Wraps the shared operation list directly; the item id is just the position, so ids change
     * whenever the list is cleared.
     */
    public class OperationsAdapter extends BaseAdapter {
        private List<QueryOperationListResponse.UserOperation> mOperation;
        
        public OperationsAdapter(List<QueryOperationListResponse.UserOperation> operation){
            mOperation = operation;
        }
        
        @Override
        public int getCount() {
            return mOperation.size();
        }

        @Override
        public QueryOperationListResponse.UserOperation getItem(int position) {
            return mOperation.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles convertView only when its tag is null or equals the row's operationType;
         * otherwise a new cell is built for that type, so cells with different layouts are not
         * mixed.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            QueryOperationListResponse.UserOperation operation = mOperation.get(position);
            if (convertView == null
            		|| (convertView.getTag() != null && (Integer) convertView.getTag() != operation.operationType)) {
                convertView = HistoryCellConfigurator.configureCellForOperation(operation, position, historyButtonClick, parent, getActivity());
            } else {
                HistoryCellConfigurator.configureCellForOperation(convertView, operation, position, historyButtonClick, getActivity());
            }
            return convertView;
        }
    }

    /**
     * Handles buttons inside list cells, which carry their row position as the tag. The position
     * is checked against the list size, because a reload may have cleared the list after the cell
     * was drawn.
     */
    private View.OnClickListener historyButtonClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            int vid = v.getId();
            QueryOperationListResponse.UserOperation operation = null;
            if (v.getTag() != null) {
            	int pos =(Integer)v.getTag();
            	if (pos < HistoryCommonFragment.this.currentOperations.size()) {
            		operation = HistoryCommonFragment.this.currentOperations.get(pos);
            	}
            }
            // Taps whose tag is missing or outside the list are ignored; the add-more button also
            // needs a valid row even though it does not use it.
            if (operation != null) {
                if (vid == R.id.btn_stop_parking) {
                    stopParking(operation);
                }
                else if (vid == R.id.btn_extend_parking) {
                    extendParking(operation);
                }
                else if (vid == R.id.btn_refund_parking) {
                    refundParking(operation);
                }
                else if (vid == R.id.btn_repeat_parking) {
                    repeatParking(operation);
                }
				else if (vid == R.id.btn_cancel_parking) {
					cancelParking(operation);
				}
				else if (vid == R.id.btn_add_more) {
					gotoPaymentMethods();
				}
				else if (vid == R.id.btn_edit_plate || vid == R.id.textview_plate) {
					gotoModifyPlate(operation);
				}
            }
        }
    };
    
    /**
     * Dispatches the top-bar, filter and type buttons on their view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            int vid = v.getId();
            // Like the hardware back key, this button first closes an open calendar, but otherwise
            // goes home rather than back.
            if (vid == R.id.btn_back) {
                if (calendarOpened) {
                    closeCalendarLayout();
                }
                else {
                    ((FragmentsSwitcher) getActivity()).gotoHome();
                }
            }
            else if (vid == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            }
            else if (vid == R.id.btn_filter) {
                showCalendarLayout();
            }
            else if (vid == R.id.btn_confirm) {
                // Confirm is enabled only after a range is selected, so the marked range is copied
                // into first and last here. The flag must be set before the label and the reload read the range.
                first = firstDecorator.date;
                last = lastDecorator.date;
                resultsFiltered = true;
                closeCalendarLayout();
                loadFilterTextLayout();
                filterOperations();
            }
            else if (vid == R.id.btn_remove_filters) {
                // The range is cleared before the reload, so page 1 is requested with no date
                // bounds.
                clearFilterTextLayout();
                loadAllOperations();
            }
            else if (vid == R.id.btn_close_calendar) {
                closeCalendarLayout();
            }
            else if (vid == R.id.btn_history_operations) {
                // Both type buttons go through changeOperationType, which ignores them while the
                // calendar is open.
                changeOperationType(eOperationType.Default);
            }
            else if (vid == R.id.btn_trader_operations) {
                changeOperationType(eOperationType.Shopkeeper);
            }
        }
    };
    
    /**
     * Bridges the pull-refresh container to paging and navigation.
     */
    private PullRefreshContainerView.OnPullRefreshListener pullRefreshListener = new PullRefreshContainerView.OnPullRefreshListener() {
        
        @Override
        public void onNewDataRequest(PullRefreshContainerView list) {
            // Load-more stops once a short page has been seen; a full restart clears that flag.
            if (!mServerHasReturnedAllData) {
                loadNewServerData();
            }
        }
        
        @Override
        public void onItemClick(PullRefreshContainerView list, int position) {
            // The container's position indexes currentOperations directly, with no bounds check.
            QueryOperationListResponse.UserOperation operation = currentOperations.get(position);

            // Entries that show details, and every entry of operationType 1, open a parking
            // receipt, prebooking or standard depending on the tariff behaviour. All others go to
            // showReceipt2.
            if(operation.showDetails() || operation.operationType == 1){
                if(operation.behavior == Enums.eTariffBehaviour.PreBookingDays.getValue()){
                    showPrebookingReceipt(operation);
                }else{
                    showReceipt(operation);
                }
            }else{
                showReceipt2(operation);
            }
        }
        
        @Override
        public void onChangeState(PullRefreshContainerView list, int state) {
            switch (state) {
            // refreshing
            case 3:
                // The adapter is detached before the shared list is cleared, and
                // initializeAndLoadData attaches a new one. completeRefresh runs at once, before
                // the response, and again in the callback.
                mContainerView.getList().setAdapter(null);
                initializeAndLoadData();
                mContainerView.completeRefresh();
                break;
            }
        }
    };
    
    /**
     * Marks the range start: any day equal to date gets white text and the start drawable. A null
     * date matches no day.
     */
    public class FirstDayDecorator implements DayViewDecorator {

        /**
         * Loaded once in the constructor and reused for every decorated day.
         */
        private final Drawable drawable;
        private CalendarDay date;

        public FirstDayDecorator() {
            date = null;
            drawable = getResources().getDrawable(R.drawable.start_drawable_calendar);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // Evaluated for each visible day when the widget redraws decorators, which is why
            // every setDate call is followed by invalidateDecorators.
            return day.equals(date);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_white)));
            view.setSelectionDrawable(drawable);
        }

        public void setDate(CalendarDay date) {
            this.date = date;
        }
    }

    /**
     * Mirror of FirstDayDecorator that marks the range end with the end drawable.
     */
    public class LastDayDecorator implements DayViewDecorator {

        private final Drawable drawable;
        private CalendarDay date;

        public LastDayDecorator() {
            date = null;
            drawable = getResources().getDrawable(R.drawable.end_drawable_calendar);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            // A null date matches nothing, so the end marker disappears after a single-day tap.
            return day.equals(date);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.addSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_white)));
            view.setSelectionDrawable(drawable);
        }

        public void setDate(CalendarDay date) {
            this.date = date;
        }
    }

    /** Filter Methods **/
    
    private void changeOperationType(eOperationType operationType){
        // Ignored while the calendar is open. A confirmed filter is dropped before the switch, so
        // the new type always loads unfiltered from page 1.
        if(!calendarOpened){
            if(resultsFiltered) {
                clearFilterTextLayout();
            }
            selectHistoryType(operationType);
            initializeAndLoadData();
        }
    }

    /**
     * Stores the type and restyles the two selector buttons, with the selected one in semi-bold;
     * it loads nothing itself.
     */
    private void selectHistoryType(eOperationType operationType){
        this.operationType = operationType;

        TextView tvQuickPay = aq.id(R.id.btn_history_operations).getTextView();
        TextView tvTrader = aq.id(R.id.btn_trader_operations).getTextView();
        switch(operationType){
            case Default:
                tvQuickPay.setSelected(true);
                tvTrader.setSelected(false);

                tvQuickPay.setTypeface(FontManager.POPPINS_SEMI_BOLD);
                tvTrader.setTypeface(FontManager.POPPINS_REGULAR);
                break;

            case Shopkeeper:
                tvQuickPay.setSelected(false);
                tvTrader.setSelected(true);

                tvQuickPay.setTypeface(FontManager.POPPINS_REGULAR);
                tvTrader.setTypeface(FontManager.POPPINS_SEMI_BOLD);
                break;
        }
    }

    /**
     * Needs first and last to be non-null, since getFilterText formats both; it is called only
     * after confirm or when resultsFiltered is set.
     */
    private void loadFilterTextLayout() {
        aq.id(R.id.btn_remove_filters).getView().setVisibility(View.VISIBLE);
        String filterText = getFilterText();
        aq.id(R.id.filter_text).getTextView().setText(filterText);
    }

    /**
     * Clears the range and hides the remove button but does not reload; callers start the reload.
     * The label text is left to applyCurrentOperations.
     */
    private void clearFilterTextLayout() {
        resultsFiltered = false;
        first = null;
        last = null;
        aq.id(R.id.btn_remove_filters).getView().setVisibility(View.GONE);
    }

    /**
     * Each opening discards the previous pending selection and markers. Confirm stays disabled
     * until onRangeSelected reports a range.
     */
    private void showCalendarLayout() {
        calendarOpened = true;
        widget.clearSelection();
        firstDecorator.setDate(null);
        lastDecorator.setDate(null);
        widget.invalidateDecorators();
        aq.id(R.id.calendar_layout).getView().setVisibility(View.VISIBLE);
        aq.id(R.id.select_filter_layout).getView().setVisibility(View.GONE);
        aq.id(R.id.btn_confirm).getView().setVisibility(View.VISIBLE);
        aq.id(R.id.btn_confirm).enabled(false);
    }

    /**
     * Leaves first and last untouched, so closing without confirm keeps the earlier filter and
     * list.
     */
    private void closeCalendarLayout() {
        calendarOpened = false;
        aq.id(R.id.calendar_layout).getView().setVisibility(View.GONE);
        aq.id(R.id.select_filter_layout).getView().setVisibility(View.VISIBLE);
        aq.id(R.id.btn_confirm).getView().setVisibility(View.GONE);
    }

    /**
     * Shows a progress dialog and asks the server to stop the entry's parking. On result 1 it
     * opens a receipt built from the response plus the stored operation; other codes and transport
     * errors show a message.
     */
    private void stopParking(final QueryOperationListResponse.UserOperation operation) {
        final Activity activity = getActivity();
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getResources().getString(R.string.pt_summary_query), activity);
        IntegraApiClient apiClient = new IntegraApiClient(activity);
        apiClient.stopParkingOperation(operation.plate, operation.zoneId, operation.tariffId, operation.streetSectionId,
                new IntegraBaseApiClient.ApiCallback<StopParkingResponse>() {
                    @Override
                    public void callback(StopParkingResponse serverResponse) {
                        if (isAdded()) {
                            aq.dismiss(pd);
                            int result = serverResponse.result;
                            // Only result 1 counts as success; any other value is turned into a
                            // message.
                            if (result == 1) {
                                // Everything was fine
                                stopParkingOperationManagement(serverResponse);
                                UserParkReceiptFragment fragment = new UserParkReceiptFragment();

                                QueryParkingOperationWithTimeStepsResponse.Modifiers modifiers = operation.modifiers;

                                // Without modifiers, all three lists are passed as null.
                                ArrayList<String> modifierList = modifiers != null ? UserParkSelectTimeBaseFragment.getModifierListAsStringArray(modifiers) : null;
                                ArrayList<String> modifierRemarkList = modifiers != null ? UserParkSelectTimeBaseFragment.getModifierRemarkListAsStringArray(operation.modifiers) : null;
                                ArrayList<String> modifierValueList = modifiers != null ? UserParkSelectTimeBaseFragment.getModifierValueListAsStringArray(operation.modifiers) : null;

                                // A null card type is replaced with the pmstUndefined value before
                                // being passed on.
                                fragment.setArguments(UserParkReceiptFragment.fillArgs(serverResponse.plate, serverResponse.cityDatetime,
                                        operation.parkingZone, operation.zoneId, operation.getParkingSpacesDescription(), operation.getParkingSpaceIds(),
                                        operation.streetSection, operation.streetSectionId, operation.tariffId,
                                        operation.tariffType, serverResponse.initialDate, serverResponse.endDate, serverResponse.total,
                                        serverResponse.quantity, serverResponse.q_plus_vat, serverResponse.fee,
                                        serverResponse.vat, serverResponse.fee, serverResponse.q_fee_plus_vat,
                                        serverResponse.q_without_bon,
                                        serverResponse.serviceParkingBaseQuantityLbl, serverResponse.serviceParkingVariableQuantityLbl,
                                        serverResponse.quantity - serverResponse.q_without_bon, serverResponse.operationid, serverResponse.layout,
                                        serverResponse.serviceParkingLbl, serverResponse.serviceFeeLbl,
                                        serverResponse.serviceVATLbl, serverResponse.serviceFeeVATLbl,
                                        serverResponse.serviceTotalLbl,
                                        UserParkSelectTimeBaseFragment.getBonificationName(serverResponse.per_bon, serverResponse.vehicletype, activity),
                                        serverResponse.fee,
                                        serverResponse.currency,
                                        modifierList,
                                        modifierRemarkList,
                                        modifierValueList,
                                        serverResponse.receiptHeaderLbl, serverResponse.externalID, 0,
                                        serverResponse.serviceParkingBaseLbl, serverResponse.serviceParkingVariableLbl,
                                        operation.creditCardPan, operation.creditCardType == null ? Enums.ePaymentMeanSubType.pmstUndefined.getValue() : operation.creditCardType,
                                        operation.per_bon, operation.parkingWarningLbl));

                                ((FragmentsSwitcher) activity).switchFragment(fragment);
                            } else {
                                reportError(UiUtils.getErrorMessageId(result));
                            }
                        }
                    }

                    @Override
                    public void error() {
                        if (isAdded()) {
                            aq.dismiss(pd);
                            reportError(R.string.error_server);
                        }
                    }
                });
    }
    
    public void stopParkingOperationManagement(StopParkingResponse response) {
        return ;
    }
    
	/**
	 * Same request pattern as stopParking but for cancelling; on result 1 the cancellation screen
	 * shows the total from the response.
	 */
	private void cancelParking(final QueryOperationListResponse.UserOperation operation) {
	    final FragmentActivity activity = getActivity();
	    final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getResources().getString(R.string.pt_summary_query), activity);
	    IntegraApiClient apiClient = new IntegraApiClient(activity);
	    apiClient.cancelParkingOperation(operation.plate, operation.zoneId, operation.tariffId, operation.streetSectionId, operation.operationId,
	        new IntegraBaseApiClient.ApiCallback<CancelParkingResponse>() {
	            @Override
	            public void callback(CancelParkingResponse serverResponse) {
	                if (isAdded()) {
	                    aq.dismiss(pd);
	                    int result = serverResponse.result;
	                    if (result == 1) {
	                        cancelParkingOperationManagement(serverResponse);
	                        showParkingCancelSuccess(operation, serverResponse);
	                    } else {
	                        reportError(UiUtils.getErrorMessageId(result));
	                    }
	                }
	            }
	
	            @Override
	            public void error() {
	                if (isAdded()) {
	                    aq.dismiss(pd);
	                    reportError(R.string.error_server);
	                }
	            }
	    });
	}

	/**
	 * Does nothing if the fragment is no longer attached to an activity.
	 */
	private void showParkingCancelSuccess(QueryOperationListResponse.UserOperation operation, CancelParkingResponse serverResponse) {
		Activity activity = getActivity();
		if (activity != null) {
			ParkingOperationCancelSuccessFragment f = ParkingOperationCancelSuccessFragment.getFragment(serverResponse.total);
			((FragmentsSwitcher) activity).switchFragment(f, false);
		}
	}

	private void showParkingCancelReceipt(QueryOperationListResponse.UserOperation operation, CancelParkingResponse serverResponse) {
		final Activity activity = getActivity();
    	UserParkReceiptFragment fragment = new UserParkReceiptFragment();
    	
    	QueryParkingOperationWithTimeStepsResponse.Modifiers modifiers = operation.modifiers;
    	
    	ArrayList<String> modifierList = modifiers!=null ? UserParkSelectTimeBaseFragment.getModifierListAsStringArray(modifiers) : null;
    	ArrayList<String> modifierRemarkList = modifiers!=null ? UserParkSelectTimeBaseFragment.getModifierRemarkListAsStringArray(operation.modifiers) : null;
    	ArrayList<String> modifierValueList = modifiers!=null ? UserParkSelectTimeBaseFragment.getModifierValueListAsStringArray(operation.modifiers) : null;
    	
    	fragment.setArguments(UserParkReceiptFragment.fillArgs(serverResponse.plate, serverResponse.cityDatetime,
    	        operation.parkingZone, operation.zoneId, operation.getParkingSpacesDescription(), operation.getParkingSpaceIds(),
                operation.streetSection, operation.streetSectionId, operation.tariffId,
                operation.tariffType, serverResponse.initialDate, serverResponse.endDate,
                serverResponse.total, serverResponse.quantity, serverResponse.q_plus_vat,
                serverResponse.fee, serverResponse.vat, serverResponse.fee, serverResponse.q_fee_plus_vat,
                serverResponse.q_without_bon,
                serverResponse.serviceParkingBaseQuantityLbl, serverResponse.serviceParkingVariableQuantityLbl,
                serverResponse.quantity - serverResponse.q_without_bon, serverResponse.operationid, serverResponse.layout,
                serverResponse.serviceParkingLbl, serverResponse.serviceFeeLbl,
                serverResponse.serviceVATLbl, serverResponse.serviceFeeVATLbl,
                serverResponse.serviceTotalLbl,
                UserParkSelectTimeBaseFragment.getBonificationName(serverResponse.per_bon, serverResponse.vehicletype, activity),
                serverResponse.fee,
                serverResponse.currency,
                modifierList,
                modifierRemarkList,
                modifierValueList,
                serverResponse.receiptHeaderLbl, serverResponse.externalID, 0,
                serverResponse.serviceParkingBaseLbl, serverResponse.serviceParkingVariableLbl,
                operation.creditCardPan, operation.creditCardType == null ? Enums.ePaymentMeanSubType.pmstUndefined.getValue() : operation.creditCardType,
                operation.per_bon, operation.parkingWarningLbl));
    	((FragmentsSwitcher)activity).switchFragment(fragment);
	}

	public void cancelParkingOperationManagement(
			CancelParkingResponse serverResponse) {
		return ;		
	}

    /**
     * Static so other screens can reuse it. It opens the add-card flow only when both the user
     * info and its user data exist, and does nothing otherwise.
     */
    public static void gotoRechargeBeforeExtendParking(Activity baseActivity) {
        UserInfo userinfo = UserModel.single().getUserInfo();
        if (userinfo != null) {
            UserData userData = userinfo.getUserData();
            if (userData != null) {
                UserRechargeFragment.goToAddCreditCardExtend(userinfo, userData, false, baseActivity);
            }
        }
    }

    /**
     * Queries the tariff time steps for the entry at the current time and passes that same time to
     * the selection screen, so both use one reference instant.
     */
    private void extendParking(final QueryOperationListResponse.UserOperation operation) {
        final Activity activity = getActivity();
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getResources().getString(R.string.pt_summary_query), activity);
        DateTime queryTariffDate = DateTime.now();
        IntegraApiClient apiClient = new IntegraApiClient(activity);
        apiClient.queryParkingOperationWithTimeSteps(queryTariffDate, operation.plate, operation.zoneId, operation.tariffId, operation.streetSectionId, operation.getParkingSpaceIds(),
                null, null, null, null, operation.isMerchantOperation==1, null, null, null, null,
                new IntegraBaseApiClient.ApiCallback<QueryParkingOperationWithTimeStepsResponse>() {
                    @Override
                    public void callback(QueryParkingOperationWithTimeStepsResponse response) {
                        if (isAdded()) {
                            // The server's message is preferred; otherwise the result code is
                            // mapped to a localized string. Both are read before the result is
                            // checked.
                            String message = "";
                            if (!TextUtils.isEmpty(response.message)) {
                                message = response.message;
                            } else {
                                message = activity.getString(UiUtils.getErrorMessageId(response.result));
                            }
                            aq.dismiss(pd);
                            int result = response.result;
                            // Result 1 opens a time selection screen, -33 sends the user to add a
                            // card, and every other value, -85 included, shows the prepared
                            // message.
                            if (result == 1) {
                                if(!TextUtils.isEmpty(response.messageDetail)) {
                                    Toast.showToast(activity, response.messageDetail);
                                }

                                // Kept in the static savedResponse field before any screen is
                                // opened.
                                QueryParkingOperationWithTimeStepsResponse.savedResponse = response;
                                // With the show-before-confirm behaviour, the charge notice
                                // appears as a toast before the selection screen opens.
                                if (response.NoticeChargesNow == Enums.eNoticeChargesNowBehaviour.ShowBeforeConfirm.getValue()) {
                                    if (!TextUtils.isEmpty(response.NoticeChargesNowLiteral)) {
                                        reportError(response.NoticeChargesNowLiteral);
                                    }
                                }
                                // A non-zero buttons layout selects the button-based screen, zero
                                // the wheel screen; both get the same arguments.
                                if (response.getButtonsLayout() != 0) {
                                    UserParkSelectTimeFragment fragment = new UserParkSelectTimeFragment();
                                    fragment.setArguments(UserParkSelectTimeBaseFragment.fillArgs(operation, operation.cityId, queryTariffDate));
                                    ((FragmentsSwitcher) activity).switchFragment(fragment);
                                    
                                } else {
                                    UserParkSelectTimeWheelFragment fragment = new UserParkSelectTimeWheelFragment();
                                    fragment.setArguments(UserParkSelectTimeBaseFragment.fillArgs(operation, operation.cityId, queryTariffDate));
                                    ((FragmentsSwitcher) activity).switchFragment(fragment);
                                    
                                }
                            } 
                            else	if (result == -85) {				
                                reportError(message);
                            }
                            else	if (result == -33) {
                                gotoRechargeBeforeExtendParking(activity);				
                            }
                            else {
                                reportError(message);
                            }
                        }
                    }

                    @Override
                    public void error() {
                        if (isAdded()) {
                            aq.dismiss(pd);	
                            reportError(R.string.error_server);
                        }
                    }
                });
    }

    /**
     * Delegates entirely to the plate fragment's static query, passing the entry's identifiers and
     * card data.
     */
    private void refundParking(final QueryOperationListResponse.UserOperation operation) {
        UserParkSelectPlateFragment.queryUnParkingOperation(operation.plate, operation.zoneId, operation.tariffId, operation.streetSectionId, operation.creditCardPan, operation.creditCardType, getActivity());
    }

	/**
	 * Rebuilds the parking parameters from cached city data and the stored entry, then starts a
	 * new parking query. tariffId and zoneId must hold integers, otherwise parsing throws
	 * NumberFormatException.
	 */
	private void repeatParking(final QueryOperationListResponse.UserOperation operation) {	    
	    final QueryLoginCityResponse city = CityDataSaver.getInstance().getCityData();
	    QueryParkingTariffsResponse.Tariff tariff = city.infoTar.getTariffById(Integer.parseInt(operation.tariffId));
	    QueryLoginCityResponse.Zone zone = city.zoneTar.getZone(Integer.valueOf(operation.zoneId));

        ParkingParamsContainer parkingParams = new ParkingParamsContainer();
        parkingParams.setZone(zone);
        parkingParams.setTariff(tariff);
        parkingParams.setPlateNumber(operation.plate);
        // The entry's subtotal is handed on as the amount to preselect.
        parkingParams.setAutoSelectAmount(operation.subtotal);
        parkingParams.setStreetSection(operation.streetSectionId, operation.streetSection, null);

        // A location is attached only when both coordinates are present; a non-numeric value makes
        // parseDouble throw.
        if (!TextUtils.isEmpty(operation.gpsLatitude) && !TextUtils.isEmpty(operation.gpsLongitude)) {
            Location phyLocation = new Location("GPS");
            phyLocation.setLatitude(Double.parseDouble(operation.gpsLatitude));
            phyLocation.setLongitude(Double.parseDouble(operation.gpsLongitude));

            CLocation location = new CLocation();
            location.setPhyLocation(phyLocation);
            parkingParams.setLocation(location);
        }

		UserParkSelectPlateFragment.queryForParkingWithZoneAndPlate(parkingParams, getActivity());
	}
	
	private void gotoPaymentMethods() {
		((FragmentsSwitcher)getActivity()).switchFragment(new UserRechargeFragment());
	}

	/**
	 * The fragment is built first, but the switch happens only while an activity is attached.
	 */
	private void gotoModifyPlate(QueryOperationListResponse.UserOperation operation) {
		Activity activity = getActivity();
		UserParkChangePlateFragment fragment = UserParkChangePlateFragment.newInstance(operation.plate, operation.operationId);
		if (activity != null) {
			((FragmentsSwitcher)activity).switchFragment(fragment);
		}
	}
    
	/*
	 *  Utils methods
	 */
    private void reportError(int errorStringId) {
        // Both overloads show a toast on the current activity, one from a resource id and one from
        // server text.
        Toast.showToast(getActivity(), errorStringId);
    }
    
    private void reportError(String error) {
    	Toast.showToast(getActivity(), error);
    }
    
    /**
     * Formats the confirmed range with the short date format; both first and last must be set, or
     * building the DateTime fails.
     */
    private String getFilterText() {
        return getResources().getString(R.string.filter_results_first_description) + " " + UiUtils.formatDateShort(new DateTime(LocalUtils.getDateOfDay(first)))
                + " " + getResources().getString(R.string.filter_results_second_description) + " "
                + UiUtils.formatDateShort(new DateTime(LocalUtils.getDateOfDay(last)));
    }

    /**
     * A single-day tap starts a new pending range: it sets or clears the start marker, always
     * clears the end marker and disables confirm until a full range arrives.
     */
    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        if (selected) {
            firstDecorator.setDate(date);
        }
        else {
            firstDecorator.setDate(null);
        }

        lastDecorator.setDate(null);
        aq.id(R.id.btn_confirm).enabled(false);
        widget.invalidateDecorators();
    }

    @Override
    public void onRangeSelected(MaterialCalendarView widget, List<CalendarDay> dates) {
        // An empty range is ignored. The list runs from first to last day, so its ends are marked
        // as the pending filter bounds until confirm.
        if (dates.size() > 0) {
            firstDecorator.setDate(dates.get(0));
            lastDecorator.setDate(dates.get(dates.size() - 1));

            widget.invalidateDecorators();
            // Confirm is enabled only here, so btn_confirm always copies a complete pair of dates.
            aq.id(R.id.btn_confirm).enabled(true);
        }
    }

}

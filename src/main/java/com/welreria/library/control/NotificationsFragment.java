/*
 * Lists the user's notification messages. After the activity is created it fetches fresh user info
 * behind a progress dialog, saves it in the UserModel singleton, and binds the returned messages
 * to the list through NotificationsAdapter. Tapping a row passes that message's fine number and
 * the user's city id to TicketNumberFragment.queryFinePaymentQuantity. The fragment's single
 * AQuery is also used by the adapter, which repoints it to each row it builds or rebinds.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.UpdateInfoQueryResponse;
import com.telvero.privatelib.api.model.UserMessage;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.List;

public class NotificationsFragment extends BaseFragment {
	
	private static final String TAG = "NotificationsFragment";
	
	private AQuery aq;
	
	private NotificationsAdapter adapter;
	
	/**
	 * Attached only together with a new adapter, so adapter is set whenever this listener can
	 * fire.
	 */
	OnItemClickListener listener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			UserMessage userMessage = adapter.getItem(position);
			TicketNumberFragment.queryFinePaymentQuantity(userMessage.getFineNumber(), 
							UserModel.single().getUserInfo().getIntCityId(), 
							getActivity(), aq);
		}
		
	};
	
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if(id == R.id.btn_back) {
				((FragmentsSwitcher) getActivity()).back();
				
			} else if(id == R.id.btn_menu) {
				((FragmentsSwitcher) getActivity()).gotoHome();
				
			}
		}
	};
	
	/**
	 * Caches a row's three TextViews; stored as the row view's tag so rebinding skips the id
	 * lookups.
	 */
	public class TicketHolder{
        public TextView messageView, limitDateView, amountView;

        private TicketHolder() {}
	}
	
	public class ParkingHolder{
        public TextView messageView, limitDateView, amountView;

        private ParkingHolder() {}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_notifications, null);
		FontManager.overrideFonts(view);
		aq = new AQuery(view);
		
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.btn_back).clicked(onClickListener);
		
		return view;
	}
	
	/**
	 * The fetch starts here rather than in onCreateView, after the activity exists for the dialog
	 * and the API client.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateUserMessages();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.NotificationsScreen.getName());
	}
	
	private void updateUserMessages() {
		final Activity activity = getActivity();
		final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), activity);
		IntegraApiClient client = new IntegraApiClient(activity);
		client.updateInfoQuery(new IntegraBaseApiClient.ApiCallback<UpdateInfoQueryResponse>() {

			@Override
			public void callback(UpdateInfoQueryResponse response) {
				if(NotificationsFragment.this.isAdded()) {
					aq.dismiss(pd);
					// Any other result code closes the dialog and leaves the list as it was, with
					// no message shown.
					if (response.result == 1) {
						UserModel.single().saveUserInfo(response);
						fillUserMessages(response.getUserMessages());
					}
				}
			}

			@Override
			public void error() {
				if(NotificationsFragment.this.isAdded()) {
					aq.dismiss(pd);
					Toast.showToast(activity, R.string.error_server);
				}
			}
		});
	}
	
	private void fillUserMessages(List <UserMessage> userMessages) {
		// A null list leaves the ListView without an adapter or item-click listener.
		if(userMessages != null) {
			adapter = new NotificationsAdapter(getActivity(), userMessages);
			aq.id(R.id.list_notifications).adapter(adapter).itemClicked(listener);
		}
	}
	
	public class NotificationsAdapter extends ArrayAdapter<UserMessage>{
		
		private NotificationsAdapter(Context context, List<UserMessage> userMessages){
			super(context, 0, userMessages);
		}
		
		/**
		 * Android needs each returned type to be below this count; with a count of 2, the constant
		 * type 1 fits, and every row takes the ticket layout.
		 */
		@Override
		public int getViewTypeCount() {
			return 1 + 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 1;
		}
		
		@Override
        public View getView(int position, View view, ViewGroup group) {
			final UserMessage userMessage = getItem(position);
            int type = getItemViewType(position);
            // With no recycled view, a ticket row is inflated; recycle points aq at that row so
            // the following id lookups find the row's own views.
            if (view == null) {
            	switch (type) {
            	
            	  case 1:
                		final TicketHolder ticketHolder = new TicketHolder();
    	    			view = aq.inflate(null, R.layout.li_notification_ticket, group);
    	    			aq.recycle(view);
    	    			FontManager.overrideFonts(view);
    	    			ticketHolder.amountView = aq.id(R.id.nt_ticket_amount).getTextView();
    	    			ticketHolder.limitDateView = aq.id(R.id.nt_ticket_limit_date).getTextView();
    	    			ticketHolder.messageView = aq.id(R.id.nt_ticket_message).getTextView();
    	    			view.setTag(ticketHolder);
                  break;
                  
            	  default:
            		  break;
                  
            	}
            }else{
            	// For a reused row, the holder already sits in the tag; aq is only repointed at
            	// the row.
            	aq.recycle(view);
            }
            
            // Fonts are applied on every bind, so a newly inflated row gets them twice.
            FontManager.overrideFonts(view);
            
            switch(type) {
            	case 1:
            		
            		final TicketHolder holderTicket = (TicketHolder) view.getTag();
                	
            		// The license plate fills the placeholder of the localized message format.
            		String messageText = String.format(
            				getResources().getString(R.string.notif_ticket_message_format), 
            				userMessage.getLicensePlate());
            		
                	holderTicket.messageView.setText(messageText);
                	
                	String dateText = String.format(
                			getResources().getString(R.string.notif_ticket_date_format), 
                			UiUtils.formatTimeDate(userMessage.getLimit()));
                	
                	holderTicket.limitDateView.setText(dateText);
                	
                	// When the message has no currency, the user's city currency is used for
                	// formatting.
                	holderTicket.amountView.setText(UiUtils.formatMoney(
                	userMessage.getQuantity(), 
                	userMessage.currency == null ? UserModel.single().getUserInfo().getCityCurrency() : userMessage.currency));
                	
            		break;
            		
            	default:
            		break;
            }
            
            return view;
		}
	}
}

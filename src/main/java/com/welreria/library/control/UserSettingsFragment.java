/*
 * Shows the user settings screen: a grid of settings options, the session's user name, and the
 * selected country. onCreateView inflates the layout and binds the back, menu and country-row
 * clicks. onActivityCreated then looks up the grid and fills the options, account and country.
 * showOptions builds the option values from eSettingMenuOptions. GridAdapter turns each value back
 * into a title, an icon and a click that asks the host FragmentsSwitcher activity to show the
 * matching fragment. The subscription-type option appears only when the app configuration allows
 * changing the subscription type.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.Session;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.BaseSessionManager;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.CountriesLoader;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.CountriesAdapter;

import java.util.ArrayList;

public class UserSettingsFragment extends BaseFragment 
{
	
	private static final String TAG = "UserSettingsFragment";
	
	private AQuery aq;
	private GridView gridview;
	
	public UserSettingsFragment()
	{// required empty constructor
	}// UserSettingsFragment
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		View v = inflater.inflate(R.layout.fr_user_settings, null);
		
        //Override Fonts
        FontManager.overrideFonts(v);
		aq = new AQuery(v);
        
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
    	aq.id(R.id.linear_layout_country).clicked(onClickListener);
    	
    	IntegraApp.sendScreenToAnalytics(  ScreenAndEventNames.UserSettings.getName());
        return v;
	}// onCreateView
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		
		// Must be assigned before showOptions, which sets the adapter on this grid.
		gridview = aq.id(R.id.gridview).getGridView();
		
		showOptions();
		showUserAccount();
		showCountry();
	}// onActivityCreated

	
	private void gotoChangeCountry()
	{
		UserSelectCountryFragment f = UserSelectCountryFragment.getFragment();
		FragmentsSwitcher switcher = (FragmentsSwitcher)getActivity();
		switcher.switchFragment(f);
	}
	
	private void showUserAccount()
	{
		Session session = BaseSessionManager.session();
		aq.id(R.id.textview_account).text(session.userName);
	}
	
	private void showCountry()
	{
		Resources resource = getResources();
		FragmentActivity activity = getActivity();
		
		// The stored country is a string parsed with Integer.parseInt, so a non-numeric or null
		// value throws NumberFormatException here.
		CountriesLoader.Country selectedCountry = CountriesLoader.getCountryById(Integer.parseInt(CommonDataSaver.getInstance().getUserCountry()), resource);
		
		if (selectedCountry != null)
		{
			aq.id(R.id.textview_country).text(selectedCountry.getCountry());
			aq.id(R.id.imageview_country).image(CountriesAdapter.getIconId(selectedCountry, resource, activity ));
		} 
		else 
		{
			// When no country matches the id, the whole country row is hidden, so its click to
			// change country cannot be reached.
			aq.id(R.id.linear_layout_country).invisible();
		}
	}
	
	private void showOptions()
	{
		AppConfigurationManager.AppConfiguration config = AppConfigurationManager.getInstance().getConfiguration();
		
		ArrayList<String> list = new ArrayList<String>();
		// The order of additions is the grid order: four fixed options, then a fifth when
		// allowChangeSubscriptionType is true.
		list.add(Enums.eSettingMenuOptions.CONFIGURATION.getValue());
		list.add(Enums.eSettingMenuOptions.MY_PLATES.getValue());
		list.add(Enums.eSettingMenuOptions.SECURITY.getValue());
		
		list.add(Enums.eSettingMenuOptions.PAYMENT_METHODS.getValue());
		if( config.allowChangeSubscriptionType )
		{
			list.add(Enums.eSettingMenuOptions.SUBSCRIPTION_TYPE.getValue());
		}
		
		GridAdapter adapter = new GridAdapter(list);
		gridview.setAdapter(adapter);
	}
	
	/**
	 * Builds every cell from the option strings in getView. getItem always returns null and
	 * getItemId always returns 0, so neither can identify a cell.
	 */
	public class GridAdapter extends BaseAdapter
	{
		GridAdapter adapter = this;
		
		ArrayList<String> list = new ArrayList<String>();

		public GridAdapter(ArrayList<String> list)
		{
			this.list = list;
		}
		
		@Override
		public int getCount()
		{
			return list.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return null;
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final Activity activity = getActivity();
			
			ViewHolder holder;
			
			// A row is inflated, its fonts overridden and its views looked up only when no
			// recycled view is offered. A recycled row reuses the holder stored in its tag.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(activity).inflate(R.layout.menu_option_one_row, null);
				holder = new ViewHolder();
				FontManager.overrideFonts(convertView);
				holder.itemTitle = (TextView) convertView.findViewById(R.id.item_title);
				holder.itemImage = (ImageView) convertView.findViewById(R.id.item_image);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Title, icon and listener are set again on every call because a recycled row may
			// still carry another option's binding. A value matching no branch keeps that old
			// binding.
			final String item = list.get(position);
			
			if (item.equals(Enums.eSettingMenuOptions.CONFIGURATION.getValue()))
			{
				holder.itemTitle.setText(R.string.slide_menu_my_account);
				holder.itemImage.setImageResource(R.drawable.ic_profile_blue);
				
				convertView.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						// Uses the activity captured when the row was bound; it must implement
						// FragmentsSwitcher for the cast to succeed.
						FragmentsSwitcher switcher = (FragmentsSwitcher) activity;
						switcher.switchFragment( new UserSettingsMyAccountInfoFragment() );
					}
				});
			}
			else if (item.equals(Enums.eSettingMenuOptions.MY_PLATES.getValue()))
			{
				holder.itemTitle.setText(R.string.usettings_configurations_favourite_vehicle);
				holder.itemImage.setImageResource(R.drawable.ic_addcar_blue);
				
				convertView.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						FragmentsSwitcher switcher = (FragmentsSwitcher) activity;
						// Opens the vehicles screen in Normal service mode under the marker
						// "vehiclesManagement".
						switcher.switchFragmentWithMarker( new UserSettingsVehiclesFragment(Enums.eTypeOfServiceType.Normal),"vehiclesManagement" );
					}
				});
			}
			else if (item.equals(Enums.eSettingMenuOptions.SECURITY.getValue()))
			{
				holder.itemTitle.setText(R.string.usettings_modify_password_title);
				holder.itemImage.setImageResource(R.drawable.ic_password_blue);
				
				convertView.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						FragmentsSwitcher switcher = (FragmentsSwitcher) activity;
						switcher.switchFragment( new UserSettingsModifyPasswordFragment() );
					}
				});
			}
			else if (item.equals(Enums.eSettingMenuOptions.PAYMENT_METHODS.getValue()))
			{
				holder.itemTitle.setText(R.string.recharge);
				holder.itemImage.setImageResource(R.drawable.ic_payment_methods_blue);
				
				convertView.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						FragmentsSwitcher switcher = (FragmentsSwitcher) activity;
						switcher.switchFragment( new UserRechargeFragment() );
					}
				});
			}
			else if (item.equals(Enums.eSettingMenuOptions.SUBSCRIPTION_TYPE.getValue()))
			{
				holder.itemTitle.setText(R.string.usettings_subscription_type_title);
				holder.itemImage.setImageResource(R.drawable.ic_balance_blue_big);
				convertView.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						FragmentsSwitcher switcher = (FragmentsSwitcher) activity;
						// Uses the subscription fragment's own FRAGMENT_MARKER when switching to
						// it.
						switcher.switchFragmentWithMarker( new UserSettingsChangeSubscriptionFragment(), UserSettingsChangeSubscriptionFragment.FRAGMENT_MARKER );
					}
				});
			}
			
			return convertView;
		}
		
		/**
		 * Caches the title and image views of one row so recycled rows skip findViewById.
		 */
		public class ViewHolder
		{
			TextView itemTitle;
			ImageView itemImage;
		}
		
	}
	 
	
	/**
	 * Back asks the switcher to go back and menu opens the slide menu, unlike the subscription
	 * screen, whose menu button goes home.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View clickedView)
		{
			int clickedId = clickedView.getId();
			if( clickedId == R.id.btn_back )
			{
				FragmentsSwitcher switcher = (FragmentsSwitcher)getActivity();
				switcher.back(); 
			}
			else
			if( clickedId == R.id.btn_menu )
			{
				FragmentsSwitcher switcher = (FragmentsSwitcher)getActivity();
				switcher.openSlideMenu();
			}
			else if (clickedId == R.id.linear_layout_country)
			{
				gotoChangeCountry();
			}
		}
	};
	
	 
	
}// UserSettingsFragment

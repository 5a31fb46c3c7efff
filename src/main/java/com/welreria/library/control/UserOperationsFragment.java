/*
 * Operations menu screen that inflates its layout, registers one click listener on four views and
 * reports the screen to analytics when the view is created. Clicks are routed by view id to the
 * hosting activity, cast to FragmentsSwitcher, to go back, open the slide menu or show the history
 * screen.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

public class UserOperationsFragment extends BaseFragment {
	
	private static final String TAG = "UserSettingsFragment";
	
	private  AQuery aq;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  // Inflate the layout for this fragment

      View view = inflater.inflate(R.layout.fr_user_operations, null);
      FontManager.overrideFonts(view);
      aq = new AQuery(view);
      
      aq.id(R.id.layout_history).clicked(onClickListener);
      aq.id(R.id.layout_billings).clicked(onClickListener);
      aq.id(R.id.btn_back).clicked(onClickListener);
      aq.id(R.id.btn_menu).clicked(onClickListener);
      
      IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.OperationsMenuScreen.getName());
      
      return view;
	}
	
	  /**
	   * Each branch casts getActivity() to FragmentsSwitcher without a null check, so it relies on
	   * the fragment being attached to an activity that implements that interface. A click on
	   * layout_billings matches none of the branches and does nothing.
	   */
	  private View.OnClickListener onClickListener = new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
              int id = arg0.getId();
              
              if (id == R.id.btn_back) {
            	  ((FragmentsSwitcher)getActivity()).back();
              } 
              else if (id == R.id.btn_menu) {
            	  ((FragmentsSwitcher)getActivity()).openSlideMenu();
              } 
              else if (id == R.id.layout_history) {
            	  ((FragmentsSwitcher)getActivity()).switchFragment(new HistoryFragment());
              }
          }
      };
}

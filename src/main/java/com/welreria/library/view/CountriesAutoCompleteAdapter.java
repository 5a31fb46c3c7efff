/*
 * Autocomplete adapter for countries that narrows the list to names starting with the typed
 * prefix, ignoring case, and draws each row with a name and a flag. The Filter reads the full list
 * kept in allCountries and replaces the adapter's current contents with the matches. When nothing
 * matches, or no text is given, it shows every country again. getItemId reports the country id, or
 * -1.
 */
package com.welreria.library.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.utils.CountriesLoader.Country;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class CountriesAutoCompleteAdapter extends ArrayAdapter<Country> {

    Filter mFilter = new Filter() {

        @Override
        public String convertResultToString(Object resultValue) {
            // Returns the same getCountry text the filter matches on.
            return ((Country)resultValue).getCountry();
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // A null constraint leaves count at 0, so publishResults shows every country.
            if (constraint != null) {
                ArrayList<Country> suggestions = new ArrayList<Country>();

                for (Country country : allCountries) {
                    // Example: "ge" keeps "Germany" and "Georgia" but drops "Spain".
                    if (country.getCountry().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        suggestions.add(country);
                    }
                }

                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            }

            return filterResults;
        }

        @Override
        public void publishResults(CharSequence contraint, FilterResults results) {
            // Only the adapter's current list is cleared; allCountries stays whole for the
            // fallback below.
            clear();

            if ((results != null) && (results.count > 0)) {
                addAll((ArrayList<Country>)results.values);
            } else {
                addAll(allCountries);
            }

            notifyDataSetChanged();
        }
    };

    /**
     * A separate copy, because ArrayAdapter changes the constructor's list through clear and
     * addAll.
     */
    private List<Country> allCountries;
    private int mViewResource;
    private Context mContext;
    private Resources mResources;

    public CountriesAutoCompleteAdapter(Context context, List<Country> countries, int textViewResourceId) {
		super(context, textViewResourceId, countries);
        allCountries = new ArrayList<Country>(countries.size());
        allCountries.addAll(countries);
        mViewResource = textViewResourceId;
        mContext = context;
        mResources = context.getResources();
	}

	@Override
	public long getItemId(int position) {
		// Out-of-range positions and null countries give -1 instead of throwing.
		if(position < getCount()) {
            Country country = getItem(position);
			if(country != null) {
				return country.getId();
			}
        }

        return -1;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	// New views are inflated without a parent and get their fonts set once; recycled views
    	// keep them.
    	if(convertView == null){
    		convertView = LayoutInflater.from(mContext).inflate(mViewResource, null);
            FontManager.overrideFonts(convertView);
    	}

    	if(position < getCount()) {
    		Country country = getItem(position);
    		if(country != null) {
    			fillView(convertView, country);
    		}
    	}

        return convertView;
    }

    private void fillView(View convertView, Country country) {
        TextView textView = (TextView) convertView.findViewById(R.id.textview_text);

        if(textView != null) {
            // A country with id 0 gets a blank label but still goes through the flag lookup below.
            if(country.getId() == 0) {
                textView.setText("");
            } else {
                textView.setText(country.getCountry());
            }
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview_icon);

        // The icon is set for every country whose row has an image view, including id 0, which
        // looks up "country_flag_0".
        if (imageView != null) {
            imageView.setImageResource(getIconId(country));
        }
    }

    /**
     * Uses the same naming as CountriesAdapter.getIconId, for example id 7 gives "country_flag_7",
     * and gets 0 when no such drawable exists.
     */
    private int getIconId(Country country) {
        String iconTag = "country_flag_" + country.getId();
        return mResources.getIdentifier(iconTag, "drawable", mContext.getPackageName());
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}

/*
 * Autocomplete adapter over CitiesAutoCompleteItem that narrows the shown cities to those whose
 * text starts with the typed prefix, ignoring case. The Filter reads the full list kept in
 * allCities and rewrites the adapter's current contents with the matches. When nothing matches, or
 * no text is given, it shows every city again. Each row shows a name and a checkmark for selected
 * items.
 */
package com.welreria.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class CitiesAutoCompleteAdapter extends ArrayAdapter<CitiesAutoCompleteItem> {

    Filter mFilter = new Filter() {

        @Override
        public String convertResultToString(Object resultValue) {
            // Returns the same city.toString() text that performFiltering matches against, so a
            // picked city's text matches that city again.
            return ((CitiesAutoCompleteItem)resultValue).city.toString();
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // A null constraint leaves count at 0, which publishResults treats as "show all".
            if (constraint != null) {
                ArrayList<CitiesAutoCompleteItem> suggestions = new ArrayList<CitiesAutoCompleteItem>();
                for (CitiesAutoCompleteItem item : allCities) {
                    // Both sides are lowercased. Example: "Par" keeps "Paris" and "Parma" but
                    // drops "Lyon".
                    if (item.city.toString().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        suggestions.add(item);
                    }
                }

                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            }

            return filterResults;
        }

        @Override
        public void publishResults(CharSequence contraint, FilterResults results) {
            // clear() and addAll change the adapter's current list only; allCities is a separate
            // copy, so the full set can always be restored.
            clear();

            // Zero matches falls back to the whole list instead of an empty drop-down.
            if ((results != null) && (results.count > 0)) {
                addAll((ArrayList<CitiesAutoCompleteItem>)results.values);
            } else {
                addAll(allCities);
            }

            notifyDataSetChanged();
        }
    };

    /**
     * Kept apart from the constructor's list because ArrayAdapter keeps the list it is given and
     * changes it through clear and addAll.
     */
    private List<CitiesAutoCompleteItem> allCities;
    private int mViewResource;
    private Context mContext;

    public CitiesAutoCompleteAdapter(Context context, List<CitiesAutoCompleteItem> cities, int textViewResourceId) {
		super(context, textViewResourceId, cities);
        allCities = new ArrayList<CitiesAutoCompleteItem>(cities.size());
        allCities.addAll(cities);
        mViewResource = textViewResourceId;
        mContext = context;
	}

	@Override
	public long getItemId(int position) {
		// Out-of-range positions or a null city give -1; the item itself must not be null.
		if(position < getCount()) {
			QueryLoginCityResponse.City city = getItem(position).city;
			if(city != null) {
				return city.getId();
			}
		}
        return -1;
    }

    @SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	// New views are inflated without a parent and get their fonts overridden once; recycled
    	// views already carry those fonts.
    	if(convertView == null){
    		convertView = LayoutInflater.from(mContext).inflate(mViewResource, null);
			FontManager.overrideFonts(convertView);
    	}
    	
    	if(position < getCount()) {

    		TextView textView = (TextView) convertView.findViewById(R.id.autocomplete_label);
            View checkmark = convertView.findViewById(R.id.autocomplete_checkmark);
            CitiesAutoCompleteItem citiesElement = getItem(position);
    		QueryLoginCityResponse.City city = citiesElement.city;
    		if(city != null && textView != null) {
    			// A city with id 0 is shown with a blank label.
    			if(city.getId() == 0)
    			{
    				textView.setText("");
    			} else {
    				textView.setText(city.getName());
    			}
    		}
            // INVISIBLE keeps the checkmark's space, so labels line up whether or not the item is
            // selected.
            if (citiesElement.selected)
                checkmark.setVisibility(View.VISIBLE);
            else
                checkmark.setVisibility(View.INVISIBLE);
    	}
    	
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}

package com.welreria.library.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.db.SyncVehicleCountry;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter to display automatically the vehicle country.
 */
public class VehicleCountryAutoCompleteAdapter extends ArrayAdapter<SyncVehicleCountry> {

	/**
	 * The current context
	 */
	private Context mContext;

	/**
	 * The layout resource of each row
	 */
	private int mViewResource;

	/**
	 * The list of vehicle country
	 */
	private List<SyncVehicleCountry> allCountries;

	/**
	 * Constructor
	 * @param aContext the current context
	 * @param aVehicleCountryList the list of vehicle country
	 * @param aTextViewResourceId the layout resource of each row
	 */
	public VehicleCountryAutoCompleteAdapter(Context aContext, List<SyncVehicleCountry> aVehicleCountryList, int aTextViewResourceId) {
		// publishResults clears and refills the displayed list, so every search reads the separate
		// full copy kept in allCountries.
		super(aContext, aTextViewResourceId, aVehicleCountryList);

		// Make a copy of all the vehicle country list, so we can always
		// look for vehicle country
		allCountries = new ArrayList<SyncVehicleCountry>(aVehicleCountryList.size());
		allCountries.addAll(aVehicleCountryList);

		this.mViewResource = aTextViewResourceId;
		this.mContext = aContext;
	}

	@Override
	public long getItemId(int aPosition) {
		if (aPosition < getCount()) {
			SyncVehicleCountry art = getItem(aPosition);
			if (art != null) {
				// vehicleCountryId must hold a decimal number within long range; null, empty or
				// other text makes Long.parseLong throw NumberFormatException.
				return Long.parseLong(art.vehicleCountryId);
			}
		}
		return -1L;
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {

		View v = aConvertView;

		// Fonts are applied only when a row is inflated; a recycled row is reused as it is.
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(mContext);
			v = vi.inflate(mViewResource, null);

			FontManager.overrideFonts(v);
		}

		if (aPosition < getCount()) {
			SyncVehicleCountry art = getItem(aPosition);
			if (art != null) {
				// The row layout must contain R.id.autocomplete_label, or the row keeps its old
				// text.
				TextView tv = (TextView) v.findViewById(R.id.autocomplete_label);
				if (tv != null) {
					if (TextUtils.isEmpty(art.vehicleCountryId)) {
						tv.setText("");
					} else {
						tv.setText(art.toString());
					}
				}
			}
		}
		return v;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}

	/**
	 * {@link Filter} to filter the vehicle countries. We look in the all list of countries
	 * if the current query is present
	 */
	Filter mFilter = new Filter() {

		@Override
		public String convertResultToString(Object aResultValue) {
			// This text replaces what was typed when a suggestion is picked.
			return ((SyncVehicleCountry) aResultValue).toString();
		}

		@Override
		public FilterResults performFiltering(CharSequence aConstraint) {
			// Runs on a background thread and only reads allCountries, which nothing changes after
			// construction. Case is ignored: "SPA" finds a country whose toString() is "Spain". A
			// null constraint leaves count at 0; an empty one matches every country.
			FilterResults oReturn = new FilterResults();
			if (aConstraint != null) {
				ArrayList<SyncVehicleCountry> vehicleCountriesFound = new ArrayList<SyncVehicleCountry>();
				// We look in all the countries
				for (SyncVehicleCountry country : allCountries) {
					// If the country matches...
					if (country.toString().toLowerCase().contains(aConstraint.toString().toLowerCase())) {
						// ...we add it to the list of found countries
						vehicleCountriesFound.add(country);
					}
				}

				oReturn.values = vehicleCountriesFound;
				oReturn.count = vehicleCountriesFound.size();
			}
			return oReturn;
		}

		@Override
		public void publishResults(CharSequence aConstraint, FilterResults aResults) {
			// Clear adapter
			clear();

			// No match and a null constraint both show the full list rather than an empty one.
			if ((aResults != null) && (aResults.count > 0)) {

				// We add them in the list
				addAll((ArrayList<SyncVehicleCountry>) aResults.values);

			} else {
				// Otherwise if we found nothing

				// we add all vehicle countries
				addAll(allCountries);
			}
			notifyDataSetChanged();

		}
	};

}

package com.welreria.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.db.DBModelStreet;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter to display automatically the streets.
 */
public class StreetsAutoCompleteAdapter extends ArrayAdapter<DBModelStreet> {

	/**
	 * The current context
	 */
	private Context mContext;

	/**
	 * The layout resource of each row
	 */
	private int mViewResource;

	/**
	 * The list of streets
	 */
	private List<DBModelStreet> allStreets;

	/**
	 * Constructor
	 * @param aContext the current context
	 * @param aStreetsList the list of streets
	 * @param aTextViewResourceId the layout resource of each row
	 */
	public StreetsAutoCompleteAdapter(Context aContext, List<DBModelStreet> aStreetsList, int aTextViewResourceId) {
		// publishResults clears and refills the displayed list, so every search reads the separate
		// full copy kept in allStreets.
		super(aContext, aTextViewResourceId, aStreetsList);

		// Make a copy of all streets, so we can always look for streets
		allStreets = new ArrayList<DBModelStreet>(aStreetsList.size());
		allStreets.addAll(aStreetsList);

		this.mViewResource = aTextViewResourceId;
		this.mContext = aContext;
	}

	@Override
	public long getItemId(int aPosition) {
		if (aPosition < getCount()) {
			DBModelStreet art = getItem(aPosition);
			if (art != null) {
				return art.id;
			}
		}
		// Positions past the end give -1.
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
			DBModelStreet art = getItem(aPosition);
			if (art != null) {
				// The row layout must contain R.id.autocomplete_label, or the row is returned with
				// its old text.
				TextView tv = (TextView) v.findViewById(R.id.autocomplete_label);
				if (tv != null) {
					if (art.id == 0L) {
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
	 * {@link Filter} to filter the streets. We look in the all list of streets
	 * if the current query is present
	 */
	Filter mFilter = new Filter() {

		@Override
		public String convertResultToString(Object aResultValue) {
			// This text replaces what was typed when a suggestion is picked.
			return ((DBModelStreet) aResultValue).toString();
		}

		@Override
		public FilterResults performFiltering(CharSequence aConstraint) {
			// Runs on a background thread and only reads allStreets, which nothing changes after
			// construction. Case is ignored: "MAIN" finds a street whose toString() is "Main
			// Street". A null constraint leaves count at 0; an empty one matches every street.
			FilterResults oReturn = new FilterResults();
			if (aConstraint != null) {
				ArrayList<DBModelStreet> streetsFound = new ArrayList<DBModelStreet>();
				// We look in all the streets
				for (DBModelStreet street : allStreets) {
					// If the street matches...
					if (street.toString().toLowerCase().contains(aConstraint.toString().toLowerCase())) {
						// ...we add it to the list of found streets
						streetsFound.add(street);
					}
				}

				oReturn.values = streetsFound;
				oReturn.count = streetsFound.size();
			}
			return oReturn;
		}

		@Override
		public void publishResults(CharSequence aConstraint, FilterResults aResults) {
			// Clear adapter
			clear();

			// No match and a null constraint both show the full list rather than an empty one.
			if ((aResults != null) && (aResults.count > 0)) {

				// If we found street...

				// ... we add them in the list
				addAll((ArrayList<DBModelStreet>) aResults.values);

			} else {
				// Otherwise if we found nothing
				// we add all the streets
				addAll(allStreets);
			}
			notifyDataSetChanged();

		}
	};

}

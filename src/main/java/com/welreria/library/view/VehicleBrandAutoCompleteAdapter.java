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
import com.welreria.library.db.SyncVehicleBrand;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter to display automatically the vehicle brand.
 */
public class VehicleBrandAutoCompleteAdapter extends ArrayAdapter<SyncVehicleBrand> {

	/**
	 * The current context
	 */
	private Context mContext;

	/**
	 * The layout resource of each row
	 */
	private int mViewResource;

	/**
	 * The list of vehicle brand
	 */
	private List<SyncVehicleBrand> allBrands;

	/**
	 * Constructor
	 * @param aContext the current context
	 * @param aVehicleBrandList the list of vehicle brand
	 * @param aTextViewResourceId the layout resource of each row
	 */
	public VehicleBrandAutoCompleteAdapter(Context aContext, List<SyncVehicleBrand> aVehicleBrandList, int aTextViewResourceId) {
		// publishResults clears and refills the displayed list, so every search reads the separate
		// full copy kept in allBrands.
		super(aContext, aTextViewResourceId, aVehicleBrandList);

		// Make a copy of all the vehicle brands list, so we can always
		// look for vehicle brand
		allBrands = new ArrayList<SyncVehicleBrand>(aVehicleBrandList.size());
		allBrands.addAll(aVehicleBrandList);

		this.mViewResource = aTextViewResourceId;
		this.mContext = aContext;
	}

	@Override
	public long getItemId(int aPosition) {
		if (aPosition < getCount()) {
			SyncVehicleBrand art = getItem(aPosition);
			if (art != null) {
				// brandId must hold a decimal number within long range; null, empty or other text
				// makes Long.parseLong throw NumberFormatException.
				return Long.parseLong(art.brandId);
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
			SyncVehicleBrand art = getItem(aPosition);
			if (art != null) {
				// The row layout must contain R.id.autocomplete_label, or the row keeps its old
				// text.
				TextView tv = (TextView) v.findViewById(R.id.autocomplete_label);
				if (tv != null) {
					if (TextUtils.isEmpty(art.brandId)) {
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
	 * {@link Filter} to filter the vehicle brands. We look in the all list of brands
	 * if the current query is present
	 */
	Filter mFilter = new Filter() {

		@Override
		public String convertResultToString(Object aResultValue) {
			// This text replaces what was typed when a suggestion is picked.
			return ((SyncVehicleBrand) aResultValue).toString();
		}

		@Override
		public FilterResults performFiltering(CharSequence aConstraint) {
			// Runs on a background thread and only reads allBrands, which nothing changes after
			// construction. Case is ignored: "AB" or "bc" finds a brand whose toString() is "Abc".
			// A null constraint leaves count at 0; an empty one matches every brand.
			FilterResults oReturn = new FilterResults();
			if (aConstraint != null) {
				ArrayList<SyncVehicleBrand> vehicleBrandsFound = new ArrayList<SyncVehicleBrand>();
				// We look in all the brands
				for (SyncVehicleBrand brand : allBrands) {
					// If the brand matches...
					if (brand.toString().toLowerCase().contains(aConstraint.toString().toLowerCase())) {
						// ...we add it to the list of found brands
						vehicleBrandsFound.add(brand);
					}
				}

				oReturn.values = vehicleBrandsFound;
				oReturn.count = vehicleBrandsFound.size();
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
				addAll((ArrayList<SyncVehicleBrand>) aResults.values);

			} else {
				// Otherwise if we found nothing

				// we add all vehicle brands
				addAll(allBrands);
			}
			notifyDataSetChanged();

		}
	};

}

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
import com.welreria.library.db.SyncVehicleColor;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter to display automatically the vehicle color.
 */
public class VehicleColorAutoCompleteAdapter extends ArrayAdapter<SyncVehicleColor> {

	/**
	 * The current context
	 */
	private Context mContext;

	/**
	 * The layout resource of each row
	 */
	private int mViewResource;

	/**
	 * The list of vehicle color
	 */
	private List<SyncVehicleColor> allColors;

	/**
	 * Constructor
	 * @param aContext the current context
	 * @param aVehicleColorList the list of vehicle color
	 * @param aTextViewResourceId the layout resource of each row
	 */
	public VehicleColorAutoCompleteAdapter(Context aContext, List<SyncVehicleColor> aVehicleColorList, int aTextViewResourceId) {
		// publishResults clears and refills the displayed list, so every search reads the separate
		// full copy kept in allColors.
		super(aContext, aTextViewResourceId, aVehicleColorList);

		// Make a copy of all the vehicle color list, so we can always
		// look for vehicle color
		allColors = new ArrayList<SyncVehicleColor>(aVehicleColorList.size());
		allColors.addAll(aVehicleColorList);

		this.mViewResource = aTextViewResourceId;
		this.mContext = aContext;
	}

	@Override
	public long getItemId(int aPosition) {
		if (aPosition < getCount()) {
			SyncVehicleColor art = getItem(aPosition);
			if (art != null) {
				// colorId must hold a decimal number within long range; null, empty or other text
				// makes Long.parseLong throw NumberFormatException.
				return Long.parseLong(art.colorId);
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
			SyncVehicleColor art = getItem(aPosition);
			if (art != null) {
				// The row layout must contain R.id.autocomplete_label, or the row keeps its old
				// text.
				TextView tv = (TextView) v.findViewById(R.id.autocomplete_label);
				if (tv != null) {
					if (TextUtils.isEmpty(art.colorId)) {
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
	 * {@link Filter} to filter the vehicle colors. We look in the all list of colors
	 * if the current query is present
	 */
	Filter mFilter = new Filter() {

		@Override
		public String convertResultToString(Object aResultValue) {
			// This text replaces what was typed when a suggestion is picked.
			return ((SyncVehicleColor) aResultValue).toString();
		}

		@Override
		public FilterResults performFiltering(CharSequence aConstraint) {
			// Runs on a background thread and only reads allColors, which nothing changes after
			// construction. Case is ignored: "RED" finds a color whose toString() is "Dark red". A
			// null constraint leaves count at 0; an empty one matches every color.
			FilterResults oReturn = new FilterResults();
			if (aConstraint != null) {
				ArrayList<SyncVehicleColor> vehicleColorsFound = new ArrayList<SyncVehicleColor>();
				// We look in all the colors
				for (SyncVehicleColor color : allColors) {
					// If the color matches...
					if (color.toString().toLowerCase().contains(aConstraint.toString().toLowerCase())) {
						// ...we add it to the list of found colors
						vehicleColorsFound.add(color);
					}
				}

				oReturn.values = vehicleColorsFound;
				oReturn.count = vehicleColorsFound.size();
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
				addAll((ArrayList<SyncVehicleColor>) aResults.values);

			} else {
				// Otherwise if we found nothing

				// we add all vehicle colors
				addAll(allColors);
			}
			notifyDataSetChanged();

		}
	};


}

/*
 * Shows SyncVehicleCountry items in a widget with a closed view and a drop-down list. ArrayAdapter
 * builds both kinds of row from the spinner layouts, and each row is then passed to
 * FontManager.overrideFonts. A country whose vehicleCountryId is null or zero-length shows as a
 * blank row, and every other country shows its toString text.
 */
package com.welreria.library.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.db.SyncVehicleCountry;
import com.welreria.library.utils.FontManager;

import java.util.List;

/**
 * The adapter for {@link android.widget.ListView} handling {@link SyncVehicleCountry}
 */
public class VehicleCountryAdapter extends ArrayAdapter<SyncVehicleCountry> {

	/**
	 * Constructor
	 * @param aContext the current context
	 * @param aVehicleCountries the vehicle countries
	 */
	public VehicleCountryAdapter(Context aContext, List<SyncVehicleCountry> aVehicleCountries) {
		super(aContext, R.layout.simple_spinner_item, aVehicleCountries);
		// Drop-down rows get their own layout; without this call they would reuse
		// simple_spinner_item.
		setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public long getItemId(int aPosition) {
		if (aPosition < getCount()) {
			SyncVehicleCountry art = getItem(aPosition);
			if (art != null) {
				// vehicleCountryId must parse as a decimal long: "3" gives 3, while null or
				// non-numeric text makes parseLong throw NumberFormatException.
				return Long.parseLong(art.vehicleCountryId);
			}
		}
		return 0;
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
		TextView v = (TextView) super.getView(aPosition, aConvertView, aParent);
		// Fonts are applied on every call, including when the base class reuses a recycled row
		// passed in as aConvertView.
		FontManager.overrideFonts(v);
		if (aPosition < getCount()) {
			SyncVehicleCountry art = getItem(aPosition);
			if (art != null) {
				if (TextUtils.isEmpty(art.vehicleCountryId)) {
					v.setText("");
				} else {
					v.setText(art.toString());

				}
			}
		}
		return v;
	}

	@Override
	public View getDropDownView(int aPosition, View aConvertView, ViewGroup aParent) {
		TextView v = (TextView) super.getDropDownView(aPosition, aConvertView, aParent);
		FontManager.overrideFonts(v);
		if (aPosition < getCount()) {
			SyncVehicleCountry art = getItem(aPosition);
			if (art != null) {
				if (TextUtils.isEmpty(art.vehicleCountryId)) {
					v.setText("");
				} else {
					v.setText(art.toString());

				}
			}
		}
		return v;
	}

}

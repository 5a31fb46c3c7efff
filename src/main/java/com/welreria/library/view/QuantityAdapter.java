/*
 * Spinner adapter that shows each Integer as a money amount in a fixed currency. ArrayAdapter
 * builds both views and they are then relabelled, so the root of v_spinner must be a TextView and
 * the root of spinner_checked_dropdown a CheckedTextView.
 */
package com.welreria.library.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;

import java.util.List;

public class QuantityAdapter extends ArrayAdapter<Integer> {
	private String currency;

	public QuantityAdapter(Context context, List<Integer> quantityValues, String currency) {
		super(context, R.layout.v_spinner, quantityValues);
		this.setDropDownViewResource(R.layout.spinner_checked_dropdown);
		this.currency = currency;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView)super.getView(position, convertView, parent);
		FontManager.overrideFonts(view);
		view.setText(UiUtils.formatMoney((Integer)getItem(position), currency));
		// Set after overrideFonts, so POPPINS_REGULAR is the typeface shown.
		view.setTypeface(FontManager.POPPINS_REGULAR);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		CheckedTextView view = (CheckedTextView)super.getDropDownView(position, convertView, parent);
		FontManager.overrideFonts(view);
		view.setText(UiUtils.formatMoney((Integer)getItem(position), currency));
		view.setTypeface(FontManager.POPPINS_REGULAR);
		return view;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not the stored amounts.
		return position;
	}
}

/*
 * Shows DBModelStreet items in a widget with a closed view and a drop-down list. ArrayAdapter
 * builds both kinds of row from the spinner layouts, and each row is then passed to
 * FontManager.overrideFonts. An item whose id is 0 shows as a blank row, and every other item
 * shows its toString text.
 */
package com.welreria.library.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.db.DBModelStreet;
import com.welreria.library.utils.FontManager;

import java.util.List;

/**
 * The adapter for {@link android.widget.ListView} handling {@link DBModelStreet}'s
 */
public class StreetsAdapter extends ArrayAdapter<DBModelStreet> {

	/**
	 * Constructor
	 * @param aContext the current context
	 * @param aStreets the streets
	 */
	public StreetsAdapter(Context aContext, List<DBModelStreet> aStreets) {
		super(aContext, R.layout.simple_spinner_item, aStreets);
		setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public long getItemId(int aPosition) {
		// Past the end this returns 0, the same id the blank item carries, instead of letting
		// getItem throw IndexOutOfBoundsException.
		if (aPosition < getCount()) {
			DBModelStreet art = getItem(aPosition);
			if (art != null) {
				return art.id;
			}
		}
		return 0;
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
		// The cast needs the row layout's root to be a TextView, and ArrayAdapter has already
		// written toString into it.
		TextView v = (TextView) super.getView(aPosition, aConvertView, aParent);
		FontManager.overrideFonts(v);
		if (aPosition < getCount()) {
			DBModelStreet art = getItem(aPosition);
			if (art != null) {
				// Example: a street with id 0 renders blank, while one with id 12 renders its
				// toString text.
				if (art.id == 0L) {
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
		// These are the same steps as getView, so an item looks the same in the open list as in
		// the closed view.
		TextView v = (TextView) super.getDropDownView(aPosition, aConvertView, aParent);
		FontManager.overrideFonts(v);
		if (aPosition < getCount()) {
			DBModelStreet art = getItem(aPosition);
			if (art != null) {
				if (art.id == 0L) {
					v.setText("");
				} else {
					v.setText(art.toString());

				}
			}
		}
		return v;
	}

}

/*
 * Spinner adapter that shows each city's name in a fixed font, in both the closed spinner and its
 * drop-down, and reports the city's id as the item id.
 */
package com.welreria.library.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

import java.util.List;

public class CitiesAdapter extends ArrayAdapter<QueryLoginCityResponse.City> {

    public CitiesAdapter(Context context, List<QueryLoginCityResponse.City> countries) {
        // With no text view id given, ArrayAdapter expects each row layout's root to be a
        // TextView, which the casts in getView and getDropDownView rely on.
        super(context, R.layout.simple_spinner_item, countries);

        setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public long getItemId(int position) {

        // Out-of-range positions and null cities give 0 instead of throwing.
        if (position < getCount()) {
            QueryLoginCityResponse.City city = getItem(position);
            if(city != null) {
                return city.getId();
            }
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getView(position, convertView, parent);

        // Starting from empty means an out-of-range position or a null city shows a blank label
        // instead of the toString text that ArrayAdapter bound.
        String text = "";
        if (position < getCount()) {
            QueryLoginCityResponse.City city = getItem(position);
            if (city != null) {
                text = city.getName();
            }
        }

        label.setText(text);
        label.setTypeface(FontManager.POPPINS_REGULAR);

        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Uses the same labeling as getView, but with the drop-down row layout.
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);

        String text = "";
        if (position < getCount()) {
            QueryLoginCityResponse.City city = getItem(position);
            if (city != null) {
                text = city.getName();
            }
        }

        label.setText(text);
        label.setTypeface(FontManager.POPPINS_REGULAR);

        return label;
    }
}

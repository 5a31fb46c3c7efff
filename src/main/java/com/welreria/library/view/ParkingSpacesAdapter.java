/*
 * Spinner adapter over parking spaces that shows each entry's idExt, or blank text for an entry
 * whose id is 0. The item id is getId().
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

/**
 * Adapter for spinner from parkingSpaces list
 */
public class ParkingSpacesAdapter extends ArrayAdapter<QueryLoginCityResponse.ParkingSpace>
{
    public ParkingSpacesAdapter(Context context, List<QueryLoginCityResponse.ParkingSpace> list)
    {
        super(context, R.layout.simple_spinner_item, list);
        // Dropdown rows use their own layout, separate from the closed spinner's.
        setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position)
    {
        // Positions past the end and null items give 0, the same id an entry with getId() of 0
        // has.
        if (position < getCount())
        {
            QueryLoginCityResponse.ParkingSpace parkingSpace = getItem(position);

            if (parkingSpace != null)
                return parkingSpace.getId();
        }

        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView label = (TextView) super.getView(position, convertView, parent);
        // Fonts are reapplied on every bind, because super.getView may return a reused view.
        FontManager.overrideFonts(label);

        String descriptionAsString = "";

        if (position < getCount())
        {
            QueryLoginCityResponse.ParkingSpace parkingSpace = getItem(position);

            if (parkingSpace != null)
            {
                // An entry whose id is 0 gets an empty label instead of its idExt.
                if (parkingSpace.getId() == 0)
                {
                    label.setText(descriptionAsString);
                    return label;
                }

                // When the item is null or the position is past the end, the label keeps the text
                // super.getView set.
                label.setText(parkingSpace.idExt);
            }
        }

        return label;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Follows the same rules as getView, but uses the dropdown layout.
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        FontManager.overrideFonts(label);

        String descriptionAsString = "";

        if (position < getCount())
        {
            QueryLoginCityResponse.ParkingSpace parkingSpace = getItem(position);

            if (parkingSpace != null)
            {
                if (parkingSpace.getId() == 0)
                {
                    label.setText(descriptionAsString);
                    return label;
                }

                label.setText(parkingSpace.idExt);
            }
        }

        return label;
    }
}

/*
 * Spinner adapter for street sections that uses the section id as item id and shows sections with
 * id 0 as blank rows. Closed and drop-down views share the same labelling logic, each starting
 * from the TextView that ArrayAdapter builds.
 */
package com.welreria.library.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.db.DBModelStreetSectionsGeometry;
import com.welreria.library.utils.FontManager;

import java.util.List;

public class StreetSectionsAdapter extends ArrayAdapter<DBModelStreetSectionsGeometry> {

    /**
     * Constructor
     * it calls the super constructor with the resource data defined for spinner elements
     * @param context context
     * @param objects list of objects
     */
    public StreetSectionsAdapter(Context context, List<DBModelStreetSectionsGeometry> objects) {
        // Closed spinner rows use simple_spinner_item and open list rows use
        // simple_spinner_dropdown_item; both need a TextView root, because the views are cast to
        // it.
        super(context, R.layout.simple_spinner_item, objects);
        setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions and null items get id 0, the same id as a section whose
        // streetSectionId is 0.
        if (position < getCount()) {
            DBModelStreetSectionsGeometry item = getItem(position);
            if (item != null) {
                return item.streetSectionId;
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fonts are overridden on every call, recycled views included, before the text is set.
        TextView label = (TextView) super.getView(position, convertView, parent);
        FontManager.overrideFonts(label);
        if (position < getCount()) {
            DBModelStreetSectionsGeometry item = getItem(position);
            if (item != null) {
                // An id of 0 gives an empty label instead of item.toString().
                if (item.streetSectionId ==  0) {
                    label.setText("");
                    return label;
                }
                label.setText(item.toString());
            }
        }

        return label;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        FontManager.overrideFonts(label);
        // Same rules as getView, applied to the open drop-down rows.
        if (position < getCount()) {
            DBModelStreetSectionsGeometry item = getItem(position);
            if (item != null) {
                if (item.streetSectionId ==  0) {
                    label.setText("");
                    return label;
                }
                label.setText(item.toString());
            }
        }
        return label;
    }
}

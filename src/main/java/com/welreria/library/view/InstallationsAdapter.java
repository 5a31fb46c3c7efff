/*
 * Spinner adapter over SyncInstallations. Both the closed spinner and its dropdown show each
 * entry's description in a fixed typeface, and the item id is installationId parsed as a long.
 */
package com.welreria.library.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.db.SyncInstallations;
import com.welreria.library.utils.FontManager;

import java.util.List;

public class InstallationsAdapter extends ArrayAdapter<SyncInstallations> {

    public InstallationsAdapter(Context context, List<SyncInstallations> list) {
        super(context, R.layout.simple_spinner_item, list);
        // Dropdown rows use their own layout, separate from the closed spinner's.
        setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public long getItemId(int position) {

        // Positions past the end and null items both give id 0.
        if (position < getCount()) {
            SyncInstallations sites = getItem(position);

            if (sites != null)
                return Long.parseLong(sites.installationId);
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter creates or reuses the row, so the layout's root must be a TextView.
        TextView label = (TextView) super.getView(position, convertView, parent);

        // Stays empty when the position is past the end or the item is null.
        String descriptionAsString = "";
        SyncInstallations sSpinnerInstallations;
        if (position < getCount() && (sSpinnerInstallations = getItem(position)) != null)
            descriptionAsString = sSpinnerInstallations.installationDescription;

        label.setText(descriptionAsString);
        label.setTypeface(FontManager.POPPINS_REGULAR);

        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Follows the same rules as getView, but uses the dropdown layout.
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);

        String descriptionAsString = "";
        SyncInstallations sSpinnerInstallations;
        if (position < getCount() && (sSpinnerInstallations = getItem(position)) != null)
            descriptionAsString = sSpinnerInstallations.installationDescription;

        label.setText(descriptionAsString);
        label.setTypeface(FontManager.POPPINS_REGULAR);

        return label;
    }
}

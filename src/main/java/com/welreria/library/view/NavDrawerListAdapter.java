/*
 * Builds the side menu's rows from a list of NavDrawerItems: getView inflates nav_drawer_item_row
 * only when no row view is handed in, then sets its icon and title from the item at that position.
 * The list is kept by reference, so count and items follow it.
 */
package com.welreria.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

import java.util.List;

/**
 * Rows of the side menu list (R.id.left_drawer): each item's icon and title in
 * R.layout.nav_drawer_item_row.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private final Context context;
    private final List<NavDrawerItem> navDrawerItems;

    public NavDrawerListAdapter(Context context, List<NavDrawerItem> navDrawerItems) {
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public NavDrawerItem getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row skips inflating; the icon and title below are always set again, so nothing
        // of its former item stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.nav_drawer_item_row, parent, false);
        }
        NavDrawerItem item = getItem(position);

        ImageView icon = (ImageView) convertView.findViewById(R.id.nav_drawer_icon);
        // An icon of 0 or less hides the image but keeps its space (INVISIBLE, not GONE), so
        // titles line up with rows that have icons.
        if (item.getIcon() > 0) {
            icon.setImageResource(item.getIcon());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }

        TextView title = (TextView) convertView.findViewById(R.id.nav_drawer_title);
        title.setText(item.getTitle());
        title.setTypeface(FontManager.POPPINS_REGULAR);

        return convertView;
    }
}

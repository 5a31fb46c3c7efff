/*
 * Backs an auto-complete field with the zone containers built for ZonesAdapter, holding a snapshot
 * of the full list so each filter pass can rebuild the shown items from it. performFiltering keeps
 * containers whose full description contains the typed text, ignoring case. publishResults
 * replaces the adapter contents with those matches, or with everything when there are none.
 * getView then binds either an icon row or a plain label row, chosen by the layout resource the
 * adapter was created with.
 */
package com.welreria.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class ZonesAutoCompleteAdapter extends ArrayAdapter<ZonesAdapter.ZoneContainer> {
    private int mViewResource;
    private Context mContext;

    /**
     * This is a separate copy because the list passed to super is the one clear() empties, which
     * leaves it as the only source for refills.
     */
    private List<ZonesAdapter.ZoneContainer> allZones;

    public ZonesAutoCompleteAdapter(Context context, List<ZonesAdapter.ZoneContainer> zones, int viewResource) {
        super(context, viewResource, zones);
        this.allZones = new ArrayList<>(zones.size());
        this.allZones.addAll(zones);
        this.mViewResource = viewResource;
        this.mContext = context;
    }

    @Override
    public long getItemId(int position) {
        if (position < getCount()) {
            ZonesAdapter.ZoneContainer zonesContainer = getItem(position);
            if (zonesContainer != null) {
                return zonesContainer.getId();
            }
        }
        // Out-of-range positions give -1 here, whereas a container with no record still reports
        // its own id of 0.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mViewResource, null);
            // Fonts are set once, when a row is inflated, and reused rows keep them.
            FontManager.overrideFonts(convertView);
        }
        if (position < getCount()) {
            ZonesAdapter.ZoneContainer zone = getItem(position);
            if (zone != null) {
                // The zone_autocomplete_view layout is bound through textview_zone and
                // imageview_icon, and every other resource through autocomplete_label. Absent
                // views are skipped by the null checks.
                if (mViewResource == R.layout.zone_autocomplete_view) {
                    createViewWithIcon(convertView, zone);
                } else {
                    createPlainView(convertView, zone);
                }
            }
        }
        return convertView;
    }

    private void createPlainView(View convertView, ZonesAdapter.ZoneContainer zone) {
        TextView textView = convertView.findViewById(R.id.autocomplete_label);
        if (textView != null) {
            // An id of 0 means there is no usable zone record, so the label is left blank.
            if (zone.getId() == 0) {
                textView.setText("");
            } else {
                textView.setText(zone.getFullDescription());
            }
        }
    }

    private void createViewWithIcon(View convertView, ZonesAdapter.ZoneContainer zone) {
        TextView textViewZone = convertView.findViewById(R.id.textview_zone);
        ImageView imageViewIcon = convertView.findViewById(R.id.imageview_icon);
        if (textViewZone != null) {
            if (zone.getId() == 0) {
                textViewZone.setText("");
            } else {
                textViewZone.setText(zone.getFullDescription());
            }
        }
        if (imageViewIcon != null) {
            switch (zone.getZoneType()) {
                case ON_STREET_ZONE:
                    imageViewIcon.setImageResource(R.drawable.ic_filter_onstreet_little);
                    break;
                case OFF_STREET_ZONE:
                    imageViewIcon.setImageResource(R.drawable.ic_filter_offstreet_little);
                    break;
                case ON_STREET_LOT:
                    imageViewIcon.setImageResource(R.drawable.ic_filter_curbside_little);
                    break;
                // Unlisted group types fall back to the on-street icon, as in ZonesAdapter.
                default:
                    imageViewIcon.setImageResource(R.drawable.ic_filter_onstreet_little);
                    break;
            }
        }
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    Filter mFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // Returns the container's full description, which becomes the field text when a
            // suggestion is picked.
            return resultValue.toString();
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // Example: typing "MAIN" keeps a zone described as "Main St 12", because both strings
            // are lower-cased before the contains test. A null constraint returns count 0.
            FilterResults result = new FilterResults();
            if(constraint != null) {
                ArrayList<ZonesAdapter.ZoneContainer> suggestions = new ArrayList<>();
                for (ZonesAdapter.ZoneContainer customer : allZones) {
                    if(customer.toString().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(customer);
                    }
                }
                result.values = suggestions;
                result.count = suggestions.size();
            }
            return result;
        }


        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            clear();
            // No match, or a null constraint, restores every zone, so an unmatched query shows the
            // full list rather than nothing.
            if(results != null && results.count > 0) {
                addAll((ArrayList<ZonesAdapter.ZoneContainer>)results.values);
            } else {
                addAll(allZones);
            }
            notifyDataSetChanged();
        }
    };
}

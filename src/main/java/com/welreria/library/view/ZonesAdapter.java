/*
 * Feeds a spinner of parking zones, wrapping on-street and off-street zone records in one
 * container type so both kinds share a single list. createList builds that list, and the adapter
 * binds each container's description and a type-specific icon into every closed and dropdown row.
 * ZoneContainer decides which wrapped record supplies the id and text, according to the group type
 * recorded when the record was set. An id of 0 marks a container with no usable record and is
 * shown as a blank row.
 */
package com.welreria.library.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.utilslib.Enums;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class ZonesAdapter extends ArrayAdapter<ZonesAdapter.ZoneContainer> {

    public static List<ZoneContainer> createList(List<QueryLoginCityResponse.Zone> zones) {
        return createList(zones, null);
    }

    public static List<ZoneContainer> createList(List<QueryLoginCityResponse.Zone> zones, List<QueryLoginCityResponse.ZoneOffstreet> zonesOffStreet) {
        // On-street zones come first, then off-street ones, each kept in input order; a null list
        // contributes nothing, so two nulls yield an empty list.
        List<ZoneContainer> zoneContainerList = new ArrayList<>();
        if (zones != null) {
            for (QueryLoginCityResponse.Zone zone : zones) {
                zoneContainerList.add(new ZoneContainer(zone));
            }
        }
        if (zonesOffStreet != null) {
            for (QueryLoginCityResponse.ZoneOffstreet zone : zonesOffStreet) {
                zoneContainerList.add(new ZoneContainer(zone));
            }
        }
        return zoneContainerList;
    }

    public ZonesAdapter(Context context, List<ZoneContainer> objects) {
        // The item layout's textview_zone is the field ArrayAdapter fills with each container's
        // toString text.
        super(context, R.layout.zone_spinner_item, R.id.textview_zone, objects);
        setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    }

    public long getItemId(int position) {
        if (position < getCount()) {
            ZoneContainer zone = getItem(position);
            if (zone != null) {
                return zone.getId();
            }
        }
        // 0 is the same no-id value that ZoneContainer.getId returns.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    private View createView(int position, View convertView, ViewGroup parent)
    {
        // Both closed and dropdown rows go through super.getView, which inflates or reuses the
        // item layout and writes toString into textview_zone. The lines below then overwrite that
        // text and set the icon.
        View view = super.getView(position, convertView, parent);
        // Fonts are reapplied on every bind, recycled rows included.
        FontManager.overrideFonts(view);
        TextView textViewZone = view.findViewById(R.id.textview_zone);
        ImageView imageViewIcon = view.findViewById(R.id.imageview_icon);
        if (position < getCount()) {
            ZoneContainer zone = getItem(position);
            if (zone != null) {
                // A container whose getId is 0 shows a blank label instead of its description.
                if (zone.getId() == 0) {
                    textViewZone.setText("");
                } else {
                    textViewZone.setText(zone.getFullDescription());
                }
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
                    // Any other group type shows the on-street icon.
                    default:
                        imageViewIcon.setImageResource(R.drawable.ic_filter_onstreet_little);
                        break;
                }
            }
        }
        return view;
    }

    /**
     * Holds an on-street zone, an off-street zone, or both. The group type copied from whichever
     * record was set last picks which field getId and getFullDescription read.
     */
    public static final class ZoneContainer {

        public QueryLoginCityResponse.Zone zone;
        public QueryLoginCityResponse.ZoneOffstreet zoneOffstreet;
        private Enums.eGroupType zoneType;

        public ZoneContainer(QueryLoginCityResponse.Zone zone) {
            setZone(zone);
        }

        public ZoneContainer(QueryLoginCityResponse.ZoneOffstreet zone) {
            setZone(zone);
        }

        /**
         * zone must be non-null, since its group type is read at once. Setting one kind does not
         * clear the other field, so a container can hold both, with the type deciding which one is
         * used.
         */
        public void setZone(QueryLoginCityResponse.Zone zone) {
            this.zone = zone;
            zoneType = zone.getGroupType();
        }

        public void setZone(QueryLoginCityResponse.ZoneOffstreet zone) {
            this.zoneOffstreet = zone;
            zoneType = zone.getGroupType();
        }

        public int getId() {
            // Example: a container built from a ZoneOffstreet whose group type is ON_STREET_LOT
            // finds zone null and falls through to return the off-street id. Group types other
            // than the three listed return 0.
            switch (zoneType) {
                case ON_STREET_ZONE:
                case ON_STREET_LOT:
                    if (zone != null) {
                        return zone.getId();
                    }
                    // no on-street zone set: fall through to the off-street one
                case OFF_STREET_ZONE:
                    if (zoneOffstreet != null) {
                        return zoneOffstreet.getId();
                    }
                    break;
            }
            return 0;
        }

        public String getFullDescription() {
            // Uses the same selection as getId; an unmatched type or a missing record yields the
            // empty string.
            switch (zoneType) {
                case ON_STREET_ZONE:
                case ON_STREET_LOT:
                    if (zone != null) {
                        return zone.getFullDescription();
                    }
                    // no on-street zone set: fall through to the off-street one
                case OFF_STREET_ZONE:
                    if (zoneOffstreet != null) {
                        return zoneOffstreet.getZoneFullDescription();
                    }
                    break;
            }
            return "";
        }

        public Enums.eGroupType getZoneType() {
            return zoneType;
        }

        @Override
        public String toString() {
            // ArrayAdapter and the auto-complete filter both use this text, so row labels and
            // matching follow getFullDescription.
            return getFullDescription();
        }
    }
}

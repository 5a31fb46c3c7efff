/*
 * Adapter for an auto-complete field over parking spaces. It keeps its own copy of every entry so
 * that filtering can rebuild what is shown. Rows come from a caller-supplied layout and show
 * idExt, or nothing for an entry whose id is 0. The filter keeps entries whose toString() contains
 * the typed text anywhere, ignoring case, and publishResults swaps the adapter's contents for the
 * matches, or for the full list when nothing matches. A chosen entry writes its toString() into
 * the field.
 */
package com.welreria.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class ParkingSpacesAutoCompleteAdapter extends ArrayAdapter<QueryLoginCityResponse.ParkingSpace>
{
    private List<QueryLoginCityResponse.ParkingSpace> allParkingZones;
    private Context mContext;
    private int mViewResource;

    public ParkingSpacesAutoCompleteAdapter(Context context, List<QueryLoginCityResponse.ParkingSpace> list, int viewResource)
    {
        super(context, viewResource, list);
        // A separate copy of the original entries stays unchanged while clear() and addAll() in
        // publishResults rewrite the adapter's own contents.
        allParkingZones = new ArrayList<>(list.size());
        allParkingZones.addAll(list);
        mViewResource = viewResource;
        mContext = context;
    }

    @Override
    public long getItemId(int position)
    {
        if (position < getCount())
        {
            QueryLoginCityResponse.ParkingSpace parkingSpace = getItem(position);
            if (parkingSpace != null) return parkingSpace.getId();
        }

        // Out-of-range positions and null items return -1.
        return -1;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent)
    {
        if (convertView == null)
        {
            // Inflates only when there is no view to reuse, so fonts are overridden once per new
            // row.
            convertView = LayoutInflater.from(mContext).inflate(mViewResource, null);
            FontManager.overrideFonts(convertView);
        }

        if (position < getCount())
        {
            QueryLoginCityResponse.ParkingSpace parkingSpace = getItem(position);

            if (parkingSpace != null)
            {
                TextView textView = (TextView) convertView.findViewById(R.id.autocomplete_label);
                if (textView != null)
                {
                    // An entry with id 0 is shown blank. The early return skips setting idExt; the
                    // view still comes back to the list.
                    if (parkingSpace.getId() == 0)
                    {
                        textView.setText("");
                        return convertView;
                    }

                    textView.setText(parkingSpace.idExt);
                }
            }
        }

        return convertView;
    }

    @Override
    public Filter getFilter()
    {
        return mFilter;
    }

    Filter mFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // Uses toString(), the same text the filter matches against, rather than the idExt
            // shown in the row.
            return  ((QueryLoginCityResponse.ParkingSpace)resultValue).toString();
        }

        @NonNull
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null constraint leaves count at 0, so publishResults shows every entry.
            if(constraint != null) {
                ArrayList<QueryLoginCityResponse.ParkingSpace> newResList = new ArrayList<>();

                for (QueryLoginCityResponse.ParkingSpace result: allParkingZones) {
                    // Substring match ignoring case: if an entry's toString() is "Zone 12", typing
                    // either "12" or "zone" keeps it. This runs on the filter's background thread.
                    if(result.toString().toLowerCase().contains(constraint.toString().toLowerCase()))
                        newResList.add(result);
                }

                filterResults.values = newResList;
                filterResults.count = newResList.size();
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence contraint, FilterResults results) {
            // Runs on the UI thread and replaces everything the adapter currently holds.
            clear();
            // With no matches every parking space comes back, so unmatched text still lists them
            // all.
            if(results != null && results.count > 0)
                addAll((ArrayList<QueryLoginCityResponse.ParkingSpace>) results.values);
            else
                addAll(allParkingZones);
            notifyDataSetChanged();
        }
    };
}

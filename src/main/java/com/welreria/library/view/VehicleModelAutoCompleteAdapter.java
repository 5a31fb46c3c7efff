/*
 * Backs an auto-complete text field with vehicle models, keeping a private snapshot of the full
 * list so the filter can rebuild the visible items from it on every query. The filter narrows that
 * snapshot to models whose text contains the typed text, ignoring case, and then swaps the adapter
 * contents. getView and getItemId read whatever the adapter currently holds, so their positions
 * refer to the filtered list.
 */
package com.welreria.library.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.db.SyncVehicleModel;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class VehicleModelAutoCompleteAdapter extends ArrayAdapter<SyncVehicleModel> {
    private int mViewResource;
    private Context mContext;
    /**
     * This is a separate copy because the list passed to super is the one that clear() in
     * publishResults empties, so refills can only come from here.
     */
    private List<SyncVehicleModel> allModels;

    public VehicleModelAutoCompleteAdapter(Context context, List<SyncVehicleModel> models, int viewResource) {
        super(context, viewResource, models);
        this.allModels = new ArrayList<>(models.size());
        this.allModels.addAll(models);
        this.mViewResource = viewResource;
        this.mContext = context;
    }

    @Override
    public long getItemId(int position) {
        if (position < getCount()) {
            SyncVehicleModel vehicleModel = getItem(position);
            if (vehicleModel != null) {
                // The row id is modelId read as a decimal long; a position past the current
                // filtered count gives -1.
                return Long.parseLong(vehicleModel.modelId);
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mViewResource, null);
            // Fonts are applied only when a row is inflated, so recycled rows keep the fonts set
            // the first time.
            FontManager.overrideFonts(convertView);
        }
        if (position < getCount()) {
            SyncVehicleModel vehicleModel = getItem(position);
            if (vehicleModel != null) {
                TextView textView = convertView.findViewById(R.id.autocomplete_label);
                if (textView != null) {
                    // An entry with an empty modelId shows a blank label rather than its toString
                    // text.
                    if (TextUtils.isEmpty(vehicleModel.modelId)) {
                        textView.setText("");
                    } else {
                        textView.setText(vehicleModel.toString());
                    }
                }
            }
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    Filter mFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // Returns the text placed in the field when a suggestion is picked, which is the same
            // text the filter matches against.
            return ((SyncVehicleModel)(resultValue)).toString();
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            if(constraint != null) {
                ArrayList<SyncVehicleModel> suggestions = new ArrayList<SyncVehicleModel>();
                for (SyncVehicleModel customer : allModels) {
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
            // Zero matches, or a null constraint, refill the adapter with every model rather than
            // leave the list empty.
            if(results != null && results.count > 0) {
                addAll((ArrayList<SyncVehicleModel>)results.values);
            } else {
                addAll(allModels);
            }
            notifyDataSetChanged();
        }
    };
}

/*
 * Adapter for an auto-complete field over installations. It keeps its own copy of the full list so
 * that filtering can rebuild what is shown. The filter keeps entries whose description starts with
 * the typed text, ignoring case. publishResults then replaces the adapter's contents with the
 * matches, or with the full list when nothing matches. Rows are inflated from a caller-supplied
 * layout containing autocomplete_label, and a chosen entry puts its description into the field.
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

import com.welreria.library.R;
import com.welreria.library.db.SyncInstallations;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class InstallationsAutoCompleteAdapter extends ArrayAdapter<SyncInstallations>
{
    private List<SyncInstallations> allCities;
    private Context mContext;
    private int mViewResource;

    public InstallationsAutoCompleteAdapter(Context context, List<SyncInstallations> list, int viewResource)
    {
        super(context, viewResource, list);
        // A separate copy of the original entries stays unchanged while clear() and addAll() in
        // publishResults rewrite the adapter's own contents.
        allCities = new ArrayList<>(list.size());
        allCities.addAll(list);
        mViewResource = viewResource;
        mContext = context;
    }

    @Override
    public long getItemId(int position)
    {
        // Out-of-range positions and null items return -1 here, not 0 as in the spinner adapter.
        if (position < getCount())
        {
            SyncInstallations installations = getItem(position);
            if (installations != null) return Long.parseLong(installations.installationId);
        }

        return -1;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent)
    {
        // Inflates only when there is no view to reuse, so fonts are overridden once per new row.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(mViewResource, null);
            FontManager.overrideFonts(convertView);
        }

        if (position < getCount())
        {
            SyncInstallations installation = getItem(position);

            if (installation != null)
            {
                // If the layout has no autocomplete_label, the row is returned without text.
                TextView textView = (TextView) convertView.findViewById(R.id.autocomplete_label);
                if (textView != null) textView.setText(installation.installationDescription);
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
            // This is the text written into the field when an entry is chosen.
            return  ((SyncInstallations)resultValue).installationDescription;
        }

        @NonNull
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null constraint leaves count at 0, so publishResults shows the full list.
            if(constraint != null) {
                ArrayList<SyncInstallations> newResList = new ArrayList<>();

                for (SyncInstallations result: allCities) {
                    // Prefix match ignoring case: typing "ma" matches "Main Garage" but not
                    // "Roma". This runs on the filter's background thread and only reads
                    // allCities.
                    if(result.installationDescription.toLowerCase().startsWith(constraint.toString().toLowerCase()))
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
            // With no matches the full list comes back, so text that matches nothing still lists
            // every installation.
            if(results != null && results.count > 0)
                addAll((ArrayList<SyncInstallations>) results.values);
            else
                addAll(allCities);
            notifyDataSetChanged();
        }
    };
}

/*
 * Autocomplete adapter that narrows street sections by a typed house number: the number's parity
 * picks even or odd sections, and the number must fall within a section's from/to range. A private
 * copy of the full list is kept because the filter clears and refills the adapter's own list on
 * every result. When the filter finds nothing, the full list is shown again. Rows show sections
 * with id 0 as blank, and a chosen row's text is its toString().
 */
package com.welreria.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.telvero.utilslib.Enums;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.db.DBModelStreetSectionsGeometry;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Street sections autocomplete, filtered by the typed street number
 */

public class StreetSectionsAutoCompleteAdapter extends ArrayAdapter<DBModelStreetSectionsGeometry> {
    private static String TAG = "StreetSectionsAutoCompleteAdapter";
    private Context mContext;
    private int mViewResource;
    /**
     * Master copy that filtering reads. ArrayAdapter uses the constructor's list as its live
     * backing list, which publishResults clears and refills, so the caller's list changes too.
     */
    private List<DBModelStreetSectionsGeometry> allStreets;

    public StreetSectionsAutoCompleteAdapter(Context context, List<DBModelStreetSectionsGeometry> objects, int viewResourceId) {
        super(context, viewResourceId, objects);
        allStreets = new ArrayList<>(objects.size());
        allStreets.addAll(objects);

        mViewResource = viewResourceId;
        mContext = context;
    }

    @Override
    public long getItemId(int position) {
        if (position < getCount()) {
            DBModelStreetSectionsGeometry item = getItem(position);
            if (item != null) {
                return item.streetSectionId;
            }
        }
        // -1 marks a missing item here, whereas StreetSectionsAdapter uses 0.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // Inflated without a parent, so layout params from the row's root are not applied.
            // Fonts are overridden only here because recycled views already have them.
            view = LayoutInflater.from(mContext).inflate(mViewResource, null);
            FontManager.overrideFonts(view);
        } else
            view = convertView;
        
        
        if (position < getCount()) {
            DBModelStreetSectionsGeometry item = getItem(position);
            if (item != null) {
                TextView textView = view.findViewById(R.id.autocomplete_label);
                if (textView != null) {
                    // Id 0 gives an empty label; a row without R.id.autocomplete_label keeps its
                    // old text.
                    if (item.streetSectionId == 0) {
                        textView.setText("");
                    } else {
                        textView.setText(item.toString());
                    }
                }
            }
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    Filter mFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            return ((DBModelStreetSectionsGeometry) resultValue).toString();
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null) {
                // Retrieve the autocomplete results.
                ArrayList<DBModelStreetSectionsGeometry> filterList = new ArrayList<>();
                try {
                    // Non-numeric text such as "12a" throws here; the exception is logged, and the
                    // empty list gives count 0. Parity uses %, so -3 % 2 is -1 and counts as odd.
                    // Example: "12" keeps an even-side section numbered 2 to 40 and drops odd-side
                    // sections as well as an even one numbered 14 to 30.
                    int number = Integer.parseInt(constraint.toString());
                    Enums.eStreetSectionSide side;
                    if (number % 2 == 0)
                        side = Enums.eStreetSectionSide.Even;
                    else
                        side = Enums.eStreetSectionSide.Odd;

                    for (DBModelStreetSectionsGeometry streetSection : allStreets) {
                        if ((side == Enums.eStreetSectionSide.Unknown ||
                                Enums.eStreetSectionSide.fromInteger(streetSection.side) == side)
                                && streetSection.fromNumber <= number
                                && streetSection.toNumber >= number) {
                            filterList.add(streetSection);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }


                // Assign the data to the FilterResults
                filterResults.values = filterList;
                filterResults.count = filterList.size();
            }
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence contraint,
                                      FilterResults results) {
            // Runs on the UI thread; clearing empties the backing list before it is refilled with
            // the matches, or with all of allStreets when there are none.
            clear();
            if (results != null && results.count > 0) {
                addAll((ArrayList<DBModelStreetSectionsGeometry>) results.values);
            }
            else {
                addAll(allStreets);
            }
            notifyDataSetChanged();
        }
    };
}

/*
 * Spinner adapter for countries that shows a name and a flag icon on each row, in both the closed
 * spinner and the drop-down. Flags are looked up by a drawable name derived from the country id.
 * The closed view styles the first position differently from the rest.
 */
package com.welreria.library.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.utils.CountriesLoader;
import com.welreria.library.utils.FontManager;

import java.util.List;

public class CountriesAdapter extends ArrayAdapter<CountriesLoader.Country> {

    private Resources mResources;
    private Context mContext;

    /**
     * Builds the drawable name from the id and resolves it in the app package. Example: id 34
     * gives "country_flag_34". getIdentifier returns 0 when no such drawable exists.
     */
    public static int getIconId(CountriesLoader.Country country, Resources resources, Context context) {
        String iconTag = "country_flag_" + country.getId();
        return resources.getIdentifier(iconTag, "drawable", context.getPackageName());
    }

    public CountriesAdapter(Context context, List<CountriesLoader.Country> countries) {
        // ArrayAdapter fills textview_text from each item's toString; getView and getDropDownView
        // then overwrite it with getCountry.
        super(context, R.layout.spinner_countries, R.id.textview_text, countries);

        setDropDownViewResource(R.layout.spinner_countries_dropdown);

        mResources = context.getResources();
        mContext = context;
    }

    @Override
    public long getItemId(int position) {
        // There is no bounds or null check, so the position must be valid.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountriesLoader.Country item = getItem(position);
        LinearLayout row = (LinearLayout) super.getView(position, convertView, parent);

        TextView textVIew = (TextView) row.findViewById(R.id.textview_text);
        // Padding is cleared only in the closed view; drop-down rows keep the layout's padding.
        textVIew.setPadding(0, 0,0, 0);
        textVIew.setText(item.getCountry());

        // Position 0 gets regular weight in the complementary2 color, and every other position
        // gets semi-bold black text.
        if(position == 0) {
            textVIew.setTypeface(FontManager.POPPINS_REGULAR);
            textVIew.setTextColor(mResources.getColor(R.color.complementary2));
        } else {
            textVIew.setTypeface(FontManager.POPPINS_SEMI_BOLD);
            textVIew.setTextColor(mResources.getColor(R.color.text_black));
        }

        ImageView imageView = (ImageView) row.findViewById(R.id.imageview_icon);

        // An id of -1 sets the icon to GONE so it takes no space; any other id gets a flag lookup.
        if (item.getId() == -1) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(getIconId(item, mResources, mContext));
        }

        // Resource 0 removes the row's background.
        row.setBackgroundResource(0);

        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        CountriesLoader.Country item = getItem(position);
        LinearLayout row = (LinearLayout) super.getDropDownView(position, convertView, parent);

        TextView textVIew = (TextView) row.findViewById(R.id.textview_text);
        textVIew.setText(item.getCountry());
        // Drop-down rows are always semi-bold, with no position-0 case and no text color set here.
        textVIew.setTypeface(FontManager.POPPINS_SEMI_BOLD);

        ImageView imageView = (ImageView) row.findViewById(R.id.imageview_icon);

        if (item.getId() == -1) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(getIconId(item, mResources, mContext));
        }

        return row;
    }
}

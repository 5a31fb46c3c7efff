/*
 * Fills the language spinner with language entries, one TextView per row, both in the closed
 * spinner and in its drop-down list. getView and getDropDownView each let ArrayAdapter inflate or
 * reuse the row and then pass it through label, so both lists show the entry's name in the same
 * typeface.
 */
package com.welreria.library.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvero.utilslib.LangUtils;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

import java.util.List;

/**
 * Spinner adapter for the login screen's language choice: each entry shows its name.
 */
public class LanguageAdapter extends ArrayAdapter<LangUtils.LanguageCountry> {

    public LanguageAdapter(Context context, List<LangUtils.LanguageCountry> languages) {
        super(context, R.layout.simple_spinner_item, languages);

        setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter built without a field id needs the layout's root to be a TextView, which
        // this cast also relies on.
        return label((TextView) super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return label((TextView) super.getDropDownView(position, convertView, parent), position);
    }

    private TextView label(TextView label, int position) {
        LangUtils.LanguageCountry language = getItem(position);
        // A null entry gets an empty label, so a reused row never keeps an earlier entry's name.
        label.setText(language != null ? language.getName() : "");
        label.setTypeface(FontManager.POPPINS_REGULAR);
        return label;
    }
}

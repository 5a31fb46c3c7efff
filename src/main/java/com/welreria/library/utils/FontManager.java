/*
 * Loads a fixed set of bundled typefaces from the assets fonts folder once, during static
 * initialization, and applies them to view trees. overrideFonts walks a hierarchy depth-first and
 * gives each leaf that carries a String tag the typeface that tag names, falling back to Poppins
 * Regular. Because the typefaces are static finals, a load that fails at initialization stays
 * Typeface.DEFAULT for the rest of the process.
 */
package com.welreria.library.utils;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvero.utilslib.IntegraApp;

public class FontManager {

    private static FontManager instance;

    /**
     * Each constant is resolved through getFont, in declaration order, when the class is first
     * initialized, so the application context is read at that moment.
     */
    public static final Typeface GRAVITY_LIGHT =            getFont("Gravity-Light.ttf");
    public static final Typeface GRAVITY_LIGHT_ITALIC =     getFont("Gravity-Light-Italic.ttf");
    public static final Typeface GRAVITY_BOOK =             getFont("Gravity-Book.ttf");
    public static final Typeface GRAVITY_BOOK_ITALIC =      getFont("Gravity-Book-Italic.ttf");

    public static final Typeface EUROPA_REGULAR_ITALIC =    getFont("EuropaRegularItalic.ttf");
    public static final Typeface EUROPA_REGULAR =           getFont("EuropaRegular.ttf");
    public static final Typeface EUROPA_BOLD =              getFont("EuropaBold.ttf");

    public static final Typeface SAIRA_MEDIUM =             getFont("Saira-Medium.ttf");
    public static final Typeface SAIRA_REGULAR =            getFont("Saira-Regular.ttf");

    public static final Typeface POPPINS_REGULAR =        getFont("Poppins-Regular.ttf");
    public static final Typeface POPPINS_SEMI_BOLD =        getFont("Poppins-SemiBold.ttf");

    private FontManager() {
    }

    public static FontManager single() {
        if (instance == null) {
            instance = new FontManager();
        }

        return instance;
    }

    /**
     * Prefixes the name with fonts/, so Saira-Medium.ttf is read from fonts/Saira-Medium.ttf; any
     * exception while reaching the assets or building the typeface is swallowed and
     * Typeface.DEFAULT is returned.
     */
    private static Typeface getFont(String fileName) {
        try {
            return Typeface.createFromAsset(IntegraApp.getContext().getAssets(), "fonts/"+fileName);
        } catch (Exception e) {
            return Typeface.DEFAULT;
        }
    }

    /**
     * Containers are only descended into and never styled; leaves without a String tag keep their
     * current typeface.
     */
    public static void overrideFonts(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                overrideFonts(child);
            }
        } else if (v != null && v.getTag() != null && v.getTag() instanceof String) {
            String tag = (String ) v.getTag();
            // Empty tags, and tags that match none of the exact, case-sensitive strings below, get
            // this default, so a tag of font: Foo.ttf yields Poppins Regular.
            Typeface font = POPPINS_REGULAR;
            if (!TextUtils.isEmpty(tag)) {
                if (tag.equals("font: Poppins-Regular.ttf")) {
                    font = POPPINS_REGULAR;
                }else if (tag.equals("font: Poppins-SemiBold.ttf")) {
                    font = POPPINS_SEMI_BOLD;
                }else if (tag.equals("font: Gravity-Light.ttf")) {
                    font = GRAVITY_LIGHT;
                }else if (tag.equals("font: Gravity-Book.ttf")) {
                    font = GRAVITY_BOOK;
                }else if (tag.equals("font: Gravity-Light-Italic.ttf")) {
                    font = GRAVITY_LIGHT_ITALIC;
                }else if (tag.equals("font: Gravity-Book-Italic.ttf")) {
                    font = GRAVITY_BOOK_ITALIC;
                }else if (tag.equals("font: EuropaRegular.ttf")) {
                    font = EUROPA_REGULAR;
                }else if (tag.equals("font: EuropaRegularItalic.ttf")) {
                    font = EUROPA_REGULAR_ITALIC;
                }else if (tag.equals("font: EuropaBold.ttf")) {
                    font = EUROPA_BOLD;
                }else if (tag.equals("font: Saira-Medium.ttf")) {
                    font = SAIRA_MEDIUM;
                }else if (tag.equals("font: Saira-Regular.ttf")) {
                    font = SAIRA_REGULAR;
                }
            }

            // Only text views receive the typeface; a tagged leaf of another type is left as it
            // is.
            if (v instanceof TextView) {
                ((TextView)v).setTypeface(font);
            }
            else if (v instanceof EditText) {
                ((EditText)v).setTypeface(font);
            }
            else if (v instanceof Button) {
                ((Button)v).setTypeface(font);
            }
        }
    }
}

package com.welreria.library.view;

import com.telvero.utilslib.Enums;

/**
 * One entry of the side menu HomeBaseActivity builds: its title and icon, the menu option it
 * stands for, its place among the configured options, and the name of the screen it opens.
 */
public class NavDrawerItem {

    private final String title;
    private final int icon;
    private final Enums.MainMenuOptions option;
    private final int index;
    private final String fragment;

    public NavDrawerItem(String title, int icon, Enums.MainMenuOptions option, int index, String fragment) {
        this.title = title;
        this.icon = icon;
        this.option = option;
        this.index = index;
        this.fragment = fragment;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A drawable resource id; 0 or less means none.
     */
    public int getIcon() {
        return icon;
    }

    public String getFragment() {
        return fragment;
    }
}
